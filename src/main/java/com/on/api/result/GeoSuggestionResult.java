/*
 * Holds two GeoSuggestion lists, one named global and one named local.
 */
package com.on.api.result;

import com.on.model.suggestion.GeoSuggestion;

import java.util.List;

public class GeoSuggestionResult extends APIResult {
	public List<GeoSuggestion> global;
	public List<GeoSuggestion> local;
}
