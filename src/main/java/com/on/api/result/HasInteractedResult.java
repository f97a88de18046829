/*
 * Holds an integer has_interacted value, set to 0 before loading.
 */
package com.on.api.result;

public class HasInteractedResult extends APIResult {
	public int has_interacted = 0;
}
