/*
 * Extends the base result with one token string from the response.
 */
package com.on.api.result;

public class AccountAssociateResult extends APIResult {
	public String token;
	
}
