/*
 * A paginated result holding a single MessageThread in the field named messages.
 */
package com.on.api.result;

import com.on.model.MessageThread;

public class MessageThreadResult extends PaginatedResult {
	public MessageThread messages;
}
