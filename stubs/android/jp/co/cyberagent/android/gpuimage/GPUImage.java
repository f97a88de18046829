package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), which renders its filters on the device's
 * GPU through EGL and OpenGL ES, which this host lacks: the filters here compute their effect on the
 * picture's pixels on the CPU. Only what the app calls.
 */
public class GPUImage {
	private Bitmap image;
	private GPUImageFilter filter = new GPUImageFilter();

	public GPUImage(Context context) { }

	public void setImage(Bitmap bitmap) {
		image = bitmap;
	}

	public void setFilter(GPUImageFilter filter) {
		this.filter = filter;
	}

	/** A new bitmap of the image's size: the image seen through the filter; the image stays as it is. */
	public Bitmap getBitmapWithFilterApplied() {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		filter.apply(pixels, width, height);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
