package com.on.utils;

/**
 * Callback told whether an operation succeeded.
 */
public interface SuccessFailRunnable {
	public void done(boolean success);
}
