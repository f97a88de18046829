/*
 * A search over one user attribute, given by a category and a key. It is Serializable so it can
 * travel as the "search" intent extra, it performs the search through App.api, and it gets its
 * label from Configuration.
 */
package com.on.model.suggestion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.on.activities.NavbarBaseActivity;
import com.on.android.App;
import com.on.android.Configuration;
import com.on.api.API;
import com.on.api.result.TopicListResult;

import java.io.Serializable;

public class UserDetailSearch extends Configuration.ConfigurationSetting implements Search,Serializable{
	public String category;
	public String key;
	
	public UserDetailSearch(String category, String key){
		this.category=category;
		this.key=key;
	}
	
	public Intent getSearchIntent(Context c){
		Intent i = new Intent(c,NavbarBaseActivity.class);
		i.setData(Uri.parse("http://app.sample.example/search"));
		i.putExtra("search", this);
		return i;
	}
	
	public void performSearch(API.APICallback<TopicListResult> cb) {
		// Any "_range" in the category is stripped before sending, so "age_range" is sent as
		// "age".
		App.api.searchUserDetails(this.category.replace("_range", ""), this.key+"",cb);
	}

	@Override
	public String toString(){
		return Configuration.getDisplay(this.category, this.key);
	}

}
