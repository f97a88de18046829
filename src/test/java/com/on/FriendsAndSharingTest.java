/*
 * Runs friend finding, sharing switches, the Facebook button and the +1 prompt against the test
 * backend. Each test registers a fresh account through signInAndOpen, which opens the main
 * activity on a link path and records the account's auth and id for later API checks. Lists are
 * driven by tapRow, provider sign-in pages by followPage, and results are checked both on screen
 * and through api() or the backend's internal state. The address book comes from a RoboCursor
 * registered on the content resolver for Data.CONTENT_URI.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.activities.RegisterActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.fragments.FindFriendsFragment;
import com.on.fragments.FindFriendsProviderFragment;
import com.on.fragments.SharingSettingsFragment;
import com.on.model.ExternalUser;
import com.on.model.User;
import com.on.stubs.OauthContactsProvider;
import com.on.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finding friends (address book and an OAuth provider), sharing settings, the Facebook button and the
 * +1 prompt. Facebook's servers can't be reached: the tests go as far as the point where those would
 * answer. Twitter's sign-in is its stand-in in stubs/backend.
 */
public class FriendsAndSharingTest extends TestBase {
	/**
	 * Set by signInAndOpen; every test calls it before touching these fields.
	 */
	private NavbarBaseActivity nav;
	private String myAuth;
	private int myId;

	/**
	 * The path after the host selects the screen the activity opens on, for example "settings" or
	 * "activity".
	 */
	private void signInAndOpen(String path) throws Exception {
		JsonObject me = register("Max");
		myAuth = me.get("auth").getAsString();
		myId = me.getAsJsonObject("user").get("id").getAsInt();
		signIn(me);
		Intent link = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class).setData(Uri.parse("http://app.example/" + path));
		nav = Robolectric.buildActivity(NavbarBaseActivity.class, link).setup().get();
	}

	/** Taps the row of the current list whose R.id.title or R.id.name reads the given text. */
	private void tapRow(String text) {
		// Retries until the list exists, a row matches, and performItemClick reports that a click
		// listener handled the tap.
		waitFor(() -> {
			ListView list = (ListView) nav.currentFragment.getView().findViewById(R.id.list);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Inflates a fresh row from the adapter instead of reading on-screen children, so
				// rows that aren't laid out are found too.
				View row = list.getAdapter().getView(i, null, list);
				// Rows carry their label in either R.id.title or R.id.name. A row with neither is
				// skipped.
				TextView title = (TextView) row.findViewById(row.findViewById(R.id.title) != null ? R.id.title : R.id.name);
				if (title != null && title.getText().toString().equals(text)) {
					return list.performItemClick(row, i, 0);
				}
			}
			return false;
		});
	}

	/**
	 * Returns the "share" value stored on the backend for the site, or null if the site has no
	 * entry.
	 */
	private String share(String site) throws Exception {
		for (JsonElement share : api("GET", "/account/settings", myAuth, "").getAsJsonArray("share")) {
			if (site.equals(share.getAsJsonObject().get("site").getAsString())) {
				return share.getAsJsonObject().get("share").getAsString();
			}
		}
		return null;
	}

	@Test
	public void findFriendsFromTheAddressBookFollowsTheAccountsAmongThemAndInvitesTheRest() throws Exception {
		String olgaEmail = "olga" + System.nanoTime() + "@example.com";
		// Olga's account uses the same email as contact 1, so exactly that contact maps to an app
		// user.
		api("POST", "/register", null, "name=Olga&email=" + olgaEmail + "&password=secret1&birthday=1990-01-01&gender=WOMAN");
		boolean[] readOnTheMainThread = new boolean[1];
		RoboCursor contacts = new RoboCursor() {
			@Override
			public int getCount() {
				// Records whether any read happens on the main looper. An array is used because
				// the anonymous class can only capture an effectively final variable.
				readOnTheMainThread[0] |= Looper.myLooper() == Looper.getMainLooper();
				return super.getCount();
			}
		};
		contacts.setColumnNames(Arrays.asList(Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME, Email.DATA));
		// Three contacts, keyed by CONTACT_ID: Olga with a matching email, Paul with only a phone,
		// Quinn with an email no account uses.
		contacts.setResults(new Object[][] {
				{ "1", StructuredName.CONTENT_ITEM_TYPE, "Olga", null },
				{ "1", Email.CONTENT_ITEM_TYPE, null, olgaEmail },
				{ "2", StructuredName.CONTENT_ITEM_TYPE, "Paul", null },
				{ "2", Phone.CONTENT_ITEM_TYPE, null, "+15550100" },
				{ "3", StructuredName.CONTENT_ITEM_TYPE, "Quinn", null },
				{ "3", Email.CONTENT_ITEM_TYPE, null, "quinn@example.com" } });
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Data.CONTENT_URI, contacts);

		signInAndOpen("settings");
		tapRow(nav.getString(R.string.find_friends));
		waitFor(() -> nav.currentFragment instanceof FindFriendsProviderFragment);
		tapRow("Contacts");
		waitFor(() -> nav.currentFragment instanceof FindFriendsFragment);
		ListView list = (ListView) nav.currentFragment.getView().findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		// Five rows for three contacts. Index 1 is Olga as a User, index 2 carries the invite
		// part's select-all control, and the invite part ends with Paul and Quinn.
		waitFor(() -> rows.getCount() == 5);
		assertFalse("the address book is read off the main thread", readOnTheMainThread[0]);
		assertEquals("Olga", ((User) rows.getItem(1)).name);
		assertEquals(View.VISIBLE, rows.getView(1, null, list).findViewById(R.id.action).getVisibility());

		// The action on row 0 is what makes the account follow Olga, checked on page 1 of its
		// following list.
		rows.getView(0, null, list).findViewById(R.id.action).performClick();
		waitFor(() -> api("GET", "/user/" + myId + "/following", myAuth, "page=1").toString().contains("\"Olga\""));

		assertEquals("every contact starts selected", "Select None", ((TextView) rows.getView(2, null, list).findViewById(R.id.select_all)).getText().toString());
		nav.currentFragment.getView().findViewById(R.id.invite).performClick();
		waitFor(() -> nav.getString(R.string.invites_sent).equals(ShadowToast.getTextOfLatestToast()));
		// The invite part, rows 2 to 4, is removed after sending, leaving rows 0 and 1.
		assertEquals("only the app's users are left", 2, rows.getCount());
		for (JsonElement contact : api("GET", "/contacts/address", myAuth, "friends=1&invited=1").getAsJsonArray("contacts")) {
			assertEquals("Y", contact.getAsJsonObject().get("invited").getAsString());
		}
	}

	@Test
	public void anOauthProviderSignsInOnItsPageAndListsThatPersonsContacts() throws Exception {
		// person is the login the provider page is given, so its address book is the one listed.
		String olgaEmail = "olga" + System.nanoTime() + "@example.com", person = "max" + System.nanoTime() + "@mail.example";
		api("POST", "/register", null, "name=Olga&email=" + olgaEmail + "&password=secret1&birthday=1990-01-01&gender=WOMAN");
		// LinkedHashMap keeps Olga, Rita, Sam, Tom in insertion order.
		Map<String, String> addressBook = new LinkedHashMap<String, String>();
		addressBook.put("Olga", olgaEmail);
		addressBook.put("Rita", "rita@example.com");
		addressBook.put("Sam", "sam@example.com");
		addressBook.put("Tom", "tom@example.com");
		((OauthContactsProvider) backendState("contactsProvider")).addPerson(person, addressBook);

		signInAndOpen("settings");
		tapRow(nav.getString(R.string.find_friends));
		waitFor(() -> nav.currentFragment instanceof FindFriendsProviderFragment);
		ListView providers = (ListView) nav.currentFragment.getView().findViewById(R.id.list);
		waitFor(() -> providers.getAdapter().getCount() > 1); // its rows are the configuration's, loaded after start
		// The address-book row stays first once the configuration rows arrive.
		assertEquals("Contacts", ((TextView) providers.getAdapter().getView(0, null, providers).findViewById(R.id.name)).getText().toString());
		tapRow("Mail");
		waitFor(() -> nav.currentFragment instanceof FindFriendsFragment);
		WebView page = (WebView) nav.currentFragment.getView().findViewById(R.id.web_view);
		assertEquals(View.VISIBLE, page.getVisibility());
		// Fills the provider page with the person's email and allows access; the page is then
		// hidden.
		followPage(page, "email", person, "allow", "1");
		assertEquals(View.GONE, page.getVisibility());
		ListView list = (ListView) nav.currentFragment.getView().findViewById(R.id.list);
		ListAdapter rows = list.getAdapter();
		// Six rows: the row above Olga, Olga at 1, the select-all row at 2, then Rita, Sam and Tom
		// at 3 to 5.
		waitFor(() -> rows.getCount() == 6);
		assertEquals("Olga", ((User) rows.getItem(1)).name);
		rows.getView(0, null, list).findViewById(R.id.action).performClick();
		waitFor(() -> api("GET", "/user/" + myId + "/following", myAuth, "page=1").toString().contains("\"Olga\""));

		// All contacts start selected, so this tap deselects Tom and only Rita and Sam are
		// invited.
		rows.getView(5, null, list).performClick(); // Tom is not invited
		nav.currentFragment.getView().findViewById(R.id.invite).performClick();
		waitFor(() -> nav.getString(R.string.invites_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Tom", ((ExternalUser) rows.getItem(3)).name);
		// Rows 0 to 2 plus Tom, who now sits at index 3.
		assertEquals(4, rows.getCount());
		// TreeMap sorts by name, so the map's string is stable.
		Map<String, String> invited = new TreeMap<String, String>();
		for (JsonElement contact : api("GET", "/contacts/mail", myAuth, "friends=1&invited=1").getAsJsonArray("contacts")) {
			invited.put(contact.getAsJsonObject().get("name").getAsString(), contact.getAsJsonObject().get("invited").getAsString());
		}
		assertEquals("{Rita=Y, Sam=Y, Tom=N}", invited.toString());

		// within 24 hours: no sign-in, and the invited are left out
		nav.onBackPressed();
		tapRow("Mail");
		waitFor(() -> nav.currentFragment instanceof FindFriendsFragment);
		ListAdapter again = ((ListView) nav.currentFragment.getView().findViewById(R.id.list)).getAdapter();
		// The two invited contacts are left out, leaving 4 rows.
		waitFor(() -> again.getCount() == 4);
		assertEquals(View.GONE, nav.currentFragment.getView().findViewById(R.id.web_view).getVisibility());

		// Clearing the stored completion time makes the next visit require the provider's sign-in
		// again.
		UserPrefs.putLong("oauth_completed_mail", 0);
		nav.onBackPressed();
		tapRow("Mail");
		waitFor(() -> nav.currentFragment instanceof FindFriendsFragment);
		followPage((WebView) nav.currentFragment.getView().findViewById(R.id.web_view), "email", person, "deny", "1");
		waitFor(() -> nav.currentFragment instanceof FindFriendsProviderFragment);
		// Denying the page returns to the provider list with this failure toast.
		assertEquals("Mail authentication failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingSettingsSignInToTwitterThroughItsPageAndStoreTheChoicesOnTheBackend() throws Exception {
		signInAndOpen("settings");
		tapRow(nav.getString(R.string.sharing_settings));
		waitFor(() -> nav.currentFragment instanceof SharingSettingsFragment);
		View screen = nav.currentFragment.getView();
		Switch twitter = (Switch) screen.findViewById(R.id.twitter);
		WebView page = (WebView) screen.findViewById(R.id.web_view);
		Object account = ((Map<?, ?>) backendState("accounts")).get(myId);
		// The backend's record for this account, read by reflection. Its token map is polled live
		// below.
		Map<?, ?> providerTokens = ReflectionHelpers.getField(account, "providerTokens");

		twitter.setChecked(true);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		// Checking the switch loads the sign-in URL from the twitter4j.oauth.authenticationURL
		// property with a request token.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(System.getProperty("twitter4j.oauth.authenticationURL") + "?oauth_token="));
		followPage(page, "screen_name", "maxsignin", "deny", "1");
		assertEquals("declined: the page closes", View.GONE, page.getVisibility());
		assertNull(UserPrefs.getString("twitterAccessToken", null));

		// setChecked notifies only on a real change, so the switch goes off first to let the next
		// check start sign-in again.
		twitter.setChecked(false);
		twitter.setChecked(true);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		followPage(page, "screen_name", "maxsignin", "allow", "1");
		waitFor(() -> UserPrefs.getString("twitterAccessTokenSecret", null) != null);
		// Token and secret joined by a space are what the backend must have stored for the site.
		String token = UserPrefs.getString("twitterAccessToken", null) + " " + UserPrefs.getString("twitterAccessTokenSecret", null);
		waitFor(() -> token.equals(providerTokens.get("twitter")));
		assertTrue(twitter.isChecked());

		((Switch) screen.findViewById(R.id.facebook)).setChecked(true);
		ShadowActivity.IntentForResult signIn = shadowOf(nav).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", signIn.intent.getComponent().getClassName());
		// A cancelled Facebook sign-in must turn the switch back off and show the failure toast.
		shadowOf(nav).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> !((Switch) screen.findViewById(R.id.facebook)).isChecked());
		assertEquals(nav.getString(R.string.facebook_auth_unsuccessful), ShadowToast.getTextOfLatestToast());

		// Leaving the screen stores the choices, which the backend then reports per site.
		nav.onBackPressed();
		waitFor(() -> "Y".equals(share("twitter")) && "N".equals(share("facebook")));
		tapRow(nav.getString(R.string.sharing_settings));
		waitFor(() -> nav.currentFragment instanceof SharingSettingsFragment);
		Switch again = (Switch) nav.currentFragment.getView().findViewById(R.id.twitter);
		assertTrue("still connected", again.isChecked());
		// Turning Twitter off and leaving must store "N".
		again.setChecked(false);
		nav.onBackPressed();
		waitFor(() -> "N".equals(share("twitter")));
	}

	@Test
	public void theFacebookButtonOnRegisterOpensFacebooksSignIn() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.facebook_button).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(register).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", signIn.intent.getComponent().getClassName());
		shadowOf(register).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		// Runs the callbacks queued by the result before checking that no session was created.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Conf.isLoggedIn());
	}

	@Test
	public void thePlusOnePromptShowsAfterItsDelayOnceAndKeepsTheAnswer() throws Exception {
		signInAndOpen("activity");
		// Marks the first open 15 days ago. 15L keeps the product, 1,296,000,000 ms, in long
		// arithmetic.
		UserPrefs.putLong("plus_one_first_open", System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
		assertTrue(App.showPlusOne(nav));
		assertNull("the first call only arms the two-minute timer", ShadowAlertDialog.getLatestAlertDialog());

		setStatic(App.class, "delayedPopup", true); // the timer has fired
		assertTrue(App.showPlusOne(nav));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The negative answer is stored as "no". Idling runs the click's queued work before the
		// check.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no", UserPrefs.getString("plus_one_answer", null));
		assertFalse("shown once", App.showPlusOne(nav));
	}
}
