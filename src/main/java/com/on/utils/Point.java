package com.on.utils;

/**
 * A mutable 2-D point in view pixels (y grows downwards).
 */
public class Point {
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns a new point: this one turned about center by degrees, clockwise on screen as
	 * Canvas.rotate turns. (10, 0) around (0, 0) by 90 gives (0, 10).
	 */
	public Point rotateAround(Point center, float degrees) {
		double rad = Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		float dx = x - center.x;
		float dy = y - center.y;
		return new Point((float) (center.x + dx * cos - dy * sin), (float) (center.y + dx * sin + dy * cos));
	}

	public float distanceTo(float x, float y) {
		return (float) Math.hypot(this.x - x, this.y - y);
	}
}
