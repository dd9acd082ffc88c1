package com.lorriro.opengl;

/**
 * Homogeneous coordinate; a point built from x, y, z has w = 1.
 */
public class Vec4 {
	public double x, y, z, w;

	public Vec4() {
	}

	public Vec4(double _x, double _y, double _z) {
		x = _x;
		y = _y;
		z = _z;
		w = 1;
	}

	// Returns the perspective divided point as a new vector
	public Vec4 divideByW() {
		return new Vec4(x / w, y / w, z / w);
	}
}
