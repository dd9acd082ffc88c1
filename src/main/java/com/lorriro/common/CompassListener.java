package com.lorriro.common;

/**
 * Receives the readings of the Compass.
 */
public interface CompassListener {

	public void setCompassAccurate(boolean accurate);

	/**
	 * The 4x4 rotation matrix from the device to true north, as SensorManager gives it.
	 */
	public void setOrientation(float[] rotationMatrix);

	/**
	 * Azimuth, pitch and roll in degrees.
	 */
	public void onCompassChanged(float[] values);
}
