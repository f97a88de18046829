/*
 * Extends the base result with one auth string from the response.
 */
package com.on.api.result;

public class GetLoginTokenResult extends APIResult {
	public String auth;
}
