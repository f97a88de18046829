package com.on.api.result;

import com.on.model.TopicTypeProxy;
import com.on.model.User;
import com.on.model.interfaces.Topic;

import java.util.ArrayList;
import java.util.List;

public class ProfileResult extends PaginatedResult {
	/**
	 * An array of interactions to be displayed, each converted with getTopic
	 */
	public List<TopicTypeProxy> data;
	
	/**
	 * The user whom this profile belongs to
	 */
	public User user;
	
	public final ArrayList<Topic> topics = new ArrayList<Topic>();
	
	@Override
	public void finishedLoading() {
		super.finishedLoading();
		// With no user, topics stays empty and data is not read.
		if(user != null) {
			if(user.info != null && user.orientation != null) {
				// copy the top-level orientation into the user's info
				user.info.orientation = user.orientation;
			}
			// All attached objects share one copy of user, not user itself.
			User copy = user.copy();
			
			// add users to the objects whose data didn't come explicitly loaded with the object
			for(TopicTypeProxy t : data) {
				if(t.media != null) {
					t.media.user = copy;
					if(t.media.caption != null) {
						t.media.caption.user = copy;
					}
				}
				if(t.status != null) {
					t.status.user = copy;
				}
				// topics is filled in data order, each entry converted via getTopic.
				topics.add(t.getTopic());
			}
		}
	}
}
