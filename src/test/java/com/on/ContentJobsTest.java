/*
 * Exercises posting, liking, commenting and the activity feed in NavbarBaseActivity under
 * Robolectric with two accounts: olga, who mostly creates content through the API, and max, who is
 * signed in and uses the app. Content is made with api or upload, a deep link opens the screen,
 * and topicRow finds the topic's row on the profile the link opens. Each test checks its result on
 * screen and again through the API. Some tests reach private fields or the static media cache by
 * reflection to drive listeners or inspect cached entries.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.BuyCreditsActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.MediaCache;
import com.on.android.R;
import com.on.fragments.ActivityFragment;
import com.on.fragments.CommentsFragment;
import com.on.fragments.PostStatusFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SwipeGameFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.Comment;
import com.on.model.StatusUpdate;
import com.on.model.interfaces.Topic;
import com.on.model.suggestion.UserSuggestion;
import com.on.view.CommentsView;
import com.on.view.SuggestionEditText;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Posting, liking, commenting on and managing photos and statuses, and the activity feed they fill.
 */
public class ContentJobsTest extends TestBase {
	private JsonObject olga, max;
	/**
	 * The activity last built by open; each open replaces it.
	 */
	private NavbarBaseActivity nav;

	/**
	 * Only max is signed in, so the app acts as max in every test while olga acts through the API.
	 */
	@Before
	public void signInWithAFriendAround() throws Exception {
		olga = register("Olga");
		max = register("Max");
		signIn(max);
	}

	/** Posts a photo as the account's app would (multipart) and returns its id. */
	private static int postPhoto(JsonObject account) throws Exception {
		// The upload's reply carries the new photo's media_id.
		return upload(account, "/post", "category=REGULAR").get("media_id").getAsInt();
	}

	private static int postStatus(JsonObject account, String text) throws Exception {
		// The text goes into the form body without encoding, so callers pass "+" for a space, as
		// "Sunny+day" does.
		api("POST", "/status/post", auth(account), "status=" + text);
		// The post's reply is not read; the id comes from the profile, which must list the post
		// just made first.
		return latestTopic(account);
	}

	private static int latestTopic(JsonObject account) throws Exception {
		JsonObject proxy = api("GET", "/user/" + id(account), auth(account), "page=1").getAsJsonArray("data").get(0).getAsJsonObject();
		// An entry holds either a media or a status object, and the id is read from whichever is
		// present.
		return proxy.getAsJsonObject(proxy.has("media") ? "media" : "status").get("id").getAsInt();
	}

	private void open(String path) {
		// Unlike the chat tests' open, it neither signs in nor clears state; it runs as the
		// sign-in made before each test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/" + path));
		nav = Robolectric.buildActivity(NavbarBaseActivity.class, intent).setup().get();
	}

	/** The row of the topic pinned on top of the profile a link opened. */
	private View topicRow(String path, int topicId) throws Exception {
		open(path);
		waitFor(() -> nav.currentFragment instanceof ProfileFragment);
		ListView list = (ListView) nav.findViewById(R.id.list);
		// Item 0 is the profile header, so the linked topic sits at position 1 once more than one
		// item has loaded; the id check fails the test if another topic is there.
		waitFor(() -> list.getAdapter().getCount() > 1);
		assertEquals(topicId, ((Topic) list.getAdapter().getItem(1)).id);
		return list.getAdapter().getView(1, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void chooseIn(View button, String option) {
		// No wait precedes reading the latest dialog, so the click must show its list dialog at
		// once.
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(option)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError(option + " not offered");
	}

	@Test
	public void postStatusWithAMentionAndTheCityFound() throws Exception {
		Location toronto = new Location(LocationManager.NETWORK_PROVIDER);
		toronto.setLatitude(43.65);
		toronto.setLongitude(-79.38);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the location is simulated, so the app can resolve the
		// city shown with the status.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).simulateLocation(toronto);

		open("on/status_updates");
		waitFor(() -> nav.currentFragment != null);
		if (nav.currentFragment instanceof SwipeGameFragment) {
			nav.onBackPressed(); // the swipe game opens by itself for half of the new users
		}
		waitFor(() -> nav.currentFragment instanceof WhosOnFragment && Conf.geo != null && Conf.geo.display.startsWith("Toronto"));
		ListView statuses = (ListView) nav.findViewById(R.id.list);
		// The first row of the statuses list opens the status composer.
		statuses.getAdapter().getView(0, null, statuses).performClick();
		waitFor(() -> nav.currentFragment instanceof PostStatusFragment);
		assertEquals(Conf.geo.display, ((TextView) nav.findViewById(R.id.geotag_city)).getText().toString());

		SuggestionEditText status = (SuggestionEditText) nav.findViewById(R.id.status);
		// The account to mention is registered here, just before its name is typed.
		JsonObject zelda = register("Zelda");
		status.setText("Coffee with @Ze");
		// The caret goes to the end first, so the appended letter makes "@Zel" the word being
		// typed before the caret.
		status.setSelection(status.length());
		status.append("l");
		waitFor(() -> status.getAdapter().getCount() > 0 && status.getAdapter().getItem(0) instanceof UserSuggestion);
		status.showDropDown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays out the drop-down
		int hers = 0;
		while (((UserSuggestion) status.getAdapter().getItem(hers)).id != id(zelda)) {
			hers++; // other Zeldas are suggested too
		}
		((ListPopupWindow) ReflectionHelpers.getField(status, "mPopup")).performItemClick(hers); // taps her suggestion
		status.setSelection(status.length() - 1); // the caret right after her name
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			status.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_RIGHT)); // moves on past the space
		}
		// Typed after the space that follows the name, so the post reads "Coffee with @Zelda
		// today", as checked at the end.
		status.append("today");
		nav.findViewById(R.id.post).performClick();
		waitFor(() -> "Your status was posted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> nav.currentFragment instanceof WhosOnFragment);

		// The first entry of her activity is the mention, linking to max's newest status.
		JsonObject mention = api("GET", "/activity", auth(zelda), "page=1").getAsJsonArray("activity").get(0).getAsJsonObject();
		assertEquals("MENTION", mention.get("type").getAsString());
		assertEquals("http://app.example/user/status/" + latestTopic(max), mention.get("url").getAsString());
		assertTrue(mention.get("text").getAsString().endsWith("Coffee with @Zelda today"));
	}

	@Test
	public void likeAndUnlikeThenLikeByDoubleTapWhichAsksForARating() throws Exception {
		int photo = postPhoto(olga);
		// The rating request is turned on only while the row loads; the finally turns it off again
		// so later steps see no new request.
		setBackendState("ratingRequest", Collections.singletonMap("title", "Enjoying ON? Rate us!")); // the server asks its users for ratings
		View row;
		try {
			row = topicRow("user/media/" + photo, photo);
			// The row is kept only after the rating request has reached the app.
			waitFor(() -> App.pendingRatingPopup != null);
		} finally {
			setBackendState("ratingRequest", null);
		}
		row.findViewById(R.id.like).performClick();
		// The likers text changes at once, before the server confirms, so it is checked before the
		// wait on like_cnt.
		assertEquals("you liked this", text(row, R.id.pic_likers));
		waitFor(() -> api("GET", "/media/" + photo, auth(olga), "").getAsJsonObject("media").get("like_cnt").getAsInt() == 1);
		row.findViewById(R.id.like).performClick();
		assertEquals("like it first", text(row, R.id.pic_likers));
		waitFor(() -> api("GET", "/media/" + photo, auth(olga), "").getAsJsonObject("media").get("like_cnt").getAsInt() == 0);

		View image = ((ViewGroup) row.findViewById(R.id.image_holder)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Four events 60 ms apart at one point: down at t, up at t+60, down at t+120, up at t+180,
		// which reads as a double tap.
		for (int i = 0; i < 4; i++) {
			image.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertEquals("you liked this", text(row, R.id.pic_likers));
		waitFor(() -> api("GET", "/media/" + photo, auth(olga), "").getAsJsonObject("media").get("like_cnt").getAsInt() == 1);

		// The double-tap like brings up the pending rating popup as the latest dialog.
		Dialog rating = ShadowDialog.getLatestDialog();
		assertEquals("Enjoying ON? Rate us!", text(rating.findViewById(R.id.rating).getRootView(), R.id.title));
		((RatingBar) rating.findViewById(R.id.rating)).setRating(5);
		// Five stars starts an activity whose data is a market details link for the app's package.
		assertTrue(shadowOf(nav).getNextStartedActivity().getDataString().startsWith("market://details?id=com.on.android"));
	}

	@Test
	public void aTapOnTheLikersNamesKeepsTheLike() throws Exception {
		int photo = postPhoto(olga), status = postStatus(olga, "Tea");
		// Each case holds the topic's link, its id and the likers view to tap, since photos and
		// statuses use different likers views.
		for (Object[] topic : new Object[][] { { "user/media/" + photo, photo, R.id.pic_likers }, { "user/status/" + status, status, R.id.likers } }) {
			View row = topicRow((String) topic[0], (Integer) topic[1]);
			row.findViewById(R.id.like).performClick();
			row.findViewById((Integer) topic[2]).performClick(); // the names are links of their own
			assertEquals("you liked this", text(row, (Integer) topic[2]));
		}
	}

	@Test
	public void aStatusAskedForBeforeTheCacheIsClearedStillArrives() throws Exception {
		int status = postStatus(olga, "Rain");
		open("activity");
		// A one-element array lets the callback lambda store its result.
		StatusUpdate[] fetched = new StatusUpdate[1];
		MediaCache.getStatusUpdate(status, s -> fetched[0] = s);
		MediaCache.clear(); // as a sign-out does while the request is out
		waitFor(() -> fetched[0] != null);
		assertEquals(status, fetched[0].id);
	}

	@Test
	public void aPhotoReadBackAsARestartKeepsItTakesLikeListeners() throws Exception {
		int photo = postPhoto(olga);
		topicRow("user/media/" + photo, photo);
		ListView list = (ListView) nav.findViewById(R.id.list);
		// The item is read back as across a restart, and the listener goes on that copy, not on
		// the shown topic.
		Topic restored = (Topic) readBack((Topic) list.getAdapter().getItem(1));
		boolean[] told = new boolean[1];
		restored.addLikeListener(liked -> told[0] = liked);
		restored.announceLike(true);
		assertTrue(told[0]);
	}

	@Test
	public void olderCommentsPageInUnderTheCaptionAndAFailedPageIsAskedForAgain() throws Exception {
		// The caption comes from the upload form, so it must appear as the first entry once the
		// oldest page is in.
		int photo = upload(olga, "/post", "category=REGULAR&caption=Sunset").get("media_id").getAsInt();
		// 26 comments, c0 to c25, against a page of 25, so page 1 holds c1 to c25 and page 2 only
		// c0.
		for (int i = 0; i < 26; i++) {
			api("POST", "/media/" + photo + "/comment", auth(olga), "comment=c" + i);
		}
		topicRow("user/media/" + photo, photo).findViewById(R.id.comment_button).performClick();
		waitFor(() -> nav.currentFragment instanceof CommentsFragment);
		CommentsFragment screen = (CommentsFragment) nav.currentFragment;
		ListView list = (ListView) nav.findViewById(R.id.list);
		// At least 25 items with no refresh running means the first page has settled.
		waitFor(() -> list.getAdapter().getCount() >= 25 && !screen.isRefreshing());
		assertEquals("the newest page alone, no caption yet", "c1", ((Comment) list.getAdapter().getItem(0)).getText());

		// The list's private scroll listener is called directly, since no real scrolling happens
		// here.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		int sent = requestLines(0).size();
		setBackendState("unavailable", "/media/" + photo + "/comments");
		try {
			// First visible 0, five visible, out of the current count: the top of the list is in
			// view, which asks for the older page.
			scroll.onScroll(list, 0, 5, list.getAdapter().getCount()); // up at the oldest
			// Page 2 must have been requested and the refresh ended before the backend is
			// restored, so the failed page is the one asked for again.
			waitFor(() -> requestLines(sent).stream().anyMatch(line -> line.contains("/comments?limit=25&page=2")) && !screen.isRefreshing());
		} finally {
			setBackendState("unavailable", null);
		}
		// The same scroll must ask for page 2 again, now answered.
		scroll.onScroll(list, 0, 5, list.getAdapter().getCount());
		// 27 is 25 comments plus c0 plus the caption entry, which leads the list.
		waitFor(() -> list.getAdapter().getCount() == 27);
		assertEquals("Sunset", ((Comment) list.getAdapter().getItem(0)).getText());
		assertEquals("c0", ((Comment) list.getAdapter().getItem(1)).getText());
	}

	@Test
	public void aCommentsViewShowsOnlyTheTopicItWasLastGiven() throws Exception {
		int first = postStatus(olga, "One"), second = postStatus(olga, "Two");
		// Only the first status has a comment, so a stale load of it would show comments text on
		// the second status's row.
		api("POST", "/status/" + first + "/comment", auth(olga), "comment=Early");
		View row = topicRow("user/status/" + second, second);
		Topic one = null, two = null;
		ListView list = (ListView) nav.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// one and two are the list's items for the two statuses, matched by id; any other rows
			// are skipped.
			one = item instanceof Topic && ((Topic) item).id == first ? (Topic) item : one;
			two = item instanceof Topic && ((Topic) item).id == second ? (Topic) item : two;
		}
		CommentsView comments = (CommentsView) row.findViewById(R.id.comments);
		comments.loadComments(one); // as a comment added to the topic the row shows makes it reload
		comments.loadCommentsFromTopic(two); // the row is given another topic before the reload is back
		// The static cache maps a class to a sparse array by id; the first status appearing in it
		// means the stale load has returned.
		SparseArray<?> statuses = ((Map<?, SparseArray<?>>) ReflectionHelpers.getStaticField(MediaCache.class, "cache")).get(StatusUpdate.class);
		waitFor(() -> statuses.get(first) != null);
		assertEquals(View.GONE, comments.findViewById(R.id.comments_text).getVisibility());
	}

	@Test
	public void commentsAreListedPostedDeletedAndReported() throws Exception {
		// Posted form-encoded, so the plus reads as a space.
		int status = postStatus(olga, "Sunny+day");
		api("POST", "/status/" + status + "/comment", auth(olga), "comment=First");
		View row = topicRow("user/status/" + status, status);
		row.findViewById(R.id.comment_button).performClick();
		waitFor(() -> nav.currentFragment instanceof CommentsFragment);
		ListView list = (ListView) nav.findViewById(R.id.list);
		// Only olga's First comment is listed before max posts.
		waitFor(() -> list.getAdapter().getCount() == 1);

		((TextView) nav.findViewById(R.id.entry)).setText("Lovely");
		nav.findViewById(R.id.send).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		View mine = list.getAdapter().getView(1, null, list);
		assertEquals("Lovely", text(mine, R.id.text));
		assertEquals(2, api("GET", "/status/" + status + "/comments", auth(max), "page=1").getAsJsonArray("comments").size());

		// mine is max's own comment, which offers delete among its actions.
		chooseIn(mine.findViewById(R.id.extra_actions), nav.getString(R.string.delete_comment));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, api("GET", "/status/" + status + "/comments", auth(max), "page=1").getAsJsonArray("comments").size());

		View hers = list.getAdapter().getView(0, null, list);
		hers.findViewById(R.id.extra_actions).performClick();
		// Only one action is offered on olga's comment, the report chosen next.
		assertEquals("only the author or the post's owner may delete", 1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		chooseIn(hers.findViewById(R.id.extra_actions), nav.getString(R.string.report_comment));
		assertEquals(nav.getString(R.string.comment_reported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownPhotoIsSharedMadeProfilePhotoAndDeletedAndOthersStatusReported() throws Exception {
		int photo = postPhoto(max);
		View row = topicRow("user/media/" + photo, photo);
		chooseIn(row.findViewById(R.id.extra_actions), nav.getString(R.string.share));
		// Share starts a chooser; the intent it wraps carries text ending in the photo's site
		// link.
		Intent shared = shadowOf(nav).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://site.example/media/" + photo));

		chooseIn(row.findViewById(R.id.extra_actions), nav.getString(R.string.set_profile_pic));
		waitFor(() -> api("GET", "/user/" + id(max), auth(max), "page=1").getAsJsonObject("user").getAsJsonObject("profile_image").get("id").getAsInt() == photo);

		chooseIn(row.findViewById(R.id.extra_actions), nav.getString(R.string.delete_pic));
		// Delete asks to confirm; as this photo was the profile photo, the profile image id reads
		// 0 once it is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> Conf.currentUser.profile_image.id == 0);
		assertTrue("the photo is gone", api("GET", "/media/" + photo, auth(max), "").has("error"));

		int status = postStatus(olga, "Hello");
		row = topicRow("user/status/" + status, status);
		chooseIn(row.findViewById(R.id.extra_actions), nav.getString(R.string.report_status));
		assertEquals(nav.getString(R.string.status_reported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityFeedGroupsALongRunOfLikesAndCountsNewVisitors() throws Exception {
		// A follow, five likes on five new statuses and a profile read by olga give max's feed its
		// entries.
		api("POST", "/user/" + id(max) + "/follow", auth(olga), "");
		for (int i = 0; i < 5; i++) {
			api("POST", "/status/" + postStatus(max, "Day+" + i) + "/like", auth(olga), "");
		}
		// The profile read as olga counts as a visit, which the visitors row shows later.
		api("GET", "/user/" + id(max), auth(olga), "page=1");

		open("activity");
		waitFor(() -> nav.currentFragment instanceof ActivityFragment && Conf.currentUserAccountInfo != null);
		ListView list = (ListView) nav.findViewById(R.id.list);
		// Six rows: visitors at 0, three likes at 1 to 3, the "+2 more likes" row at 4 and a row
		// starting with Olga at 5; expanding swaps that row for the two hidden likes, 6 − 1 + 2 =
		// 7.
		waitFor(() -> list.getAdapter().getCount() == 6);
		View more = list.getAdapter().getView(4, null, list);
		assertEquals("+2 more likes", ((TextView) more).getText().toString());
		assertTrue(text(list.getAdapter().getView(5, null, list), R.id.description).startsWith("Olga"));
		more.performClick();
		assertEquals(7, list.getAdapter().getCount());
		// Position 6 after expanding links to olga's profile.
		list.performItemClick(list.getAdapter().getView(6, null, list), 6, 0);
		assertEquals("http://app.example/user/" + id(olga), shadowOf(nav).getNextStartedActivity().getDataString());

		View visitors = list.getAdapter().getView(0, null, list);
		waitFor(() -> text(visitors, R.id.new_visitors_text).equals(nav.getString(R.string.x_new_visitors, 1)));
		visitors.performClick();
		// Tapping the new-visitors row leads to buying credits.
		assertEquals(BuyCreditsActivity.class.getName(), shadowOf(nav).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
