/*
 * Holds account settings from a response; after loading, it turns the raw list of site/share
 * string pairs into a map from ShareProvider to YesNo, which getShareSettings returns.
 */
package com.on.api.result;

import com.on.android.Configuration;
import com.on.model.Geo;
import com.on.model.User;

import java.util.HashMap;
import java.util.List;

public class AccountSettingsResult extends APIResult {

	public String username;
	public String name;
	public String email;
	public String language;
	public User.ProfileType profile_type;
	
	public Geo geo;
	public String latitude;
	public String longitude;
	
	public List<ShareSetting> share;
	
	private HashMap<Configuration.ShareProvider, Configuration.YesNo> shareSettings =
			new HashMap<Configuration.ShareProvider, Configuration.YesNo>();

	@Override
	public void finishedLoading() {
		super.finishedLoading();
		if(share != null) {
			for(ShareSetting setting : share) {
				try {
					// valueOf throws for a null or unmatched name, and the empty catch skips only
					// that entry; if a site repeats, its last value wins.
					Configuration.ShareProvider sp = Configuration.ShareProvider.valueOf(setting.site);
					Configuration.YesNo yesNo = Configuration.YesNo.valueOf(setting.share);
					
					shareSettings.put(sp, yesNo);
				}
				catch(Exception e) {
				}
			}
		}
	}
	
	public HashMap<Configuration.ShareProvider, Configuration.YesNo> getShareSettings() {
		return shareSettings;
	}
	
	
	private static class ShareSetting {
		public String site;
		public String share;
	}
}
