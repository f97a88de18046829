package com.on;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.android.vending.billing.StoreBillingService;
import com.facebook.Session;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Messaging;
import com.on.android.NotificationManager;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.fragments.BaseFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.User;
import com.on.utils.ShareSettings;
import com.on.utils.TwitterUtils;
import com.on.stubs.BackendServer;
import com.on.stubs.ChatServer;
import com.on.stubs.TwitterSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's tests: one backend replacement and one chat server for the whole run, the app
 * pointed at them, the store's billing service registered as the host would, and the app's static state
 * made new for each test (a real process starts with it empty).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	private static BackendServer backend;

	static {
		// Facebook's SDK and twitter4j call their servers once a sign-in starts: every host but this
		// machine goes to a proxy that isn't there, so nothing leaves it.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return "127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()) ? Collections.singletonList(Proxy.NO_PROXY)
						: Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Before
	public void startBackendAndResetApp() throws Exception {
		if (backend == null) {
			ChatServer.ensureRunning();
			backend = BackendServer.start(0);
		}
		System.setProperty("on.api.endpoint", backend.baseUrl());
		System.setProperty("on.chat.host", "127.0.0.1");
		TwitterSignIn.urls("http://127.0.0.1:" + backend.port()).forEach(System::setProperty);

		setStatic(App.class, "configured", false);
		setStatic(App.class, "delayedPopup", false);
		setStatic(TwitterUtils.class, "instance", null);
		setStatic(UserCache.class, "blockedUserIds", null);
		// Not the swipe game's first-start opening (an A/B split by user id), which DiscoverJobsTest tests.
		setStatic(WhosOnFragment.class, "firstLoad", false);
		setStatic(App.class, "auth", null);
		// Facebook's SDK keeps its session and the first context it was given (whose token cache it reads).
		setStatic(Session.class, "activeSession", null);
		setStatic(Session.class, "staticContext", null);
		App.bus = new EventBus();
		App.pendingRatingPopup = null;
		Conf.currentActivity = null;
		Conf.currentFragment = null;
		Conf.currentUser = null;
		Conf.currentUserId = 0;
		Conf.currentUserAccountInfo = null;
		Conf.geo = null;
		Conf.geoLocation = null;
		Messaging.clearUnreadMessages();
		NotificationManager.clearPushedEvents();
		ShareSettings.logout();

		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StoreBillingService.class.getName()),
				Robolectric.setupService(StoreBillingService.class).onBind(bind));
	}

	@After
	public void disconnectChatAndLetStartupEnd() throws Exception {
		Messaging.disconnect();
		// App.configure's timer calls the API up to 1.5 s after the app started; it must not reach
		// the next test, whose session it would end.
		Field configured = App.class.getDeclaredField("configured");
		configured.setAccessible(true);
		if (configured.getBoolean(null)) {
			Thread.sleep(1700);
		}
	}

	/**
	 * Runs the main looper, its clock going on, until the condition holds, while the network and other
	 * threads work.
	 */
	protected static void waitFor(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception notYet) {
				// the condition may read what is not there yet
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for a condition");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Lets the app run on for a while (its clock, the main looper and the network going on), for checks
	 * that it did not do something: a request it must not send, a toast it must not show again.
	 */
	protected static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** Waits for the current screen to have loaded: it has resumed, and the loading popup it shows until then is gone. */
	protected static void waitForLoaded(NavbarBaseActivity nav) {
		waitFor(() -> nav.currentFragment.isResumed()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
	}

	/** Pulls the screen's list down from its top, as a finger asking for new content. */
	protected static void pullToRefresh(BaseFragment screen) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.getView().findViewById(R.id.swipe_layout))).onRefresh();
	}

	/** Calls the backend's API directly, as another device would; query is "name=value&..." or "". */
	protected static JsonObject api(String method, String path, String auth, String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path + "?" + query).openConnection();
		connection.setRequestMethod(method);
		if (auth != null) {
			connection.setRequestProperty("Authorization", "Bearer " + auth);
		}
		if ("POST".equals(method)) {
			connection.setDoOutput(true);
			connection.getOutputStream().close();
		}
		return read(connection);
	}

	private static JsonObject read(HttpURLConnection connection) throws Exception {
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
		}
	}

	/**
	 * Does what the WebView would do (Robolectric's loads no page): fetches the page it was last asked to
	 * load, with the headers it was given, submits the page's form (by its method) with its hidden fields
	 * and the given name/value pairs (the button pressed among them), follows the redirects as a browser
	 * does, each handed to the WebView's client first, and hands it the URL it ends on.
	 */
	protected static void followPage(WebView view, String... fields) throws Exception {
		URL page = new URL(shadowOf(view).getLastLoadedUrl());
		URLConnection fetch = page.openConnection();
		if (shadowOf(view).getLastAdditionalHttpHeaders() != null) {
			shadowOf(view).getLastAdditionalHttpHeaders().forEach(fetch::setRequestProperty);
		}
		String html;
		try (InputStream in = fetch.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			html = scanner.useDelimiter("\\A").next();
		}
		Matcher form = Pattern.compile("<form action=\"([^\"]*)\" method=\"([^\"]*)\"").matcher(html);
		if (!form.find()) {
			throw new AssertionError("no form on " + page + ": " + html);
		}
		StringBuilder query = new StringBuilder();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (hidden.find()) {
			query.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		for (int i = 0; i < fields.length; i += 2) {
			query.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		boolean post = form.group(2).equals("post");
		URL url = new URL(page, form.group(1) + (post ? "" : "?" + query.substring(1)));
		while (true) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(query.substring(1).getBytes("UTF-8"));
				}
				post = false; // the redirects that follow are fetched
			}
			String location = connection.getHeaderField("Location");
			if (connection.getResponseCode() / 100 != 3 || location == null) {
				throw new AssertionError(url + " answered " + connection.getResponseCode() + " with no redirect");
			}
			if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location) || !location.startsWith("http")) {
				return;
			}
			url = new URL(url, location);
		}
	}

	/** Posts a picture as the app's uploads do (multipart part "media"); query as for api(). */
	protected static JsonObject upload(JsonObject account, String path, String query) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path + "?" + query).openConnection();
		connection.setRequestProperty("Authorization", "Bearer " + auth(account));
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"media\"; filename=\"p.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(png.toByteArray());
			out.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
		}
		return read(connection);
	}

	/** A part of the backend's state (its devices, records, ...) as it is now. */
	protected static Object backendState(String name) throws Exception {
		return backendField(name).get(backend);
	}

	/** Sets what the server's operators set (latestVersion, minVersion, ratingRequest, unavailable); null or 0 unsets it. */
	protected static void setBackendState(String name, Object value) throws Exception {
		backendField(name).set(backend, value);
	}

	private static Field backendField(String name) throws Exception {
		Field field = BackendServer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The request lines (method, path and query) the backend logged from the given count on, as a web server logs them. */
	@SuppressWarnings("unchecked")
	protected static List<String> requestLines(int from) throws Exception {
		synchronized (backend) {
			List<String> all = (List<String>) backendState("accessLog");
			return new ArrayList<String>(all.subList(from, all.size()));
		}
	}

	/** A copy of the object written out and read back, as Android keeps a fragment's arguments across a restart. */
	protected static Object readBack(Serializable object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}

	/** What the backend recorded (reports, feedback, debug logs), one line each. */
	@SuppressWarnings("unchecked")
	protected static List<String> records() throws Exception {
		return new ArrayList<String>((List<String>) backendState("records"));
	}

	protected static int id(JsonObject account) {
		return account.getAsJsonObject("user").get("id").getAsInt();
	}

	protected static String auth(JsonObject account) {
		return account.get("auth").getAsString();
	}

	/** Registers an account through the backend's API and returns the AuthorizationResult's JSON. */
	protected static JsonObject register(String name) throws Exception {
		String email = name.toLowerCase() + System.nanoTime() + "@example.com";
		return api("POST", "/register", null, "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + email
				+ "&password=secret1&birthday=1990-01-01&gender=MAN");
	}

	/**
	 * Puts the session of an AuthorizationResult on disk, as a login leaves it, so that the next screen
	 * starts logged in the way the app does after a restart (App.configure restores it).
	 */
	protected static void signIn(JsonObject authResult) throws Exception {
		Conf.appContext = RuntimeEnvironment.getApplication();
		Conf.setAuth(authResult.get("auth").getAsString());
		Conf.setCurrentUser(Conf.gson.fromJson(authResult.get("user"), User.class));
		JsonObject chat = authResult.getAsJsonObject("chat");
		Conf.saveMessagingCredentials(chat.get("username").getAsString(), chat.get("password").getAsString());
		setStatic(App.class, "auth", null);
		Conf.currentUser = null;
		Conf.currentUserId = 0;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
