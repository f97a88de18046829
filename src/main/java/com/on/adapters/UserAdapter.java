/*
 * Shows a list of users, optionally cut off after a limit and followed by one upgrade row. When a
 * limit is set and the list is longer, getCount reports limit + 1, and every position at or past
 * the limit uses the upgrade view type. That row's button opens the stored billing block through
 * Billing.showBlock. setLimit and removeLimit only change fields and neither calls
 * notifyDataSetChanged.
 */
package com.on.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.R;
import com.on.model.BlockType;
import com.on.model.User;
import com.on.view.UserRow;

import java.util.List;

/**
 * This is barebones adapter for displaying a list of user objects.
 *
 */
public class UserAdapter extends BaseAdapter {

	private static final int VIEW_TYPE_STANDARD = 0;
	private static final int VIEW_TYPE_UPGRADE = 1;
	
	private Context context;
	private List<User> users;
	
	/**
	 * -1 means no limit; any value of 0 or above turns the cap on.
	 */
	private int limit = -1;
	private String limitText;
	private BlockType limitBlock;
	
	public UserAdapter(Context context, List<User> users) {
		this.context = context;
		this.users = users;
	}
	
	public void removeLimit() {
		this.limit = -1;
		this.limitText = null;
		this.limitBlock = null;
	}
	
	public void setLimit(int limit, String description, BlockType block) {
		this.limit = limit;
		this.limitText = description;
		this.limitBlock = block;
	}
	
	@Override
	public int getCount() {		
		if(users == null) {
			return 0;
		}
		else if(limit >= 0 && users.size() > limit) {
			return limit + 1;
		} else {
			return users.size();
		}
	}

	@Override
	public User getItem(int position) {
		return (users != null && position >= 0 && position < users.size()) 
				? users.get(position) 
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return (limit >= 0 && position >= limit) ? VIEW_TYPE_UPGRADE : VIEW_TYPE_STANDARD;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(getItemViewType(position) == VIEW_TYPE_STANDARD) {
			UserRow row;
			
			// A view without a tag is inflated anew; a tagged view is taken to carry its UserRow
			// as the tag.
			if(convertView == null || convertView.getTag() == null) {
				v = View.inflate(context, R.layout.user_row, null); 
				row = new UserRow(v);
			} else {
				v = convertView;
				row = (UserRow)v.getTag();
			}
			
			User user = getItem(position);		
			if(user != null) {
				row.setUser(user);
				row.hideDescription();
				row.setTimestamp(user.visit_date);
			}
		} else {
			// The upgrade row is inflated on every call rather than recycled.
			v = View.inflate(context, R.layout.upgrade_row, null);
			
			TextView text = (TextView)v.findViewById(R.id.text);
			text.setText(limitText);
			
			v.findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Billing.showBlock(Conf.currentActivity, limitBlock);
				}
			});
		}
		
		return v;
	}

}
