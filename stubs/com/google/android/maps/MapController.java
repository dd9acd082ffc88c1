/*
 * Stand-in for the Maps add-on library for Android (see GeoPoint).
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Centres the map on the point, without animation.
	 */
	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}
}
