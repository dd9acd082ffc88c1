package com.lorriro.opengl;

public class Vec2 {
	public double x, y;
	
	public Vec2(double _x, double _y) {
		x = _x;
		y = _y;
	}
	
	public Vec2() {
		x=0;
		y=0;
	}
	
	public double dot(Vec2 v2) {
		return (this.x * v2.x + this.y * v2.y);
	}
	
	/**
	 * Only x and y of the Vec3 are used; its z is ignored.
	 */
	public double dot(Vec3 v2) {
		return (this.x * v2.x + this.y * v2.y);
	}
	
	// Return the signed angle between this vector and the vec object passed as parameter
	public double getAngleBetween(Vec2 v2) {
		// Both vectors must be unit length. Otherwise the dot product can leave [-1, 1], and acos
		// returns NaN. For example, (1,0) against (0,1) gives +90.
		double angle;
		
		// First get the shortest angle between the two vectors
		angle = Math.toDegrees(Math.acos(this.dot(v2)));
		
		// Next get the rotation direction:
		// the angle is negative if v2 is less than 90 degrees away from
		// the right normal of this vector
		Vec2 nor = new Vec2(this.y, -this.x); 
		double angle2 = Math.toDegrees(Math.acos(nor.dot(v2))); 
		// An angle under 90 degrees means nor·v2 > 0, i.e. v2 lies on the right-normal side.
		angle2 = angle2<90?-1:1;
		
		return angle * angle2;
	}
	
	
	public double getLength() {
		return Math.sqrt(x*x + y*y);
	}
	
	// Normalizes this vector in place
	public Vec2 normalize() {
		// A zero-length vector gets NaN components.
		double l;
		l = getLength();
		
		x = x / l;
		y = y / l;
		
		return this;
	}

	// Adds v2 to this vector in place
	public Vec2 add(Vec2 v2) {
		x += v2.x;
		y += v2.y;
		
		return this;
	}
	
	// Subtracts v2 from this vector in place
	public Vec2 subtract(Vec2 v2) {
		x -= v2.x;
		y -= v2.y;
		
		return this;
	}
}
