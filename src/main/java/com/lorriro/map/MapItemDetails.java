/*
 * Abstract overlay that shows a details view for the active item of an ImageOverlay. The view is
 * drawn as a bitmap beside the item's location and rotated with the map. Subclasses supply the
 * view, fill it for mActiveItem, give each item's location and handle taps on it. setItemActive
 * creates the view on first use, records its size from a posted runnable and can pan the map to
 * center the details; draw stores the drawn rectangle, which onTap tests after rotating the tap
 * back. setItems must come before an index of 0 or more is activated.
 */
package com.lorriro.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

public abstract class MapItemDetails extends Overlay {

	protected ImageOverlay mItems = null;
	protected OverlayItem mActiveItem = null;
	protected int mActiveIndex = -1;
	protected int mPosOffsetX = 0;
	protected int mPosOffsetY = 0;

	private float mOrientation = 0;

	private final MapView mMapView;
	protected final Activity mActivity;
	protected final ViewGroup mParentViewGroup;
	protected View detailsView = null;
	private float densityFactor = 1;
	protected int width;
	protected int height;
	/**
	 * Screen rectangle of the last drawn details bitmap, in unrotated coordinates; onTap consults
	 * it only while an item is active.
	 */
	private final Rect mBoundingRect;

	public MapItemDetails(Activity activity, ViewGroup parentViewGroup, MapView mapView) {
		mMapView = mapView;
		mActivity = activity;
		mParentViewGroup = parentViewGroup;
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityFactor = metrics.density;

		mBoundingRect = new Rect();
	}

	public void setItems(ImageOverlay items) {
		mItems = items;
	}

	/**
	 * Set the active item
	 */
	public void setItemActive(int index) {
		// Picking a new index pans to it; picking the current one again only refreshes the
		// content.
		if (mActiveIndex != index)
			setItemActive(index, true);
		else
			setItemActive(index, false);
	}

	public void setItemActive(final int index, final boolean animateToItem) {

		if (detailsView == null) {
			detailsView = prepareView();
			// In this class the view stays invisible; draw paints its drawing cache onto the map
			// instead.
			detailsView.setVisibility(View.INVISIBLE);
		}

		mActiveIndex = index;
		if (index >= 0) {
			mActiveItem = mItems.getItem(index);

			setContent();

			// Posting defers reading the size until the view's message queue runs, after pending
			// layout; until then, width and height keep their previous values.
			detailsView.post(new Runnable() {
				@Override
				public void run() {
					width = detailsView.getWidth();
					height = detailsView.getHeight();

					if (animateToItem)
						animateToItem(index);
				}
			});
		} else {
			// A negative index clears the selection, so draw and onTap do nothing.
			mActiveItem = null;
			width = 0;
			height = 0;
		}
	}

	protected abstract View prepareView();

	protected abstract void setContent();

	protected abstract Location getLocationOfItem(OverlayItem item);

	/**
	 * Rotate the overlay by the given angle
	 * 
	 * @param angle
	 */
	public void setOrientation(float angle) {
		mOrientation = angle;
	}

	/**
	 * Animates the map so that the ItemDetails view is centered on the map
	 * 
	 * @param index
	 */
	private void animateToItem(int index) {
		Projection p = mMapView.getProjection();
		Location loc = getLocationOfItem(mItems.getItem(index));
		// GeoPoint takes microdegrees as ints, so a latitude of 48.5 becomes 48500000.
		Point pixelpos = p.toPixels(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)), null);
		float[] dst = { detailsView.getWidth(), detailsView.getHeight() };
		Matrix m = new Matrix();
		m.setRotate(-mOrientation);
		m.mapPoints(dst);
		// The details sit right of and above the point, so the map centers half a width right and
		// half a height up from it, after the size is rotated by the negative orientation. Example
		// at 0 degrees: an item at (300, 400) with a 200 by 100 view centers the map on (400,
		// 350).
		GeoPoint geopoint = p.fromPixels(pixelpos.x + (int) dst[0] / 2, pixelpos.y - (int) dst[1] / 2);
		mMapView.getController().animateTo(geopoint);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		// Only the non-shadow pass draws, so the view appears once per frame.
		if (mActiveItem != null && !shadow) {
			detailsView.setDrawingCacheEnabled(true);

			Projection p = mapView.getProjection();
			Point pixelPos = new Point();
			Location loc = getLocationOfItem(mActiveItem);
			p.toPixels(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)), pixelPos);

			// Offsets are scaled by screen density: with density 2 and offsets (5, -3), the
			// bitmap's left edge is 10 px right of the point and its bottom edge 6 px above it.
			float left = pixelPos.x + mPosOffsetX * densityFactor;
			float top = pixelPos.y - detailsView.getHeight() + mPosOffsetY * densityFactor;
			Bitmap bm = detailsView.getDrawingCache();

			if (mOrientation != 0) {
				canvas.save();
				canvas.rotate(mOrientation, pixelPos.x, pixelPos.y);
				canvas.drawBitmap(bm, left, top, new Paint());
				canvas.restore();
			} else {
				canvas.drawBitmap(bm, left, top, new Paint());
			}
			// The rectangle is recorded before rotation, matching the frame into which onTap turns
			// the tap back.
			mBoundingRect.left = (int) left;
			mBoundingRect.top = (int) top;
			mBoundingRect.right = mBoundingRect.left + bm.getWidth();
			mBoundingRect.bottom = mBoundingRect.top + bm.getHeight();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (mActiveItem != null) {
			Projection proj = mapView.getProjection();
			Point pixelPos = new Point();
			proj.toPixels(p, pixelPos);

			Location loc = getLocationOfItem(mActiveItem);
			Point pivot = new Point();
			proj.toPixels(new GeoPoint((int) (loc.getLatitude() * 1E6), (int) (loc.getLongitude() * 1E6)), pivot);
			float[] dst = { pixelPos.x, pixelPos.y };
			Matrix m = new Matrix();
			// Rotating about the item's pixel position undoes the canvas rotation that draw
			// applied around the same pivot.
			m.setRotate(-mOrientation, pivot.x, pivot.y);
			m.mapPoints(dst);

			if (mBoundingRect.contains((int) dst[0], (int) dst[1])) {
				onDetailsTap(mActiveIndex);
				return true;
			}
		}
		return false;
	}

	protected abstract void onDetailsTap(int index);

	public View getView() {
		return detailsView;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
