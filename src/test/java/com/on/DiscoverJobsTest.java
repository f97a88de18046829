package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;

import com.etsy.android.grid.HeaderViewListAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.on.activities.NavbarBaseActivity;
import com.on.android.R;
import com.on.fragments.BaseFragment;
import com.on.fragments.PostStatusFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.interfaces.Topic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * The Discover jobs of a signed-in user (spec/JOBS.md B1-B5, B9): the ON tab's grid, the status feed,
 * the featured strip, the filters, the swipe game and the tutorials, against the backend replacement.
 */
public class DiscoverJobsTest extends TestBase {
	protected NavbarBaseActivity nav;

	/** Posts a photo of the account through the API as the app's camera would; returns its media id. */
	protected static int photo(JsonObject account, String query) throws Exception {
		BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		String url = System.getProperty("on.api.endpoint") + "/post?" + query + "&auth=" + account.get("auth").getAsString();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"media\"; filename=\"p.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(png.toByteArray());
			out.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JsonParser().parse(s.useDelimiter("\\A").next()).getAsJsonObject().get("media_id").getAsInt();
		}
	}

	/** Starts the app signed in as the account, the way it starts after a login (the ON tab first). */
	protected <T extends BaseFragment> T start(JsonObject account, Class<T> screen) throws Exception {
		signIn(account);
		Field firstLoad = WhosOnFragment.class.getDeclaredField("firstLoad");
		firstLoad.setAccessible(true);
		firstLoad.set(null, false);
		nav = Robolectric.buildActivity(NavbarBaseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class)).setup().get();
		return shows(screen);
	}

	protected <T extends BaseFragment> T shows(Class<T> screen) {
		waitFor(() -> screen.isInstance(nav.currentFragment) && nav.currentFragment.isResumed());
		return screen.cast(nav.currentFragment);
	}

	/** The texts the views with this id show under the root. */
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

	@Test
	public void whosOnGridShowsTheModesRefreshesAndPages() throws Exception {
		JsonObject ann = register("Ann"), bob = register("Bob");
		for (int i = 0; i < 26; i++) {
			int id = photo(i % 2 == 0 ? ann : bob, "category=REGULAR");
			if (i == 0) {
				api("POST", "/media/" + id + "/like", bob.get("auth").getAsString(), "");
			}
		}
		WhosOnFragment on = start(register("Me"), WhosOnFragment.class);
		StaggeredGridView grid = (StaggeredGridView) on.getView().findViewById(R.id.masonry);
		Adapter cells = ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
		waitFor(() -> texts(grid, R.id.name).equals(Arrays.asList("Bob", "Ann")));

		photo(register("Cat"), "category=PROFILE");
		pullToRefresh(on);
		waitFor(() -> texts(grid, R.id.name).equals(Arrays.asList("Cat", "Bob")));
		assertEquals("the first page", 25, cells.getCount());
		for (int i = 0; i < 20 && cells.getCount() == 25; i++) {
			scrollDown(grid);
			waitFor(() -> !on.isRefreshing());
		}
		assertEquals("the next page follows", 27, cells.getCount());
		assertEquals("Ann", ((Topic) cells.getItem(26)).user.name);

		String[] firstShown = { "Cat", "Cat", "Cat", "Ann" }; // near, online, world, popular (Ann's photo has a like)
		for (int mode = 1; mode < 4; mode++) {
			String first = firstShown[mode];
			nav.getSupportActionBar().setSelectedNavigationItem(mode);
			waitFor(() -> !on.isRefreshing() && texts(grid, R.id.name).get(0).equals(first));
		}
		nav.getSupportActionBar().setSelectedNavigationItem(4);
		waitFor(() -> on.getView().findViewById(R.id.invite).isShown() && cells.getCount() == 0);
		nav.getSupportActionBar().setSelectedNavigationItem(5);
		waitFor(() -> on.getView().findViewById(R.id.list).isShown() && !grid.isShown());
	}

	@Test
	public void statusFeedListsStatusesAndItsHeaderPostsOne() throws Exception {
		api("POST", "/status/post", register("Dee").get("auth").getAsString(), "status=Hello+from+Dee");
		WhosOnFragment on = start(register("Me"), WhosOnFragment.class);
		nav.getSupportActionBar().setSelectedNavigationItem(5);
		ListView list = (ListView) on.getView().findViewById(R.id.list);
		waitFor(() -> texts(list, R.id.text).equals(Arrays.asList("Hello from Dee")));

		list.getChildAt(0).performClick();
		PostStatusFragment post = shows(PostStatusFragment.class);
		((TextView) post.getView().findViewById(R.id.status)).setText("Me too");
		post.getView().findViewById(R.id.post).performClick();
		shows(WhosOnFragment.class);
		pullToRefresh(on);
		waitFor(() -> texts(list, R.id.text).equals(Arrays.asList("Me too", "Hello from Dee")));
	}
}
