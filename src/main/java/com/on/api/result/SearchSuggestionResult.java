/*
 * Groups the suggestions from one response into four separate lists, for users, interests, tags
 * and geographic entries.
 */
package com.on.api.result;

import com.on.model.Tag;
import com.on.model.suggestion.GeoSuggestion;
import com.on.model.suggestion.InterestSuggestion;
import com.on.model.suggestion.UserSuggestion;

import java.util.List;

public class SearchSuggestionResult extends APIResult {
	public List<UserSuggestion> users;
	public List<InterestSuggestion> interests;
	public List<Tag> tags;
	public List<GeoSuggestion> geo;
}
