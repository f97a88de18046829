package com.iovation.mobile.android;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

/**
 * Stand-in for iovation's device-fingerprint SDK (not served by any registry): the "blackbox" it
 * returns is just the device's model and release, encoded, which the app sends as it is.
 */
public final class DevicePrint {
	private DevicePrint() { }

	public static String ioBegin(Context context) {
		String print = Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE;
		return Base64.encodeToString(print.getBytes(), Base64.NO_WRAP);
	}
}
