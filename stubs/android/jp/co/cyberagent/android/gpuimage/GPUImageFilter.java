package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's base filter (a GPU shader that draws the picture as it is): computed on the
 * CPU, it leaves the pixels as they are. Subclasses change them in apply.
 */
public class GPUImageFilter {
	/** Changes in place the ARGB pixels, row after row, of a picture of that width and height. */
	void apply(int[] pixels, int width, int height) { }
}
