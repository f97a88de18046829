/*
 * A paginated list of topic proxies; on each call, getTopics converts every proxy with getTopic
 * into a new list, keeping their order.
 */
package com.on.api.result;

import com.on.model.TopicTypeProxy;
import com.on.model.interfaces.Topic;

import java.util.ArrayList;
import java.util.List;

public class TopicListResult extends PaginatedResult {
	public String showing;
	
	/**
	 * An array of interactions.
	 */
	public List<TopicTypeProxy> data;
	
	public List<Topic> getTopics() {
		ArrayList<Topic> ts = new ArrayList<Topic>();
		
		for(TopicTypeProxy t : data) {
			ts.add(t.getTopic());
		}
		
		return ts;
	}
}
