/*
 * Draws, for each map draw call that is not the shadow pass, a filled circle and an outline around
 * the friend's point, both with the friend's accuracy as radius, converted from metres to pixels
 * for that point's latitude.
 */
package com.lorriro.friendfinderar.lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Translucent circle in the friend's colour around its position; the radius is the friend's
 * accuracy in metres on the map.
 */
public class AccuracyOverlay extends Overlay {
	private final GeoPoint mPoint;
	private final Friend mFriend;

	public AccuracyOverlay(GeoPoint point, Friend friend) {
		mPoint = point;
		mFriend = friend;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Drawing only in the non-shadow pass keeps the translucent fill from being painted twice.
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		// Example: at 60° latitude cos is 0.5, so 50 m of accuracy takes twice the pixels it would
		// take at the equator.
		Point center = projection.toPixels(mPoint, null);
		// the Mercator scale grows with 1 / cos(latitude)
		float radius = projection.metersToEquatorPixels(mFriend.getAccuracy())
				/ (float) Math.cos(Math.toRadians(mPoint.getLatitudeE6() / 1E6));

		int color = mFriend.getColor();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Alpha 0x40 of 0xFF makes the fill about a quarter opaque, so the map stays visible under
		// it.
		paint.setColor(Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color)));
		canvas.drawCircle(center.x, center.y, radius, paint);
		// The same paint is reused for an opaque outline in the full colour, at the same centre
		// and radius.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		canvas.drawCircle(center.x, center.y, radius, paint);
	}
}
