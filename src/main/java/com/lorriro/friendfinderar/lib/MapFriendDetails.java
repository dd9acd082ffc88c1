/*
 * Details bubble shown on the map for a tapped friend marker. prepareView inflates the layout into
 * the parent view and caches the name field, which setContent then fills from the active
 * FriendOverlayItem; getLocationOfItem gives the base class the friend's coordinates.
 */
package com.lorriro.friendfinderar.lib;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lorriro.common.Utils;
import com.lorriro.map.MapItemDetails;

public class MapFriendDetails extends MapItemDetails {
	private TextView name;

	public MapFriendDetails(Activity activity, ViewGroup parent_view_group, MapView mapView) {
		super(activity, parent_view_group, mapView);
		
		mPosOffsetX = 13;
		mPosOffsetY = -35;
	}

	@Override
	protected View prepareView() {
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.map_friend_details, mParentViewGroup);
        
        name = (TextView)mParentViewGroup.findViewById(R.id.txt_name);
        
		return mParentViewGroup.findViewById(R.id.friend_details);
	}

	@Override
	protected void setContent() {
		Utils.log("Map", "set details content");
		// The cast assumes that every item set on this view is a FriendOverlayItem, as MapManager
		// supplies.
		FriendOverlayItem overlayitem = (FriendOverlayItem)mActiveItem;
		Friend friend = overlayitem.getFriend();
		if (friend != null) {
			name.setText(friend.getName());
		}
	}

	@Override
	protected void onDetailsTap(int active_item) {
	}

	@Override
	protected Location getLocationOfItem(OverlayItem item) {
		// With no friend, the location stays at latitude and longitude 0.
		Location location = new Location((String)null);
		FriendOverlayItem overlayitem = (FriendOverlayItem)item;
		Friend friend = overlayitem.getFriend();
		if (friend != null) {
			location.setLatitude(friend.getLatitude());
			location.setLongitude(friend.getLongitude());
		}
		return location;
	}
	
}
