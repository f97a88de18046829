package com.on.utils;

import com.on.android.Conf;

/**
 * Logs the milliseconds since construction or since the last time() call, then restarts the clock.
 */
public class TimerLog {

	private long start;

	public TimerLog() {
		start = System.currentTimeMillis();
	}

	public void time(String message) {
		Conf.l("time(" + message + ") = " + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();
	}

}
