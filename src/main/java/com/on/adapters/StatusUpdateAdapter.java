/*
 * Feeds status updates from a StatusUpdateProvider into an Android list. Counts and items are read
 * straight from the provider on each call, and each StatusUpdate fills its own row view.
 */
package com.on.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.on.android.R;
import com.on.model.StatusUpdate;
import com.on.providers.StatusUpdateProvider;

public class StatusUpdateAdapter extends BaseAdapter {
	
	private Context context;
	
	private StatusUpdateProvider provider;
	
	public StatusUpdateAdapter(Context context, StatusUpdateProvider provider) {
		this.context = context;
		this.provider = provider;
	}
	
	public void clear() {
		provider.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return provider.getSize();
	}

	@Override
	public StatusUpdate getItem(int position) {
		return provider.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		StatusUpdate status = getItem(position);
		
		// A recycled row is reused as it is, so populateView must overwrite everything an earlier
		// item set.
		View v = (convertView == null) ? View.inflate(context, R.layout.status_update_row, null) : convertView; 
		
		status.populateView(v);		
		return v;
	}

}
