package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Flurry's analytics SDK (not served by any registry): the app's calls are only logged,
 * nothing is sent anywhere.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() { }

	public static void init(Context context, String apiKey) { Log.d(TAG, "init"); }

	public static void logEvent(String event) { Log.d(TAG, "event " + event); }

	public static void logEvent(String event, boolean timed) { Log.d(TAG, "event " + event + (timed ? " (timed)" : "")); }

	public static void endTimedEvent(String event) { Log.d(TAG, "end " + event); }

	public static void setUserId(String userId) { Log.d(TAG, "user " + userId); }

	public static void setGender(byte gender) { Log.d(TAG, "gender " + gender); }

	public static void setAge(int age) { Log.d(TAG, "age " + age); }
}
