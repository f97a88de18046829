/*
 * A paginated page of users, where free_visible starts at 999999999 before loading.
 */
package com.on.api.result;

import com.on.model.BlockType;
import com.on.model.User;

import java.util.List;

public class UserListResult extends PaginatedResult {
	public List<User> users;
	
	public int free_visible = 999999999;
	
	public BlockType like_block;
}
