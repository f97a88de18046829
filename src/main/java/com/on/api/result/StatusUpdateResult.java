/*
 * Holds one status update together with its list of comments.
 */
package com.on.api.result;

import com.on.model.Comment;
import com.on.model.StatusUpdate;

import java.util.List;

public class StatusUpdateResult extends APIResult {
	
	public StatusUpdate data;
	public List<Comment> comments;

}
