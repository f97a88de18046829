/*
 * Groups three lists from one response: external contacts, followed users and friends.
 */
package com.on.api.result;

import com.on.model.ExternalUser;
import com.on.model.User;

import java.util.List;

public class InvitableContactsResult extends APIResult {
	public List<ExternalUser> contacts;
	public List<User> following;
	public List<User> friends;
}
