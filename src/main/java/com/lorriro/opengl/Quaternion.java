/*
 * Stores a quaternion and turns it into a 4x4 rotation matrix. Either set method fills the
 * components first; getMatrix then reads them, and apply builds that matrix and multiplies a
 * vector by it.
 */
package com.lorriro.opengl;

/**
 * Simple quaternion implementation to set orientation
 */
public class Quaternion {
	float 	x;
	float 	y;
	float 	z;
	float 	w;

	public void set( float pX, float pY, float pZ) {
		x = pX;
		y = pY;
		z = pZ;
		
		// Picks w so the quaternion has unit length, taking the negative root, e.g. x=0.6, y=z=0
		// gives t=0.64, so w=-0.8; if x,y,z already exceed unit length, w is clamped to 0.
		float t = 1.0f - ( x * x ) - ( y * y ) - ( z * z ); 
		if (t < 0.0f) w = 0.0f;
		else w = (float) (-Math.sqrt(t)); 
	}

	public void set(float pX, float pY, float pZ, float pW) {
		x = pX;
		y = pY;
		z = pZ;
		w = pW;
	}

	
	public Vec3 apply(Vec3 v){
		// convert the quaternion into a 4x4 matrix
		GL_Transformation m = getMatrix();
		
		return m.multiply(v);
	}


	public GL_Transformation getMatrix() {
		GL_Transformation result = new GL_Transformation();
		// precalculate coordinate products
		float xx = x * x;
		float xy = x * y;
		float xz = x * z;
		float xw = x * w;
		float yy = y * y;
		float yz = y * z;
		float yw = y * w;
		float zz = z * z;
		float zw = z * w;

		// Entries 0, 1 and 2 hold the first column of the rotation matrix, so the array is filled
		// in column-major order.
		result.mElement[0] = 1 - 2 * (yy + zz);
		result.mElement[4] = 2 * (xy - zw);
		result.mElement[8] = 2 * (xz + yw);
		result.mElement[1] = 2 * (xy + zw);
		result.mElement[5] = 1 - 2 * (xx + zz);
		result.mElement[9] = 2 * (yz - xw);
		result.mElement[2] = 2 * (xz - yw);
		result.mElement[6] = 2 * (yz + xw);
		result.mElement[10] = 1 - 2 * (xx + yy);

		// Translation and projection entries are zeroed, with entry 15 set to 1, so the matrix
		// only rotates.
		result.mElement[3] = result.mElement[7] = result.mElement[11] = result.mElement[12] = result.mElement[13] = result.mElement[14] = 0.0f;
		result.mElement[15] = 1.0f;

		return result;
	}

}
