/*
 * Registers the current location with a server for one friend and stores the share identifiers the
 * server returns. The constructor sends the request right away when a friend is given. It passes
 * five named query values: latitude, longitude, altitude, accuracy and duration, with names taken
 * from string resources. When the XML reply arrives, parse finds the first registeredlocation
 * element and copies its id and secid children onto the friend, then tells the friend's handler
 * that sharing is on.
 */
package com.lorriro.friendfinderar.lib;

import android.content.Context;
import android.os.Message;

import com.lorriro.common.URLAttribute;
import com.lorriro.common.Utils;
import com.lorriro.common.XmlRequest;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterHttpRequest extends XmlRequest {
	private Friend mFriend;
	private String mCrLatitude;
	private String mCrLongitude;
	private String mCrAltitude;
	private int mAccuracy;
	private int mDuration;
	
	private ArrayList<URLAttribute> mQueryStrings;
	
	public RegisterHttpRequest(Context context,Friend friend, String crLat, String crLng, String crAlt, int accuracy,int duration) {
		super(context);
	
		mFriend=friend;
		mCrLatitude=crLat;
		mCrLongitude=crLng;
		mCrAltitude=crAlt;
		mAccuracy=accuracy;
		mDuration=duration;
				
		mQueryStrings = new ArrayList<URLAttribute>();
		
		// With a null friend no request is sent, since parsing the reply dereferences mFriend to
		// store the ids.
		if(mFriend!=null) {
			registerLocation();
		}
	}
	
	private void registerLocation() {
		Utils.log("FriendsHttpRequest", "send registration request");

		// Clearing first means only these five values go into the request.
		mQueryStrings.clear();		
		mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_LAT_ATTRIBUTE,mContext),mCrLatitude));
		mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_LNG_ATTRIBUTE,mContext),mCrLongitude));
		mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_ALT_ATTRIBUTE,mContext),mCrAltitude));	
		mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_ACC_ATTRIBUTE,mContext),Integer.toString(mAccuracy)));
		mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_SHARE_DURATION_ATTRIBUTE,mContext),Integer.toString(mDuration)));
		sendRequest(Utils.getStringFromResource(R.string.LOCATION_REGISTER_URL, mContext), mQueryStrings,false);	
	}
	
	@Override
	protected void parse(Document doc) {
		Utils.log("FriendsHttpRequest", "parse document");
		// Only the first registeredlocation element is read; a reply without one leaves the friend
		// unchanged.
		NodeList registeredlocation=doc.getElementsByTagName("registeredlocation");
		if(registeredlocation.getLength()>0) parseRegisteredLocation(registeredlocation.item(0));
	}
	
	private void parseRegisteredLocation(Node registeredLocationNode) {
		NodeList registeredLocationChilds=registeredLocationNode.getChildNodes();
		
		if(registeredLocationChilds==null) return;
		for(int i=0;i<registeredLocationChilds.getLength();i++) {
			Node node=registeredLocationChilds.item(i);
			String nodeName=node.getNodeName();
			if(nodeName.equals("id")) {
				// Reads the element's first child, its text node; a non-numeric value makes
				// parseInt throw NumberFormatException out of parse.
				mFriend.setShareId(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
				// Sent only after the share id is stored, so the friend's handler sees the new id.
				// It mirrors the MSG_SETSHARE, arg1=0 message ShareHttpRequest sends when a share
				// turns invalid.
				Message m = new Message();
				m.what=Friend.MSG_SETSHARE;
				m.arg1=1;
				mFriend.mHandler.sendMessage(m);
			}
			// Children are handled in document order, so a secid element that follows id is stored
			// after the message above has already been sent.
			if(nodeName.equals("secid")) mFriend.setShareSecId(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
		}
	}

	@Override
	protected void onParseError() {
	}

}
