/*
 * Callback through which a view reports the media item that was tapped.
 */
package com.on.view;

import com.on.model.Media;

public interface MediaClickedListener {
	public abstract void mediaClicked(Media m);
}
