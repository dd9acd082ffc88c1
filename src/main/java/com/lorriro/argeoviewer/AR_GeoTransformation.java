package com.lorriro.argeoviewer;

import com.lorriro.opengl.GL_Transformation;
import com.lorriro.opengl.Renderer;
import com.lorriro.opengl.Vec2;
import com.lorriro.opengl.Vec4;

import javax.microedition.khronos.opengles.GL10;

/**
 * Places an object at a geo position, relative to my own position, in a local frame in metres:
 * x east, y north, z up. The matrix follows when either position moves.
 */
public class AR_GeoTransformation extends GL_Transformation {
	private static final double EARTH_RADIUS = 6371000.0;

	// my own position, shared by all transformations; the version counts its changes
	private static double sLatitude, sLongitude, sAltitude;
	private static int sOriginVersion = 0;

	private double mLatitude, mLongitude, mAltitude;
	private int mVersion = -1;

	private boolean mPerspectiveCompensation = false;
	private int mCompensationDistance;
	private float mMaxDistance;

	static void setOrigin(double latitude, double longitude, double altitude) {
		sLatitude = latitude;
		sLongitude = longitude;
		sAltitude = altitude;
		sOriginVersion++;
	}

	public void setLocation(double latitude, double longitude, double altitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mVersion = -1;
	}

	/**
	 * Scales an object further away than distance metres so that it looks as large as at that
	 * distance, up to maxDistance metres.
	 */
	public void enablePerspectiveCompensation(boolean enable, int distance, float maxDistance) {
		mPerspectiveCompensation = enable;
		mCompensationDistance = distance;
		mMaxDistance = maxDistance;
		mVersion = -1;
	}

	public boolean isPerspectiveCompensationEnabled() {
		return mPerspectiveCompensation;
	}

	private void update() {
		if (mVersion == sOriginVersion)
			return;
		mVersion = sOriginVersion;

		double north = Math.toRadians(mLatitude - sLatitude) * EARTH_RADIUS;
		double east = Math.toRadians(mLongitude - sLongitude) * EARTH_RADIUS * Math.cos(Math.toRadians(sLatitude));
		double up = mAltitude - sAltitude;

		loadIdentity();
		translate(east, north, up);
		if (mPerspectiveCompensation) {
			double distance = Math.sqrt(east * east + north * north + up * up);
			if (distance > mCompensationDistance)
				scale(Math.min(distance, mMaxDistance) / mCompensationDistance);
		}
	}

	@Override
	public void apply(GL10 gl) {
		update();
		super.apply(gl);
	}

	@Override
	public Vec4 multiply(Vec4 v) {
		update();
		return super.multiply(v);
	}

	/**
	 * The direction from the screen centre toward the object (x right, y up) as the active 3D
	 * camera sees it, also when the object is behind the viewer.
	 */
	public Vec2 getPointerAngle() {
		update();
		AR_GeoViewer.GeoCamera camera = (AR_GeoViewer.GeoCamera) Renderer.instance.getActive3DCamera();
		Vec4 eye = camera.toEyeSpace(new Vec4(mElement[12], mElement[13], mElement[14]));
		return new Vec2(eye.x, eye.y);
	}
}
