/*
 * Stand-in for the Maps add-on library for Android (see GeoPoint).
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
