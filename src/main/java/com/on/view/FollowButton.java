/*
 * Button that shows and toggles the follow state of one user; it only becomes clickable once
 * setUser supplies a non-null user.
 */
package com.on.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.on.android.Conf;
import com.on.android.R;
import com.on.model.User;

public class FollowButton extends Button implements View.OnClickListener {

	private User user;
	
	public FollowButton(Context context) {
		super(context);
	}
	
	public FollowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FollowButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUser(User newUser) {
		if (newUser != null) {
			user = newUser;
			updateText();
			setOnClickListener(this);
		}
	}
	
	public void updateText() {
		// Three states: a pending request shows "requested" in grey, permission plus following
		// shows "following" in green, and anything else shows "follow" in blue.
		if (user.permission_profile == User.PermissionStatus.PENDING) {
			setText(getContext().getString(R.string.requested));
			setTextColor(Color.WHITE);
			setBackgroundResource(R.drawable.requested_grey_button);
		} else {
			if (user.hasPermission() && user.user_followed) {
				setText(getContext().getString(R.string.following));
				setTextColor(Color.BLACK);
				setBackgroundResource(R.drawable.green_button);
			} else {
				setText(getContext().getString(R.string.follow));
				setTextColor(Color.WHITE);
				setBackgroundResource(R.drawable.blue_button);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps do nothing while a request is pending. Otherwise it unfollows or follows using the
		// same test as updateText, then redraws the label from the user's fields.
		if (user.permission_profile != User.PermissionStatus.PENDING) {
			Conf.l("hasPermission: " + user.hasPermission() + ", followed: " + user.user_followed);
			if (user.hasPermission() && user.user_followed) {
				user.unfollow();
			} else {
				user.follow();
			}
			
			updateText();
		}
	}
}
