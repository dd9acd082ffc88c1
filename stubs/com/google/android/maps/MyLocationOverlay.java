/*
 * Stand-in for the Maps add-on library for Android (see GeoPoint).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * My own position from the LocationManager: a blue dot in a circle of its accuracy.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private Location mLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : mLocationManager.getAllProviders()) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
				enabled = true;
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mLocation == null)
			return;
		Projection projection = mapView.getProjection();
		GeoPoint point = new GeoPoint((int) (mLocation.getLatitude() * 1E6), (int) (mLocation.getLongitude() * 1E6));
		Point pixels = projection.toPixels(point, null);
		float accuracy = projection.metersToEquatorPixels(mLocation.getAccuracy())
				/ (float) Math.cos(Math.toRadians(mLocation.getLatitude()));
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0x302962FF);
		canvas.drawCircle(pixels.x, pixels.y, accuracy, paint);
		paint.setColor(0xFF2962FF);
		canvas.drawCircle(pixels.x, pixels.y, 8, paint);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		mMapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
