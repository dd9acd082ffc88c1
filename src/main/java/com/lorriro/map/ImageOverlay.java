/*
 * Map overlay whose items each carry their own marker; all items are drawn rotated by one shared
 * angle, and taps are reported to an OnOverlayTapListener. addOverlay anchors the marker and calls
 * populate, so the base class rebuilds its items through createItem and size. draw rotates the
 * canvas around the first item's screen position, and hitTest turns tap offsets back by the same
 * angle before the base hit test. Taps on an item go to onTapOnItem, and taps elsewhere go to
 * onTapOnMap.
 */
package com.lorriro.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class ImageOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Drawable mMarkerDrawable;
	private float mOrientation = 0;

	private OnOverlayTapListener mOnOverlayTapListener = null;

	public ImageOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Nothing is drawn, not even the shadow pass, while the list is empty; the first item also
		// serves as the rotation pivot.
		if (mOverlays.size() > 0) {
			if (mOrientation != 0) {
				Projection p = mapView.getProjection();
				Point pixelPos = new Point();
				p.toPixels(mOverlays.get(0).getPoint(), pixelPos);

				// save and restore keep the rotation from carrying over into overlays drawn later.
				canvas.save();
				canvas.rotate(mOrientation, pixelPos.x, pixelPos.y);
				super.draw(canvas, mapView, shadow);
				canvas.restore();
			} else
				super.draw(canvas, mapView, shadow);
		}
	}

	/**
	 * Rotate the overlay by the given angle
	 * 
	 * @param orientation angle in degree
	 */
	public void setOrientation(float orientation) {
		mOrientation = orientation;
	}

	@Override
	protected boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY) {
		float[] dst = { hitX, hitY };
		Matrix m = new Matrix();
		// With no pivot, the rotation is about the origin of the tap offset. Example: at 90
		// degrees, an offset of (10, 0) maps to (0, -10).
		m.setRotate(-mOrientation);
		m.mapPoints(dst);
		return super.hitTest(item, marker, (int) dst[0], (int) dst[1]);
	}

	public void setOnTapListener(OnOverlayTapListener listener) {
		mOnOverlayTapListener = listener;
	}

	/**
	 * Add an overlay to the list of items and update the virtual size.
	 * 
	 * @param overlay
	 * @param marker the overlay's marker
	 */
	public void addOverlay(OverlayItem overlay, Drawable marker) {
		// Anchors the marker at its bottom center: a 40 by 60 marker gets bounds (-20, -60, 20,
		// 0), so its tip sits on the item's point.
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		overlay.setMarker(marker);
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean tapped = false;
		// The base class calls onTap(int) when an item is hit. A miss notifies the listener but
		// still returns false, so other overlays can handle the tap.
		if (super.onTap(p, mapView)) {
			tapped = true;
		} else {
			if (mOnOverlayTapListener != null)
				mOnOverlayTapListener.onTapOnMap();
		}
		return tapped;
	}

	@Override
	protected boolean onTap(int index) {
		if (mOnOverlayTapListener != null)
			mOnOverlayTapListener.onTapOnItem(index);
		// Always true, so the tap counts as consumed even when no listener is set.
		return true;
	}
}
