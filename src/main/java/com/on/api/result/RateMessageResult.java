/*
 * Extends the base result with a credit count and a text string.
 */
package com.on.api.result;

public class RateMessageResult extends APIResult {
	public int credits;
	public String text;
}
