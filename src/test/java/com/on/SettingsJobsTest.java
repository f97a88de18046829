/*
 * Drives the settings hub of the navigation activity against the backend replacement, with
 * accounts registered fresh in each test. Each test opens the hub through a settings deep link,
 * taps rows found by their shown title, and waits until the activity's current fragment is the
 * expected screen. Results are checked in the UI through started activities, toasts and dialogs.
 * They are also checked on the server, either by calling the API directly with the account's token
 * or by reading the backend's recorded lines. The nav field is set by openSettings and must be set
 * before any tap.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.BuyCreditsActivity;
import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.fragments.AboutFragment;
import com.on.fragments.BaseFragment;
import com.on.fragments.EditProfileFragment;
import com.on.fragments.FeedbackFragment;
import com.on.fragments.FindFriendsProviderFragment;
import com.on.fragments.MyLikesFragment;
import com.on.fragments.PrivateProfileFragment;
import com.on.fragments.PushNotificationsFragment;
import com.on.fragments.SettingsFragment;
import com.on.fragments.SharingSettingsFragment;
import com.on.fragments.StealthModeFragment;
import com.on.fragments.WebFragment;
import com.on.fragments.WhosOnSettingsFragment;
import com.on.stubs.BackendServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings hub and the settings screens it leads to, for a new signed-in user.
 */
public class SettingsJobsTest extends TestBase {
	/**
	 * The registered account's AuthorizationResult JSON; its "auth" token is used for direct API
	 * calls made as this user.
	 */
	private JsonObject me;
	/**
	 * The activity built by openSettings; tap reads its current fragment and resolves string
	 * resources through it.
	 */
	private NavbarBaseActivity nav;

	/**
	 * setup() runs the activity through create, start and resume, and the deep link's data selects
	 * the hub. The hub can be attached only after later looper work, so it is polled for.
	 */
	private void openSettings() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/settings"));
		nav = Robolectric.buildActivity(NavbarBaseActivity.class, intent).setup().get();
		waitFor(() -> nav.currentFragment instanceof SettingsFragment);
	}

	/** Taps the settings row with the title and waits for the screen it opens. */
	private <T extends BaseFragment> T tap(String title, Class<T> opens) {
		// Waiting first lets a tap follow a back press, which returns to the hub only once the
		// looper has run.
		waitFor(() -> nav.currentFragment instanceof SettingsFragment);
		ListView list = (ListView) nav.currentFragment.getView().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built from the adapter, so every row can be found whether or not the
			// list has laid it out. The built view is the one passed to the click.
			View row = list.getAdapter().getView(i, null, list);
			TextView rowTitle = (TextView) row.findViewById(R.id.title);
			// Rows with no title view are skipped. The match must be exact, so a changed string
			// resource makes the search fail with the AssertionError below.
			if (rowTitle != null && rowTitle.getText().toString().equals(title)) {
				list.performItemClick(row, i, 0);
				// A null class means the row starts another activity rather than a screen, so
				// there is nothing to wait for and null is returned.
				if (opens != null) {
					waitFor(() -> opens.isInstance(nav.currentFragment));
				}
				return opens == null ? null : opens.cast(nav.currentFragment);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Overload that turns a string resource into the row title through the activity.
	 */
	private <T extends BaseFragment> T tap(int title, Class<T> opens) {
		return tap(nav.getString(title), opens);
	}

	@Test
	public void theHubsRowsLeadToTheirScreens() throws Exception {
		signIn(me = register("Hana"));
		openSettings();
		// Each pair is a row title resource and the fragment class it must open. The loop taps,
		// waits for loading and goes back, so each row is found from the hub again.
		Object[][] rows = { { R.string.my_likes, MyLikesFragment.class }, { R.string.edit_profile, EditProfileFragment.class },
				{ R.string.find_friends, FindFriendsProviderFragment.class }, { R.string.search_and_chat_filters, WhosOnSettingsFragment.class },
				{ R.string.sharing_settings, SharingSettingsFragment.class }, { R.string.private_profile, PrivateProfileFragment.class },
				{ R.string.help, WebFragment.class }, { R.string.about, AboutFragment.class } };
		for (Object[] row : rows) {
			@SuppressWarnings("unchecked")
			Class<? extends BaseFragment> screen = (Class<? extends BaseFragment>) row[1];
			tap((Integer) row[0], screen);
			waitForLoaded(nav); // back needs what the screen loads
			nav.onBackPressed();
		}
		// About is opened a second time after the loop to check the version text it shows.
		tap(R.string.about, AboutFragment.class);
		assertEquals("Version: 1.0", ((TextView) nav.findViewById(R.id.version)).getText().toString());
		nav.onBackPressed();

		// The photo and credits rows start activities, which are read from the shadow's record of
		// started intents. The photo row starts its activity for a result.
		tap(R.string.change_profile_photo, null);
		assertEquals(CameraActivity.class.getName(), shadowOf(nav).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The credits row's title is formatted with the user's credit count, which is zero for a
		// new account, so the same format finds it.
		tap(nav.getString(R.string.number_credits_add_more, 0), null);
		assertEquals(BuyCreditsActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushSettingsAreLoadedAndSavedOnLeaving() throws Exception {
		signIn(me = register("Paul"));
		openSettings();
		waitFor(() -> Configuration.getConfig(Configuration.NOTIFICATIONS) != null); // the configuration is fetched after start
		PushNotificationsFragment push = tap(R.string.push_notifications, PushNotificationsFragment.class);
		ListView list = (ListView) push.getView().findViewById(R.id.list);
		// The list fills once the settings are read, and a checked first row shows the loaded
		// values have been applied.
		waitFor(() -> list.getAdapter().getCount() > 0 && ((Switch) list.getAdapter().getView(0, null, list)).isChecked());
		Switch likes = null;
		int other = 0;
		// Finds the "Likes" switch and keeps in other the last index whose text is something else.
		// For example, with three rows where Likes is row 0, other ends at 2.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Switch row = (Switch) list.getAdapter().getView(i, null, list);
			assertTrue("every kind starts switched on", row.isChecked());
			likes = row.getText().toString().equals("Likes") ? row : likes;
			other = row.getText().toString().equals("Likes") ? other : i;
		}
		// The switch is unchecked before its view is reused for another kind. The saved values
		// below show the choice was kept per kind and not read back from the recycled view.
		likes.setChecked(false);
		list.getAdapter().getView(other, likes, list); // scrolled, the row shows another kind
		nav.onBackPressed();
		// Leaving asks whether to save, and the positive button confirms. The server then holds
		// likes off and messages still on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> nav.currentFragment instanceof SettingsFragment);
		JsonObject saved = api("GET", "/notification", me.get("auth").getAsString(), "").getAsJsonObject("notifications");
		assertEquals("N", saved.get("LIKE").getAsString());
		assertEquals("Y", saved.get("MESSAGE").getAsString());
	}

	@Test
	public void stealthModeIsUnlockedWithCreditsAndThenHidesMyVisits() throws Exception {
		// Credits are bought for this account from another device before sign-in, so the app finds
		// 200 credits when it loads the user.
		me = register("Stella");
		JsonObject other = register("Otto");
		BillingJobsTest.boughtOnAnotherDevice(me, "on_credits_200");
		signIn(me);
		openSettings();
		waitFor(() -> Conf.currentUser.credits == 200);
		StealthModeFragment stealth = tap(R.string.stealth_mode, StealthModeFragment.class);
		waitForLoaded(nav); // its paywall shows once it has loaded
		// The paywall's positive button spends the credits, and waiting for zero confirms the
		// unlock went through.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> Conf.currentUser.credits == 0);
		waitForLoaded(nav); // unlocked, it loads the setting again, which sets the switch
		((Switch) stealth.getView().findViewById(R.id.stealth_enabled)).setChecked(true);
		nav.onBackPressed();
		// The switch is saved on leaving, so the account info is polled until its visit type reads
		// STEALTH.
		waitFor(() -> "STEALTH".equals(api("GET", "/account/info", me.get("auth").getAsString(), "").get("visit_type").getAsString()));

		// Viewing the other account's profile as this user would count as a visit without stealth,
		// yet that account's new visitors stay at zero.
		api("GET", "/user/" + other.getAsJsonObject("user").get("id").getAsInt(), me.get("auth").getAsString(), "page=1");
		assertEquals(0, api("GET", "/account/visitors/new", other.get("auth").getAsString(), "").get("visitors").getAsInt());

		// Left before its setting could load, the screen changes nothing.
		setBackendState("unavailable", "/account/info");
		// With account info marked unavailable, the screen cannot load its setting, and runFor
		// gives any save it sent time to arrive. The finally clears the mark even if a wait times
		// out, so later calls reach the endpoint again.
		try {
			tap(R.string.stealth_mode, StealthModeFragment.class);
			waitForLoaded(nav);
			nav.onBackPressed();
			runFor(500);
		} finally {
			setBackendState("unavailable", null);
		}
		// The visit type is still STEALTH, so leaving before the setting loaded did not overwrite
		// it.
		assertEquals("STEALTH", api("GET", "/account/info", me.get("auth").getAsString(), "").get("visit_type").getAsString());
	}

	@Test
	public void feedbackIsSentWithTheDeviceAndClosesTheScreen() throws Exception {
		signIn(me = register("Fay"));
		openSettings();
		tap(R.string.feedback, FeedbackFragment.class);
		((EditText) nav.findViewById(R.id.text)).setText("Love the new filters");
		nav.findViewById(R.id.send).performClick();
		waitFor(() -> nav.currentFragment instanceof SettingsFragment);
		// Sending closes the screen back to the hub and shows the thanks toast.
		assertEquals(nav.getString(R.string.thanks_feedback_sent), ShadowToast.getTextOfLatestToast());
		// The backend's records are read through reflection on the base class's private field and
		// the server's list. The recorded feedback holds the typed text followed by the device's
		// manufacturer line.
		Field backend = TestBase.class.getDeclaredField("backend"), received = BackendServer.class.getDeclaredField("records");
		backend.setAccessible(true);
		received.setAccessible(true);
		assertTrue(received.get(backend.get(null)).toString().contains("feedback=Feedback = Love the new filters\nDeviceManufacturer = "));
	}
}
