package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy ad SDK (an ad service, not served by any registry): connects to nothing and
 * only logs the app's calls.
 */
public final class Tapjoy {
	private static final String TAG = "Tapjoy";

	private Tapjoy() { }

	public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags) { Log.d(TAG, "connect"); }

	public static void setDebugEnabled(boolean enabled) { }

	public static void actionComplete(String actionId) { Log.d(TAG, "action " + actionId); }
}
