package com.on.utils;

import android.content.Context;
import android.os.Build;

import com.on.android.App;
import com.on.android.Conf;
import com.on.api.API;
import com.on.api.result.APIResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash and debug-log reports to the server (/debug). A crash is written to a file as the process
 * dies, and sent on the next start, since a request made while dying would not finish.
 */
public class ErrorLogger {
	private static final String CRASH_FILE = "crash_report.txt";
	private static final String SEPARATOR = "\n-----LOG-----\n";

	private static Context context;
	private static Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * Sends the crash recorded by the last run, if any, and records crashes from now on. The
	 * previous default handler still runs after the crash is recorded.
	 */
	public static void register(Context appContext) {
		context = appContext;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof CrashRecorder)) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder());
		}
		sendRecordedCrash();
	}

	/**
	 * title travels as the report's stacktrace field, log as its log.
	 */
	public static void submitDebugLog(Context context, String title, String log) {
		send(context, title, log, new API.DummyCallback<APIResult>());
	}

	private static void send(Context context, String stacktrace, String log, API.APICallback<APIResult> cb) {
		App.api.submitDebugLog(context.getPackageName(), Conf.APP_VERSION, Build.MANUFACTURER + " " + Build.MODEL,
				"Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", stacktrace, log, cb);
	}

	private static void sendRecordedCrash() {
		final File file = new File(context.getFilesDir(), CRASH_FILE);
		if (!file.exists() || App.api == null) {
			return;
		}
		try {
			byte[] bytes = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(bytes);
			} finally {
				in.close();
			}
			String report = new String(bytes, "UTF-8");
			int split = report.indexOf(SEPARATOR);
			String stacktrace = split < 0 ? report : report.substring(0, split);
			String log = split < 0 ? "" : report.substring(split + SEPARATOR.length());
			// Kept until the server has it, so a failed send is retried on the next start.
			send(context, stacktrace, log, new API.APICallback<APIResult>() {
				@Override
				public void gotAPI(APIResult apiResult) {
					file.delete();
				}

				@Override
				public void requestFailed() {
				}
			});
		} catch (Exception e) {
			Conf.e("ErrorLogger: can't read crash report " + e);
		}
	}

	private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				StringWriter trace = new StringWriter();
				trace.append("Thread ").append(thread.getName()).append(": ");
				ex.printStackTrace(new PrintWriter(trace));
				FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), CRASH_FILE));
				out.write((trace + SEPARATOR + Conf.debugLogBuilder).getBytes("UTF-8"));
				out.close();
			} catch (Throwable t) {
			}
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, ex);
			}
		}
	}
}
