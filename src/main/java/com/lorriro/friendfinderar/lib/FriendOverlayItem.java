/*
 * Map marker that carries its Friend and tints the shared marker image with that friend's color.
 */
package com.lorriro.friendfinderar.lib;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class FriendOverlayItem extends OverlayItem {
	private Friend mFriend;

	public FriendOverlayItem(GeoPoint point, Friend friend, String title, String snippet) {
		super(point, title, snippet);
		mFriend = friend;
	}
	
	public Friend getFriend() {
		return mFriend;
	}
	
	@Override
	public Drawable getMarker(int stateBitset) {
		Drawable drawable = super.getMarker(stateBitset);
		// mutate gives this drawable its own state, so the color filter does not spread to other
		// markers sharing the same image; MULTIPLY then tints it with the friend's color.
		drawable.mutate();
		
		drawable.setColorFilter(mFriend.getColor(), PorterDuff.Mode.MULTIPLY); 

		return drawable;
	}
}
