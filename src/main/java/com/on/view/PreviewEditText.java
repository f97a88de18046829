/*
 * Text field that ignores touches and focus until enableTouches(true) focuses it and raises the
 * keyboard. The back key turns editing off again and hides the keyboard. fixTopMargin and
 * onSizeChanged reposition the field once its real height is known, and sizeChangedListener runs
 * on every size change.
 */
package com.on.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.on.activities.BaseActivity;
import com.on.android.Conf;
import com.on.utils.Util;

public class PreviewEditText extends EditText {

	private boolean enableTouches = false;
	public PreviewEditText(Context context) {
		super(context);
	}

	public PreviewEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PreviewEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public boolean getTouchesEnabled(){
		return enableTouches;
	}
	
	/**
	 * The keyboard is forced open with SHOW_FORCED, so turning off hides it explicitly with the
	 * window token.
	 */
	public void enableTouches(boolean enable){
		enableTouches = enable;
		setFocusable(enable);
		setFocusableInTouchMode(enable);
		setCursorVisible(enable);
		
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(enable){
			requestFocus();			
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			
		} else {
			clearFocus();			
			imm.hideSoftInputFromWindow(getWindowToken(),0);
			
		}
		
	}
	
	/**
	 * -1 means no reposition is pending; fixTopMargin sets a value and onSizeChanged consumes it.
	 */
	private int targetTop = -1;
	private int minMargin = 0;
	private int maxMargin = 0;

	/**
	 * Needs a FrameLayout parent, because the params are cast. The field is lifted by
	 * BaseActivity.pixels(context, 200) and set to wrap_content height, so the next size change
	 * reports its real height and onSizeChanged places it.
	 */
	public void fixTopMargin(int min, int max){
	
		FrameLayout.LayoutParams preLp = (FrameLayout.LayoutParams) getLayoutParams();
		targetTop = preLp.topMargin;
		
		minMargin = min;
		maxMargin = max;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				preLp.width, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = preLp.leftMargin;
		lp.topMargin = preLp.topMargin - BaseActivity.pixels(getContext(), 200);
		
		setLayoutParams(lp);
		forceLayout();
		requestLayout();
		
	}
		
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		Conf.l("current inputType: " + getInputType());
		
		if(targetTop != -1){

			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			// maxMargin - h is the top margin at which the bottom edge sits at maxMargin; for
			// example, max 800 and h 120 give 680.
			lp.topMargin = Util.range(targetTop, minMargin, maxMargin-h);

			setLayoutParams(lp);
			forceLayout();
			requestLayout();
			invalidate();
			// Cleared so later size changes, such as typing extra lines, don't move the field
			// again.
			targetTop = -1;			
		} 
		
		if(sizeChangedListener != null) {
			sizeChangedListener.run();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while disabled leaves the touch unconsumed, so it goes to the parent.
		if(enableTouches)
			return super.onTouchEvent(event);
		else
			return false;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// This runs before the keyboard handles back, so back ends editing and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			enableTouches(false);
			return true;
		} else {		
			return super.onKeyPreIme(keyCode, event);
		}
	}
	
	public Runnable sizeChangedListener = null;
}
