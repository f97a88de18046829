/*
 * Two separate fixed pools of five threads each, one for HTTP work and one for parsing API
 * results. Extra tasks queue inside their own pool.
 */
package com.on.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	public static class AsyncHttpPool {

		private static final ExecutorService threadPool = Executors.newFixedThreadPool(5);

		public static void execute(Runnable r) {
			threadPool.execute(r);
		}

	}

	public static class APIParsePool {

		private static final ExecutorService threadPool = Executors.newFixedThreadPool(5);

		public static void execute(Runnable r) {
			threadPool.execute(r);
		}

	}

}
