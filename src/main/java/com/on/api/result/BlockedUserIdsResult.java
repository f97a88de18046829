/*
 * Adds a list of integer user ids to the base result.
 */
package com.on.api.result;

import java.util.List;

public class BlockedUserIdsResult extends APIResult {
	public List<Integer> ids;
}
