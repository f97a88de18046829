/*
 * Image view that lets outside code paint over its image. After the normal draw, each ordinary
 * listener and then each final listener is called with the same canvas, each list in the order it
 * was added.
 */
package com.on.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.LinkedList;

public class CanvasedImageView extends ImageView {
	private final LinkedList<DrawListener> drawListeners = new LinkedList<DrawListener>();
	private final LinkedList<DrawListener> finalDrawListeners = new LinkedList<DrawListener>();
	
	public CanvasedImageView(Context context) {
		super(context);
	}
	
	public CanvasedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CanvasedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public interface DrawListener {
		public void draw(android.graphics.Canvas canvas, boolean isFinal);
	}
	
	@Override
	public void draw (Canvas canvas) {
		// The image draws first, then ordinary listeners, then final listeners, so final listeners
		// end up on top. isFinal is always false here.
		super.draw(canvas);
		
		for (DrawListener listener : drawListeners) {
			listener.draw(canvas, false);
		}
		
		for (DrawListener listener : finalDrawListeners) {
			listener.draw(canvas, false);
		}
	}
	
	public void addListener(DrawListener listener) {
		// Unlike addFinalListener, this does not invalidate, so the listener first paints on the
		// next redraw.
		drawListeners.add(listener);
	}
	
	public void addFinalListener(DrawListener listener) {
		finalDrawListeners.add(listener);
		invalidate();
	}
	
	public void removeListener(DrawListener listener) {
		drawListeners.remove(listener);
		// A listener is removed from both lists, whichever one it was added to.
		finalDrawListeners.remove(listener);
		invalidate();
	}
	
	/**
	 * Returns the live list, so changes made to it affect later draws directly.
	 */
	public LinkedList<DrawListener> getDrawListeners() {
		return drawListeners;
	}
	
	public LinkedList<DrawListener> getFinalDrawListeners() {
		return finalDrawListeners;
	}
}
