/*
 * Builds login or signup parameters as a string map that keeps only whitelisted keys and silently
 * drops any others.
 */
package com.on.api.request;

import com.on.android.App;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AuthorizationRequest extends HashMap<String, String> {
	public static final HashSet<String> allowedParams;
	
	static {
		allowedParams = new HashSet<String>( Arrays.asList(
				"name", "email", "password", "birthday", "latitude", "longitude", 
				"geo_id", "gender", "iobb", "fb_access", "language"));
	}
	
	public AuthorizationRequest() {
		// Every new request starts with the "iobb" entry set from App.iovation, before loginParams
		// or any other put.
		put("iobb", App.iovation);
	}

	public void loginParams(String username, String password) {
		put("email", username);
		put("password", password);
	}
	
	@Override
	public String put(String key, String value) {
		if(allowedParams.contains(key)) {
			return super.put(key, value);
		}
		else {
			return null;
		}
	}

}
