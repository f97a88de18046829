/*
 * Collects account profile fields as a string map restricted to the keys in allowedParams; put
 * stores only whitelisted keys, and for any other key it passes an error message to Conf.e, stores
 * nothing and returns null.
 */
package com.on.api.request;

import com.on.android.Conf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AccountInfoRequest extends HashMap<String, String> {
	public static final HashSet<String> allowedParams;
	
	static {
		allowedParams = new HashSet<String>( Arrays.asList(
				"bio", "url", "height", "birthday", "gender", "race", "profession",
				"religion", "orientation", "marital_status", "body_type", 
				"search_age_min", "search_age_max", "messaging_pic_only", 
				"messaging_has_interacted", "search_social","visit_type", 
				"search_countries", "interest_ids"));
	}

	public AccountInfoRequest() {
	}
	
	/**
	 * This constructor goes through the checked put, so an unknown key leaves the new map empty.
	 */
	public AccountInfoRequest(String key, String value) {
		put(key, value);
	}
	
	@Override
	public String put(String key, String value) {
		if(allowedParams.contains(key)) {
			return super.put(key, value);
		}
		else {
			Conf.e("AccountInfoRequest trying to set an invalid parameter ("+key+")!");
		}
		
		return null;
	}

}
