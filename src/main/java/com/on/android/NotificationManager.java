package com.on.android;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.on.activities.NavbarBaseActivity;
import com.on.model.PushNotification;
import com.on.utils.Event;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shows GCM pushes as system notifications, one per push type. While several pushes of a type are
 * pending, that notification shows the push's multi_* fields instead. Pushes not about messages
 * count as unread activity (the ACTIVITY tab badge) until clearPushedEvents.
 */
public class NotificationManager {
	private static final String CHANNEL_ID = "pushes";

	private static final ArrayList<PushNotification> pending = new ArrayList<PushNotification>();
	private static final HashSet<String> pendingHashes = new HashSet<String>();
	private static final HashSet<Integer> shownIds = new HashSet<Integer>();
	private static int unreadActivity = 0;

	/**
	 * Called on the push service's thread. A push equal (getHash) to a pending one is dropped.
	 */
	public static void handleEvent(Context context, PushNotification notification) {
		if (notification == null)
			return;

		int sameType = 0;
		boolean activity = !isMessage(notification);
		synchronized (pending) {
			if (!pendingHashes.add(notification.getHash()))
				return;
			pending.add(notification);
			for (PushNotification p : pending)
				if (String.valueOf(p.type).equals(String.valueOf(notification.type)))
					sameType++;
			if (activity)
				unreadActivity++;
		}

		boolean multi = sameType > 1 && notification.multi_title != null;
		String title = multi ? notification.multi_title : notification.title;
		String desc = multi ? notification.multi_desc : notification.desc;
		String url = multi && notification.multi_url != null ? notification.multi_url : notification.url;
		String icon = multi ? notification.multi_icon : notification.icon;

		Intent intent = new Intent(context, NavbarBaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (url != null)
			intent.setData(Uri.parse(url));
		int id = String.valueOf(notification.type).hashCode();
		PendingIntent tap = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(desc)
				.setTicker(desc)
				.setContentIntent(tap)
				.setAutoCancel(true);
		if (multi)
			builder.setNumber(sameType);
		// The picture is fetched here only off the main thread, where the push service runs.
		if (icon != null && Looper.myLooper() != Looper.getMainLooper()) {
			try {
				Bitmap picture = Picasso.with(context).load(icon).get();
				builder.setLargeIcon(picture);
			} catch (Exception e) {
				Conf.l("push icon not loaded: " + e);
			}
		}

		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification shown = builder.build();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					android.app.NotificationManager.IMPORTANCE_DEFAULT));
			shown = android.app.Notification.Builder.recoverBuilder(context, shown).setChannelId(CHANNEL_ID).build();
		}
		nm.notify(id, shown);
		synchronized (pending) {
			shownIds.add(id);
		}

		if (activity)
			App.bus.post(new Event.PushedActivity());
	}

	/**
	 * Forgets every pending push and removes their notifications.
	 */
	public static void clearPushedEvents() {
		synchronized (pending) {
			pending.clear();
			pendingHashes.clear();
			unreadActivity = 0;
			if (Conf.appContext != null) {
				android.app.NotificationManager nm = (android.app.NotificationManager) Conf.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				for (Integer id : shownIds)
					nm.cancel(id);
			}
			shownIds.clear();
		}
	}

	public static int getUnreadActivityCount() {
		synchronized (pending) {
			return unreadActivity;
		}
	}

	/**
	 * Message pushes link to messages[/<userId>]; the inbox and chat show those.
	 */
	private static boolean isMessage(PushNotification notification) {
		if (notification.url == null)
			return false;
		Uri uri = Uri.parse(notification.url);
		return uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).equals("messages");
	}
}
