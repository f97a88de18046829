/*
 * Drives the account screens the way a user would under Robolectric: activities are built, fields
 * filled and views clicked. Each test then checks Conf's login state, the next activity started
 * and, through api, what the backend holds. Asynchronous work is awaited with waitFor. Counts from
 * requestLines mark where a test's own requests begin, so the closing URL checks only look at
 * those.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.google.gson.JsonObject;
import com.on.activities.LoginActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.activities.RegisterActivity;
import com.on.activities.SplashActivity;
import com.on.activities.WebActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.fragments.SettingsFragment;
import com.on.stubs.FacebookSignIn;
import com.on.utils.FacebookUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The account jobs from the logged-out start: splash, sign-up, log-in, a restart with the session on
 * disk, log-out, account deletion and the terms page.
 */
public class AccountJobsTest extends TestBase {

	/**
	 * Each call removes and returns the oldest recorded activity start. Calls must therefore
	 * follow the order in which the screens started them.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * setup takes the activity through create, start and resume. Comparing the class name first
	 * makes a wrong destination fail with both names shown.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** No request line logged from the given count on carries any of the secrets. */
	private static void assertNoUrlCarries(int from, String... secrets) throws Exception {
		// The offending line is the failure message, so a failure shows which request leaked the
		// secret.
		for (String line : requestLines(from)) {
			for (String secret : secrets) {
				assertFalse(line, line.contains(secret));
			}
		}
	}

	@Test
	public void splashShowsLoginAndRegisterAndLeadsToBoth() {
		// Without a stored session, splash stays open rather than forwarding.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(splash.isFinishing());
		// Each start is taken right after its click, so the second nextStarted sees the register
		// screen and not the login one.
		splash.findViewById(R.id.login).performClick();
		start(LoginActivity.class, nextStarted());
		splash.findViewById(R.id.register).performClick();
		start(RegisterActivity.class, nextStarted());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void splashGridScrollsByItselfOnAPhoneUntilTouched() throws Exception {
		View grid = Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.scroll_view);
		// More than 5 pixels of scroll shows the grid moved with no input.
		waitFor(() -> grid.getScrollY() > 5);
		// A single ACTION_DOWN at (1, 1) is all the touch that is sent; no ACTION_UP follows.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		int stopped = grid.getScrollY();
		// Gives a scroll that had not stopped time to move further than the one pixel allowed
		// below.
		Thread.sleep(200);
		assertTrue(grid.getScrollY() <= stopped + 1); // a step under way may still end
	}

	/** The device finds itself in Berlin, so sign-up has its place at once. */
	private static void locateDevice() {
		// The network provider is enabled first because Geo's lookup only asks enabled providers
		// for a last known fix.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.52);
		here.setLongitude(13.40);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);
	}

	@Test
	public void registerWithEmailAndPhotoCreatesTheAccountAndLandsInTheApp() throws Exception {
		// With a fix already present, Geo.getGeo answers at once instead of polling for up to its
		// ten-second wait.
		locateDevice();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.photo).performClick();
		// The camera intent started for a result is answered with RESULT_OK and null data, after a
		// 1x1 bitmap has been handed to Conf.setImageData.
		Intent camera = shadowOf(register).getNextStartedActivityForResult().intent;
		Conf.setImageData(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
		// nanoTime gives each run an address that has not been registered before.
		String email = "rita" + System.nanoTime() + "@example.com";
		type(register, R.id.name, "Rita");
		type(register, R.id.email, email);
		type(register, R.id.password, "secret1");
		// The picker is opened by a touch on the birthday field. The newest dialog is then taken
		// to be that picker.
		register.findViewById(R.id.birthday).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January. For a current year Y, the birthday 1 January of Y-30 has always
		// passed, so the age asserted below is exactly 30 on any day.
		int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
		birthday.updateDate(year, 0, 1);
		birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((TextView) register.findViewById(R.id.birthday)).getText().toString().endsWith("" + year));
		register.findViewById(R.id.female).performClick();
		// Requests sent before this count are excluded from the final URL check.
		int sent = requestLines(0).size();
		register.findViewById(R.id.register).performClick();

		waitFor(() -> Conf.isLoggedIn());
		assertEquals("Rita", Conf.currentUser.name);
		assertEquals(Configuration.Gender.WOMAN, Conf.currentUser.gender);
		assertEquals(30, Conf.currentUser.age);
		assertTrue(Conf.hasLoginOnDisk());
		assertTrue(register.isFinishing());
		NavbarBaseActivity nav = start(NavbarBaseActivity.class, nextStarted());
		assertFalse(nav.isFinishing());
		// The photo taken is uploaded, signed in, as the new account's profile photo.
		waitFor(() -> api("GET", "/user/" + Conf.currentUserId, App.getAuth(), "").getAsJsonObject("user").getAsJsonObject("profile_image").get("id").getAsInt() > 0);
		assertTrue(Conf.isLoggedIn());
		assertNoUrlCarries(sent, "secret1", App.getAuth()); // the password goes in the body, the session in a header
	}

	@Test
	public void loginShowsTheServersErrorForAWrongPasswordAndLandsInTheAppWithTheRightOne() throws Exception {
		String email = "lena" + System.nanoTime() + "@example.com";
		// The account is created straight through the backend, so only the login screen is under
		// test.
		JsonObject account = api("POST", "/register", null, "name=Lena&password=secret1&birthday=1990-01-01&gender=WOMAN&email=" + email);
		// The backend's own wrong-password message, taken from the first entry of its error array,
		// must appear word for word on screen.
		String serverError = api("POST", "/login", null, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=wrong")
				.getAsJsonArray("error").get(0).getAsJsonObject().get("message").getAsString();

		int sent = requestLines(0).size();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, "wrong");
		login.findViewById(R.id.login).performClick();
		TextView error = (TextView) login.findViewById(R.id.error);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(serverError, error.getText().toString());
		assertFalse(Conf.isLoggedIn());

		// The same screen is reused for the retry after the failed attempt.
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(account.getAsJsonObject("user").get("id").getAsInt(), Conf.currentUserId);
		start(NavbarBaseActivity.class, nextStarted());
		// Neither the wrong nor the right password may appear in the URL of any request from
		// either attempt.
		assertNoUrlCarries(sent, "wrong", "secret1");
	}

	/** Leaves a token in the Facebook SDK's token cache, where a sign-in on Facebook's login page puts it. */
	private static void signedInOnFacebook(String token) {
		Bundle cache = new Bundle();
		TokenCachingStrategy.putToken(cache, token);
		// 3600000 ms is one hour, so the token is still unexpired whenever the test reads it.
		TokenCachingStrategy.putExpirationDate(cache, new Date(System.currentTimeMillis() + 3600000));
		TokenCachingStrategy.putLastRefreshDate(cache, new Date());
		TokenCachingStrategy.putSource(cache, AccessTokenSource.WEB_VIEW);
		// These match FacebookUtils' read permissions, so the cached token covers everything
		// getAuth asks for.
		TokenCachingStrategy.putPermissions(cache, Arrays.asList("public_profile", "email", "user_birthday"));
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(cache);
	}

	@Test
	public void theFacebookButtonSignsUpTheFacebookPersonAndLogInSignsItInAgain() throws Exception {
		locateDevice();
		signedInOnFacebook("EAABunknown");
		// This is the backend's error for a Facebook token it does not recognise, and the register
		// screen is expected to show it as a toast.
		String serverError = api("POST", "/register", null, "fb_access=EAABunknown")
				.getAsJsonArray("error").get(0).getAsJsonObject().get("message").getAsString();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.facebook_button).performClick();
		waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Conf.isLoggedIn());

		// signIn on this object returns a token tied to the given name, email, birthday and
		// gender.
		FacebookSignIn facebook = (FacebookSignIn) backendState("facebook");
		String email = "fiona" + System.nanoTime() + "@example.com";
		// Clears the active session first. Otherwise FacebookUtils.getAuth would answer at once
		// with an already open session's old token.
		FacebookUtils.logout();
		signedInOnFacebook(facebook.signIn("Fiona", email, "04/07/1990", "female"));
		register.findViewById(R.id.facebook_button).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals("Fiona", Conf.currentUser.name);
		assertEquals(Configuration.Gender.WOMAN, Conf.currentUser.gender);
		int fiona = Conf.currentUserId;
		NavbarBaseActivity nav = start(NavbarBaseActivity.class, nextStarted());

		// A fresh token is cached again after Conf.logout, so the login screen does not depend on
		// what logout left in the Facebook cache.
		Conf.logout(nav);
		signedInOnFacebook(facebook.signIn("Fiona", email, "04/07/1990", "female"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(login.isFinishing());
		login.findViewById(R.id.facebook_button).performClick();
		waitFor(() -> login.isFinishing());
		// Log-in through Facebook must reach the same account that sign-up created.
		assertEquals(fiona, Conf.currentUserId);
	}

	@Test
	public void restartWithTheSessionOnDiskSkipsSplash() throws Exception {
		// After register and signIn, splash forwards straight to the main screen and finishes
		// itself.
		signIn(register("Nora"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		start(NavbarBaseActivity.class, nextStarted());
	}

	/** Opens Settings for a new signed-in user and taps the row with the given title. */
	private ActivityController<NavbarBaseActivity> tapInSettings(int title) throws Exception {
		signIn(register("Sam"));
		// The settings URL as data makes the main screen open on SettingsFragment, which waitFor
		// then awaits.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/settings"));
		ActivityController<NavbarBaseActivity> controller = Robolectric.buildActivity(NavbarBaseActivity.class, intent).setup();
		NavbarBaseActivity nav = controller.get();
		waitFor(() -> nav.currentFragment instanceof SettingsFragment);
		ListView list = (ListView) nav.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built afresh from the adapter just to read their titles. The tap goes
			// through performItemClick with that row and its index.
			View row = list.getAdapter().getView(i, null, list);
			TextView rowTitle = (TextView) row.findViewById(R.id.title);
			if (rowTitle.getText().toString().equals(nav.getString(title))) {
				list.performItemClick(row, i, 0);
				return controller;
			}
		}
		// A missing title, for example after a string change, fails here.
		throw new AssertionError("no such row");
	}

	@Test
	public void logOutFromSettingsReturnsToSplash() throws Exception {
		ActivityController<NavbarBaseActivity> controller = tapInSettings(R.string.log_out);
		// Confirms the log-out dialog with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> controller.get().isFinishing());
		assertFalse(Conf.isLoggedIn());
		// The stored session must also be gone; otherwise a restart would skip splash, as
		// restartWithTheSessionOnDiskSkipsSplash shows.
		assertFalse(Conf.hasLoginOnDisk());
		start(SplashActivity.class, nextStarted());
	}

	@Test
	public void deleteAccountFromSettingsReturnsToSplash() throws Exception {
		ActivityController<NavbarBaseActivity> controller = tapInSettings(R.string.delete_account);
		// The token is kept before deletion so the backend can be asked afterwards whether it
		// still gets an answer.
		String auth = App.getAuth();
		// The root of the delete button's view is the dialog content, which also holds the
		// password field.
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.delete).getRootView();
		((EditText) dialog.findViewById(R.id.password)).setText("secret1");
		int sent = requestLines(0).size();
		dialog.findViewById(R.id.delete).performClick();
		waitFor(() -> controller.get().isFinishing());
		assertFalse(Conf.isLoggedIn());
		// The main screen is paused, stopped and destroyed before the next started activity is
		// read.
		controller.pause().stop().destroy();
		start(SplashActivity.class, nextStarted());
		assertNotNull("the account is gone", api("GET", "/account/info", auth, "").get("error"));
		assertNoUrlCarries(sent, "secret1");
	}

	@Test
	public void termsLinkOnRegisterOpensTheTermsPage() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.terms).performClick();
		WebActivity web = start(WebActivity.class, nextStarted());
		assertEquals(web.getString(R.string.terms_and_conditions), web.getSupportActionBar().getTitle().toString());
		// The terms page must be loaded into the web screen's WebView, not opened in an outside
		// browser.
		assertEquals(web.getString(R.string.terms_url), shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
