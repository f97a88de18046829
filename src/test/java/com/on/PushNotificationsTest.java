/*
 * Drives pushes into the app the way the device delivers them and checks the results. Each push
 * starts GCMIntentService with a RECEIVE intent that carries the push JSON. The checks cover the
 * system notification and the screen its tap opens, the Activity tab badge and feed, the merging
 * and dedup of pending pushes, and the device's registration with the backend. Before each test,
 * Olga is registered and Max is signed in. Notifications are read through Robolectric's shadow of
 * the platform service, and asynchronous outcomes are awaited with waitFor.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.GCMIntentService;
import com.on.android.NotificationManager;
import com.on.android.R;
import com.on.fragments.ActivityFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.model.PushNotification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Map;

/**
 * Pushes as the device's push service delivers them to GCMIntentService: the notification and its tap,
 * the Activity tab's badge and feed, and the rules that keep the notification area tidy.
 */
public class PushNotificationsTest extends TestBase {
	/**
	 * Olga's registration response: its "auth" value lets follow act as her, and its user id goes
	 * into the pushes.
	 */
	private JsonObject olga;
	private int olgaId;
	private int myId;

	@Before
	public void signInWithAFriend() throws Exception {
		// Olga is registered first and Max is signed in last, so the app session is Max's (myId)
		// and Olga is the other party.
		olga = register("Olga");
		olgaId = olga.getAsJsonObject("user").get("id").getAsInt();
		JsonObject me = register("Max");
		myId = me.getAsJsonObject("user").get("id").getAsInt();
		signIn(me);
	}

	/** The push the backend would send when the user with this id follows me. */
	private static String followPush(int id, String name) {
		// The JSON is built by concatenation, so name must not contain quotes or backslashes. The
		// multi_* fields are what the single shared notification shows once several pushes are
		// pending, as the grouping test checks.
		return "{\"type\":\"FOLLOW\",\"user_id\":" + id + ",\"reference_id\":" + id + ",\"url\":\"http://app.example/user/" + id
				+ "\",\"title\":\"" + name + "\",\"desc\":\"" + name + " started following you\",\"multi_title\":\"New followers\","
				+ "\"multi_desc\":\"Several people followed you\",\"multi_url\":\"http://app.example/activity\"}";
	}

	private static void deliver(String json) {
		// The test puts the push JSON in the "notification" extra of an intent with GCM's receive
		// action.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification", json);
		// startCommand(0, 1) passes no flags and start id 1, handing the intent to the service as
		// the system would.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
	}

	private static ShadowNotificationManager notifications() {
		// The fully qualified name is needed because the app's own
		// com.on.android.NotificationManager is imported.
		return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void follow(JsonObject follower) throws Exception {
		// The follower follows Max through the backend with their own auth token, so the feed has
		// a matching entry when the push arrives. The empty body sends no parameters.
		api("POST", "/user/" + myId + "/follow", follower.get("auth").getAsString(), "");
	}

	@Test
	public void aMessagePushShowsANotificationWhoseTapOpensTheChat() {
		deliver("{\"type\":\"MESSAGE\",\"user_id\":" + olgaId + ",\"reference_id\":" + olgaId + ",\"url\":\"http://app.example/messages/"
				+ olgaId + "\",\"title\":\"Olga\",\"desc\":\"Hi Max\"}");
		waitFor(() -> notifications().size() == 1);
		Notification shown = notifications().getAllNotifications().get(0);
		assertEquals("Olga", shadowOf(shown).getContentTitle().toString());
		assertEquals("Hi Max", shadowOf(shown).getContentText().toString());
		// The unread activity count stays 0 for a MESSAGE push, unlike the FOLLOW pushes in the
		// later tests.
		assertEquals("a message is not activity", 0, NotificationManager.getUnreadActivityCount());

		// The PendingIntent keeps the intent it wraps; launching NavbarBaseActivity with that
		// intent reproduces the tap.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class, tap).setup().get();
		waitFor(() -> nav.currentFragment instanceof MessageThreadFragment);
	}

	@Test
	public void activityPushesBadgeTheTabAndRefreshTheOpenFeedWhichClearsTheBadge() throws Exception {
		// The activity is already open when the push arrives, so the badge can be seen changing.
		NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();
		View badge = nav.findViewById(R.id.activity_badge);
		follow(olga);
		deliver(followPush(olgaId, "Olga"));
		waitFor(() -> badge.getVisibility() == View.VISIBLE);

		nav.findViewById(R.id.tab_activity).performClick();
		waitFor(() -> nav.currentFragment instanceof ActivityFragment);
		ListView feed = (ListView) nav.currentFragment.getView().findViewById(R.id.list);
		// Opening the tab loads the feed and hides the badge; the next line also expects the
		// notification to be gone.
		waitFor(() -> feed.getAdapter().getCount() > 0 && badge.getVisibility() == View.GONE);
		assertEquals(0, notifications().size());
		// Feed size before the second push, so the growth it causes can be detected.
		int shown = feed.getAdapter().getCount();

		JsonObject ida = register("Ida");
		follow(ida);
		deliver(followPush(ida.getAsJsonObject("user").get("id").getAsInt(), "Ida"));
		// With the feed open, a new push adds a row while the badge stays hidden and the unread
		// count stays 0.
		waitFor(() -> feed.getAdapter().getCount() > shown);
		waitFor(() -> badge.getVisibility() == View.GONE && NotificationManager.getUnreadActivityCount() == 0);
	}

	@Test
	public void duplicatesAreKeptOutAndSeveralPendingPushesShareOneNotificationUntilCleared() {
		Context context = RuntimeEnvironment.getApplication();
		// handleEvent is called directly, skipping the service, so the assertions follow without
		// waitFor. The same push twice is counted once.
		NotificationManager.handleEvent(context, Conf.gson.fromJson(followPush(olgaId, "Olga"), PushNotification.class));
		NotificationManager.handleEvent(context, Conf.gson.fromJson(followPush(olgaId, "Olga"), PushNotification.class));
		assertEquals(1, NotificationManager.getUnreadActivityCount());
		assertEquals(1, notifications().size());

		// olgaId + 1000 makes a different user, so this is a distinct push. The count becomes 2,
		// but there is still one notification, now using multi_title and multi_url.
		NotificationManager.handleEvent(context, Conf.gson.fromJson(followPush(olgaId + 1000, "Ida"), PushNotification.class));
		assertEquals(2, NotificationManager.getUnreadActivityCount());
		List<Notification> shown = notifications().getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("New followers", shadowOf(shown.get(0)).getContentTitle().toString());
		assertEquals("http://app.example/activity", shadowOf(shown.get(0).contentIntent).getSavedIntent().getDataString());

		NotificationManager.clearPushedEvents();
		assertEquals(0, NotificationManager.getUnreadActivityCount());
		assertEquals(0, notifications().size());
	}

	@Test
	public void theDeviceRegistersForPushesAndLogoutUnregistersIt() throws Exception {
		NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();
		// The backend's devices map must come to key this registration id to Max's id.
		String regId = GCMRegistrar.getRegistrationId(nav);
		waitFor(() -> Integer.valueOf(myId).equals(((Map<?, ?>) backendState("devices")).get(regId)));

		// Logout must remove that registration from the backend.
		Conf.logout(nav);
		waitFor(() -> !((Map<?, ?>) backendState("devices")).containsKey(regId));
	}
}
