/*
 * Checks work the app does at start or on system broadcasts rather than on taps. This covers the
 * configuration fetch and the upgrade dialogs it can raise, a server-defined popup, the offline
 * banner, and the hardware camera button. The upgrade tests go through
 * startWhileTheServerAnnounces, which sets the versions on the backend, starts a signed-in
 * activity, waits for the first alert, and then resets the versions. The banner is found by a
 * depth-first search of the window's views for visible offline text.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

/**
 * What the app does on its own around the screens: configuration and upgrade prompts, the offline
 * banner and the camera button.
 */
public class SystemJobsTest extends TestBase {

	/** Starts the app for a signed-in user while the server announces the versions (the installed one is 1). */
	private NavbarBaseActivity startWhileTheServerAnnounces(int latest, int min) throws Exception {
		// The versions are set before sign-in and start so the configuration the app fetches
		// carries them. The finally sets them back to 0, which unsets them, even if the wait
		// fails.
		setBackendState("latestVersion", latest);
		setBackendState("minVersion", min);
		try {
			signIn(register("Ivy"));
			NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the configuration comes some seconds after start
			return nav;
		} finally {
			setBackendState("latestVersion", 0);
			setBackendState("minVersion", 0);
		}
	}

	@Test
	public void configurationLoadsAndAnOptionalUpgradeIsOffered() throws Exception {
		// Against the installed version 1, a latest of 2 with a minimum of 1 leaves the upgrade
		// optional.
		NavbarBaseActivity nav = startWhileTheServerAnnounces(2, 1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Available", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work is posted, so the main looper is idled before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.on.android", shadowOf(nav).getNextStartedActivity().getDataString());

		assertTrue(UserPrefs.getString(Configuration.LAST_KNOWN_CONFIG_KEY, "").contains("\"latest_version\":2")); // kept for the next start
		// The app's notification list has as many kinds as the server's configuration, showing the
		// whole array was read.
		assertEquals(api("GET", "/configuration", null, "").getAsJsonObject("account_settings").getAsJsonArray("notification").size(),
				Configuration.getConfig(Configuration.NOTIFICATIONS).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theServersPopupShowsOnceAtStartAndOpensItsLink() throws Exception {
		// The backend's live list is changed in place. Clearing it in the finally keeps the popup
		// out of later tests.
		List<Object> dialogs = (List<Object>) backendState("dialogs");
		dialogs.add(new Gson().fromJson("{title:'Summer party',message:'Meet people near you tonight',"
				+ "buttons:[{name:'Show me',action:'http://app.example/on/near'}]}", Map.class));
		try {
			signIn(register("Pam"));
			Robolectric.buildActivity(NavbarBaseActivity.class).setup();
			// The wait also needs the description view, so only a dialog with the popup's layout
			// ends it.
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.desc) != null);
		} finally {
			dialogs.clear();
		}
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals("Summer party", ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals("Meet people near you tonight", ((TextView) popup.findViewById(R.id.desc)).getText().toString());
		popup.findViewById(R.id.button1).performClick();
		// The link is started through the application context, so it is read from the
		// application's shadow.
		assertEquals("http://app.example/on/near", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void aRequiredUpgradeClosesTheAppWhenDeclined() throws Exception {
		// A minimum of 2 is above the installed 1, so the upgrade is required.
		NavbarBaseActivity nav = startWhileTheServerAnnounces(3, 2);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Required Update", shadowOf(prompt).getTitle().toString());
		// Declining the required update finishes the activity, which is polled because the finish
		// follows the click's posted work.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> nav.isFinishing());
	}

	/**
	 * Returns null while no visible view shows the offline text.
	 */
	private static TextView banner(NavbarBaseActivity nav) {
		return findText((ViewGroup) nav.getWindow().getDecorView(), nav.getString(R.string.header_offline));
	}

	private static TextView findText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// isShown is required, so a banner that is present but hidden counts as absent.
			// Children are searched depth first and the first match is returned.
			if (child instanceof TextView && text.equals(((TextView) child).getText().toString()) && child.isShown()) {
				return (TextView) child;
			}
			TextView found = child instanceof ViewGroup ? findText((ViewGroup) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theOfflineBannerShowsWhileTheNetworkIsGone() throws Exception {
		signIn(register("Otis"));
		NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network info is kept so connectivity can be restored later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		assertNull(banner(nav));

		// The active network becomes a disconnected Wi-Fi network. A connectivity broadcast then
		// tells the app, as the system would on a change.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		nav.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitFor(() -> banner(nav) != null);

		shadowOf(cm).setActiveNetworkInfo(online);
		// The second broadcast, sent after the connected network is restored, carries no
		// no-connectivity extra.
		nav.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> banner(nav) == null);
	}

	@Test
	public void theCameraButtonOpensTheCameraOnlyWhenSignedIn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Before any sign-in, the camera button starts nothing.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		signIn(register("Cam"));
		Robolectric.buildActivity(NavbarBaseActivity.class).setup();
		assertTrue(Conf.hasAuth());
		// Clears what setup started so the next started activity read is the camera's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
	}
}
