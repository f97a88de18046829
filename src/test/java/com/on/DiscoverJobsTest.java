package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.on.activities.NavbarBaseActivity;
import com.on.android.R;
import com.on.fragments.BaseFragment;
import com.on.fragments.WhosOnFragment;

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

	@Test
	public void whosOnGridShowsTheModesRefreshesAndPages() throws Exception {
		System.out.println(System.currentTimeMillis() + " start");
		JsonObject ann = register("Ann"), bob = register("Bob");
		for (int i = 0; i < 26; i++) {
			photo(i % 2 == 0 ? ann : bob, "category=REGULAR");
		}
		WhosOnFragment on = start(register("Me"), WhosOnFragment.class);
		View grid = on.getView().findViewById(R.id.masonry);
		waitFor(() -> texts(grid, R.id.name).contains("Bob"));
		StaggeredGridView grid2 = (StaggeredGridView) grid;
		System.out.println(System.currentTimeMillis() + " names " + texts(grid, R.id.name) + " count " + ((android.widget.HeaderViewListAdapter) grid2.getAdapter()).getWrappedAdapter().getCount());
		grid2.setSelection(24);
		waitFor(() -> ((android.widget.HeaderViewListAdapter) grid2.getAdapter()).getWrappedAdapter().getCount() > 26);
		System.out.println(System.currentTimeMillis() + " names " + texts(grid, R.id.name) + " count " + ((android.widget.HeaderViewListAdapter) grid2.getAdapter()).getWrappedAdapter().getCount());
		for (int mode = 1; mode < 6; mode++) {
			nav.getSupportActionBar().setSelectedNavigationItem(mode);
			waitFor(() -> !on.isRefreshing());
			System.out.println(System.currentTimeMillis() + " " + mode + " names " + texts(on.getView(), R.id.name) + " count " + ((android.widget.HeaderViewListAdapter) grid2.getAdapter()).getWrappedAdapter().getCount());
		}
	}
}
