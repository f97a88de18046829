package com.on.api.result;

import com.on.model.APIError;

import java.util.List;

/**
 * Base of every result type; subclasses hook post-parse work into finishedLoading.
 */
public class APIResult {
	public enum APICallStatus {
		ok, error;
	}
	
	public APICallStatus status;
	
	public List<APIError> error;
	
	public int generated_at;
	
	/**
	 * called when the JSON data has finished being read into this object,
	 * a good place to do any additional parsing or validation
	 */
	public void finishedLoading() {}
	
	
	
}
