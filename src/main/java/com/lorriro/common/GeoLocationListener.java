/*
 * Receives position updates and reports whether a GPS-off alert is wanted.
 */
package com.lorriro.common;

public interface GeoLocationListener {

	public void onGPSChanged(double latitude, double longitude, int accuracy);

	public boolean isAlertEnabled();

}
