/*
 * Checks what the app reports to the backend and shows the user. Debug logs are submitted after a
 * volume-key sequence, and a crash on a background thread is kept in crash_report.txt and sent on
 * the next app start. Upload progress and completion go through ProgressNotificationCreator. The
 * records the backend received are filtered by debugLogs and counted by logsContaining, and
 * background work is awaited with waitFor.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;

import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.utils.ProgressNotificationCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What the app reports to the server (debug logs, crashes) and to the user (upload notifications).
 */
public class ReportsTest extends TestBase {

	/** The debug logs the backend received, each as "debug from <user>: {name=value, ...}". */
	private static List<String> debugLogs() throws Exception {
		// Keeps only records starting with "debug", in the order records() returns them.
		List<String> logs = new ArrayList<String>();
		for (String record : records()) {
			if (record.startsWith("debug")) logs.add(record);
		}
		return logs;
	}

	private static long logsContaining(String text) throws Exception {
		// Counts matches rather than testing presence, so a log sent twice gives 2 and fails the
		// equality checks.
		return debugLogs().stream().filter(log -> log.contains(text)).count();
	}

	@Test
	public void volumeKeySequenceSubmitsTheDebugLogs() throws Exception {
		signIn(register("Dee"));
		NavbarBaseActivity screen = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();
		Conf.l("a line for the debug log");
		// Volume up, up, down, up; only the last four presses count.
		for (int key : new int[] { 25, 24, 25, 24, 24, 24, 25 }) {
			// 24 and 25 are KeyEvent.KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN. After these seven
			// presses, the last four are up, up, up, down, which does not match.
			screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		assertEquals(0, logsContaining("User Requested"));
		// Adding this up makes the last four up, up, down, up, which triggers the submission.
		screen.onKeyDown(24, new KeyEvent(KeyEvent.ACTION_DOWN, 24));
		// One submission yields separate logs, one labelled Messaging and one from Conf carrying
		// the logged line, and at least two of them carry the package name.
		waitFor(() -> logsContaining("User Requested - Messaging") == 1
				&& logsContaining("stacktrace=User Requested - Conf, log=") == 1
				&& logsContaining("a line for the debug log") >= 1);
		assertTrue(logsContaining("package_name=com.on.android") >= 2);
	}

	@Test
	public void aCrashIsRecordedAndSentOnTheNextStart() throws Exception {
		signIn(register("Cal"));
		Robolectric.buildActivity(NavbarBaseActivity.class).setup();
		// The thread's exception goes uncaught. In the lambda, hashCode() is the test instance's,
		// which ties the message to this run.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker broke " + hashCode());
		});
		worker.start();
		worker.join();
		String crash = "IllegalStateException: worker broke " + hashCode();
		// Nothing is sent at crash time.
		assertEquals(0, logsContaining(crash));

		// The next start of the app sends it, once.
		Field configured = App.class.getDeclaredField("configured");
		configured.setAccessible(true);
		configured.set(null, false);
		Robolectric.buildActivity(NavbarBaseActivity.class).setup();
		// sent once the server has it: the app then deletes the report it kept
		waitFor(() -> logsContaining(crash) == 1 && !new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.txt").exists());
		// A further start must not resend: after a fixed wait, the count is still 1.
		configured.set(null, false);
		Robolectric.buildActivity(NavbarBaseActivity.class).setup();
		Thread.sleep(500);
		assertEquals(1, logsContaining(crash));
	}

	@Test
	public void aNewProfilePhotoEndsInANotificationThatOpensIt() throws Exception {
		signIn(register("Pia"));
		NavbarBaseActivity screen = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();
		Conf.setImageData(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		Intent camera = new Intent(screen, CameraActivity.class);
		screen.startActivityForResult(camera, NavbarBaseActivity.PROFILE_PHOTO_REQUEST);
		// RESULT_OK for PROFILE_PHOTO_REQUEST is handed back as if the camera returned, with the
		// image already set in Conf.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());

		NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Profile Photo Updated", shadowOf(done).getContentTitle());
		Intent opens = shadowOf(done.contentIntent).getSavedIntent();
		// The media id is assigned by the backend, so any digits are accepted; the data string
		// doubles as the failure message.
		assertTrue(opens.getDataString(), opens.getDataString().matches(".*/user/media/\\d+"));
	}

	@Test
	public void uploadProgressIsOneOngoingNotificationUntilDone() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same builder is passed to every update, and the updates replace one another rather
		// than adding notifications.
		NotificationCompat.Builder progress = ProgressNotificationCreator.getProgressNotification(app, "Uploading photo");
		ProgressNotificationCreator.showProgressNotification(app, progress, 0);
		ProgressNotificationCreator.showProgressNotification(app, progress, 42);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// Progress 42 is read back from the extras. While below 100, the notification is ongoing,
		// so the user cannot swipe it away.
		assertEquals(42, shown.extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// At 100 the ongoing flag is cleared.
		ProgressNotificationCreator.showProgressNotification(app, progress, 100);
		shown = shadowOf(nm).getAllNotifications().get(0);
		assertFalse((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The final notice replaces the progress one, so there is still one notification.
		ProgressNotificationCreator.showNotification(app, "Image Posted", "Your image has been posted.",
				new Intent(app, NavbarBaseActivity.class));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertEquals("Image Posted", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
	}
}
