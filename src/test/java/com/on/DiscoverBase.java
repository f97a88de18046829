package com.on;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.R;
import com.on.fragments.BaseFragment;
import com.on.fragments.WhosOnFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the Discover and search jobs' tests share: accounts and photos made through the API, the app
 * started signed in, and a finger's scroll and pull.
 */
public abstract class DiscoverBase extends TestBase {
	protected NavbarBaseActivity nav;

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

	protected static String auth(JsonObject account) {
		return account.get("auth").getAsString();
	}

	protected static int id(JsonObject account) {
		return account.getAsJsonObject("user").get("id").getAsInt();
	}

	/** Posts a photo of the account through the API as the app's camera would; returns its media id. */
	protected static int photo(JsonObject account, String query) throws Exception {
		return upload(account, "/post", query).get("media_id").getAsInt();
	}

	/**
	 * Starts the app signed in as the account, the way it starts after a login: the ON tab first. The
	 * swipe game's first-resume opening (an A/B split on the user id) is taken as already done.
	 */
	protected <T extends BaseFragment> T start(JsonObject account, Class<T> screen) throws Exception {
		signIn(account);
		setStatic(WhosOnFragment.class, "firstLoad", false);
		nav = Robolectric.buildActivity(NavbarBaseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class)).setup().get();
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

	/** Lets time pass on the main thread (animations, delayed posts). */
	protected static void pass(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

	/** Pulls the screen's list down from its top, as a finger asking for new content. */
	protected static void pullToRefresh(BaseFragment screen) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.getView().findViewById(R.id.swipe_layout))).onRefresh();
	}
}
