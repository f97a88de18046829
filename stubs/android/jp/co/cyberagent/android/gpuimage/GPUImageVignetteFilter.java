package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;
import android.graphics.PointF;

/**
 * Stand-in for GPUImage's vignette filter (a GPU shader): on the CPU, each pixel turns towards the
 * colour (red, green, blue from 0 to 1) with its distance from the centre, not at all up to start and
 * fully from end, smoothly between; distances in parts of the picture's width and height, as the
 * shader's texture coordinates. The result is opaque.
 */
public class GPUImageVignetteFilter extends GPUImageFilter {
	private final PointF center;
	private final float[] color;
	private final float start;
	private final float end;

	public GPUImageVignetteFilter(PointF center, float[] color, float start, float end) {
		this.center = center;
		this.color = color;
		this.start = start;
		this.end = end;
	}

	@Override
	void apply(int[] pixels, int width, int height) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				float distance = (float) Math.hypot((x + 0.5f) / width - center.x, (y + 0.5f) / height - center.y);
				float t = Math.max(0f, Math.min(1f, (distance - start) / (end - start)));
				float part = t * t * (3 - 2 * t);
				int pixel = pixels[y * width + x];
				pixels[y * width + x] = Color.rgb(mix(Color.red(pixel), color[0], part),
						mix(Color.green(pixel), color[1], part), mix(Color.blue(pixel), color[2], part));
			}
		}
	}

	private static int mix(int channel, float to, float part) {
		return Math.round(channel + (to * 255 - channel) * part);
	}
}
