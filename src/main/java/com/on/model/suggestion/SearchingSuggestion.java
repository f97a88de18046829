/*
 * Placeholder suggestion row shown while a search runs; it has the DUMMY type and no destination.
 */
package com.on.model.suggestion;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.on.android.R;
import com.on.model.Suggestion;

public class SearchingSuggestion implements Suggestion {
	@Override
	public SuggestionType getType() {
		return SuggestionType.DUMMY;
	}
	
	@Override
	public View getView(Context context) {
		View rowView = View.inflate(context, R.layout.searching_row, null);
		// The no-op handler makes the row take taps so that tapping it does nothing.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		return rowView;
	}
	
	@Override
	public String toString() {
		return "Searching";
	}
	
	public Intent getIntent(Context c) {
		return null;
	}
}
