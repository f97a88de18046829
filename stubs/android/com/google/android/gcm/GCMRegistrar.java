package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's GCMRegistrar (gcm.jar, not served by any registry; the device's
 * push service can't be had). register() does what the push service would: it gives the app a
 * registration id, keeps it, and hands it to the app's GCMIntentService through the REGISTRATION intent.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() { }

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(EXTRA_REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = "gcm-" + UUID.randomUUID();
			prefs(context).edit().putString(EXTRA_REGISTRATION_ID, regId).commit();
		}
		Intent registered = new Intent(ACTION_REGISTRATION);
		registered.setPackage(context.getPackageName());
		registered.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(registered);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
