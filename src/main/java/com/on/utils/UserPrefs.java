/*
 * Static helpers that read and write typed values in the user preferences from
 * Conf.getUserPrefs(). When that returns null, writes are dropped and reads return the given
 * default. Writes use apply(), which updates the in-memory preferences at once and saves to disk
 * in the background.
 */
package com.on.utils;

import android.content.SharedPreferences;

import com.on.android.Conf;

public class UserPrefs {
	public static void remove(String key) {
		SharedPreferences prefs = Conf.getUserPrefs();
		// The null check lets callers use these helpers before user preferences are available
		// without a crash.
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.remove(key);
			e.apply();
		}
	}

	/**************************** Boolean Prefs ****************************/

	public static void putBool(String key, boolean value) {
		SharedPreferences prefs = Conf.getUserPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean(key, value);
			e.apply();
		}
	}

	public static boolean getBool(String key, boolean def) {
		SharedPreferences prefs = Conf.getUserPrefs();
		// The default is returned both when the key is absent and when there are no preferences.
		return prefs != null ? prefs.getBoolean(key, def) : def;
	}
	
	/**************************** String Prefs ****************************/
	
	public static void putString(String key, String value) {
		SharedPreferences prefs = Conf.getUserPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString(key, value);
			e.apply();
		}
	}
	
	public static String getString(String key, String def) {
		SharedPreferences prefs = Conf.getUserPrefs();
		return prefs != null ? prefs.getString(key, def) : def;
	}

	/**************************** Int Prefs ****************************/

	public static void putInt(String key, int value) {
		SharedPreferences prefs = Conf.getUserPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putInt(key, value);
			e.apply();
		}
	}

	public static int getInt(String key, int def) {
		SharedPreferences prefs = Conf.getUserPrefs();
		return prefs != null ? prefs.getInt(key, def) : def;
	}

	/**************************** Long Prefs ****************************/

	public static void putLong(String key, long value) {
		SharedPreferences prefs = Conf.getUserPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putLong(key, value);
			e.apply();
		}
	}

	public static long getLong(String key, long def) {
		SharedPreferences prefs = Conf.getUserPrefs();
		return prefs != null ? prefs.getLong(key, def) : def;
	}
}
