/*
 * Sends the device's location to the server for each friend it is shared with, and reads back
 * which shares are still valid. shareLocation builds six query values per sharing friend and sends
 * them all in one request. When the ENCRYPT resource is non-zero, the coordinates are encrypted
 * with that friend's share key. The return value only says whether anything was sent; parse later
 * resets mSuccess and sets it again if any shared location in the reply is valid. The constructor
 * turns HTTP error toasts off.
 */
package com.lorriro.friendfinderar.lib;

import android.content.Context;
import android.os.Message;

import com.lorriro.common.SimpleCrypto;
import com.lorriro.common.URLAttribute;
import com.lorriro.common.Utils;
import com.lorriro.common.XmlRequest;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShareHttpRequest extends XmlRequest {
	private double mLatitude,mLongitude,mAltitude;
	private int mAccuracy;
	private boolean mSuccess;
	
	private ArrayList<URLAttribute> mQueryStrings;
	
	public ShareHttpRequest(Context context) {
		super(context);
		disableHttpErrorToast();
		mQueryStrings = new ArrayList<URLAttribute>();
	}
	
	/**
	 * Returns null when encryption throws, which makes shareLocation skip that friend.
	 */
	private String encryptValue(double value,String key) {
		if(Utils.getIntFromResource(R.integer.ENCRYPT, mContext)==0) return Double.toString(value);
		
		try {
			return SimpleCrypto.encrypt(key, Double.toString(value));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean shareLocation(double latitude,double longitude,double altitude,int accuracy) {
		mLatitude=latitude;
		mLongitude=longitude;
		mAltitude=altitude;
		mAccuracy=accuracy;
		
		Utils.log("ShareService", "share location");
		mQueryStrings.clear();
		Iterator<Friend> it = FriendsManager.instance.getFriends(mContext).iterator();
		while(it.hasNext()) {
			Friend f=it.next();
			
			if(f.getShare()) {
				String lat=encryptValue(mLatitude,f.getShareKey());
				String lng=encryptValue(mLongitude,f.getShareKey());
				String alt=encryptValue(mAltitude,f.getShareKey());
				// A friend is sent either with all six values or not at all; with two sharing
				// friends the list holds twelve entries, repeating the same six names.
				if(lat==null || lng==null || alt==null) continue;
				mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_ID_ATTRIBUTE,mContext),Integer.toString(f.getShareId()),true));
				mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_SECID_ATTRIBUTE,mContext),Integer.toString(f.getShareSecId()),true));
				mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_LAT_ATTRIBUTE,mContext),lat,true));
				mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_LNG_ATTRIBUTE,mContext),lng,true));	
				mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_ALT_ATTRIBUTE,mContext),alt,true));
				mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_ACC_ATTRIBUTE,mContext),Integer.toString(mAccuracy),true));
			}
		}
		// An empty list means no friend shares or every encryption failed; then nothing is sent
		// and the method returns false.
		if(! mQueryStrings.isEmpty()) {
			Utils.log("ShareService", "share success");
			mSuccess=true;
			sendRequest(Utils.getStringFromResource(R.string.LOCATION_SHARE_URL, mContext), mQueryStrings,false);
		} else {
			Utils.log("ShareService", "no share success");
			mSuccess=false;
		}
		return mSuccess;
	}

	@Override
	protected void parse(Document doc) {
		Utils.log("ShareService", "parse share document");
		// Cleared first so mSuccess reflects this reply alone: it ends true only if some child has
		// valid equal to 1 and a share id that matches a friend.
		mSuccess=false;
		NodeList sharedlocations=doc.getElementsByTagName("sharedlocations");
		if(sharedlocations.getLength()>0) {
			Utils.log("ShareService", "sharedlocations!=null");
			parseSharedLocations(sharedlocations.item(0));
		}
		else Utils.log("ShareService", "sharedlocations==null");
	}
		
	private void parseSharedLocations(Node sharedlocationsNode) {
		Utils.log("ShareService", "parseSharedLocations 0");
		NodeList sharedLocationsChilds=sharedlocationsNode.getChildNodes();
		Utils.log("ShareService", "parseSharedLocations 1");
		if(sharedLocationsChilds==null) return;
		Utils.log("ShareService", "parseSharedLocations 2");
		for(int i=0;i<sharedLocationsChilds.getLength();i++) {

			Utils.log("ShareService", "parseSharedLocations 3");
			Node node=sharedLocationsChilds.item(i);
			NamedNodeMap attributes = node.getAttributes();
			if(attributes!=null) {
				Utils.log("ShareService", "parseSharedLocations 4");
				Node id=attributes.getNamedItem("id");
				Node vali=attributes.getNamedItem("valid");
				// Children without both id and valid attributes are skipped, and so are ids with
				// no matching friend; text nodes have no attributes and drop out at the check
				// above.
				if(id==null || vali==null) continue;
				Utils.log("ShareService", "parseSharedLocations 5");
				int valid=Integer.parseInt(vali.getNodeValue());
				int shareId=Integer.parseInt(id.getNodeValue());
				Friend f=FriendsManager.instance.getFriendWithShareId(shareId, mContext);
				if(f==null) continue;
				Utils.log("ShareService", "parseSharedLocations 6");
				if(valid==1) {
					Utils.log("ShareService", "parseSharedLocations success=true");
					mSuccess=true;
				}
				else {
					Utils.log("ShareService", "parseSharedLocations setShare(false), valid="+Integer.toString(valid));
					// An invalid share sends MSG_SETSHARE with arg1=0 to the friend's handler.
					Message m = new Message();
					m.what=Friend.MSG_SETSHARE;
					m.arg1=0;
					f.mHandler.sendMessage(m);
				}
			}
		}
	}

	@Override
	protected void onParseError() {
	}

}
