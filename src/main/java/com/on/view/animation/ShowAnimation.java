/*
 * Fades a view in from fully transparent to opaque over 250 ms, keeping the final alpha
 * afterwards.
 */
package com.on.view.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class ShowAnimation extends AlphaAnimation {

	private View view;

	public ShowAnimation(View view) {
		super(0, 1);
		this.view = view;
		setup();
	}

	private void setup() {
		// Makes the view visible as soon as the animation is built, not when it starts.
		view.setVisibility(View.VISIBLE);
		setDuration(250);
		setFillAfter(true);
	}
}
