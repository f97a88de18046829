package com.on.api.result;

import com.on.model.Media;
import com.on.model.User;

public class UserResult extends MediaListResult {
	public User user;
	
	@Override
	public void finishedLoading() {
		super.finishedLoading();
		if(user != null) {
			if(user.info != null && user.orientation != null) {
				// copy the top-level orientation into the user's info
				user.info.orientation = user.orientation;
			}
			
			// Every media item and caption gets the same copy of user, not user itself; with no
			// user nothing is attached.
			User copy = user.copy();
			// add user to media 
			if(media != null) {
				for(Media m : media) {
					m.user = copy;
					if(m.caption != null) {
						m.caption.user = copy;
					}
				}
			}
		}
	}
}
