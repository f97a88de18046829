/*
 * Holds search filter values as a string map limited to allowedParams; put drops any other key
 * without storing or reporting it and returns null.
 */
package com.on.api.request;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AdvancedSearchRequest extends HashMap<String, String> {
	public static final HashSet<String> allowedParams;
	
	static {
		allowedParams = new HashSet<String>( Arrays.asList(
				"gender", "age", "height", "body_type", "interest_id", "profession", 
				"race", "orientation", "marital_status", "religion", "zodiac", 
				"geo_id", "latitude", "longitude"));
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
