/*
 * Starts the profile intent that User builds for the tapped view's context. UrlClickSpan.start
 * keeps the current tab inside a BaseActivity.
 */
package com.on.utils.spans;

import android.text.style.ClickableSpan;
import android.view.View;

import com.on.model.User;

/**
 * Opens the user's profile.
 */
public class UserClickSpan extends ClickableSpan {
	private final User user;

	public UserClickSpan(User user) {
		this.user = user;
	}

	@Override
	public void onClick(View widget) {
		UrlClickSpan.start(widget, user.getShowProfileIntent(widget.getContext()));
	}
}
