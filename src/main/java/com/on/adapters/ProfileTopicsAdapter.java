/*
 * Shows a user's topics as a list in which media items become media detail rows and status updates
 * become status rows, with getItemViewType keeping the two kinds apart so recycled views match the
 * item.
 */
package com.on.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.on.android.R;
import com.on.model.Media;
import com.on.model.StatusUpdate;
import com.on.model.interfaces.Topic;
import com.on.view.MediaDetailRow;

import java.util.List;

public class ProfileTopicsAdapter extends BaseAdapter {

	private final static int VIEW_TYPE_MEDIA = 0;
	private final static int VIEW_TYPE_STATUS = 1;

	private final Context context;
	private final List<Topic> topics;

	public ProfileTopicsAdapter(Context context, List<Topic> topics) {
		this.context = context;
		this.topics = topics;
	}

	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Topic getItem(int position) {

		// An out-of-range position is caught and gives null.
		Topic t = null;

		try {
			t = topics.get(position);
		} catch (Exception e) {}

		return t;

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {

		if (position < 0)
			return -1;

		Topic t = getItem(position);

		// Any other kind of topic, including null, reports -1.
		if (t instanceof Media)
			return VIEW_TYPE_MEDIA;
		else if (t instanceof StatusUpdate)
			return VIEW_TYPE_STATUS;

		return -1;

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = null;
		Topic t = getItem(position);

		if (t != null) {

			if (t instanceof Media) {

				Media m = (Media) t;

				MediaDetailRow mdRow;
				// A recycled media row carries its MediaDetailRow in the tag, which is refilled
				// with this item; otherwise getMediaDetail builds a new one.
				if (convertView != null) {

					mdRow = (MediaDetailRow) convertView.getTag();
					mdRow.populateViews(m);

				}
				else
					mdRow = m.getMediaDetail(context);

				// The first row hides its divider, as nothing sits above it.
				if (position == 0)
					mdRow.hideDivider();

				row = mdRow.view;

			}
			else if (t instanceof StatusUpdate) {

				StatusUpdate s = (StatusUpdate) t;

				View statusRow;
				if (convertView == null)
					statusRow = View.inflate(context, R.layout.status_update_row, null);
				else
					statusRow = convertView;

				// populateView fills the row from the status update, whether the row was just
				// inflated or recycled.
				s.populateView(statusRow, true);

				row = statusRow;

			}

		}

		return row;

	}

}
