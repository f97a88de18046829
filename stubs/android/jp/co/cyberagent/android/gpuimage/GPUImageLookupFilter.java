package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for GPUImage's lookup filter (a GPU shader): maps each pixel on the CPU through the colour
 * table, a 512x512 bitmap of 8x8 tiles of 64x64. The pixel's blue picks the tile (blended between the
 * two nearest), its red the column and its green the row in it; alpha stays.
 */
public class GPUImageLookupFilter extends GPUImageFilter {
	private final int[] table = new int[512 * 512];

	public void setBitmap(Bitmap bitmap) {
		bitmap.getPixels(table, 0, 512, 0, 0, 512, 512);
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			float blue = Color.blue(pixel) * 63 / 255f;
			int low = lookup(pixel, (int) blue);
			int high = lookup(pixel, (int) Math.ceil(blue));
			float part = blue - (int) blue;
			pixels[i] = Color.argb(Color.alpha(pixel), mix(Color.red(low), Color.red(high), part),
					mix(Color.green(low), Color.green(high), part), mix(Color.blue(low), Color.blue(high), part));
		}
	}

	/** The table's colour for the pixel's red and green in the tile of that blue step (0 to 63). */
	private int lookup(int pixel, int tile) {
		int x = tile % 8 * 64 + Math.round(Color.red(pixel) * 63 / 255f);
		int y = tile / 8 * 64 + Math.round(Color.green(pixel) * 63 / 255f);
		return table[y * 512 + x];
	}

	private static int mix(int from, int to, float part) {
		return Math.round(from + (to - from) * part);
	}
}
