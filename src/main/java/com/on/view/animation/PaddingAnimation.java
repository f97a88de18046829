/*
 * Animates one side of a view's padding from a start value to a target, leaving the other three
 * sides as they currently are. The start can be fixed, or read from the view when constructed.
 */
package com.on.view.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class PaddingAnimation extends Animation {

	/**
	 * Passing this value as the start padding means "use the view's current padding on the chosen
	 * side".
	 */
	public static final int RELATIVE = Integer.MIN_VALUE;
	View view;
	Side side;
	int startPadding;
	int targetPadding;

	public PaddingAnimation(View view, Side side, int startPadding, int target) {
		this.view = view;
		this.side = side;
		if (startPadding == RELATIVE) {
			if (side == Side.LEFT) {
				this.startPadding = view.getPaddingLeft();
			} else if (side == Side.TOP) {
				this.startPadding = view.getPaddingTop();
			} else if (side == Side.RIGHT) {
				this.startPadding = view.getPaddingRight();
			} else if (side == Side.BOTTOM) {
				this.startPadding = view.getPaddingBottom();
			}
		} else {
			this.startPadding = startPadding;
		}
		this.targetPadding = target;
		setInterpolator(new DecelerateInterpolator());
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear blend of start and target by the interpolated fraction, which the decelerate
		// interpolator front-loads: from 0 to 100, a fraction of 0.5 gives 50.
		int newPadding = (int)(startPadding + ((targetPadding - startPadding) * interpolatedTime));
		// The other sides are re-read on every frame, so padding changes made elsewhere to them
		// are kept.
		int left = side == Side.LEFT ? newPadding : view.getPaddingLeft();
		int top = side == Side.TOP ? newPadding : view.getPaddingTop();
		int right = side == Side.RIGHT ? newPadding : view.getPaddingRight();
		int bottom = side == Side.BOTTOM ? newPadding : view.getPaddingBottom();
		view.setPadding(left, top, right, bottom);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	public enum Side {
		TOP, LEFT, BOTTOM, RIGHT
	}
}
