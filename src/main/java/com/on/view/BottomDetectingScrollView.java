/*
 * Scroll view that forwards every scroll change to a listener and also calls onBottom whenever the
 * last child's bottom edge lies within the visible area.
 */
package com.on.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BottomDetectingScrollView extends ScrollView {
	
	public interface ScrollListener {
		void onBottom();
		void onScroll(int l, int t, int oldl, int oldt);
	}
	
	private ScrollListener scrollListener;
	
	public BottomDetectingScrollView(Context context) {
		super(context);
	}
	
	public BottomDetectingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BottomDetectingScrollView(Context context, AttributeSet attrs , int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (scrollListener != null) {
			scrollListener.onScroll(l, t, oldl, oldt);
			
			try {
				View view = getChildAt(getChildCount() - 1);
				// Distance from the last child's bottom to the viewport's bottom; e.g. child
				// bottom 2000, height 800 and scrollY 1200 give 0, so onBottom fires, and it fires
				// again on each further scroll change while at the bottom.
				int diff = (view.getBottom() - (getHeight() + getScrollY()));
				
				if (diff <= 0) {
					scrollListener.onBottom();
				} 
			} catch (Exception e) {
				// ignore
			} 
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
