package com.on;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.etsy.android.grid.HeaderViewListAdapter;
import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.R;
import com.on.fragments.BaseFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.interfaces.Topic;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Discover and search jobs' tests share: accounts and photos made through the API, the app
 * started signed in, and a finger's scroll and pull.
 */
public abstract class DiscoverBase extends TestBase {
	protected ActivityController<NavbarBaseActivity> app;
	protected NavbarBaseActivity nav;
	/** Whether this start is the process's first, when the swipe game opens by itself for half the users. */
	protected boolean firstStart = false;

	protected static JsonObject register(String name, String gender, String birthday) throws Exception {
		String email = name.toLowerCase() + System.nanoTime() + "@example.com";
		JsonObject account = api("POST", "/register", null, "name=" + name + "&email=" + email + "&password=secret1&birthday="
				+ birthday + "&gender=" + gender);
		account.addProperty("email", email);
		return account;
	}

	/** Logs the account in again through the API: the session then holds the user as it is now. */
	protected static JsonObject login(JsonObject account) throws Exception {
		return api("POST", "/login", null, "email=" + account.get("email").getAsString() + "&password=secret1");
	}

	/** Posts a photo of the account through the API as the app's camera would; returns its media id. */
	protected static int photo(JsonObject account, String query) throws Exception {
		return upload(account, "/post", query).get("media_id").getAsInt();
	}

	/** Starts the app signed in as the account, the way it starts after a login: the ON tab first. */
	protected <T extends BaseFragment> T start(JsonObject account, Class<T> screen) throws Exception {
		signIn(account);
		setStatic(WhosOnFragment.class, "firstLoad", firstStart);
		app = Robolectric.buildActivity(NavbarBaseActivity.class, new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class));
		nav = app.setup().get();
		return shows(screen);
	}

	protected <T extends BaseFragment> T shows(Class<T> screen) {
		waitFor(() -> screen.isInstance(nav.currentFragment) && nav.currentFragment.isResumed());
		return screen.cast(nav.currentFragment);
	}

	protected static AlertDialog dialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The texts the shown views with this id show under the root, in order. */
	protected static List<String> texts(View root, int id) {
		List<String> found = new ArrayList<>();
		if (root.getId() == id && root instanceof TextView && root.isShown()) {
			found.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}

	/** The first shown view with this id under the root. */
	protected static View shown(View root, int id) {
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shown(((ViewGroup) root).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The names of the owners of the grid's cells, in order. */
	protected static List<String> owners(StaggeredGridView grid) {
		Adapter cells = grid.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter()
				: grid.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < cells.getCount(); i++) {
			names.add(((Topic) cells.getItem(i)).user.name);
		}
		return names;
	}

	/** Drags the list up by most of its height, as a finger scrolling down through it. */
	protected static void scrollDown(View list) {
		long t = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2, from = list.getHeight() * 4 / 5, to = list.getHeight() / 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int step = 1; step <= 10; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, to, 0));
	}
}
