/*
 * Lists message threads as inbox rows, each showing the other user and a preview of the thread's
 * first message. getItemViewType sorts a thread into priority, unread or regular. getView inflates
 * the plain layout for regular threads and the highlighted layout for the other two, so recycled
 * rows stay apart by type.
 */
package com.on.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.on.activities.BaseActivity;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.model.Message;
import com.on.model.MessageThread;
import com.on.view.UserRow;

import java.util.List;

public class InboxAdapter extends ListAdapter<MessageThread> {

	private final static int VIEW_TYPE_PRIORITY = 0;
	private final static int VIEW_TYPE_UNREAD = 1;
	private final static int VIEW_TYPE_REGULAR = 2;

	public InboxAdapter(BaseActivity context, List<MessageThread> items) {
		super(context, items);
	}

	@Override
	public int getItemViewType(int position) {

		if (position < 0)
			return -1;

		MessageThread t = getItem(position);

		if (t != null) {

			// Priority is checked before unread, so a thread that is both counts as priority; a
			// null thread falls through to regular.
			if (t.isPriority())
				return VIEW_TYPE_PRIORITY;

			if (t.isUnread())
				return VIEW_TYPE_UNREAD;

		}

		return VIEW_TYPE_REGULAR;

	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		UserRow ur;

		// A recycled row without a tag is treated like no row and inflated afresh.
		if (row == null || row.getTag() == null) {

			if (getItemViewType(position) == VIEW_TYPE_REGULAR)
				row = View.inflate(context, R.layout.user_row, null);
			else
				row = View.inflate(context, R.layout.user_row_highlighted, null);

			ur = new UserRow(row);
		}
		else
			ur = (UserRow) row.getTag();

		MessageThread t = getItem(position);
		if (t != null) {

			ur.setUser(t.other);

			Message m = t.thread.get(0);
			if (m != null) {

				if (m.isMedia()) {
					ur.setDescription(context.getString(R.string.sent_you_a_pic));
					ur.setMedia(m.media);
				}
				else {
					ur.setDescription(m.body);
					ur.setMedia(null);
				}

				// The checkmark appears only for a message that was viewed and has direction TO.
				ur.setReadStatusCheckmark(m.viewed == Configuration.YesNo.Y && m.direction == Message.Direction.TO);

				ur.setTimestamp(m.ctime);

				// Hidden first because a recycled row may still show it from an earlier priority
				// thread.
				ur.findViewById(R.id.priority_text).setVisibility(View.GONE);

				if (t.isPriority()) {
					ur.setMessageIcon(R.drawable.ico_prioritymessages);
					ur.findViewById(R.id.priority_text).setVisibility(View.VISIBLE);
				}
				else {
					// Icon 0 clears any icon the recycled row held.
					if (m.isUnread())
						ur.setMessageIcon(R.drawable.unread_message);
					else
						ur.setMessageIcon(0);
				}

			}

		}

		return row;

	}

}
