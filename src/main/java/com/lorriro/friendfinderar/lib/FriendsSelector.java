/*
 * Runs the sliding friends panel: it fills its ListView with a FriendListAdapter over
 * FriendsManager's list and slides the panel in or out by animating its left margin. The
 * constructor must wire the views before loading contacts, because loadContacts sets the adapter
 * on mFriendsList. FriendsManager calls notifyDataSetChanged here to refresh the adapter.
 */
package com.lorriro.friendfinderar.lib;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorriro.common.Utils;

public class FriendsSelector {
	private Activity mActivity;
	private View mFriendsSelectorView;
	
	private View mExpandBtn;
    private ListView mFriendsList;
    private FriendListAdapter mContactListAdapter;
    
	public FriendsSelector(Activity activity, View friendsSelectorView) {
		mActivity = activity;
		mFriendsSelectorView = friendsSelectorView;
		
		initView();
		
	    loadContacts();
	}
	
	private void initView() {
		mExpandBtn = mFriendsSelectorView.findViewById(R.id.expandBtn);
		
		mFriendsList = (ListView)mFriendsSelectorView.findViewById(R.id.friendslist);
	
		mExpandBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int btnWidth = mExpandBtn.getMeasuredWidth();
				int friendsSelectorWidth = mFriendsSelectorView.getWidth();
				int expand = 0;
				// Collapsed means shifted left so that only the button stays visible: a 300-pixel
				// panel with a 40-pixel button gets a margin of -260.
				int collapse = -friendsSelectorWidth + btnWidth;
				
				int start = expand;
				int end = collapse;
				
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mFriendsSelectorView.getLayoutParams();
			    
			    // A negative margin means the panel is collapsed, so the slide is reversed to open
			    // it.
			    if(p.leftMargin < expand) {
			    	start = collapse;
			    	end = expand;
			    }
				
				mFriendsSelectorView.startAnimation(new ExpandAnimation(mFriendsSelectorView, start, end));
			}
			
		});
	}
	
	private void loadContacts() {
		mContactListAdapter = new FriendListAdapter(R.layout.contacts_list_item, FriendsManager.instance.getFriends(mActivity), mActivity);
	    mFriendsList.setAdapter(mContactListAdapter);
	}
	
	class ExpandAnimation extends Animation {
	    private final View mView;
	    private final int mStart;
	    private final int mEnd;

	    public ExpandAnimation(View view, int start, int end) {
	        mView = view;
	        mStart = start;
	        mEnd = end;
	        setDuration(Utils.getIntFromResource(R.integer.FRIENDSSELECTORVIEW_EXPAND_TIME, mActivity));
	    }

	    @Override 
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        // Linear step from start to end; when sliding from -260 to 0, an interpolatedTime of
	        // 0.5 gives (0 + 260) * 0.5 - 260 = -130.
	        final int newMargin = (int) ((mEnd - mStart) * interpolatedTime + mStart);
	    	
	        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();
	        p.leftMargin = newMargin;
	        mView.requestLayout();
	    }

	    @Override
	    public void initialize(int width, int height, int parentWidth, int parentHeight) {
	        super.initialize(width, height, parentWidth, parentHeight);
	    }

	    @Override
	    public boolean willChangeBounds() {
	        return true;
	    }
	}
	
	public void notifyDataSetChanged() {
		if(mContactListAdapter != null) {
			mContactListAdapter.notifyDataSetChanged();
		}
	}
}
