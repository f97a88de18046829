/*
 * Signed-in routing tests for NavbarBaseActivity check which fragment and tab follow from a tab
 * tap, a deep link, a new intent or an activity result, and what back shows next. The @Before
 * method registers two accounts and signs in as the first. open builds and sets up the activity,
 * keeping the controller for later newIntent calls and the activity for the helpers. shows waits
 * for a fragment type and then requires nav.currentTab to be that tab's ordinal. Tests must call
 * open before shows or tap, as both read nav.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.activities.NavbarBaseActivity.TabType;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.Messaging;
import com.on.android.R;
import com.on.fragments.ActivityFragment;
import com.on.fragments.BaseFragment;
import com.on.fragments.EditProfileFragment;
import com.on.fragments.InboxFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.fragments.PostMediaFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SearchResultsFragment;
import com.on.fragments.SettingsFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.suggestion.UserDetailSearch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A signed-in user moves between the tabs and follows the app's links; back returns through the stack.
 */
public class NavbarRoutingTest extends TestBase {
	/**
	 * The ids of the signed-in user and the other account; other keeps that account's JSON, whose
	 * auth is used to post as that user.
	 */
	private int otherId, myId;
	private JsonObject other;
	private ActivityController<NavbarBaseActivity> controller;
	private NavbarBaseActivity nav;

	@Before
	public void signInWithAFriendAround() throws Exception {
		JsonObject me = register("Max");
		other = register("Olga");
		otherId = other.getAsJsonObject("user").get("id").getAsInt();
		myId = me.getAsJsonObject("user").get("id").getAsInt();
		signIn(me);
	}

	/**
	 * A link is an http URL on app.example whose path picks the screen, such as "user/12" or
	 * "messages/12".
	 */
	private static Intent link(String path) {
		return new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/" + path));
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(NavbarBaseActivity.class, intent).setup();
		nav = controller.get();
	}

	/**
	 * Type alone is not enough: the same fragment class on the wrong tab fails the ordinal check.
	 */
	private <T extends BaseFragment> T shows(Class<T> type, TabType tab) {
		waitFor(() -> type.isInstance(nav.currentFragment));
		assertEquals(tab.ordinal(), nav.currentTab);
		return type.cast(nav.currentFragment);
	}

	private void tap(int id) {
		nav.findViewById(id).performClick();
	}

	@Test
	public void theFourTabsOpenTheirScreensAndNoLinkOpensOn() {
		open(new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class));
		shows(WhosOnFragment.class, TabType.ON);
		// The profile tab opens the signed-in user's own profile, so its id must be myId.
		tap(R.id.tab_profile);
		assertEquals(myId, shows(ProfileFragment.class, TabType.PROFILE).getUser().id);
		tap(R.id.tab_inbox);
		shows(InboxFragment.class, TabType.INBOX);
		tap(R.id.tab_activity);
		shows(ActivityFragment.class, TabType.ACTIVITY);
		tap(R.id.tab_on);
		shows(WhosOnFragment.class, TabType.ON);
		nav.onBackPressed();
		assertTrue("back from a tab's own screen closes the app", nav.isFinishing());
	}

	@Test
	public void userLinkOpensThatProfileOverTheActivityTab() {
		// A user link lands over the activity tab; back then shows that tab's root
		// ActivityFragment, which the link never opened directly.
		open(link("user/" + otherId));
		assertEquals(otherId, shows(ProfileFragment.class, TabType.ACTIVITY).getUser().id);
		nav.onBackPressed();
		shows(ActivityFragment.class, TabType.ACTIVITY);
	}

	@Test
	public void mediaAndStatusLinksOpenTheirOwnersProfile() throws Exception {
		// The other user posts a photo and a status. The status id is read from the newest entry
		// on page 1 of their profile feed.
		int mediaId = upload(other, "/post", "category=REGULAR").get("media_id").getAsInt();
		String otherAuth = other.get("auth").getAsString();
		api("POST", "/status/post", otherAuth, "status=Hello&mention=");
		JsonObject newest = api("GET", "/user/" + otherId, otherAuth, "page=1").getAsJsonArray("data").get(0).getAsJsonObject();
		int statusId = newest.getAsJsonObject("status").get("id").getAsInt();

		open(link("user/media/" + mediaId));
		ProfileFragment withMedia = shows(ProfileFragment.class, TabType.ACTIVITY);
		assertEquals(otherId, withMedia.getUser().id);
		// newIntent delivers a second link to the running activity. The wait needs a different
		// instance, because the media link's screen is also a ProfileFragment.
		controller.newIntent(link("user/status/" + statusId));
		waitFor(() -> nav.currentFragment != withMedia && nav.currentFragment instanceof ProfileFragment);
		assertEquals(otherId, ((ProfileFragment) nav.currentFragment).getUser().id);
		// Back pops one screen at a time: first to the very instance the media link opened, then
		// to the activity tab's root.
		nav.onBackPressed();
		waitFor(() -> nav.currentFragment == withMedia);
		nav.onBackPressed();
		shows(ActivityFragment.class, TabType.ACTIVITY);
	}

	@Test
	public void messagesLinkOpensTheThreadOverTheInbox() {
		// A messages link opens the thread with that user on the inbox tab, with the inbox under
		// it.
		open(link("messages/" + otherId));
		shows(MessageThreadFragment.class, TabType.INBOX);
		nav.onBackPressed();
		shows(InboxFragment.class, TabType.INBOX);
	}

	@Test
	public void settingsProfileLinkOpensTheEditorOverSettingsOverTheOwnProfile() {
		open(link("settings/profile"));
		shows(EditProfileFragment.class, TabType.PROFILE);
		waitForLoaded(nav); // until the editor has loaded, back asks to save
		nav.onBackPressed();
		shows(SettingsFragment.class, TabType.PROFILE);
		nav.onBackPressed();
		shows(ProfileFragment.class, TabType.PROFILE);
	}

	@Test
	public void searchLinksOpenResultsOnTheTabTheyCameFrom() {
		// The intent a profile attribute link sends, here for gender WOMAN; shown from the ON tab,
		// its results stay on ON.
		Intent search = new UserDetailSearch("gender", "WOMAN").getSearchIntent(RuntimeEnvironment.getApplication());
		open(new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class));
		// a profile's link, which shows once the configuration (the attributes' names) has loaded
		waitFor(() -> Configuration.getConfig("gender") != null);
		controller.newIntent(search);
		shows(SearchResultsFragment.class, TabType.ON);
		nav.onBackPressed();
		shows(WhosOnFragment.class, TabType.ON);

		tap(R.id.tab_inbox);
		shows(InboxFragment.class, TabType.INBOX);
		// The same intent object is changed in place. With another data URL and a currentTab extra
		// of INBOX, the results open on the inbox tab and back returns to the inbox.
		controller.newIntent(search.setData(Uri.parse("http://app.sample.example/search_results"))
				.putExtra("currentTab", TabType.INBOX.ordinal()));
		shows(SearchResultsFragment.class, TabType.INBOX);
		nav.onBackPressed();
		shows(InboxFragment.class, TabType.INBOX);
	}

	@Test
	public void cameraButtonLeadsToPostingThePhotoTaken() {
		open(new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class));
		shows(WhosOnFragment.class, TabType.ON);
		tap(R.id.camera_button);
		// The camera button starts CameraActivity for a result. The test stores a 40x40 bitmap in
		// Conf and returns RESULT_OK with no data intent, which must lead to PostMediaFragment on
		// the ON tab.
		Intent camera = shadowOf(nav).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		Conf.setImageData(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		shadowOf(nav).receiveResult(camera, Activity.RESULT_OK, null);
		shows(PostMediaFragment.class, TabType.ON);
	}

	@Test
	public void anIncomingMessageShowsOnTheInboxTabUntilTheInboxIsOpened() throws Exception {
		open(new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class));
		shows(WhosOnFragment.class, TabType.ON);
		// The message is sent only after Messaging reports a connection. The inbox badge must then
		// show "1", and opening the inbox tab must hide it.
		waitFor(Messaging::isConnected);
		api("POST", "/messages/" + myId + "/send", other.get("auth").getAsString(), "body=Hi");
		TextView badge = (TextView) nav.findViewById(R.id.inbox_badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());

		tap(R.id.tab_inbox);
		shows(InboxFragment.class, TabType.INBOX);
		waitFor(() -> badge.getVisibility() == View.GONE);
	}
}
