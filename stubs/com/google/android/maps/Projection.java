/*
 * Stand-in for the Maps add-on library for Android (see GeoPoint).
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Screen pixels of the point; fills out, or a new Point when out is null.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/**
	 * Pixels that the given metres take at the equator at the current zoom.
	 */
	float metersToEquatorPixels(float meters);
}
