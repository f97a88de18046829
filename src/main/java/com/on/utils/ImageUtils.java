package com.on.utils;

public class ImageUtils {
	public static class Size {
		public float width;
		public float height;

		public Size(float width, float height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Scales width x height to targetWidth, keeping the aspect ratio: 600x800 at 300 gives 300x400.
	 * An unknown (zero) width gives a square.
	 */
	public static Size getScaledSize(int width, int height, int targetWidth) {
		if (width <= 0) {
			return new Size(targetWidth, targetWidth);
		}
		return new Size(targetWidth, (float) height * targetWidth / width);
	}
}
