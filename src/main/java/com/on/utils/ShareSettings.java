/*
 * Keeps static flags for whether sharing to Facebook and Twitter is on, mirrored in user prefs and
 * on the server. loadFromServer first seeds the flags from prefs and then asks the server. A
 * successful reply overwrites them and sets confirmed, so later loads are skipped until logout
 * clears it. The setters update memory and prefs at once and send the change to the server without
 * waiting for the result.
 */
package com.on.utils;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.api.API;
import com.on.api.result.AccountSettingsResult;

import java.util.HashMap;

public class ShareSettings {
	private static boolean confirmed = false;
	private static boolean twitter = false;
	private static boolean facebook = false;

	public static void loadFromServer() {
		if (Conf.isLoggedIn() && !confirmed) {
			facebook = UserPrefs.getBool("share_fb", false);
			twitter = UserPrefs.getBool("share_tw", false);
			
			App.api.getAccountSettings(new API.APICallback<AccountSettingsResult>() {
				@Override
				public void gotAPI(AccountSettingsResult apiResult) {
					HashMap<Configuration.ShareProvider, Configuration.YesNo> shareSettings = apiResult.getShareSettings();
					// A provider missing from the reply makes get return null, which compares
					// unequal to Y, so it reads as false.
					facebook = shareSettings.get(Configuration.ShareProvider.facebook) == Configuration.YesNo.Y;
					UserPrefs.putBool("share_fb", facebook);
					twitter = shareSettings.get(Configuration.ShareProvider.twitter) == Configuration.YesNo.Y;
					UserPrefs.putBool("share_tw", twitter);
					
					confirmed = true;
				}
				
				@Override
				public void requestFailed() {
				}
			});
		}
	}
	
	public static void setFacebook(boolean share) {
		facebook = share;
		UserPrefs.putBool("share_fb",share);
		App.api.setSharingEnabled(Configuration.ShareProvider.facebook, Configuration.YesNo.fromBoolean(share), new API.DummyCallback<>());
	}
	
	public static void setTwitter(boolean share) {
		twitter = share;
		UserPrefs.putBool("share_tw",share);
		App.api.setSharingEnabled(Configuration.ShareProvider.twitter, Configuration.YesNo.fromBoolean(share), new API.DummyCallback<>());
	}
	
	public static boolean getFacebook() {
		return facebook;
	}
	
	public static boolean getTwitter() {
		return twitter;
	}

	public static void logout() {
		confirmed = false;
	}
}
