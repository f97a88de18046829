/*
 * End-to-end profile tests drive the real app against the server through the shared TestBase
 * helpers. Each test starts with Ann and Max registered. open signs an account in, starts
 * NavbarBaseActivity on a deep link and waits for a resumed fragment of the given type; it
 * replaces controller and nav, which every screen helper reads. View lookups go through the
 * current fragment's view. The dialog helpers use Robolectric's latest AlertDialog once it is
 * showing. Server effects are checked by polling api calls until they hold, because the app's
 * requests finish later than the taps that send them.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.on.activities.BuyCreditsActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.fragments.BaseFragment;
import com.on.fragments.EditProfileFragment;
import com.on.fragments.MyLikesFragment;
import com.on.fragments.PrivateProfileFragment;
import com.on.fragments.ProfileDetailsFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SearchResultsFragment;
import com.on.fragments.SettingsFragment;
import com.on.fragments.UserListFragment;
import com.on.model.Badge;
import com.on.model.User;
import com.on.model.suggestion.UserDetailSearch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;


/**
 * Profiles and the social graph (spec/JOBS.md C1-C9, F5): a signed-in user views, follows, lists,
 * edits, blocks and hides profiles against the backend replacement.
 */
public class ProfileJobsTest extends TestBase {
	/**
	 * ann and me are the registered accounts' JSON, which holds the auth token and user object;
	 * controller and nav belong to the activity most recently opened.
	 */
	private JsonObject ann, me;
	private ActivityController<NavbarBaseActivity> controller;
	private NavbarBaseActivity nav;

	@Before
	public void twoAccounts() throws Exception {
		ann = register("Ann");
		me = register("Max");
	}

	/** Starts the app signed in as the account, on the deep link's path. */
	private <T extends BaseFragment> T open(JsonObject account, String path, Class<T> screen) throws Exception {
		// Signing in comes before the activity is built, so it starts signed in. Calling open
		// again starts a fresh activity, and later helpers act on that one.
		signIn(account);
		Intent link = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/" + path));
		controller = Robolectric.buildActivity(NavbarBaseActivity.class, link).setup();
		nav = controller.get();
		return shows(screen);
	}

	private <T extends BaseFragment> T shows(Class<T> screen) {
		// The fragment must also be resumed, so a screen that is still being added is not
		// returned.
		waitFor(() -> screen.isInstance(nav.currentFragment) && nav.currentFragment.isResumed());
		return screen.cast(nav.currentFragment);
	}

	private View view(int id) {
		// Ids are looked up in the shown fragment's view rather than the whole activity, so an id
		// used by more than one screen resolves on the current one.
		return nav.currentFragment.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(int id) {
		view(id).performClick();
	}

	/** Taps the row of the current screen's list whose title or name reads the text. */
	private void tapRow(String text) {
		// Rows are built fresh with getView and no recycled view. A row's label is read from
		// R.id.title when it has one, else from R.id.name. The wait retries until a row matches
		// and performItemClick reports a listener handled it, since the list may still be loading.
		ListView list = (ListView) view(R.id.list);
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				TextView title = (TextView) row.findViewById(row.findViewById(R.id.title) != null ? R.id.title : R.id.name);
				if (title != null && text.equals(title.getText().toString())) {
					return list.performItemClick(row, i, i);
				}
			}
			return false;
		});
	}

	/** The names the current user list shows, once it has loaded. */
	private String names() {
		// Waits for the list screen to finish refreshing, then joins the rows' names with spaces,
		// giving for example "Max Bob".
		UserListFragment users = shows(UserListFragment.class);
		waitFor(() -> !users.isRefreshing());
		ListView list = (ListView) view(R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText()).append(' ');
		}
		return names.toString().trim();
	}

	private static AlertDialog dialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK, and lets the dialog hand the press on. */
	private static void press(AlertDialog dialog) {
		// The click's handling is posted to the main looper, so idling it runs the dialog's
		// listener before the test goes on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void userControl() {
		// The menu item must be visible before it is clicked, so a profile without the user menu
		// fails here.
		assertTrue(shadowOf(nav).getOptionsMenu().findItem(R.id.action_user_control).isVisible());
		shadowOf(nav).clickMenuItem(R.id.action_user_control);
	}

	/** The list dialog shown, once a loading popup before it (an AlertDialog without a list) is gone. */
	private static AlertDialog listDialog() {
		// The dialog is polled until it has a list view, which skips a loading popup shown before
		// the list.
		waitFor(() -> dialog().getListView() != null);
		return dialog();
	}

	/** Picks the item of the open list dialog, then OK on the confirmation it opens. */
	private static void choose(int item) {
		// The item is clicked by position, with a null view and the position as id. OK is then
		// pressed on the confirmation dialog the choice opens.
		listDialog().getListView().performItemClick(null, item, item);
		press(dialog());
	}

	/**
	 * Calls the first ClickableSpan in the text as a tap on the link would; the text must be
	 * Spanned and hold at least one such span.
	 */
	private static void clickLink(TextView text) {
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
	}

	/**
	 * Uploads a REGULAR post for the account and returns the new media's id.
	 */
	private static int photo(JsonObject account) throws Exception {
		return upload(account, "/post", "category=REGULAR").get("media_id").getAsInt();
	}

	/**
	 * The profile's user object as the viewer's session sees it, holding viewer-specific fields
	 * such as user_followed and permission_profile.
	 */
	private static JsonObject profileSeenBy(JsonObject viewer, JsonObject user) throws Exception {
		return api("GET", "/user/" + id(user), auth(viewer), "page=1").getAsJsonObject("user");
	}

	@Test
	public void anotherUsersProfileShowsHeaderCountsAndPagedTopicsAndMyOwnProfileCanBeEdited() throws Exception {
		// Ann gets a bio and URL, a photo and 16 statuses. Bob's follow and Ann's follow of Bob
		// set her counts to 1 follower, 1 following and 0 likes.
		api("POST", "/account/info/set", auth(ann), "bio=Painter&url=http://ann.example");
		photo(ann);
		for (int i = 1; i <= 16; i++) {
			api("POST", "/status/post", auth(ann), "status=Note+" + i);
		}
		JsonObject bob = register("Bob");
		api("POST", "/user/" + id(ann) + "/follow", auth(bob), "");
		api("POST", "/user/" + id(bob) + "/follow", auth(ann), "");

		ProfileFragment profile = open(me, "user/" + id(ann), ProfileFragment.class);
		waitFor(() -> text(R.id.bio).equals("Painter"));
		assertEquals("Ann", text(R.id.name));
		assertEquals("@" + ann.getAsJsonObject("user").get("username").getAsString(), text(R.id.username));
		assertEquals("36", text(R.id.age_location));
		// The URL is shown without its scheme.
		assertEquals("ann.example", text(R.id.url));
		assertTrue(view(R.id.online_now).isShown());
		assertEquals("1 1 0", text(R.id.follower_count) + " " + text(R.id.following_count) + " " + text(R.id.likes_count));
		assertEquals("Follow", text(R.id.follow));
		waitFor(() -> view(R.id.message).isShown() && view(R.id.message).isEnabled() && !view(R.id.edit_profile).isShown());
		ListView list = (ListView) view(R.id.list);
		// The list has one row beyond its entries. It first holds 15 entries; selecting position
		// 15 must page in the rest, for 17 in all.
		waitFor(() -> list.getAdapter().getCount() == 1 + 15);
		list.setSelection(15);
		waitFor(() -> list.getAdapter().getCount() == 1 + 17);

		// On Max's own profile, edit replaces follow and message, and the account settings menu
		// item is visible.
		open(me, "user", ProfileFragment.class);
		waitFor(() -> view(R.id.edit_profile).isShown());
		assertFalse(view(R.id.follow).isShown() || view(R.id.message).isShown());
		assertTrue(shadowOf(nav).getOptionsMenu().findItem(R.id.action_account_settings).isVisible());
		assertEquals("Max", text(R.id.name));
	}

	@Test
	public void detailsPageShowsEveryAttributeAndLinksIntoSearch() throws Exception {
		// Ann gets attributes, two interests and geo 10, which shows as Paris; the labels need the
		// configuration to have loaded.
		api("POST", "/account/info/set", auth(ann), "bio=Painter&race=ASIAN&height=170&interest_ids=1,3");
		api("POST", "/account/settings/set", auth(ann), "geo_id=10");
		photo(ann);
		open(me, "user/" + id(ann), ProfileFragment.class);
		// the attributes' names come with the configuration, which loads some seconds after start
		waitFor(() -> text(R.id.bio).equals("Painter") && Configuration.getConfig("race") != null);
		tap(R.id.profile_bio);
		shows(ProfileDetailsFragment.class);
		assertEquals("Ann 36 Paris Man Asian", text(R.id.name) + " " + text(R.id.age) + " " + text(R.id.location) + " "
				+ text(R.id.gender) + " " + text(R.id.race));
		assertEquals("Music,  Travel", text(R.id.interests));
		// Height 170 cm is shown in feet and inches too: 170 / 2.54 ≈ 66.9 inches, which rounds to
		// 5'7".
		assertEquals("5'7\" (170 cm) Capricorn n/a", text(R.id.height) + " " + text(R.id.zodiac) + " " + text(R.id.relationship));

		// Tapping the race link starts a search whose UserDetailSearch has category race and key
		// ASIAN. Delivering that intent must show a results grid with at least one user.
		clickLink((TextView) view(R.id.race));
		Intent search = shadowOf(nav).getNextStartedActivity();
		assertEquals("race ASIAN", ((UserDetailSearch) search.getSerializableExtra("search")).category + " "
				+ ((UserDetailSearch) search.getSerializableExtra("search")).key);
		controller.newIntent(search);
		shows(SearchResultsFragment.class);
		StaggeredGridView grid = (StaggeredGridView) view(R.id.masonry);
		waitFor(() -> grid.getAdapter().getCount() > 0);
	}

	@Test
	public void followAndUnfollowAndAskToFollowAPrivateProfile() throws Exception {
		open(me, "user/" + id(ann), ProfileFragment.class);
		waitFor(() -> view(R.id.message).isEnabled());
		// The button and follower count change at once on the tap. The server's user_followed flag
		// is then polled until it agrees.
		tap(R.id.follow);
		assertEquals("Following 1", text(R.id.follow) + " " + text(R.id.follower_count));
		waitFor(() -> profileSeenBy(me, ann).get("user_followed").getAsBoolean());
		tap(R.id.follow);
		assertEquals("Follow 0", text(R.id.follow) + " " + text(R.id.follower_count));
		waitFor(() -> !profileSeenBy(me, ann).get("user_followed").getAsBoolean());

		api("POST", "/account/settings/set", auth(ann), "profile_type=PRIVATE");
		open(me, "user/" + id(ann), ProfileFragment.class);
		waitFor(() -> view(R.id.message).isEnabled());
		assertTrue(view(R.id.private_profile).isShown());
		// After Ann turns private, the test taps follow twice and expects "Requested". Ann then
		// sees a request from Max, and Max sees PENDING.
		tap(R.id.follow);
		tap(R.id.follow);
		assertEquals("Requested", text(R.id.follow));
		waitFor(() -> profileSeenBy(ann, me).get("permission_profile_request").getAsBoolean());
		assertEquals("PENDING", profileSeenBy(me, ann).get("permission_profile").getAsString());
		// Without approval, tapping the followers button leaves the private profile on screen.
		tap(R.id.followers_button);
		assertTrue(nav.currentFragment instanceof ProfileFragment);
	}

	@Test
	public void ownerApprovesOneRequestAndDeniesAnother() throws Exception {
		JsonObject bob = register("Bob");
		// Max and Bob both ask to follow private Ann. Approving Max must give him YES, and denying
		// Bob must give him DENIED. Each time the request panel hides at once.
		api("POST", "/account/settings/set", auth(ann), "profile_type=PRIVATE");
		api("POST", "/user/" + id(ann) + "/follow", auth(me), "");
		api("POST", "/user/" + id(ann) + "/follow", auth(bob), "");
		open(ann, "user/" + id(me), ProfileFragment.class);
		waitFor(() -> view(R.id.permission_request).isShown());
		tap(R.id.approve);
		assertFalse(view(R.id.permission_request).isShown());
		waitFor(() -> "YES".equals(profileSeenBy(me, ann).get("permission_profile").getAsString()));

		open(ann, "user/" + id(bob), ProfileFragment.class);
		waitFor(() -> view(R.id.permission_request).isShown());
		tap(R.id.deny);
		assertFalse(view(R.id.permission_request).isShown());
		waitFor(() -> "DENIED".equals(profileSeenBy(bob, ann).get("permission_profile").getAsString()));
	}

	@Test
	public void followersFollowingAndLikersListsOpenProfiles() throws Exception {
		JsonObject bob = register("Bob");
		// Bob and Max follow Ann, Ann follows Bob and Bob likes Ann's status. Her followers list
		// then reads "Max Bob", her following list "Bob" and the likers list "Bob", and tapping
		// Bob opens his profile.
		api("POST", "/user/" + id(ann) + "/follow", auth(bob), "");
		api("POST", "/user/" + id(ann) + "/follow", auth(me), "");
		api("POST", "/user/" + id(bob) + "/follow", auth(ann), "");
		api("POST", "/status/post", auth(ann), "status=Hello");
		int status = api("GET", "/user/" + id(ann), auth(ann), "page=1").getAsJsonArray("data").get(0).getAsJsonObject()
				.getAsJsonObject("status").get("id").getAsInt();
		api("POST", "/status/" + status + "/like", auth(bob), "");

		open(me, "user/" + id(ann), ProfileFragment.class);
		waitFor(() -> view(R.id.message).isEnabled());
		tap(R.id.followers_button);
		assertEquals("Max Bob", names());
		nav.onBackPressed();
		shows(ProfileFragment.class);
		tap(R.id.following_button);
		assertEquals("Bob", names());
		nav.onBackPressed();
		shows(ProfileFragment.class);
		tap(R.id.likes_button);
		assertEquals("Bob", names());
		tapRow("Bob");
		ProfileFragment profile = shows(ProfileFragment.class);
		assertEquals("Bob", profile.getUser().name);
	}

	@Test
	public void editedProfileIsSavedAndShownWithTheBirthdayOnceAndFiveInterests() throws Exception {
		open(me, "user", ProfileFragment.class);
		waitFor(() -> view(R.id.edit_profile).isShown() && Configuration.getConfig("interest") != null);
		tap(R.id.edit_profile);
		shows(EditProfileFragment.class);
		waitFor(() -> text(R.id.name).equals("Max") && text(R.id.birthday).equals("January 1, 1990"));
		((TextView) view(R.id.name)).setText("Maxi");
		((TextView) view(R.id.bio)).setText("Runner");
		tap(R.id.interests_text);
		// Six interest taps are made, but the sixth is refused with a toast and only the first
		// five are kept when OK is pressed.
		for (int i = 0; i < 6; i++) {
			dialog().getListView().performItemClick(null, i, i);
		}
		assertEquals("You can only select 5 interests", ShadowToast.getTextOfLatestToast());
		press(dialog());
		assertEquals("Music, Movies, Travel, Sports, Fitness", text(R.id.interests_text));
		tap(R.id.birthday);
		// A dialog confirmed with OK comes before the date picker opens. updateDate takes a
		// zero-based month, so 4 means May and the field reads "May 5, 1991".
		press(dialog());
		DatePickerDialog picker = (DatePickerDialog) dialog();
		picker.updateDate(1991, 4, 5);
		press(picker);
		assertEquals("May 5, 1991", text(R.id.birthday));
		tap(R.id.save);

		// The name goes by a request of its own beside the one the screen closes on: the profile shows it
		// once it loads after the server has it.
		ProfileFragment profile = shows(ProfileFragment.class);
		waitFor(() -> "Maxi".equals(api("GET", "/account/settings", auth(me), "").get("name").getAsString()) && !profile.isRefreshing());
		pullToRefresh(profile);
		waitFor(() -> text(R.id.bio).equals("Runner") && text(R.id.name).equals("Maxi"));
		JsonObject info = api("GET", "/account/info", auth(me), "");
		// The server stores the birthday as 1991-05-05 and exactly five interests.
		assertEquals("1991-05-05 5", info.get("birthday").getAsString() + " " + info.getAsJsonArray("interests").size());
		tap(R.id.profile_bio);
		shows(ProfileDetailsFragment.class);
		assertEquals("Maxi Runner", text(R.id.name) + " " + text(R.id.bio).trim());

		nav.onBackPressed();
		shows(ProfileFragment.class);
		tap(R.id.edit_profile);
		shows(EditProfileFragment.class);
		waitFor(() -> text(R.id.birthday).equals("May 5, 1991"));
		// A second birthday edit is refused with a toast. Leaving the unchanged editor then opens
		// no new dialog, since the latest AlertDialog is still the earlier one.
		tap(R.id.birthday);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have already edited your birthday."));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		nav.onBackPressed();
		shows(ProfileFragment.class);
		assertTrue("no changes, no prompt", shown == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theProfileEditorSendsOnlyWhatItHasLoadedAndTellsOfASaveThatFailed() throws Exception {
		setBackendState("unavailable", "/account/info");
		try {
			open(me, "settings/profile", EditProfileFragment.class);
			tap(R.id.save); // before the profile has loaded: nothing of it to save
			waitFor(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			press(dialog()); // the screen's own "unable to fetch" closes it
		} finally {
			setBackendState("unavailable", null);
		}

		// The number of request lines logged so far; the checks below read only lines logged after
		// it.
		int sent = requestLines(0).size();
		setBackendState("unavailable", "/account/settings");
		try {
			open(me, "settings/profile", EditProfileFragment.class);
			waitFor(() -> text(R.id.birthday).equals("January 1, 1990"));
		} finally {
			setBackendState("unavailable", null);
		}
		((TextView) view(R.id.bio)).setText("Runner");
		tap(R.id.save);
		waitFor(() -> requestLines(sent).stream().anyMatch(line -> line.startsWith("POST /v1/account/settings/set")));
		for (String line : requestLines(sent)) {
			// Every settings save after sent is checked, and none may carry name= because the
			// screen never loaded the name or username.
			assertFalse("the name and username it never loaded are not sent: " + line, line.startsWith("POST /v1/account/settings/set") && line.contains("name="));
		}

		open(me, "settings/profile", EditProfileFragment.class);
		// The editor opened while the settings call failed still saved the bio, so it loads back
		// as "Runner".
		waitFor(() -> text(R.id.name).equals("Max") && text(R.id.bio).equals("Runner"));
		setBackendState("unavailable", "/account/settings/set");
		try {
			((TextView) view(R.id.name)).setText("Maxi");
			tap(R.id.save);
			waitFor(() -> "Updating profile failed".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			setBackendState("unavailable", null);
		}
	}

	@Test
	public void blockUnblockAndReportFromTheProfileMenu() throws Exception {
		open(me, "user/" + id(ann), ProfileFragment.class);
		// the block list the app loads after its start: a block made before its answer would be undone by it
		waitFor(() -> view(R.id.message).isEnabled() && UserCache.hasLoadedBlockList());
		userControl();
		choose(1);
		assertEquals(nav.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast());
		waitFor(() -> api("GET", "/account/blockedids", auth(me), "").getAsJsonArray("ids").size() == 1);

		userControl();
		assertEquals(nav.getString(R.string.unblock_user), listDialog().getListView().getAdapter().getItem(1));
		choose(1);
		assertEquals(nav.getString(R.string.user_unblocked), ShadowToast.getTextOfLatestToast());
		waitFor(() -> api("GET", "/account/blockedids", auth(me), "").getAsJsonArray("ids").size() == 0);

		userControl();
		choose(0);
		assertEquals(nav.getString(R.string.user_reported), ShadowToast.getTextOfLatestToast());
		waitFor(() -> records().toString().contains("report of user " + id(ann) + " by " + id(me)));
	}

	@Test
	public void visitorsStayBehindTheirPaywallWithNoCredits() throws Exception {
		open(me, "settings", SettingsFragment.class);
		waitFor(() -> Conf.currentUserAccountInfo != null);
		// The visitors row opens BuyCreditsActivity for a result instead of a list. Building it
		// from that intent must show the visitors paywall title.
		tapRow(nav.getString(R.string.visitors));
		Intent buy = shadowOf(nav).getNextStartedActivityForResult().intent;
		assertEquals(BuyCreditsActivity.class.getName(), buy.getComponent().getClassName());
		BuyCreditsActivity credits = Robolectric.buildActivity(BuyCreditsActivity.class, buy).setup().get();
		assertEquals("See who visited you", ((TextView) credits.findViewById(R.id.roadblock_title)).getText().toString());
	}

	@Test
	public void myLikesShowsThePhotosILiked() throws Exception {
		// Ann posts two photos and Max likes only the first, so his likes grid must hold exactly
		// one item.
		int photo = photo(ann);
		photo(ann);
		api("POST", "/media/" + photo + "/like", auth(me), "");
		open(me, "settings", SettingsFragment.class);
		tapRow(nav.getString(R.string.my_likes));
		MyLikesFragment likes = shows(MyLikesFragment.class);
		waitFor(() -> !likes.isRefreshing());
		assertEquals(1, ((StaggeredGridView) view(R.id.masonry)).getAdapter().getCount());
	}

	@Test
	public void eachBadgeShowsItsOwnText() {
		User user = new User();
		user.badges = new ArrayList<Badge>();
		// Two badges with red text colour must become two child views, each showing its own text,
		// in order.
		for (String text : new String[] {"Star", "Pro"}) {
			Badge badge = new Badge();
			badge.text = text;
			badge.text_color = "ff0000";
			user.badges.add(badge);
		}
		LinearLayout holder = new LinearLayout(Robolectric.buildActivity(Activity.class).setup().get());
		user.addBadges(holder, true);
		assertEquals(2, holder.getChildCount());
		assertEquals("Star", ((TextView) holder.getChildAt(0).findViewById(R.id.badge_text)).getText().toString());
		assertEquals("Pro", ((TextView) holder.getChildAt(1).findViewById(R.id.badge_text)).getText().toString());
	}

	@Test
	public void profileIsMadePrivateAndPublicAgain() throws Exception {
		open(me, "settings", SettingsFragment.class);
		// The first pass expects the switch off and turns the profile PRIVATE. The second expects
		// it on and turns it PUBLIC. Each pass waits for the loading dialog to close before
		// reading the switch, and polls the server until the setting matches.
		for (String type : new String[] {"PRIVATE", "PUBLIC"}) {
			tapRow(nav.getString(R.string.private_profile));
			shows(PrivateProfileFragment.class);
			Switch enabled = (Switch) view(R.id.private_profile_enabled);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(type.equals("PUBLIC"), enabled.isChecked());
			enabled.performClick();
			nav.onBackPressed();
			shows(SettingsFragment.class);
			waitFor(() -> type.equals(api("GET", "/account/settings", auth(me), "").get("profile_type").getAsString()));
		}

		// Left before its setting could load, the screen changes nothing.
		api("POST", "/account/settings/set", auth(me), "profile_type=PRIVATE");
		setBackendState("unavailable", "/account/settings");
		try {
			tapRow(nav.getString(R.string.private_profile));
			shows(PrivateProfileFragment.class);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			nav.onBackPressed();
			runFor(500);
		} finally {
			setBackendState("unavailable", null);
		}
		assertEquals("PRIVATE", api("GET", "/account/settings", auth(me), "").get("profile_type").getAsString());
	}
}
