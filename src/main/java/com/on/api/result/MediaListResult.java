/*
 * A paginated result whose page contents are a list of Media items.
 */
package com.on.api.result;

import com.on.model.Media;

import java.util.List;

public class MediaListResult extends PaginatedResult {
	public List<Media> media;
}
