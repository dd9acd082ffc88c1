/*
 * Holds the app-wide friend list in one static instance and coordinates everything that reads or
 * changes it. getFriends loads mobile contacts from the contacts provider once, and every finder
 * goes through it, so the first lookup triggers that load. Changes to the active contact, and new
 * unknown senders, fan out through notifyDataSetChanged to the FriendsSelector and MapManager,
 * which are refreshed only once registered with their setters. getFriends returns the list itself,
 * and startHttpRequests passes that same list to RequestHttpRequest.
 */
package com.lorriro.friendfinderar.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.lorriro.argeoviewer.AR_GeoViewer;
import com.lorriro.common.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendsManager {
	public static FriendsManager instance = new FriendsManager();
	
	private RequestHttpRequest mFriendsHttpRequest;
	private AR_GeoViewer mArViewer;
	private MapManager mMapManager;
	private FriendsSelector mFriendsSelector;
	
	private boolean mContactsLoaded = false;
	private int mCurrentColor = 1;
	
	/**
	 * -1 means no active contact; unknown senders get ids of -2 and below, so they never collide
	 * with it.
	 */
	private int mActiveContactId = -1;
	private ArrayList<Friend> mFriends = new ArrayList<Friend>();
	
	private FriendsManager() {
		mContactsLoaded = false;
	}
	
	public void onResume() {
		if(mFriendsHttpRequest != null) {
			mFriendsHttpRequest.onResume();
		}
	}
	
	public void onPause() {
		if(mFriendsHttpRequest != null) {
			mFriendsHttpRequest.onPause();
		}
	}
	
	public void setFriendsSelector(FriendsSelector friendsSelector) {
		mFriendsSelector = friendsSelector;
	}
	
	public void setMapManager(MapManager mapManager) {
		mMapManager = mapManager;
	}
	
	/**
	 * Every change of the active contact refreshes the list and the map, so the border and the map
	 * details follow it.
	 */
	public void setActiveContactId(int id) {
		Utils.log("FriendsSelector", "activate: "+id);
		mActiveContactId = id;
		
		notifyDataSetChanged();
	}
	
	public int getActiveContactId() {
		return mActiveContactId;
	}
	
	public void setNoActiveContactId() {
		setActiveContactId(-1);
	}
	
	/**
	 * Returns the color for the current counter and then advances it, wrapping from 8 back to 1,
	 * so the ninth call repeats the first color.
	 */
	public int getNextColor(Context context) {
		int color = Utils.getColorFromResource(R.color.friendcolor1, context);
		
		switch (mCurrentColor) {
			case 1:
				color = Utils.getColorFromResource(R.color.friendcolor1, context);
				break;
			case 2:
				color = Utils.getColorFromResource(R.color.friendcolor2, context);
				break;
			case 3:
				color = Utils.getColorFromResource(R.color.friendcolor3, context);
				break;
			case 4:
				color = Utils.getColorFromResource(R.color.friendcolor4, context);
				break;
			case 5:
				color = Utils.getColorFromResource(R.color.friendcolor5, context);
				break;
			case 6:
				color = Utils.getColorFromResource(R.color.friendcolor6, context);
				break;
			case 7:
				color = Utils.getColorFromResource(R.color.friendcolor7, context);
				break;
			case 8:
				color = Utils.getColorFromResource(R.color.friendcolor8, context);
				break;
		}
		
		mCurrentColor++;
		
		if(mCurrentColor > 8) mCurrentColor = 1;
		
		return color;
	}
	
	/**
	 * Resolves a number to a Friend. The PhoneLookup filter finds the matching mobile contact id,
	 * which is then searched for in the loaded list. If no contact matches, or that contact is not
	 * in the list, it falls back to an unknown friend keyed by the number itself.
	 */
	public Friend getFriendWithPhoneNumber(String phoneNumber, Context context) {
    	Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    	ContentResolver cr = context.getContentResolver();
    	
    	Cursor contact = cr.query(contactUri, new String[]{ContactsContract.PhoneLookup._ID}, 
				  ContactsContract.PhoneLookup.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
				  null, 
				  null);
    	
    	if (contact != null && contact.getCount() > 0)
        {
    		// Only the first matching row is used.
    		contact.moveToNext();
    		
    		int id = contact.getInt(contact.getColumnIndex(ContactsContract.PhoneLookup._ID));
    		contact.close();
    		
    		Friend friend = getFriendWithContactId(id, context);
    		
    		if(friend != null) {
    			return friend;
    		}
    	} else if (contact != null) {
    		contact.close();
    	}
		
		return getUnknownFriendWithPhoneNumber(phoneNumber, context);
	}
	
	/**
	 * Unknown senders are stored with their number as their name, so a second message from the
	 * same number finds this entry instead of adding another. A new entry is also added to the AR
	 * viewer when one is set, and listeners are notified.
	 */
	private Friend getUnknownFriendWithPhoneNumber(String phoneNumber, Context context) {
		Friend friend = getFriendWithName(phoneNumber, context);
		
		if(friend != null) {
			return friend;
		} else {
			friend = new Friend();
			friend.setName(phoneNumber);
			friend.setPhoneNumber(phoneNumber);
			friend.setContactId(getNextUnknownContactId());
			addFriend(friend);
			
			if(mArViewer != null) {
				mArViewer.addDrawable(friend);
				mArViewer.addDrawable2D(friend);
			}
			
			notifyDataSetChanged();
			
			return friend;
		}
	}
	
	/**
	 * Picks one below the smallest id present, and never above -2. With ids 5 and -2 the result is
	 * min(4, -2, -3) = -3.
	 */
	private int getNextUnknownContactId() {
		int value = -2;
		if(mFriends != null) {
			for (Friend friend : mFriends) {
				value = Math.min(friend.getContactId()-1, value);
			}
		}
		
		return value;
	}
	
	public void setARViewer(AR_GeoViewer arViewer) {
		mArViewer = arViewer;
	}
	
	public void addFriend(Friend friend) {
		Utils.log("FriendsManager", "addFriend");
		mFriends.add(friend);
	}
	
	public ArrayList<Friend> getFriends(Context context) {
		// The flag makes this load run once. The query keeps only mobile phone data rows, ordered
		// by display name, and clearFriends does not reset the flag.
		if(!mContactsLoaded) {
			ContentResolver cr = context.getContentResolver();
			Cursor contacts = cr.query(ContactsContract.Data.CONTENT_URI, 
									  new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
													ContactsContract.Contacts.DISPLAY_NAME, 
													ContactsContract.CommonDataKinds.Phone.NUMBER}, 
									  ContactsContract.CommonDataKinds.Phone.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
									  + " AND " + ContactsContract.Data.MIMETYPE + "=?",
									  new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, 
									  ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        		
			if (contacts != null && contacts.getCount() > 0)
			{
				while(contacts.moveToNext())
				{
					int id = contacts.getInt(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String number = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					
					Utils.log("Contacts","Name: "+name+", Number: "+number);
					
					Friend newFriend = new Friend();
					newFriend.setName(name);
					newFriend.setPhoneNumber(number);
					newFriend.setContactId(id);
					
					instance.addFriend(newFriend);
				}
			}
			if (contacts != null) contacts.close();
			mContactsLoaded = true;
		}
		return mFriends;
	}
	
	/**
	 * Each finder scans the list in order and returns the first match or null, and calling any of
	 * them loads contacts if that has not happened yet.
	 */
	public Friend getFriendWithShareId(int id, Context context) {
		for (Friend friend : getFriends(context)) {
			if(friend.getShareId() == id) {
				return friend;
			}
		}
		return null;
	}
	
	public Friend getFriendWithName(String name, Context context) {
		for (Friend friend : getFriends(context)) {
			if(friend.getName().equals(name)) {
				return friend;
			}
		}
		return null;
	}
	
	public Friend getFriendWithRequestId(int id, Context context) {
		for (Friend friend : getFriends(context)) {
			if(friend.getRequestId() == id) {
				return friend;
			}
		}
		return null;
	}
	
	public Friend getFriendWithContactId(int id, Context context) {
		for (Friend friend : getFriends(context)) {
			if(friend.getContactId() == id) {
				return friend;
			}
		}
		return null;
	}
	
	private boolean isFriendsListEmpty() {
		return mFriends.isEmpty();
	}
	
	public void clearFriends() {
		mFriends.clear();
	}
		
	/**
	 * Sends the request text made of the identifier and additional strings, then marks the friend
	 * as pending so their row shows the pending button.
	 */
	public void sendRequestSMSToFriend(Friend friend, Context context) {
		SmsManager sms = SmsManager.getDefault();
		String msg = Utils.getStringFromResource(R.string.sms_request_msg_identifier, context) +
					 Utils.getStringFromResource(R.string.sms_request_msg_additional, context);
		
		sms.sendTextMessage(friend.getPhoneNumber(), null, msg, null, null);
		friend.setRequestPending(true);
	}
	
	public void shareToFriend(Friend friend, Context context) {
		Utils.log("ShareService","startservice");
    	
    	Intent intent = new Intent(context, ShareService.class);

    	intent.putExtra(Utils.getBundleKey("contactid", context), friend.getContactId());
    	intent.putExtra(Utils.getBundleKey("sharingDuration", context), friend.getShareDuration());

    	// startService returns null when no matching service is found, and that result is only
    	// logged.
    	if(context.startService(intent) == null) {
    		Utils.log("ShareService","null");
    	}
	}
	
	public void sendShareSMSToFriend(Friend friend, Context context) {
		SmsManager sms = SmsManager.getDefault();
		String msg = Utils.getStringFromResource(R.string.sms_share_msg_identifier, context) +
					 Utils.getStringFromResource(R.string.sms_share_msg_additional, context);
		
		// The share SMS appends the separator and then shareId,shareKey to the same
		// identifier-plus-additional text.
		sms.sendTextMessage(friend.getPhoneNumber(), null, msg + Utils.getStringFromResource(R.string.sms_share_msg_separator, context) + friend.getShareId() + "," + friend.getShareKey(), null, null);
	}
	
	/**
	 * onResume and onPause forward to the request object only after this method has created it
	 * with the shared friend list.
	 */
	public void startHttpRequests(Context context) {
		if(context != null) {
			mFriendsHttpRequest = new RequestHttpRequest(context, mFriends);
		}
	}
	
	public void notifyDataSetChanged() {
		if(mFriendsSelector != null) {
			mFriendsSelector.notifyDataSetChanged();
		}
		
		if(mMapManager != null) {
			mMapManager.notifyDataSetChanged();
		}
	}
}
