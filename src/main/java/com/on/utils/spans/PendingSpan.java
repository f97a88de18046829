/*
 * Records one range of text [start, end) to be made clickable later, along with whether it points
 * at a user, a tag or a url. Each constructor fills only the matching field and sets type to
 * match.
 */
package com.on.utils.spans;

import com.on.model.Tag;
import com.on.model.User;

public class PendingSpan {
	public enum SpanType {USER, TAG, URL};

	public int start = 0;
	public int end = 0;
	public SpanType type;

	public User user;
	public Tag tag;
	public String url;
	
	public PendingSpan(int start, int end, Tag tag) {
		this.start = start;
		this.end = end;
		this.tag = tag;
		this.type = SpanType.TAG;
	}

	public PendingSpan(int start, int end, User user) {
		this.start = start;
		this.end = end;
		this.user = user;
		this.type = SpanType.USER;
	}
	
	public PendingSpan(int start, int end, String url) {
		this.start = start;
		this.end = end;
		this.url = url;
		this.type = SpanType.URL;
	}
}
