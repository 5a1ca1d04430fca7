package com.melvinia.onlineshield;

import android.graphics.Point;

/**
 * A 2-D vector from one point to another, in screen coordinates (y grows downwards).
 */
public class Vector {
	private float x;
	private float y;

	public Vector(Point from, Point to) {
		x = to.x - from.x;
		y = to.y - from.y;
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Scales this vector to length 1; a zero vector stays as it is.
	 */
	public void normalize() {
		float len = length();
		if (len != 0) {
			x /= len;
			y /= len;
		}
	}

	/**
	 * Signed angle in degrees, -180 to 180, turning a onto b; positive is clockwise on screen,
	 * as Matrix rotations are.
	 */
	public static float angle(Vector a, Vector b) {
		double cross = a.x * b.y - a.y * b.x;
		double dot = a.x * b.x + a.y * b.y;
		return (float) Math.toDegrees(Math.atan2(cross, dot));
	}
}
