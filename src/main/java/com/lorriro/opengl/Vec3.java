package com.lorriro.opengl;

public class Vec3 {
	public double x, y, z;

	public Vec3() {
		x = 0;
		y = 0;
		z = 0;
	}

	public Vec3(double _x, double _y, double _z) {
		x = _x;
		y = _y;
		z = _z;
	}

	// Returns the cross product this x v2 as a new vector
	public Vec3 cross(Vec3 v2) {
		return new Vec3(y * v2.z - z * v2.y, z * v2.x - x * v2.z, x * v2.y - y * v2.x);
	}

	public double getLength() {
		return Math.sqrt(x * x + y * y + z * z);
	}

	// Normalizes this vector in place; a zero-length vector gets NaN components
	public Vec3 normalize() {
		double l = getLength();
		x /= l;
		y /= l;
		z /= l;
		return this;
	}

	// Adds v2 to this vector in place
	public Vec3 add(Vec3 v2) {
		x += v2.x;
		y += v2.y;
		z += v2.z;
		return this;
	}
}
