/*
 * Keeps the map in step with the friend list. Each onResume and each notifyDataSetChanged rebuilds
 * all overlays from FriendsManager. Marker and map taps set or clear the active contact there,
 * which calls notifyDataSetChanged back here to rebuild and highlight the matching marker. onPause
 * relies on onResume having created the location overlay.
 */
package com.lorriro.friendfinderar.lib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.lorriro.common.Utils;
import com.lorriro.map.ImageOverlay;
import com.lorriro.map.OnOverlayTapListener;

public class MapManager implements OnOverlayTapListener {
	private MapView mMapView;
	private Activity mActivity;
	private ImageOverlay mOverlays;
	private MyLocationOverlay myLocOverlay;
	
	private MapFriendDetails mMapFriendDetails;


	public MapManager(MapView mapView, Activity activity) {
		mMapView = mapView;
		mActivity = activity;
		
		mMapFriendDetails = new MapFriendDetails(mActivity, (ViewGroup)mActivity.findViewById(android.R.id.content), mMapView);
		
		mMapView.setBuiltInZoomControls(true);
	}
	
	public void onResume() {
		myLocOverlay = new MyLocationOverlay(mActivity, mMapView);
		myLocOverlay.enableMyLocation();
		
		addOverlays();
		mMapView.invalidate();
	}
	
	public void onPause() {
		myLocOverlay.disableMyLocation();
	}
	
	private void addOverlays() {
		mOverlays = new ImageOverlay( Utils.getDrawableFromResource(R.drawable.friend_overlay, mActivity) );
		
		// Overlays are cleared and added again each time, in this order: accuracy circles, friend
		// markers, own location, then the details bubble, so later ones draw on top.
		mMapView.getOverlays().clear();

		for (Friend f : FriendsManager.instance.getFriends(mActivity)) {
			if(f.getRequest()) {
				Utils.log("Map","add "+f.getName());
				Utils.log("Map","latitude: "+f.getLatitude()+", longitude="+f.getLongitude());
				// Only friends with an active request and a nonzero position get a marker.
				// GeoPoint takes microdegrees, so 52.5 becomes 52500000.
				if(f.getLatitude() != 0 && f.getLongitude() != 0) {
					GeoPoint point = new GeoPoint(	(int) (f.getLatitude() * 1E6),
					                             	(int) (f.getLongitude() * 1E6));
					FriendOverlayItem overlayitem = new FriendOverlayItem(point,
							f,
	                              		 			"", "");
					
					AccuracyOverlay accuracyOverlay = new AccuracyOverlay(point, f);
					mMapView.getOverlays().add(accuracyOverlay);
					
					Drawable coloredmarker = Utils.getDrawableFromResource(R.drawable.friend_overlay, mActivity);
				
					mOverlays.addOverlay(overlayitem, coloredmarker);
				}
			}
		}
		
		// The marker overlay is added only when it holds items, but the details view still
		// receives it.
		if(mOverlays.size() > 0) {
			mMapView.getOverlays().add(mOverlays);
		}

		mMapFriendDetails.setItems(mOverlays);
		mOverlays.setOnTapListener(this);
		
		if(myLocOverlay != null) {
			mMapView.getOverlays().add(myLocOverlay);
		}
		
		if(mMapFriendDetails != null) {
			mMapView.getOverlays().add(mMapFriendDetails);
		}
	}

	@Override
	public void onTapOnItem(int id) {
		Utils.log("Map","tap item "+id);
		
		// id is the marker's index in mOverlays.
		Friend friend = ((FriendOverlayItem)mOverlays.getItem(id)).getFriend();
		if(friend != null) {
			FriendsManager.instance.setActiveContactId(friend.getContactId());
		}
	}
	
	@Override
	public void onTapOnMap() {
		FriendsManager.instance.setNoActiveContactId();
	}
	
	public void notifyDataSetChanged() {
		Utils.log("Map", "datasetchanged");
		addOverlays();
		mMapView.invalidate();
		
		int activeId = FriendsManager.instance.getActiveContactId();
		
		// Marks the rebuilt marker whose friend is active, or clears the selection with -1.
		if(activeId != -1) {
			for (int i = 0; i < mOverlays.size(); i++) {
				Friend friend = ((FriendOverlayItem)mOverlays.getItem(i)).getFriend();
				
				if(friend != null) {
					if(friend.getContactId() == activeId) {
						mMapFriendDetails.setItemActive(i);
					}
				}
			}
		} else {
			mMapFriendDetails.setItemActive(-1);
		}
	}
}
