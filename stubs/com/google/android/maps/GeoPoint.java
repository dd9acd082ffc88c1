/*
 * Stand-in for the Maps add-on library for Android (com.google.android.maps), which no registry
 * serves. It draws no tiles: a plain background, a Mercator projection around a centre and zoom,
 * and the overlays in list order. Only the members that the app calls are here.
 */
package com.google.android.maps;

/**
 * A position in microdegrees.
 */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
