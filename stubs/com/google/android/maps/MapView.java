/*
 * Stand-in for the Maps add-on library for Android (see GeoPoint).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: a plain background in a Mercator projection around a centre at a zoom
 * level, the overlays drawn in list order, and a tap handed to the overlays from the top.
 */
public class MapView extends View {
	private static final double TILE_SIZE = 256;
	private static final double EQUATOR_METERS = 40075016.686;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 15;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in) - worldX(mCenter) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in) - worldY(mCenter) + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(mCenter) + x - getWidth() / 2.0;
			double wy = worldY(mCenter) + y - getHeight() / 2.0;
			double longitude = wx / worldSize() * 360.0 - 180.0;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldSize() / EQUATOR_METERS);
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, mZoom);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public MapController getController() {
		return mController;
	}

	public void setBuiltInZoomControls(boolean on) {
		// the stand-in draws no zoom controls
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Unlike the library's MapView, which pans on drags and zooms on gestures, this one handles
	 * only a lifted finger, as a tap at that point. The event is consumed either way.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this))
					break;
			}
		}
		return true;
	}
}
