/*
 * Exercises search through NavbarBaseActivity's UI. It covers the text search's suggestion rows
 * and their order, each suggestion's results grid, a profile-detail search and its spinner, a
 * search link without its search, and the advanced search's gender and age dialogs. Users are set
 * up through the backend with register, photo and api before the signed-in user starts on
 * WhosOnFragment. The inherited shows, texts and owners locate fragments and read row texts and
 * grid owners, and asynchronous loads are awaited with waitFor.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Configuration;
import com.on.android.Configuration.ConfigurationSetting;
import com.on.android.R;
import com.on.fragments.AdvancedSearchFragment;
import com.on.fragments.AdvancedSearchSettingsFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SearchResultsFragment;
import com.on.fragments.TextSearchFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.SearchCategory;
import com.on.model.suggestion.UserDetailSearch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The search jobs (spec/JOBS.md B6-B8): text search over users, tags, interests and places, each
 * result type's grid, and the advanced search with its criteria, against the backend replacement.
 */
public class SearchJobsTest extends DiscoverBase {
	private JsonObject mona;

	/** Mona, born under Leo, likes movies, posts from Mountain View and writes a #moonlight status. */
	private void monaAround() throws Exception {
		mona = register("Mona", "WOMAN", "1990-08-01");
		photo(mona, "category=PROFILE&latitude=37.39&longitude=-122.08");
		api("POST", "/account/info/set", auth(mona), "interest_ids=2");
		// %23 is the URL-encoded #, so the status reads "Night #moonlight", which gives the tag
		// row.
		api("POST", "/status/post", auth(mona), "status=Night+%23moonlight");
	}

	/** Opens the search from the ON tab's menu and taps the row with this title. */
	private void openSearchRow(String title) {
		// The ON tab's search item opens the criteria list, whose rows include the entry to the
		// text search.
		shadowOf(nav).clickMenuItem(R.id.action_search);
		tapRow((ListView) shows(AdvancedSearchSettingsFragment.class).getView().findViewById(R.id.list), title);
	}

	private static void tapRow(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Rows are compared by SearchCategory title, ConfigurationSetting display text, or
			// String.valueOf for anything else.
			if (title.equals(item instanceof SearchCategory ? ((SearchCategory) item).title
					: item instanceof ConfigurationSetting ? ((ConfigurationSetting) item).display : String.valueOf(item))) {
				// The row view is built from the adapter, so rows not on screen can still be
				// clicked.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Types the text into the text search, as a finger would, and waits for its suggestions. */
	private ListView textSearch(String text) throws Exception {
		openSearchRow(nav.getString(R.string.search_by_username));
		TextSearchFragment search = shows(TextSearchFragment.class);
		TextView input = (TextView) search.getView().findViewById(R.id.input);
		// Setting the first letter and then the whole text gives two text changes, as typing
		// would.
		input.setText(text.substring(0, 1));
		input.setText(text);
		ListView list = (ListView) search.getView().findViewById(R.id.list);
		// Mona's name among the rows shows that the suggestions for the whole text have loaded.
		waitFor(() -> texts(list, R.id.name).contains("Mona"));
		return list;
	}

	private static List<String> owners(SearchResultsFragment results) {
		return owners((StaggeredGridView) results.getView().findViewById(R.id.masonry));
	}

	@Test
	public void textSearchListsTagsInterestsPlacesThenUsers() throws Exception {
		monaAround();
		start(register("Me"), WhosOnFragment.class);
		ListView list = textSearch("mo");
		List<String> titles = texts(list, R.id.title);
		// indexOf gives -1 for a missing row. The check 0 <= tag together with the strict chain
		// rejects that and requires the order tag, interest, place.
		int tag = titles.indexOf("#moonlight"), interest = titles.indexOf("Interested in Movies"), place = titles.indexOf("Mountain View, CA");
		assertTrue(titles.toString(), 0 <= tag && tag < interest && interest < place);
		// The user row's title carries an @ before the name.
		tapRow(list, "@Mona");
		assertEquals("Mona", shows(ProfileFragment.class).getUser().name);
	}

	@Test
	public void eachResultTypeOpensItsGrid() throws Exception {
		monaAround();
		JsonObject nia = register("Nia", "WOMAN", "1990-09-01");
		photo(nia, "category=PROFILE");
		start(register("Me"), WhosOnFragment.class);
		ListView list = textSearch("mo");
		for (String title : new String[] { "#moonlight", "Interested in Movies", "Mountain View, CA" }) {
			tapRow(list, title);
			SearchResultsFragment results = shows(SearchResultsFragment.class);
			waitFor(() -> owners(results).contains("Mona"));
			nav.onBackPressed();
			// After going back, the text search's list is looked up again for the next row.
			list = (ListView) shows(TextSearchFragment.class).getView().findViewById(R.id.list);
		}

		// The zodiac configuration must be loaded, because positionOfKey below reads it.
		waitFor(() -> Configuration.getConfig("zodiac") != null);
		app.newIntent(new UserDetailSearch("zodiac", "Leo").getSearchIntent(nav)); // a profile's "Leo" link
		SearchResultsFragment zodiac = shows(SearchResultsFragment.class);
		// The wait for refreshing to end keeps the spinner change below from overlapping the first
		// load.
		waitFor(() -> owners(zodiac).contains("Mona") && !zodiac.isRefreshing());
		((Spinner) zodiac.getView().findViewById(R.id.search_spinner)).setSelection(Configuration.positionOfKey("zodiac", "Virgo"));
		// Nia, born 1990-09-01, falls under Virgo; Mona, a Leo, must drop out.
		waitFor(() -> owners(zodiac).contains("Nia") && !owners(zodiac).contains("Mona"));
		assertEquals(nav.getString(R.string.search_results_string, "Virgo"), nav.getSupportActionBar().getTitle().toString());

		app.newIntent(new Intent(nav, NavbarBaseActivity.class).setData(Uri.parse("http://app.sample.example/search"))
				.putExtra("search", (Serializable) null)); // a link that lost its search
		// A link without a search shows the invalid-search toast and leaves the previous results
		// fragment in place.
		waitFor(() -> nav.getString(R.string.invalid_search).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue("closed, back to the last results", shows(SearchResultsFragment.class) == zodiac);
	}

	@Test
	public void advancedSearchFindsWhoMatchesItsCriteria() throws Exception {
		JsonObject oda = register("Oda", "WOMAN", "1998-02-02");
		photo(oda, "category=PROFILE");
		photo(register("Pia", "WOMAN", "1980-02-02"), "category=PROFILE");
		photo(register("Quin", "MAN", "1998-02-02"), "category=PROFILE");
		start(register("Me"), WhosOnFragment.class);
		// Gender options come from configuration, which must be loaded before the dialog opens.
		waitFor(() -> Configuration.getConfig("gender") != null);
		shadowOf(nav).clickMenuItem(R.id.action_search);
		AdvancedSearchSettingsFragment criteria = shows(AdvancedSearchSettingsFragment.class);
		ListView rows = (ListView) criteria.getView().findViewById(R.id.list);

		tapRow(rows, nav.getString(R.string.show_gender));
		AlertDialog genders = dialog();
		tapRow((ListView) genders.findViewById(R.id.list), "Man"); // unchecks it
		genders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tapRow(rows, nav.getString(R.string.age));
		AlertDialog ages = dialog();
		((Spinner) ages.findViewById(R.id.min)).setSelection(Configuration.positionOfKey("age", "25"));
		((Spinner) ages.findViewById(R.id.max)).setSelection(Configuration.positionOfKey("age", "30"));
		ages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first two rows show the chosen values, so the dialogs were applied before searching.
		waitFor(() -> texts(rows, R.id.value).subList(0, 2).equals(Arrays.asList("Woman", "25 - 30")));

		// The criteria screen's search button runs the advanced search.
		criteria.getView().findViewById(R.id.search).performClick();
		AdvancedSearchFragment found = shows(AdvancedSearchFragment.class);
		StaggeredGridView grid = (StaggeredGridView) found.getView().findViewById(R.id.masonry);
		waitFor(() -> owners(grid).contains("Oda"));
		// Pia is a woman but outside the chosen ages, and Quin is a man, so only Oda matches.
		assertFalse(owners(grid).contains("Pia") || owners(grid).contains("Quin"));
	}
}
