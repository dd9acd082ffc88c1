/*
 * Polls a server for the locations of friends whose location was requested, and applies the
 * replies to those friends. The constructor starts a RequestLoop thread that calls
 * requestLocations and then sleeps for a resource-defined time. The thread waits while onPause has
 * set mStopThread, until onResume clears the flag and notifies it. parse only hands the reply
 * document to mHandler, whose handleMessage parses each friend element on the handler's thread and
 * then tells FriendsManager that the data changed.
 */
package com.lorriro.friendfinderar.lib;

import android.content.Context;
import android.os.Handler;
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

public class RequestHttpRequest extends XmlRequest {
	
	private ArrayList<Friend> mFriends;
	private ArrayList<URLAttribute> mQueryStrings;
	private RequestLoop mRequestLoop;
	
	/**
	 * Volatile because the loop thread reads it while onPause and onResume write it from another
	 * thread.
	 */
	private volatile boolean mStopThread;
	
	public RequestHttpRequest(Context context,ArrayList<Friend> friends) {
		super(context);
		
		mFriends=friends;
		mQueryStrings = new ArrayList<URLAttribute>();
		
		mRequestLoop = new RequestLoop();
		
		mStopThread = false;
		
		mRequestLoop.start();
	}
	
	/**
	 * Restart sending periodic HTTP-Requests for location updates after onPause() was called
	 */
	public void onResume() {
		// The flag is cleared under the loop's lock, where the loop reads it before it waits, so
		// notify reaches a waiting loop, and a loop still sleeping sees the cleared flag.
		synchronized (mRequestLoop) {
			mStopThread = false;
			mRequestLoop.notify();
		}
	}
	
	/**
	 * Stop sending periodic HTTP-Requests for location updates
	 */
	public void onPause() {
		mStopThread = true;
	}
	
	/**
	 * Adds one id attribute per friend whose getRequest() is true, all under the same attribute
	 * name; friends with request ids 4 and 9 requesting give two attributes, 4 and 9. With no
	 * friend requesting, no request goes out.
	 */
	private void requestLocations() {
		Utils.log("FriendsHttpRequest", "send request");
		Iterator<Friend> it = mFriends.iterator();
		mQueryStrings.clear();
		while(it.hasNext()) {
			Friend f=it.next();
			
			if(f.getRequest()) mQueryStrings.add(new URLAttribute(Utils.getStringFromResource(R.string.LOCATION_REQUEST_ID_ATTRIBUTE,mContext),Integer.toString(f.getRequestId()),true));
		}
		if(! mQueryStrings.isEmpty()) sendRequest(Utils.getStringFromResource(R.string.LOCATION_REQUEST_URL, mContext), mQueryStrings,false);	
	}
	
	@Override
	protected void parse(Document doc) {
		// The work moves to mHandler's thread, which is the looper of the thread that constructed
		// this object, since the no-argument Handler binds to it.
		Message m = mHandler.obtainMessage();
		m.obj=doc;
		mHandler.sendMessage(m);
	}
	
	private String decryptValue(String value,String key) {
		// An ENCRYPT resource of 0 turns decryption off and the value passes through unchanged; if
		// decryption throws, the raw value is returned as well.
		if(Utils.getIntFromResource(R.integer.ENCRYPT, mContext)==0) return value;		
			
		Utils.log("Debug","decrypt");
		Utils.log("Debug","value: "+value);
		
		try {
			Utils.log("Debug","decrypted: "+SimpleCrypto.decrypt(key, value));
			return SimpleCrypto.decrypt(key, value);
		} catch (Exception e) {
			Utils.log("Debug","decrypterror");
			Utils.log("Debug",e.getMessage());
			e.printStackTrace();
			return value;
		}
	}
	
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Document doc = (Document)m.obj;
			Utils.log("FriendsHttpRequest", "parse document");
			NodeList friendsList = doc.getElementsByTagName("friend");
			if(friendsList == null) return;
			for(int i=0;i<friendsList.getLength();i++) {
				Node node = friendsList.item(i);
				parseFriend(node);
			}
			FriendsManager.instance.notifyDataSetChanged();
		}
	};
	
	private void parseFriend(Node friendNode) {	
		NamedNodeMap attributes = friendNode.getAttributes();
		Friend friend=null;
		if(attributes!=null) {
			Node id=attributes.getNamedItem("id");
			Node valid=attributes.getNamedItem("valid");			
			// Entries missing either attribute are skipped. A valid value of 1 looks the friend
			// up. Any other value removes the request id through NotificationHandler, turns the
			// friend's request off, and skips the location.
			if(id!=null && valid!= null) {
				int isValid=Integer.parseInt(valid.getNodeValue());
				int requestId=Integer.parseInt(id.getNodeValue());
				if(isValid==1) {
					Utils.log("FriendsHttpRequest", "load Friend "+Integer.toString(requestId));
					friend=FriendsManager.instance.getFriendWithRequestId(requestId,mContext);
				}
				else {
					friend=FriendsManager.instance.getFriendWithRequestId(requestId,mContext);
					NotificationHandler.instance.removeFromShareSharedPreferences(requestId,mContext);
					if(friend!=null) friend.setRequest(false,mContext);
					friend=null;
				}
			}
		}
		if(friend!=null) {
			Utils.log("FriendsHttpRequest", "friend!=null");
			NodeList friendChilds=friendNode.getChildNodes();
			if(friendChilds==null) return;
			Utils.log("FriendsHttpRequest", "friendChilds!=null");
			// Each value keeps this default, or an empty timestamp, when its child element is
			// absent.
			double latitude=0.0,longitude=0.0,altitude=0.0;
			int accuracy=0;
			String timestamp="";
			
			for(int i=0;i<friendChilds.getLength();i++) {
				Node node = friendChilds.item(i);
				String nodeName=node.getNodeName();
				if(nodeName.equals("latitude")) latitude=Double.parseDouble(decryptValue(node.getChildNodes().item(0).getNodeValue(), friend.getRequestKey()));
				if(nodeName.equals("longitude")) longitude=Double.parseDouble(decryptValue(node.getChildNodes().item(0).getNodeValue(), friend.getRequestKey()));
				if(nodeName.equals("altitude")) altitude=Double.parseDouble(decryptValue(node.getChildNodes().item(0).getNodeValue(), friend.getRequestKey()));
				if(nodeName.equals("accuracy")) accuracy=Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
				if(nodeName.equals("timestamp")) timestamp=node.getChildNodes().item(0).getNodeValue();
			}
			// Both coordinates at exactly 0.0, for example a reply with no latitude and no
			// longitude child, count as no location and leave the friend as it was.
			if(latitude==0.0 && longitude==0.0) return;
			friend.setLocation(latitude, longitude,altitude, accuracy,timestamp);
		}
	}

	
	private class RequestLoop extends Thread {
		public void run() {
			while(true) {
				try {
					// The flag is checked under the same lock onResume holds, so a paused loop
					// blocks here before sending its next request.
					synchronized(this) {if(mStopThread) wait();}
					requestLocations();
					sleep(Utils.getIntFromResource(R.integer.LOCATION_REQUEST_SLEEP_TIME, mContext));
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
			
	}


	@Override
	protected void onParseError() {
	}

}
