/*
 * Drives the signed-in Discover screens end to end under Robolectric. Each test seeds accounts,
 * photos, statuses or likes through the API helpers, starts the app with start(), then taps views
 * and blocks in waitFor until the screen or the backend reaches the expected state. Assertions
 * read both sides: the views (texts, owners, shown), the intents and dialogs Robolectric records,
 * and the backend's own answers. firstStart has to be set before start(), which copies it into
 * WhosOnFragment's static firstLoad.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.etsy.android.grid.HeaderViewListAdapter;
import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.on.activities.BuyCreditsActivity;
import com.on.activities.TutorialActivity;
import com.on.android.Billing;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.fragments.GetOnTopFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.fragments.PostStatusFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SwipeGameFragment;
import com.on.fragments.WhosOnFragment;
import com.on.fragments.WhosOnSettingsFragment;
import com.on.model.Media;
import com.on.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The Discover jobs of a signed-in user (spec/JOBS.md B1-B5, B9): the ON tab's grid, the status feed,
 * the featured strip, the filters, the swipe game and the tutorials, against the backend replacement.
 */
public class DiscoverJobsTest extends DiscoverBase {
	@Test
	public void whosOnGridShowsTheModesRefreshesAndPages() throws Exception {
		JsonObject ann = register("Ann"), bob = register("Bob");
		// Owners alternate, so Ann gets the even i and Bob the odd i, thirteen photos each. The
		// last one posted (i = 25) is Bob's, which is why the grid opens with Bob, then Ann.
		for (int i = 0; i < 26; i++) {
			int id = photo(i % 2 == 0 ? ann : bob, "category=REGULAR");
			// Only the very first photo, Ann's, gets a like. The popular mode later relies on it.
			if (i == 0) {
				api("POST", "/media/" + id + "/like", auth(bob), "");
			}
		}
		WhosOnFragment on = start(register("Me"), WhosOnFragment.class);
		waitFor(() -> texts(on.getView(), R.id.name).subList(0, 2).equals(Arrays.asList("Bob", "Ann")));
		// shown() walks the tree in child order, so the first visible image is the first cell's.
		shown(on.getView(), R.id.image).performClick(); // the first cell's photo opens its owner's profile
		assertEquals("Bob", shows(ProfileFragment.class).getUser().name);
		nav.onBackPressed();
		shows(WhosOnFragment.class);
		StaggeredGridView grid = (StaggeredGridView) on.getView().findViewById(R.id.masonry);
		// The grid's adapter wraps the real one with a header. cells is the inner adapter, and its
		// count is read live as pages load.
		Adapter cells = ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();

		JsonObject cat = register("Cat");
		// Cat posts two photos, but they make one cell that shows "+1 more photos". That is why
		// there are 27 cells (1 + 26) and not 28.
		photo(cat, "category=PROFILE");
		photo(cat, "category=REGULAR");
		pullToRefresh(on);
		waitFor(() -> texts(grid, R.id.name).subList(0, 2).equals(Arrays.asList("Cat", "Bob")));
		assertEquals("+1 more photos", texts(grid, R.id.more).get(0));
		// With 27 cells the first page holds 25. The Ann photo at index 26 is her i = 0 one, the
		// oldest, which is the next page's last cell.
		assertEquals("the first page", 25, cells.getCount());
		// Scrolls at most 20 times and stops as soon as the count leaves 25. Each scroll waits for
		// its load to finish before the next.
		for (int i = 0; i < 20 && cells.getCount() == 25; i++) {
			scrollDown(grid);
			waitFor(() -> !on.isRefreshing());
		}
		assertEquals("the next page follows on", "Ann", owners(grid).get(26));

		Locale before = Locale.getDefault();
		// Only the switch to mode 1 runs under this locale, where "I".toLowerCase() yields a
		// dotless i. The finally restores the default so later tests are unaffected.
		Locale.setDefault(new Locale("tr", "TR")); // a device set to Turkish, whose lower-case I is dotless
		try {
			pick(on, 1); // online now
		} finally {
			Locale.setDefault(before);
		}
		assertEquals("Cat", owners(grid).get(0));
		pick(on, 2); // worldwide
		assertEquals("Cat", owners(grid).get(0));
		pick(on, 3); // popular: Ann's liked photo comes first
		List<String> popular = owners(grid);
		// Passes if Ann is present and either ahead of Cat or Cat is absent.
		assertTrue(popular.contains("Ann") && (popular.indexOf("Ann") < popular.indexOf("Cat") || !popular.contains("Cat")));
		nav.getSupportActionBar().setSelectedNavigationItem(4);
		// Mode 4 shows the invite view over an empty, settled grid.
		waitFor(() -> on.getView().findViewById(R.id.invite).isShown() && cells.getCount() == 0 && !on.isRefreshing());
		nav.getSupportActionBar().setSelectedNavigationItem(5);
		// Mode 5 replaces the grid with the status list.
		waitFor(() -> on.getView().findViewById(R.id.list).isShown() && !grid.isShown());
	}

	@Test
	public void statusFeedListsStatusesAndItsHeaderPostsOne() throws Exception {
		api("POST", "/status/post", auth(register("Dee")), "status=Hello+from+Dee");
		WhosOnFragment on = start(register("Me"), WhosOnFragment.class);
		waitFor(() -> !on.isRefreshing()); // a mode picked while a feed loads is dropped
		nav.getSupportActionBar().setSelectedNavigationItem(5);
		ListView list = (ListView) on.getView().findViewById(R.id.list);
		waitFor(() -> texts(list, R.id.text).get(0).equals("Hello from Dee"));

		// Child 0 is the list's header, not Dee's row, and tapping it opens the post screen.
		list.getChildAt(0).performClick();
		PostStatusFragment post = shows(PostStatusFragment.class);
		((TextView) post.getView().findViewById(R.id.status)).setText("Me too");
		post.getView().findViewById(R.id.post).performClick();
		shows(WhosOnFragment.class);
		pullToRefresh(on);
		// The new status comes first, ahead of Dee's.
		waitFor(() -> texts(on.getView(), R.id.text).subList(0, 2).equals(Arrays.asList("Me too", "Hello from Dee")));
	}

	/** Picks a mode in the title's dropdown and waits for its feed. */
	private void pick(WhosOnFragment on, int mode) {
		nav.getSupportActionBar().setSelectedNavigationItem(mode);
		// This is checked right after the selection with no wait, so the reload must begin inside
		// the navigation callback itself.
		assertTrue("the feed reloads", on.isRefreshing());
		waitFor(() -> !on.isRefreshing());
	}

	@Test
	public void featuredStripOffersGetOnTopWhichWithNoCreditsLeadsToBuyCredits() throws Exception {
		JsonObject me = register("Me", "MAN", "1990-01-01");
		api("POST", "/status/post", auth(me), "status=Hi"); // not the server's first topic: "Add me" needs a photo id above 1
		int pic = photo(me, "category=PROFILE");
		// The session comes from a fresh login, so it holds the user with the photos just posted.
		WhosOnFragment on = start(login(me), WhosOnFragment.class);
		waitFor(() -> ((ViewGroup) on.getView().findViewById(R.id.featured_users)).getChildCount() > 0);
		((ViewGroup) on.getView().findViewById(R.id.featured_users)).getChildAt(0).performClick(); // "Add me"
		GetOnTopFragment top = shows(GetOnTopFragment.class);
		GridView photos = (GridView) top.getView().findViewById(R.id.gridview);
		// The screen must list exactly one photo, the profile one, matched by its id.
		waitFor(() -> photos.getChildCount() == 1 && ((Media) photos.getAdapter().getItem(0)).id == pic);
		top.getView().findViewById(R.id.feature_local).performClick();
		// The account has no credits, so featuring locally starts the buy screen for a result,
		// carrying the FEATURE_NEAR product.
		Intent buy = shadowOf(nav).getNextStartedActivityForResult().intent;
		assertEquals(BuyCreditsActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(Billing.FEATURE_NEAR.price, ((Billing.CreditProduct) buy.getSerializableExtra("product")).price);
	}

	@Test
	public void filtersAreSavedToTheAccountAndTheGridFollowsThem() throws Exception {
		// After filtering to women aged 25 and up, only Eve is expected to remain: Fay is too
		// young and Gus is a man.
		for (JsonObject other : new JsonObject[] { register("Eve", "WOMAN", "1995-05-05"), register("Fay", "WOMAN", "2003-03-03"),
				register("Gus", "MAN", "1994-04-04") }) {
			photo(other, "category=PROFILE");
		}
		JsonObject me = register("Me", "MAN", "1990-01-01");
		WhosOnFragment on = start(me, WhosOnFragment.class);
		StaggeredGridView grid = (StaggeredGridView) on.getView().findViewById(R.id.masonry);
		// Also waits for the "age" configuration, because positionOfKey needs it before the
		// spinner can be set.
		waitFor(() -> owners(grid).containsAll(Arrays.asList("Eve", "Fay", "Gus")) && Configuration.getConfig("age") != null);
		TextView showing = (TextView) on.getView().findViewById(R.id.search_text);
		assertEquals("Showing everyone aged 18-99", showing.getText().toString());

		((View) showing.getParent()).performClick();
		WhosOnSettingsFragment filters = shows(WhosOnSettingsFragment.class);
		Switch everyone = (Switch) filters.getView().findViewById(R.id.show_everyone);
		waitFor(everyone::isChecked);
		// Turning show-everyone off is what makes the age and gender choices apply.
		everyone.performClick();
		((Spinner) filters.getView().findViewById(R.id.start_age)).setSelection(Configuration.positionOfKey("age", "25"));
		filters.getView().findViewById(R.id.save).performClick();

		on = shows(WhosOnFragment.class);
		StaggeredGridView filtered = (StaggeredGridView) on.getView().findViewById(R.id.masonry);
		waitFor(() -> owners(filtered).contains("Eve"));
		assertFalse(owners(filtered).contains("Fay") || owners(filtered).contains("Gus"));
		assertEquals("Showing women aged 25-99", ((TextView) on.getView().findViewById(R.id.search_text)).getText().toString());
		JsonObject saved = api("GET", "/account/info", auth(me), "");
		// The three saved account fields, joined with spaces.
		assertEquals("N 25 99", saved.get("search_social").getAsString() + " " + saved.get("search_age_min").getAsString() + " "
				+ saved.get("search_age_max").getAsString());

		((View) on.getView().findViewById(R.id.search_text).getParent()).performClick();
		Switch again = (Switch) shows(WhosOnSettingsFragment.class).getView().findViewById(R.id.show_everyone);
		// Waits for the screen's data first, so its load cannot reset the switch after the tap.
		waitForLoaded(nav);
		again.performClick();
		// Leaving with an unsaved change raises a save prompt. Declining it must keep the stored
		// value.
		nav.onBackPressed();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Don't Save"
		shows(WhosOnFragment.class);
		assertEquals("N", api("GET", "/account/info", auth(me), "").get("search_social").getAsString());
	}

	@Test
	public void swipeGameLikesPassesAndShowsAMutualMatch() throws Exception {
		JsonObject me = register("Me"), zed = register("Zed"), yan = register("Yan");
		photo(zed, "category=PROFILE");
		photo(yan, "category=PROFILE");
		// Zed likes Me before the app starts, so Me liking Zed makes the match mutual.
		api("GET", "/match/like", auth(zed), "user_id=" + id(me));
		start(me, WhosOnFragment.class);
		shadowOf(nav).clickMenuItem(R.id.action_swipe_game);
		SwipeGameFragment game = shows(SwipeGameFragment.class);
		SwipeFlingAdapterView deck = (SwipeFlingAdapterView) game.getView().findViewById(R.id.swipe_view);
		waitFor(() -> texts(deck.getSelectedView(), R.id.name).equals(Arrays.asList("Zed")));
		View like = deck.getSelectedView().findViewById(R.id.like);
		int[] deckAt = new int[2], likeAt = new int[2];
		deck.getLocationOnScreen(deckAt);
		like.getLocationOnScreen(likeAt);
		// The like button must keep its minimum height and end inside the deck's bottom edge.
		assertTrue("a portrait photo leaves the buttons whole in the deck",
				like.getHeight() >= like.getMinimumHeight() && likeAt[1] + like.getHeight() <= deckAt[1] + deck.getHeight());

		deck.getSelectedView().findViewById(R.id.help).performClick();
		// Help starts the tutorial activity, which carries the layout in its "resid" extra.
		assertEquals(R.layout.tutorial_swipe_game, shadowOf(nav).getNextStartedActivity().getIntExtra("resid", 0));
		like.performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Send Message"
		// A mutual like opens the dialog, and its positive button goes to a thread titled with the
		// match's name.
		assertEquals("Zed", shows(MessageThreadFragment.class).getTitle());

		nav.onBackPressed();
		game = shows(SwipeGameFragment.class);
		SwipeFlingAdapterView rest = (SwipeFlingAdapterView) game.getView().findViewById(R.id.swipe_view);
		// Zed has been used up, so Yan is now on top.
		waitFor(() -> texts(rest.getSelectedView(), R.id.name).equals(Arrays.asList("Yan")));
		rest.getSelectedView().findViewById(R.id.dislike).performClick();
		// Polls until the backend's match answer names neither Zed nor Yan as a whole word.
		waitFor(() -> !api("GET", "/match", auth(me), "").toString().matches(".*\\b(Zed|Yan)\\b.*"));
	}

	/** The tutorial the screen started: its layout, and OK closes it. */
	private void tutorial(int layout) {
		// Each call consumes one recorded start, so calls must follow the order in which the
		// screens started their tutorials.
		Intent shown = shadowOf(nav).getNextStartedActivity();
		assertEquals(layout, shown.getIntExtra("resid", 0));
		// Builds the tutorial from the very intent that was started, so it sees the same extras.
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, shown).setup().get();
		tutorial.findViewById(R.id.ok).performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void firstVisitsShowTheTutorialsOnceEachTheSwipeGameAndTheTenthTipsDoubleTap() throws Exception {
		JsonObject me = register("Me");
		// Keeps ids whose remainder mod 4 is 0 or 1, two of the four residues. For example, id 6
		// (remainder 2) is registered again, while id 8 (remainder 0) is kept.
		while (id(me) % 4 > 1) {
			me = register("Me"); // one of the half of the users for whom the game opens on the first visit
		}
		// Set before start(), which copies it into the fragment's static flag.
		firstStart = true;
		start(me, SwipeGameFragment.class);
		tutorial(R.layout.tutorial_getstarted);
		nav.findViewById(R.id.tab_on).performClick();
		shows(WhosOnFragment.class);
		tutorial(R.layout.tutorial_swipe_game_intro);
		// Taps the ON tab until the stored visit count reaches 10. visits is captured before each
		// tap so every tap waits for its own increment.
		while (UserPrefs.getInt("whos_on_count", 0) < 10) {
			int visits = UserPrefs.getInt("whos_on_count", 0);
			nav.findViewById(R.id.tab_on).performClick();
			waitFor(() -> UserPrefs.getInt("whos_on_count", 0) > visits);
		}
		// Both tutorials were consumed above, so any further start would be a repeat.
		assertEquals("no more tutorials", null, shadowOf(nav).getNextStartedActivity());
		// The tenth visit shows the tip dialog instead, and its OK closes it.
		AlertDialog tip = dialog();
		tip.findViewById(R.id.ok).performClick();
		assertFalse(tip.isShowing());
	}
}
