package com.on.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.on.android.R;

/**
 * Upload notifications. Progress and result share one id, so the result replaces the progress bar.
 */
public class ProgressNotificationCreator {
	private static final int NOTIFICATION_ID = 0x0b1d;
	private static final String CHANNEL_ID = "uploads";

	public static NotificationCompat.Builder getProgressNotification(Context context, String title) {
		return new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(title)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
	}

	/**
	 * progress is out of 100; at 100 the bar goes and the notification can be swiped away. May be
	 * called from any thread.
	 */
	public static void showProgressNotification(Context context, NotificationCompat.Builder builder, int progress) {
		if (progress >= 100) {
			builder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
		} else {
			builder.setProgress(100, progress, false);
		}
		notify(context, builder);
	}

	/**
	 * Tapping it starts contentIntent.
	 */
	public static void showNotification(Context context, String title, String text, Intent contentIntent) {
		PendingIntent pending = PendingIntent.getActivity(context, 0, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notify(context, new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_upload_done)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true));
	}

	private static void notify(Context context, NotificationCompat.Builder builder) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// This support library predates notification channels, which Android 8 requires.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.upload_notifications),
					NotificationManager.IMPORTANCE_LOW));
			notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(CHANNEL_ID).build();
		}
		nm.notify(NOTIFICATION_ID, notification);
	}
}
