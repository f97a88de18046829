/*
 * A place entry in search suggestions: it draws a search row with the place's display text and its
 * match count, builds an intent that opens NavbarBaseActivity carrying itself under "search", and
 * runs a geo search by the place id.
 */
package com.on.model.suggestion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.model.Geo;
import com.on.model.Suggestion;

public class GeoSuggestion extends Geo implements Suggestion,Search{
	/**
	 * Shown as "N pics"; the count view is hidden when this is zero.
	 */
	public int search_match_cnt;
		
	@Override
	public SuggestionType getType() {
		return SuggestionType.GEO;
	}
	
	@Override
	public View getView(Context context) {
		View rowView = View.inflate(context, R.layout.search_row, null);
		((TextView) rowView.findViewById(R.id.title)).setText(this.toString());
		((TextView) rowView.findViewById(R.id.search_count)).setText(this.search_match_cnt+" pics");
		((TextView) rowView.findViewById(R.id.search_count)).setVisibility(this.search_match_cnt > 0 ? View.VISIBLE : View.GONE);
		return rowView;
	}	
	
	@Override
	public String toString() {
		return this.display;
	}
	
	@Override
	public Intent getSearchIntent(Context context) {
		Intent i = new Intent(context,NavbarBaseActivity.class);
		i.setData(Uri.parse("http://app.sample.example/search"));
		i.putExtra("search", this);
		return i;
	}
	@Override
	public void performSearch(final API.APICallback<TopicListResult> cb) {
		// Results reach cb asynchronously through App.api.searchGeo, keyed by the id inherited
		// from Geo.
		App.api.searchGeo(id, cb);
	}
}
