/*
 * Two tests cover places. The first types into the profile editor's location field, picks the
 * server's suggestion and saves it. The second shows how Geo.getGeo chooses what to report through
 * a GotGeoCB: either a geo id or latitude and longitude. That test steps through three states of
 * the static Conf.geo and Conf.geoLocation fields, clearing them at the start and clearing
 * Conf.geo at the end so no state carries into other tests.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.R;
import com.on.fragments.EditProfileFragment;
import com.on.model.suggestion.GeoSuggestion;
import com.on.utils.Geo;
import com.on.view.GeoSuggestionEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a new account is, and picking a place for the profile.
 */
public class LocationTest extends TestBase {

	@Test
	public void profileLocationOffersPlacesFromTheServerAndSavesThePick() throws Exception {
		JsonObject account = register("Lou");
		signIn(account);
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class)
				.setData(Uri.parse("http://app.example/settings/profile"));
		NavbarBaseActivity screen = Robolectric.buildActivity(NavbarBaseActivity.class, edit).setup().get();
		// Waits until the editor is the current fragment and shows the account's name and a
		// birthday, so the loaded profile is on screen before the location is typed.
		waitFor(() -> Conf.currentFragment instanceof EditProfileFragment
				&& "Lou".equals(((TextView) screen.findViewById(R.id.name)).getText().toString())
				&& ((TextView) screen.findViewById(R.id.birthday)).getText().length() > 0);

		GeoSuggestionEditText location = (GeoSuggestionEditText) screen.findViewById(R.id.location);
		// The field gets focus before "par" is typed, and exactly one suggestion, Paris, must come
		// back as a GeoSuggestion.
		location.requestFocus();
		location.setText("par");
		waitFor(() -> location.getAdapter().getItem(0) instanceof GeoSuggestion);
		assertEquals(1, location.getAdapter().getCount());
		assertEquals("Paris", location.getAdapter().getItem(0).toString());

		// The drop-down is shown and the looper idled before the selection, then again before
		// completion, so the selection lands in a list that exists; completion writes "Paris" into
		// the field.
		location.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		location.setListSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		location.performCompletion();
		assertEquals("Paris", location.getText().toString());

		screen.findViewById(R.id.save).performClick();
		String auth = account.get("auth").getAsString();
		// The save is checked on the server, polling until the account settings' geo id is 10, the
		// id Paris has there.
		waitFor(() -> api("GET", "/account/settings", auth, "").getAsJsonObject("geo").get("id").getAsInt() == 10);
	}

	@Test
	public void signUpSendsTheGeoIdOrElseTheDevicesCoordinates() {
		Context app = RuntimeEnvironment.getApplication();
		List<String> answers = new ArrayList<String>();
		// Each answer is recorded as text, "geo <id>" or "latitude,longitude", so the three cases
		// can be checked in the order they arrive.
		Geo.GotGeoCB cb = new Geo.GotGeoCB() {
			public void gotGeo(int geoId) { answers.add("geo " + geoId); }
			public void gotGeo(double latitude, double longitude) { answers.add(latitude + "," + longitude); }
		};
		Conf.geo = null;
		Conf.geoLocation = null;

		// No fix yet: the answer waits for the app's location listener.
		Geo.getGeo(app, cb);
		// Setting Conf.geoLocation after getGeo has returned is enough for the pending call to
		// answer, so the wait polls for the one answer, "48.86,2.35".
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.86);
		fix.setLongitude(2.35);
		Conf.geoLocation = fix;
		waitFor(() -> answers.size() == 1);
		assertEquals("48.86,2.35", answers.get(0));

		// The device's last known place, when the app has none.
		Conf.geoLocation = null;
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(-33.87);
		network.setLongitude(151.21);
		// Robolectric makes this the network provider's last known location. With Conf.geoLocation
		// null, getGeo must answer straight away, since answers.get(1) is read without waiting.
		shadowOf(lm).simulateLocation(network);
		Geo.getGeo(app, cb);
		assertEquals("-33.87,151.21", answers.get(1));

		// Once the server has placed the device, its geo id.
		Conf.geo = new com.on.model.Geo();
		Conf.geo.id = 15;
		Geo.getGeo(app, cb);
		assertEquals("geo 15", answers.get(2));
		assertEquals(3, answers.size());
		Conf.geo = null;
	}
}
