/*
 * Holds app-wide static state and runs one-time startup. configure sets up logging, the device
 * print and the REST API client built with Gson and OkHttp, restores a saved login, and starts
 * location tracking, analytics and a cached Facebook session. Fetches that can wait run later on a
 * timer thread. The class also decides when the plus-one prompt and the rating dialog appear; the
 * rating dialog depends on pendingRatingPopup, which Billing.fetchPremiumStatus fills.
 */
package com.on.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iovation.mobile.android.DevicePrint;
import com.on.api.API;
import com.on.model.MediaPath;
import com.on.utils.ErrorLogger;
import com.on.utils.GooglePlusHelper;
import com.on.utils.ShareSettings;
import com.on.utils.UserPrefs;
import com.on.view.GenericPopup;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackAndroid;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class App {

	public static API api;
	private static String auth;
	
	private static boolean configured = false;
	public static int versionCode = 0;
	public static EventBus bus = new EventBus();
	public static String iovation = "";
	
	public static GenericPopup pendingRatingPopup = null;
	private static boolean delayedPopup = false;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void configure(Activity context) {
		// Only the first call with a non-null activity does anything, so setup runs once per
		// process.
		if(context == null || configured) {
			return;
		}
		
		configured = true;
		
		ChickenLogs.initialize(context, 5000, true);
		
		Conf.appContext = context.getApplicationContext();
		Conf.linkColor = Conf.appContext.getResources().getColor(R.color.blue);
		SmackAndroid.init(Conf.appContext);
		
		iovation = DevicePrint.ioBegin(Conf.appContext);
		
		// With no version string set, it falls back to the package versionCode; a failed lookup
		// leaves it empty.
		if(Conf.APP_VERSION.length() == 0) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    Conf.APP_VERSION = "" + pinfo.versionCode;
			} catch(Exception e) { }
		}
		
		OkHttpClient okHttpClient = new OkHttpClient();
		
		Gson gson = new GsonBuilder().registerTypeAdapter(MediaPath.class, new MediaPath.MediaPathDeserializer()).create();
		// The on.api.endpoint system property can override the endpoint.
		final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("on.api.endpoint", "https://api.backend.example/v1"))
				.setRequestInterceptor(API.requestInterceptor)
				.setLogLevel(Conf.DEBUG_API_DUMP)
				.setClient(new OkClient(okHttpClient))
				.setConverter(new GsonConverter(gson))
				.build();
		
		App.api = restAdapter.create(API.class);
		// The saved login is restored before hasAuth is read below, so a returning user gets the
		// longer delay.
		if(getAuth() == null && Conf.hasLoginOnDisk()) {
			Conf.loginFromDisk();
		}
		
		// Logged-in users wait 1.5 s and others 0.15 s; the deferred fetches then run on the
		// Timer's thread, not the UI thread.
		long delay = Conf.hasAuth() ? 1500 : 150;
		new Timer().schedule(new TimerTask() { public void run() { fetchDelayableAPIs(); } }, delay);
		loadLocation();
		
		ErrorLogger.register(Conf.appContext);
		
		FlurryAgent.init(Conf.appContext, "YOUR_FLURRY_API_KEY");
		logEvent(Conf.EVENT_APPLAUNCH);
		
		Session.openActiveSessionFromCache(Conf.appContext);
	}
	
	public static String getAuth() {
		return auth;
	}
	
	public static void setAuth(String auth) {
		App.auth = auth;
	}

	/**
	 * Seeds the location from the network provider's last fix, then listens until a fix is
	 * accurate enough. Any exception, such as a SecurityException from a missing permission, is
	 * swallowed.
	 */
	private static void loadLocation() {
		try {
		    LocationManager lm = (LocationManager)Conf.appContext.getSystemService(Context.LOCATION_SERVICE);
		    Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    if(location != null) {
		    	Conf.setLocation(location);
		    }
			
		    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, new LocationListener() {	
				@Override public void onStatusChanged(String provider, int status, Bundle extras) {	}
				@Override public void onProviderEnabled(String provider) {	}
				@Override public void onProviderDisabled(String provider) {	}
				@Override
				public void onLocationChanged(Location location) {
					// Accuracy is in meters. The first fix under 16090 m is kept and the listener
					// then unregisters itself; coarser fixes are ignored, and updates requested at
					// 1000 ms intervals keep coming until then.
					if(location.getAccuracy() < 16090) { 
						Conf.setLocation(location);
						lm.removeUpdates(this);
					}
				}
			});
		} catch(Exception e) { }
	}
	
	private static void fetchDelayableAPIs() {
		Configuration.loadConfiguration();
		UserCache.loadBlockedUsers();
		
		// Account info and share settings are fetched only for a logged-in user.
		if(Conf.hasAuth()) {
			api.getAccountInfo(new API.DummyCallback<>());
			ShareSettings.loadFromServer();
		}
	}

	/**
	 * Returns true once more than 14 days have passed since the first recorded call. While the
	 * two-minute delay has not yet passed, a due call only arms a timer. A due call after it fires
	 * shows the prompt and marks it done, so later calls return false. Below Honeycomb, or without
	 * prefs, it returns false.
	 */
	public static boolean showPlusOne(final Activity context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return false;
		}
		
		SharedPreferences prefs = Conf.getUserPrefs();
		if(prefs == null || prefs.getBoolean("plus_one_done", false)) {
			return false;
		}
		
		boolean showPopup = false;
		SharedPreferences.Editor editor = prefs.edit();
		
		long firstOpen = prefs.getLong("plus_one_first_open", 0);
		if(firstOpen == 0) {
			firstOpen = System.currentTimeMillis();
			editor.putLong("plus_one_first_open", firstOpen);
		}
		
		// 14 * 24 * 3600 * 1000 is 1,209,600,000 ms, which still fits in an int.
		if(System.currentTimeMillis() - firstOpen > 14 * 24 * 3600 * 1000) {
			
			if(delayedPopup) {
				new GooglePlusHelper(context).showPlusOne();
				editor.putBoolean("plus_one_done", true);			
			}
			else {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						delayedPopup = true;
					}
				}, 2 * 60 * 1000);
			}
			showPopup = true;
		}
		
		editor.apply();
		
		return showPopup;
	}

	/**
	 * Shows the rating dialog when the server supplied a popup, the user has not rated yet and any
	 * rating_delay_until time has passed. It returns true in that case even if building the dialog
	 * threw.
	 */
	public static boolean promptForRating(final Context context) {
		if(pendingRatingPopup != null
				&& !UserPrefs.getBool("rating_has_rated", false)
				&& System.currentTimeMillis() >= UserPrefs.getLong("rating_delay_until", 0)) {
			
			App.logEvent(Conf.EVENT_RATING_SHOW);
			
			try {
				final Dialog dialog = new Dialog(context, R.style.ActivityDialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialog.setContentView(R.layout.rating_dialog);
				TextView title = (TextView)dialog.findViewById(R.id.title);
				title.setText(pendingRatingPopup.title);
				
				RatingBar rating = (RatingBar)dialog.findViewById(R.id.rating);
				rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {	
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						UserPrefs.putBool("rating_has_rated", true);
						dialog.dismiss();
						
						Intent intent = null;
						// A server-given action URL gets the chosen rating appended, e.g. a rating
						// of 4 becomes &rating=4.0. Without an action URL, only ratings of 4 or
						// more open the store page; lower ratings just close the dialog.
						if(pendingRatingPopup.action != null) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pendingRatingPopup.action + "&rating=" + rating));
						}
						else if(rating >= 4) { // fall back, default on play store page
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName() + "&reviewId=0")); 
						}
						if(intent != null) {
							context.startActivity(intent);
						}
					}
				});
				
				dialog.show();
			} catch(Exception e) { }
			
			return true;
		} else {
			return false;
		}
	}

	public static void logEvent(String event) {
		FlurryAgent.logEvent(event);
	}
	
}
