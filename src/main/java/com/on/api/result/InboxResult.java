/*
 * A paginated result whose page contents are a list of message threads.
 */
package com.on.api.result;

import com.on.model.MessageThread;

import java.util.List;

public class InboxResult extends PaginatedResult {
	public List<MessageThread> messages;
}
