/*
 * Turns gesture-detector callbacks into two optional actions: a double tap runs one runnable, and
 * a single tap runs the other once the detector rules out a double tap. Each handler reports the
 * event as handled only when it had an action to run.
 */
package com.on.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapGestureListener
    extends GestureDetector.SimpleOnGestureListener {
  private Runnable doubleTapRunnable;
  private Runnable singleTapRunnable;

  public DoubleTapGestureListener(Runnable doubleTapRunnable, Runnable singleTapRunnable) {
    this.doubleTapRunnable = doubleTapRunnable;
    this.singleTapRunnable = singleTapRunnable;
  }


  @Override
  public boolean onDown(MotionEvent e) {
    // Claiming the down event lets the rest of the gesture reach the detector, and the tap
    // callbacks need those events.
    return true;
  }

  @Override
  public boolean onDoubleTap(MotionEvent event) {
    boolean handled = false;

    if (doubleTapRunnable != null) {
      doubleTapRunnable.run();
      handled = true;
    }
    return handled;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event) {
    boolean handled = false;

    if (singleTapRunnable != null) {
      singleTapRunnable.run();
      handled = true;
    }
    return handled;
  }
}
