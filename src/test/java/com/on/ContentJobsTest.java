package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.R;
import com.on.fragments.PostStatusFragment;
import com.on.fragments.SwipeGameFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.suggestion.UserSuggestion;
import com.on.view.SuggestionEditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Posting, liking, commenting on and managing photos and statuses, and the activity feed they fill.
 */
public class ContentJobsTest extends TestBase {
	private JsonObject olga, max;
	private NavbarBaseActivity nav;

	@Before
	public void signInWithAFriendAround() throws Exception {
		olga = register("Olga");
		max = register("Max");
		signIn(max);
	}

	private static int id(JsonObject account) {
		return account.getAsJsonObject("user").get("id").getAsInt();
	}

	private static String auth(JsonObject account) {
		return account.get("auth").getAsString();
	}

	private void open(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/" + path));
		nav = Robolectric.buildActivity(NavbarBaseActivity.class, intent).setup().get();
	}

	@Test
	public void postStatusWithAMention() throws Exception {
		open("on/status_updates");
		waitFor(() -> nav.currentFragment != null);
		if (nav.currentFragment instanceof SwipeGameFragment) {
			nav.onBackPressed(); // the swipe game opens by itself for half of the new users
		}
		waitFor(() -> nav.currentFragment instanceof WhosOnFragment);
		ListView statuses = (ListView) nav.findViewById(R.id.list);
		statuses.getAdapter().getView(0, null, statuses).performClick();
		waitFor(() -> nav.currentFragment instanceof PostStatusFragment);

		SuggestionEditText status = (SuggestionEditText) nav.findViewById(R.id.status);
		status.setText("Coffee with @Ol");
		status.setSelection(status.length());
		status.append("g");
		waitFor(() -> status.getAdapter().getCount() > 0 && status.getAdapter().getItem(0) instanceof UserSuggestion);
		status.showDropDown();
		status.setListSelection(0);
		status.performCompletion();
		status.append("today");
		assertEquals("Coffee with @Olga today", status.getText().toString());
		nav.findViewById(R.id.post).performClick();
		waitFor(() -> "Your status was posted successfully.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> nav.currentFragment instanceof WhosOnFragment);

		JsonObject mention = api("GET", "/activity", auth(olga), "page=1").getAsJsonArray("activity").get(0).getAsJsonObject();
		assertEquals("MENTION", mention.get("type").getAsString());
		System.out.println(mention);
	}
}
