package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics of Play services (served only at versions that need AndroidX and Play
 * services): page views are only logged.
 */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() { }

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void reportActivityStart(Activity activity) { Log.d("GoogleAnalytics", "start " + activity.getClass().getSimpleName()); }

	public void reportActivityStop(Activity activity) { Log.d("GoogleAnalytics", "stop " + activity.getClass().getSimpleName()); }
}
