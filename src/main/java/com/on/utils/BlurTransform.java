package com.on.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Blurs the image (status-update tiles, under their text). The image is shrunk by SCALE, box-blurred
 * three times (close to a gaussian) and stretched back to its size.
 */
public class BlurTransform implements Transformation {
	private static final int SCALE = 4;

	private final int radius;

	public BlurTransform(Context context) {
		// About 12 dp of blur on the full-size image.
		radius = Math.max(1, Math.round(12 * context.getResources().getDisplayMetrics().density / SCALE));
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int w = source.getWidth();
		int h = source.getHeight();
		int sw = Math.max(1, w / SCALE);
		int sh = Math.max(1, h / SCALE);
		Bitmap small = Bitmap.createScaledBitmap(source, sw, sh, true);

		int[] pixels = new int[sw * sh];
		small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
		int[] tmp = new int[pixels.length];
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pixels, tmp, sw, sh, radius, true);
			boxBlur(tmp, pixels, sw, sh, radius, false);
		}
		Bitmap blurred = Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888);
		Bitmap result = Bitmap.createScaledBitmap(blurred, w, h, true);

		if (small != source) small.recycle();
		if (blurred != result) blurred.recycle();
		if (result != source) source.recycle();
		return result;
	}

	/**
	 * Averages each pixel with its r neighbours on either side, along rows or along columns;
	 * edges repeat the border pixel.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean rows) {
		int lines = rows ? h : w;
		int len = rows ? w : h;
		int step = rows ? 1 : w;
		int div = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int base = rows ? line * w : line;
			int a = 0, red = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[base + clamp(i, len) * step];
				a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
				int add = in[base + clamp(i + r + 1, len) * step];
				int sub = in[base + clamp(i - r, len) * step];
				a += (add >>> 24) - (sub >>> 24);
				red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
				b += (add & 0xff) - (sub & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}

	@Override
	public String key() {
		return "blur" + radius;
	}
}
