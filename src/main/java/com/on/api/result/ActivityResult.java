package com.on.api.result;

import com.on.model.GenericActivity;

import java.util.List;

/**
 * Paged activity feed; use hasNextPage and next to fetch more.
 */
public class ActivityResult extends PaginatedResult {
	/**
	 * An array of all activities
	 */
	public List<GenericActivity> activity;
}
