/*
 * Turns the shared friend list into contact rows with a letter index for fast scrolling. The
 * constructor and notifyDataSetChanged rebuild the index from the current data before any refresh.
 * getView fills each row's name, wires its buttons to NotificationHandler and FriendsManager, and
 * picks which request and share images show from the friend's state.
 */
package com.lorriro.friendfinderar.lib;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorriro.common.CustomArrayAdapter;
import com.lorriro.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class FriendListAdapter extends CustomArrayAdapter<Friend> implements SectionIndexer {
    /**
     * Maps each upper-cased first letter to the position of the first friend whose name starts
     * with it.
     */
    HashMap<String, Integer> alphaIndexer;
    HashMap<Integer, Integer> positionIndexer;
    String[] sections;

	public FriendListAdapter(int list_item_resource,
			ArrayList<Friend> objects, Activity activity) {
		super(list_item_resource, objects, activity);
		updateSectionIndexer();
	}
	
	/**
	 * Walks the data list once, keeping only the first position seen for each letter, then sorts
	 * the letters into sections. For the names anna, Ben and Bob this gives A→0, B→1 and sections
	 * {A, B}.
	 */
	private void updateSectionIndexer() {
		alphaIndexer = new HashMap<String, Integer>();
		positionIndexer = new HashMap<Integer, Integer>();
        ArrayList<Friend> objects = getDataList();
        int size = objects.size();
        for (int x = 0; x < size; x++) {
             Friend f = objects.get(x);
             String ch = f.getName().substring(0,1);
             
             ch = ch.toUpperCase();
             if (alphaIndexer.get(ch) == null)
             {
                  alphaIndexer.put(ch, x);
             }
             positionIndexer.put(x, alphaIndexer.size());
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList(sectionLetters);
        // Sorting matters because HashMap key order is unspecified, and an index into this array
        // is what getPositionForSection receives.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View listItem = super.getView(position, convertView, parent);
		
		TextView name = (TextView)listItem.findViewById(R.id.name);
		name.setText(mData.getName());
		
		final ImageButton btn_request = (ImageButton)listItem.findViewById(R.id.btn_request);
		final ImageButton btn_request_pending = (ImageButton)listItem.findViewById(R.id.btn_request_pending);
		final ImageButton btn_request_active = (ImageButton)listItem.findViewById(R.id.btn_request_active);
		
		// Each listener copies mData into its own field when it is created, so a click acts on
		// this row's friend even after mData has moved on to another row.
		btn_request.setOnClickListener(new View.OnClickListener() {
			Friend friend = mData;
			@Override
			public void onClick(View v) {
				NotificationHandler.instance.showRequestDialog(friend, mActivity);
			}
		});
		btn_request_pending.setOnClickListener(new View.OnClickListener() {
			Friend friend = mData;
			@Override
			public void onClick(View v) {
				NotificationHandler.instance.showRequestDialog(friend, mActivity);
			}
		});
		
		final ImageButton btn_share = (ImageButton)listItem.findViewById(R.id.btn_share);
		final ImageButton btn_share_active = (ImageButton)listItem.findViewById(R.id.btn_share_active);
		
		btn_share.setOnClickListener(new View.OnClickListener() {
			Friend friend = mData;
			@Override
			public void onClick(View v) {
				NotificationHandler.instance.showShareDialog(friend, mActivity);
			}
		});
		
		View activeBorder = listItem.findViewById(R.id.active_border);
		// Tapping the border of the friend who is already active clears the selection, and tapping
		// any other friend's border makes that friend active. Either call refreshes this list and
		// the map.
		activeBorder.setOnClickListener(new View.OnClickListener() {
			Friend friend = mData;
			@Override
			public void onClick(View arg0) {
			    if(FriendsManager.instance.getActiveContactId() != friend.getContactId()) {
			    	FriendsManager.instance.setActiveContactId(friend.getContactId());
			    } else {
			    	FriendsManager.instance.setNoActiveContactId();
			    }
			}
		});
		
		// A friend with an active request gets a border in their own color, 15 density-scaled
		// pixels wide when they are the active contact and 5 otherwise, and shows only the active
		// request button.
		if(mData.getRequest()) {
			ShapeDrawable border = new ShapeDrawable();
			if(FriendsManager.instance.getActiveContactId() == mData.getContactId()) {
				border.getPaint().setStrokeWidth(15*Utils.getDensityFactor(mActivity));
			} else {
				border.getPaint().setStrokeWidth(5*Utils.getDensityFactor(mActivity));
			}
			border.getPaint().setColor(mData.getColor());
			border.getPaint().setStyle(Paint.Style.STROKE);
			activeBorder.setBackgroundDrawable(border);
			activeBorder.setVisibility(View.VISIBLE);
			btn_request.setVisibility(View.GONE);
			btn_request_pending.setVisibility(View.GONE);
			btn_request_active.setVisibility(View.VISIBLE);
		} else {
			activeBorder.setVisibility(View.GONE);
			// Without an active request the border is hidden and exactly one of the plain or
			// pending request buttons shows.
			if(mData.getRequestPending(getContext())) {
				btn_request.setVisibility(View.GONE);
				btn_request_pending.setVisibility(View.VISIBLE);
			} else {
				btn_request.setVisibility(View.VISIBLE);
				btn_request_pending.setVisibility(View.GONE);
			}
			btn_request_active.setVisibility(View.GONE);
		} 
		
		if(mData.getShare()) {
			btn_share.setVisibility(View.GONE);
			btn_share_active.setVisibility(View.VISIBLE);
		} else {
			btn_share.setVisibility(View.VISIBLE);
			btn_share_active.setVisibility(View.GONE);
		}

		return listItem;
	}

	@Override
	public int getPositionForSection(int section) {
        // Converts a section index to the list position of that letter's first friend; with
        // sections {A, B}, section 1 returns the position stored for B.
        return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		 return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The index is rebuilt before the list refreshes so that the scroller's sections match the
		// new rows.
		updateSectionIndexer();
		super.notifyDataSetChanged();
	}
}
