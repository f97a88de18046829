/*
 * Holds a visitor count, a BlockType value and a list of visitor users.
 */
package com.on.api.result;

import com.on.model.BlockType;
import com.on.model.User;

import java.util.List;

public class NewVisitorsResult extends APIResult {

	public int visitors;
	public BlockType visitor_block;
	public List<User> visitor_thumbs;
	
}
