/*
 * Buffers log lines in memory, mirrors them as JSON in shared preferences so they survive a
 * restart, and posts them in batches to a remote log endpoint. log adds a line and, if no flush is
 * pending, starts a timer. The flush task sends everything buffered, drops the sent lines on
 * success and retries after a failure. Nothing is recorded until initialize has run and
 * enableLogs(true) is called. A non-null timer marks a flush cycle in progress.
 */
package com.on.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ChickenLogs {

	private static final String TAG = "ChickenLogs";

	private static final String SHARED_PREFS_NAME = "ChickenLogs";
	private static final String SHARED_PREFS_KEY = "logs";

	private static final String API_HOST = "https://logs.backend.example/";
	/**
	 * One retry follows the first failed send; after that the lines wait for the next log call to
	 * start a new cycle.
	 */
	private static final int RETRY_COUNT = 1;
	private static final long FLUSH_DELAY = 5 * 1000L;

	private interface ChickenAPI {
		@FormUrlEncoded
		@POST("/android_log")
		void log(@Field("user_id") String userId, @Field("loglines") String loglines, @Field("device") String deviceName, @Field("platform") String platform, Callback<String> cb);
	}

	private static boolean initialized = false;
	private static boolean enabled = false;
	private static Gson gson = new Gson();
	private static String device = null;
	private static String platform = null;
	private static String userId = "";
	private static SharedPreferences prefs = null;
	private static ChickenAPI api = null;
	private static Timer timer;
	private static long flushDelay = FLUSH_DELAY;
	private static int failCount = 0;
	private static final ArrayList<LogLine> logs = new ArrayList<LogLine>();

	private static class LogLine {
		public String text;
		public long timestamp;

		public LogLine(String text) {
			this(text, System.currentTimeMillis());
		}

		public LogLine(String text, long timestamp) {
			this.text = text;
			this.timestamp = timestamp;
		}
	}

	public static void initialize() {
		initialize(null, FLUSH_DELAY);
	}

	public static void initialize(Context ctx, long flushDelay) {
		initialize(ctx, flushDelay, false);
	}

	/**
	 * Only the first call has any effect. When a context is given, lines saved by an earlier run
	 * are loaded back into the buffer.
	 */
	public static void initialize(Context ctx, long flushDelay, boolean logcat) {
		if (!initialized) {
			initialized = true;
			device = getDeviceName();
			platform = android.os.Build.VERSION.RELEASE;
			ChickenLogs.flushDelay = flushDelay;
			
			RestAdapter adapter = new RestAdapter.Builder()
									.setEndpoint(API_HOST)
									.setLogLevel(logcat? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
									.build();
			
			api = adapter.create(ChickenAPI.class);

			if (ctx != null) {
				prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
				String json = prefs.getString(SHARED_PREFS_KEY, "[]");
				synchronized (logs) {
					logs.addAll(gson.fromJson(json, logs.getClass()));
				}
			}
		}
	}

	public static void enableLogs(boolean enabled) {
		ChickenLogs.enabled = enabled;
	}

	public static void setUserId(String userId) {
		ChickenLogs.userId = userId;
	}

	/**
	 * Lines are dropped silently before initialize or while logging is disabled. Each added line
	 * rewrites the whole buffer to preferences.
	 */
	public static void log(String line) {
		if (!initialized || !enabled) {
			return;
		}

		synchronized (logs) {
			logs.add(new LogLine(line));

			if (prefs != null) {
				prefs.edit().putString(SHARED_PREFS_KEY, gson.toJson(logs)).apply();
			}
		}

		// failCount resets only when a new cycle starts, so retries are counted per cycle.
		if (timer == null) { // new log scheduled to be flushed
			failCount = 0;
			timer = new Timer();
			timer.schedule(getFlushTask(), flushDelay);
		}
	}

	private static final TimerTask getFlushTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// Ends the cycle when nothing is left or logging was switched off in the meantime.
				if (logs.isEmpty() || !enabled) {
					timer.cancel();
					timer.purge();
					timer = null;
					return;
				}

				// The size is captured with the batch, so lines added during the request stay for
				// the next flush.
				final int count;
				final String batch;
				synchronized (logs) {
					count = logs.size();
					batch = gson.toJson(logs);
				}

				api.log(userId, batch, device, platform, new Callback<String>() {
					@Override
					public void success(String str, Response response) {
						synchronized (logs) {
							// Example: 3 lines sent and 2 logged during the request leaves those 2
							// in the buffer.
							for (int i = 0; i < count; i++) { // remove only the lines that were sent
								logs.remove(0);
							}
							if (prefs != null) {
								prefs.edit().putString(SHARED_PREFS_KEY, gson.toJson(logs)).apply();
							}
						}
						timer.cancel();
						timer.purge();
						timer = null;
					}

					@Override
					public void failure(RetrofitError error) {
						failCount++;
						// With RETRY_COUNT 1, the first failure reschedules on the same timer and
						// the second ends the cycle, leaving the lines buffered.
						if (failCount <= RETRY_COUNT) {
							timer.schedule(getFlushTask(), flushDelay);
						} else {
							timer.cancel();
							timer.purge();
							timer = null;
						}
					}
				});
			}
		};
	}

	/**
	 * A model name that already starts with the manufacturer is used as it is, so the maker is not
	 * repeated. HTC devices always get the capitalised prefix "HTC ".
	 */
	private static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else if (manufacturer.equalsIgnoreCase("HTC")) {
			return "HTC " + model;
		} else {
			return manufacturer + " " + model;
		}
	}
}
