/*
 * After loading, maps each configured notification key to a boolean that is true only when the
 * response holds "Y", in any case, for that key.
 */
package com.on.api.result;

import com.on.android.Configuration;

import java.util.HashMap;
import java.util.List;

public class NotificationsResult extends APIResult {
	public HashMap<String, String> notifications;
	
	private HashMap<String, Boolean> parsedNotifications = new HashMap<String, Boolean>();
	
	public HashMap<String, Boolean> getNotifications() {
		return parsedNotifications;
	}
	
	@Override
	public void finishedLoading() {
		super.finishedLoading();
		List<Configuration.ConfigurationSetting> notificationSettings = Configuration.getConfig("notification");
		for(Configuration.ConfigurationSetting cs : notificationSettings) {
			boolean value = false;
			// The exact key is tried first, then its lower-case form, and a key found neither way
			// maps to false; for example, setting "Email" with {"email":"y"} gives true.
			if(notifications.get(cs.key) != null ) {
				value = (notifications.get(cs.key)).equalsIgnoreCase("Y");
			}
			else if(notifications.get(cs.key.toLowerCase()) != null) {
				value = (notifications.get(cs.key.toLowerCase())).equalsIgnoreCase("Y");
			}
			
			parsedNotifications.put(cs.key, value);
		}
	}
}
