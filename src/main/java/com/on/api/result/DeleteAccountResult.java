/*
 * Extends the base result with a single url string from the response.
 */
package com.on.api.result;

public class DeleteAccountResult extends APIResult {
	public String url;
}
