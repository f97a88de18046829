/*
 * Surface view showing a camera preview rotated 90 degrees, sized from the largest supported
 * preview size that matches the picture aspect ratio. onMeasure picks that size once and keeps it
 * in previewSize. surfaceChanged then restarts the preview with it.
 */
package com.on.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.on.android.Conf;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private Camera.Size previewSize;
	
	public CameraPreview(Context context, Camera theCamera) {
		super(context);
		
		mCamera = theCamera;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasurSpec) {
		// The size is computed once; after both dimensions are nonzero, later passes reuse them.
		// If no size matches or an exception occurs, they stay 0, the view measures 0 by 0, and
		// the next pass tries again.
		if (measuredWidth == 0 || measuredHeight == 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasurSpec);
	
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				
				Camera.Size picSize = parameters.getPictureSize();
				float picRatio = picSize.width / (float)picSize.height;
				
				Camera.Size previewSize = null;
				List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
				for (Camera.Size size : previewSizes) {
					float ratio = size.width / (float)size.height;
					// Exact float equality, so only sizes with the very same width/height ratio as
					// the picture qualify.
					if (ratio == picRatio) {
						if (previewSize == null || size.width * size.height > previewSize.width * previewSize.height) {
							// pick the biggest preview size
							previewSize = size;
						}
					}
				}
				
				if (previewSize != null) {
					this.previewSize = previewSize;
					// Width and height are swapped against the preview size because the display is
					// rotated 90 degrees; e.g. a 1280x720 preview in a 1080x1800 view gives
					// factors 1.5 and 1.40625, so the view measures 1012 by 1800.
					float scaleX = width / (float)previewSize.height;
					float scaleY = height / (float)previewSize.width;
					float factor = Math.min(scaleX, scaleY);
					
					this.measuredWidth = (int) (previewSize.height * factor);
					this.measuredHeight = (int) (previewSize.width * factor);
				}
			} catch (Exception e) {
				// something went wrong in getting the picture size
			}
		}
	
        setMeasuredDimension(this.measuredWidth, this.measuredHeight);
    }
	
	public void surfaceCreated(SurfaceHolder holder) {
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
	
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null){
			// preview surface does not exist
			return;
		}
	
		Conf.l("preview surfaceChanged: " + w + ", " + h);
		
		try {
			// The preview is stopped before its parameters change; a failure here, as when no
			// preview is running, is ignored.
			mCamera.stopPreview();
		} catch (Exception e) {
			// ignore
		}
		
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}
			
			// Kept in its own try, so a failure in these optional settings is printed and the
			// preview is still configured and started.
			try {
				parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
				parameters.setExposureCompensation(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mCamera.setParameters(parameters);
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			
		} catch(Exception e) {
			Conf.l("Error starting camera preview: " + e.getMessage());
		}
	}
}
