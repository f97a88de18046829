/*
 * Falls back to ImageView's own measuring whenever the drawable is missing or has no size of its
 * own. Otherwise the height spec is ignored.
 */
package com.on.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Takes the width it is given and the height that keeps the drawable's aspect ratio.
 */
public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Drawables without an intrinsic size, such as plain colours, report -1 and take this
		// path.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height is rounded up. For example, a width of 300 over a 600x401 drawable gives
		// 200.5, so 201.
		int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		setMeasuredDimension(width, height);
	}
}
