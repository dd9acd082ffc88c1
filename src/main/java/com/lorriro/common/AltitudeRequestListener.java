package com.lorriro.common;

/**
 * Receives the height found by an AltitudeRequest.
 */
public interface AltitudeRequestListener {

	public void setAltitude(double altitude);
}
