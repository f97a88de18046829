/*
 * Contract for searchable items: an intent that opens the results screen, and an asynchronous
 * search that reports to a callback.
 */
package com.on.model.suggestion;

import android.content.Context;
import android.content.Intent;

import com.on.api.API;
import com.on.api.result.TopicListResult;

public interface Search {
	public Intent getSearchIntent(Context c);
	public void performSearch(API.APICallback<TopicListResult> cb);
}
