/*
 * A paginated result whose page contents are a list of status updates.
 */
package com.on.api.result;

import com.on.model.StatusUpdate;

import java.util.List;

public class StatusListResult extends PaginatedResult {
	public List<StatusUpdate> data;
}
