/*
 * Small helpers for relative and absolute time text, string case and joining, MD5 hex digests,
 * stack-trace text and clamping numbers.
 */
package com.on.utils;

import com.on.android.Conf;
import com.on.android.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class Util {

	/**
	 * Takes epoch seconds. Each branch divides the difference further: 7500 s is 125 minutes,
	 * which is at least 60, then 2 hours, which is under 24, so the hours string is used. A time
	 * in the future gives a negative difference and shows "just now".
	 */
	public static String formatTime(int time) {

		int now = (int) (System.currentTimeMillis() / 1000);

		int timeDiff = now - time;

		if (timeDiff < 5) {
			return Conf.appContext.getString(R.string.just_now);
		} else if (timeDiff < 60) {
			return Conf.appContext.getString(R.string.time_ago_seconds, timeDiff);
		} else if ((timeDiff /= 60) < 60) {
			return Conf.appContext.getString(R.string.time_ago_minutes, timeDiff);
		} else if ((timeDiff /= 60) < 24) {
			return Conf.appContext.getString(R.string.time_ago_hours, timeDiff);
		} else if ((timeDiff /= 24) < 7) {
			return Conf.appContext.getString(R.string.time_ago_days, timeDiff);
		} else {
			return Conf.appContext.getString(R.string.time_ago_weeks, timeDiff /= 7);
		}
	}

	public static String getMessageTimestamp(long time) {
		// The input is in seconds, so it is scaled to milliseconds; the format uses the default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, h:mmaa");
		return sdf.format(new Date(time * 1000L));
	}

	public static String capFirst(String s) {
		// Strings shorter than two characters come back unchanged, and the rest of a longer string
		// is lowercased.
		if (s != null && s.length() >= 2)
			s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();

		return s;
	}

	public static String lowerFirst(String s) {
		if (s != null && s.length() >= 2)
			s = s.substring(0, 1).toLowerCase() + s.substring(1);

		return s;
	}

	public static String join(Collection<?> items) {
		return join(items, ",");
	}

	/**
	 * A null collection, or any exception while iterating, gives an empty string. The delimiter
	 * goes only between items, so [a, b] gives "a,b".
	 */
	public static String join(Collection<?> items, String delim) {
		String ret = "";

		try {
			StringBuilder sb = new StringBuilder();

			Iterator<?> iter = items.iterator();

			while (iter.hasNext()) {
				sb.append(iter.next());

				if (!iter.hasNext())
					break;

				sb.append(delim);
			}

			ret = sb.toString();
		} catch (Exception e) {
		}

		return ret;
	}

	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			// getBytes uses the platform's default charset, so non-ASCII input hashes as those
			// bytes.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Bytes below 0x10 are padded to two hex digits, so the result is always 32
				// lowercase characters.
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String exceptionToString(Exception e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}

	public static int range(int targetValue, int lower, int upper) {
		// Clamps to [lower, upper]; if lower is above upper, upper wins.
		return Math.min(Math.max(targetValue, lower), upper);
	}

	public static float range(float targetValue, float lower, float upper) {
		return Math.min(Math.max(targetValue, lower), upper);
	}

}
