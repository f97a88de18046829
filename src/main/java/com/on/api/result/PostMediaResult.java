/*
 * Extends the base result with a media string and a numeric media_id.
 */
package com.on.api.result;

public class PostMediaResult extends APIResult {

	public String media;
	public int media_id;

}
