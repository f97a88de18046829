package com.on.fragments;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.on.android.R;
import com.on.view.AsyncImageView;

/**
 * One photo full screen. Pinch or double tap zooms, a drag pans the zoomed photo, a single tap
 * closes the screen.
 */
public class ImageZoomFragment extends BaseFragment {
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	public static ImageZoomFragment newInstance(String url) {
		ImageZoomFragment fragment = new ImageZoomFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowNavbar(false);
		setShowHeader(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.image_zoom, container, false);

		AsyncImageView image = (AsyncImageView) findViewById(R.id.image);
		image.setOnTouchListener(new ZoomListener(image));
		image.getUrl(getArguments().getString("url"));

		return view;
	}

	@Override
	public String getTitle() {
		return getString(R.string.photo);
	}

	/**
	 * Zooms through the image matrix. The photo starts fitted (FIT_CENTER); the first zoom takes
	 * over that fitted matrix, and zooming back out to it returns to FIT_CENTER.
	 */
	private class ZoomListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
		private final ImageView image;
		private final GestureDetector taps;
		private final ScaleGestureDetector pinch;
		private final Matrix matrix = new Matrix();
		private float fitScale = 1f;
		private float lastX, lastY;

		public ZoomListener(ImageView image) {
			this.image = image;
			taps = new GestureDetector(image.getContext(), this);
			pinch = new ScaleGestureDetector(image.getContext(), this);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			pinch.onTouchEvent(event);
			taps.onTouchEvent(event);

			// One finger pans the zoomed photo.
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
					&& !pinch.isInProgress() && image.getScaleType() == ImageView.ScaleType.MATRIX) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				apply();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!takeMatrix()) return false;
			float scale = scale();
			float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
			matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
			apply();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (scale() <= fitScale * 1.01f) {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (image.getScaleType() == ImageView.ScaleType.MATRIX) {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else if (takeMatrix()) {
				matrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				apply();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A failed load shows AsyncImageView's retry icon, whose click reloads; otherwise a tap
			// closes the photo.
			if (!image.performClick()) {
				finish();
			}
			return true;
		}

		/**
		 * Switches to MATRIX starting from the matrix the fitted photo is drawn with. False while
		 * there is nothing to zoom (still loading, or a failed load's retry icon).
		 */
		private boolean takeMatrix() {
			Drawable d = image.getDrawable();
			if (d == null || d.getIntrinsicWidth() <= 0 || image.getScaleType() == ImageView.ScaleType.CENTER) {
				return false;
			}
			if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
				matrix.set(image.getImageMatrix());
				fitScale = scale();
				image.setScaleType(ImageView.ScaleType.MATRIX);
			}
			return true;
		}

		private float scale() {
			float[] values = new float[9];
			matrix.getValues(values);
			return values[Matrix.MSCALE_X];
		}

		/**
		 * Keeps the photo on screen: centred on an axis where it is smaller than the view,
		 * otherwise with no gap at its edges.
		 */
		private void apply() {
			Drawable d = image.getDrawable();
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			matrix.postTranslate(offset(r.left, r.right, image.getWidth()), offset(r.top, r.bottom, image.getHeight()));
			image.setImageMatrix(matrix);
		}

		private float offset(float start, float end, int size) {
			if (end - start <= size) return (size - (end - start)) / 2 - start;
			if (start > 0) return -start;
			if (end < size) return size - end;
			return 0;
		}
	}
}
