/*
 * Holds one media item together with its caption comment and a comment list.
 */
package com.on.api.result;

import com.on.model.Comment;
import com.on.model.Media;

import java.util.List;

public class MediaResult extends APIResult {

	public Media media;
	public Comment caption;
	
	public List<Comment> comments;
}
