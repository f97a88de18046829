/*
 * A paginated result whose page contents are a list of comments.
 */
package com.on.api.result;

import com.on.model.Comment;

import java.util.List;

public class CommentsResult extends PaginatedResult {
	public List<Comment> comments;
}
