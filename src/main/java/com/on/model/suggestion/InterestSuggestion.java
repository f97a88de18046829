/*
 * An interest entry in search suggestions: it draws an icon-less row reading "Interested in …"
 * with a people count, and it searches users through a UserDetailSearch in the "interest" category
 * keyed by its id.
 */
package com.on.model.suggestion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.model.Interest;
import com.on.model.Suggestion;

public class InterestSuggestion extends Interest implements Suggestion,Search {
	@Override
	public SuggestionType getType() {
		return SuggestionType.INTEREST;
	}
	
	@Override
	public View getView(Context context) {
		View rowView = View.inflate(context, R.layout.search_row, null);
		
		// no icon for interest rows
		rowView.findViewById(R.id.icon).setVisibility(View.GONE);
		((TextView) rowView.findViewById(R.id.title)).setText(this.toString());
		((TextView) rowView.findViewById(R.id.search_count)).setText(this.search_match_cnt+" people");
		((TextView) rowView.findViewById(R.id.search_count)).setVisibility(this.search_match_cnt > 0 ? View.VISIBLE : View.GONE);
		
		return rowView;
	}
	
	@Override
	public String toString() {
		return  "Interested in "+interest;
	}
	
	/**
	 * The id becomes the key as a string, so id 42 gives key "42". performSearch builds the same
	 * search, so both paths end in App.api.searchUserDetails.
	 */
	public UserDetailSearch getSearch(){
		return new UserDetailSearch("interest",this.id+"");
	}
	@Override
	public Intent getSearchIntent(Context context) {
		Intent i = new Intent(context,NavbarBaseActivity.class);
		// This opens a different data path from the place and detail searches, though it carries
		// itself under the same "search" key.
		i.setData(Uri.parse("http://app.sample.example/search_results"));
		i.putExtra("search", this);
		return i;
	}

	@Override
	public void performSearch(API.APICallback<TopicListResult> cb) {
		UserDetailSearch search = new UserDetailSearch("interest",this.id+"");
		search.performSearch(cb);
	}
	
}
