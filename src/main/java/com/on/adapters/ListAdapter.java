package com.on.adapters;

import android.widget.BaseAdapter;

import com.on.activities.BaseActivity;

import java.util.List;

/**
 * An adapter over a list the caller owns: after changing the list, call notifyDataSetChanged.
 * Subclasses supply getView.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
	protected BaseActivity context;
	private final List<T> items;

	public ListAdapter(BaseActivity context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
