package com.lorriro.map;

/**
 * This interface is used by the ImageOverlay class. Its methods are
 * called if you tap on an Item.
 * 
 */
public interface OnOverlayTapListener {

	/**
	 * Is called if the item is tapped
	 */
	void onTapOnItem(int index);

	/**
	 * Is called if the map without an item is tapped
	 */
	void onTapOnMap();
}
