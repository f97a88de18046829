package com.on.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.on.android.Conf;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Where the device is, for registration: the server's geo id once App's location lookup has
 * found one, otherwise the raw coordinates.
 */
public class Geo {
	/**
	 * Exactly one of the two is called, once, on the main thread.
	 */
	public interface GotGeoCB {
		public void gotGeo(int geoId);
		public void gotGeo(double latitude, double longitude);
	}

	private static final long WAIT_MS = 10000;
	private static final long POLL_MS = 250;

	/**
	 * Answers at once when the place is known. Otherwise it waits up to WAIT_MS for App's location
	 * listener to get a fix; with none by then the coordinates are reported as 0, 0.
	 */
	public static void getGeo(final Context context, final GotGeoCB cb) {
		if (answer(context, cb, false)) {
			return;
		}
		final long deadline = System.currentTimeMillis() + WAIT_MS;
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean last = System.currentTimeMillis() >= deadline;
				if (last || Conf.geo != null || Conf.geoLocation != null || lastKnownLocation(context) != null) {
					timer.cancel();
					final boolean giveUp = last;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							answer(context, cb, giveUp);
						}
					});
				}
			}
		}, POLL_MS, POLL_MS);
	}

	private static boolean answer(Context context, GotGeoCB cb, boolean giveUp) {
		if (Conf.geo != null) {
			cb.gotGeo(Conf.geo.id);
			return true;
		}
		Location location = Conf.geoLocation != null ? Conf.geoLocation : lastKnownLocation(context);
		if (location != null) {
			cb.gotGeo(location.getLatitude(), location.getLongitude());
			return true;
		}
		if (giveUp) {
			cb.gotGeo(0d, 0d);
			return true;
		}
		return false;
	}

	private static Location lastKnownLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			}
		} catch (Exception e) {
			// No location permission: only App's listener can help.
		}
		return null;
	}
}
