/*
 * Combines several child adapters into one list in which each non-empty section is preceded by a
 * header row. Sections keep their insertion order in a linked map, and the header adapter holds
 * the titles in a parallel list, so the n-th key and the n-th title belong together. Every
 * positional method walks the sections in order, skips those with no items, and subtracts each
 * section's size (item count plus one header) until the position falls inside one. Headers use
 * view type 0, and each child gets a block of type numbers above it.
 */
package com.on.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.on.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedListAdapter extends BaseAdapter {
	/**
	 * Keys are section titles; the LinkedHashMap keeps sections in the order they were added,
	 * which is the order they appear on screen.
	 */
	public final Map<String, BaseAdapter> sections = new LinkedHashMap<String, BaseAdapter>();
	public final ListHeaderAdapter headers;
	public final static int TYPE_SECTION_HEADER = 0;

	public SeparatedListAdapter(Context context, int headerLayoutRes) {
		headers = new ListHeaderAdapter(context, headerLayoutRes);
	}

	public void addSection(String section, BaseAdapter adapter) {
		this.headers.add(section);
		this.sections.put(section, adapter);
		notifyDataSetChanged();
	}

	public void removeSection(String section) {
		this.headers.remove(section);
		this.sections.remove(section);
		notifyDataSetChanged();
	}

	/**
	 * Counts empty sections too, so the result lines up with the header titles. With A (2 items),
	 * B (empty) and C (3 items), position 3 becomes 0 after A's three rows, B is skipped but
	 * counted, and C returns 2. A position past the end returns the number of sections.
	 */
	public int getSectionForPosition(int position) {
		if (position < 0)
			return -1;

		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			if (adapter.getCount() == 0) {
				sectionnum++;
				continue;
			}
			int size = adapter.getCount() + 1;

			if (position < size)
				return sectionnum;

			position -= size;
			sectionnum++;
		}

		return sectionnum;
	}

	/**
	 * A header row yields the section title itself rather than a child item, and a position past
	 * the end yields null.
	 */
	public Object getItem(int position) {
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			if (adapter.getCount() == 0) {
				continue;
			}
			
			int size = adapter.getCount() + 1;

			if (position == 0)
				return section;

			if (position < size)
				return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;

		for (Adapter adapter : this.sections.values())
			if (adapter.getCount() != 0)
				total += adapter.getCount() + 1;

		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	/**
	 * Child types are shifted by one plus the type counts of earlier non-empty sections. If A uses
	 * 2 types and C uses 1, A's items get 1 and 2 and C's items get 3. The value always stays
	 * below getViewTypeCount, because that method counts every section.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			if (adapter.getCount() == 0) {
				continue;
			}
			
			int size = adapter.getCount() + 1;

			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows are not clickable, since their type is 0.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			if (adapter.getCount() == 0) {
				sectionnum++;
				continue;
			}
			
			int size = adapter.getCount() + 1;

			// The header is looked up by the section index with empty sections counted, matching
			// the title order in the header adapter.
			if (position == 0)
				return headers.getView(sectionnum, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The layout it is given must contain a TextView with id title. A recycled row is reused as it
	 * is and only its text is replaced.
	 */
	private static class ListHeaderAdapter extends BaseAdapter {
		private ArrayList<String> titles = new ArrayList<String>();
		private int layout;

		private Context context;

		public ListHeaderAdapter(Context context, int layoutRes) {
			this.context = context;
			this.layout = layoutRes;
		}

		public void add(String title) {
			titles.add(title);
		}
		
		public void remove(String title) {
			titles.remove(title);
		}
		
		@Override
		public int getCount() {
			return this.titles.size();
		}

		@Override
		public String getItem(int position) {
			return this.titles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null)
				row = View.inflate(this.context, this.layout, null);

			((TextView) row.findViewById(R.id.title)).setText(getItem(position));
			return row;
		}
	}
}
