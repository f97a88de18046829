/*
 * Carries login response data; after loading, it copies credit_balance into the returned user's
 * credits when a user is present.
 */
package com.on.api.result;

import com.on.model.ChatCredentials;
import com.on.model.User;

public class AuthorizationResult extends APIResult {

	public String auth;
	public String fb_access;
	public int credit_balance;
	
	public ChatCredentials chat;
	
	public User user;

	public int unread_activity;
	public int unread_messages;
	
	@Override
	public void finishedLoading() {
		super.finishedLoading();
		
		if(user != null)
			user.credits = credit_balance;
	}
}
