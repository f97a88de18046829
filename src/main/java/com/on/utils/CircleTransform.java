/*
 * Crops a bitmap for Picasso by painting a circle with a shader that shifts the source so its
 * centred square fills the result.
 */
package com.on.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to the largest centred circle; outside it the result is transparent.
 */
public class CircleTransform implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// Moves the source so its middle square sits at the origin: a 300x200 source gives size
		// 200 and a shift of -50, 0, keeping columns 50 to 249.
		m.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float r = size / 2f;
		new Canvas(result).drawCircle(r, r, r, paint);

		// Picasso expects a transformation that returns a new bitmap to recycle its source.
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// Constant, since the output depends only on the source; Picasso adds this key to its
		// cache key.
		return "circle";
	}
}
