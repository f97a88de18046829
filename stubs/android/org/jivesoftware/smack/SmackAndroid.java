package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for aSmack's SmackAndroid (only the Android port of Smack has it): Smack 3.2.1 reads its
 * configuration from the class path by itself, so init has nothing left to do.
 */
public final class SmackAndroid {
	private static SmackAndroid instance;

	private SmackAndroid() { }

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
