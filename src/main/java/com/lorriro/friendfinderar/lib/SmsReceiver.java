/*
 * Intercepts incoming SMS broadcasts and picks out invitation and location-share messages by
 * identifier strings taken from the resources. For a sender that matches a friend, it appends the
 * phone number, plus the share id and key for shares, to a SharedPreferences list and shows a
 * notification that opens SearchActivity. Each list keeps a running "count" key and indexed
 * entries such as phonenumber_0 and phonenumber_1, so readers walk indexes 0 to count-1.
 */
package com.lorriro.friendfinderar.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.lorriro.common.Utils;

public class SmsReceiver extends BroadcastReceiver {

	private final static String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.log("SmsReceiver", "onReceive()");
		// Any other action falls through without touching the message.
		if (intent.getAction().equals(SMS_RECEIVED)) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each PDU becomes its own SmsMessage and is checked on its own, so an identifier
				// must lie within a single part.
				Object[] pdus = (Object[]) bundle.get("pdus");
				SmsMessage[] messages = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					Utils.log("SmsReceiver", "Message recieved");

					String msg = messages[i].getMessageBody();
					String phoneNumber = messages[i].getOriginatingAddress();

					// Invitation SMS
					if (msg.contains(Utils.getStringFromResource(R.string.sms_request_msg_identifier, context))) {
						Utils.log("SmsReceiver", "its a friendfinder AR request!!");
						// Don't hand over this broadcast to the main SMS Application
						abortBroadcast();

						// create new notification
						createAndShowRequestNotification(phoneNumber, context);
					}

					// Share SMS
					if (msg.contains(Utils.getStringFromResource(R.string.sms_share_msg_identifier, context))) {
						Utils.log("SmsReceiver", "its a friendfinder AR share!!");
						//get key
						String[] splitMsg = msg.split(Utils.getStringFromResource(R.string.sms_share_msg_separator, context));
						if (splitMsg.length == 2) {
							String[] idKey = splitMsg[1].split(",");
							if (idKey.length == 2) {
								// Unlike an invitation, a share SMS is aborted only once it parses
								// into an id and a key.
								abortBroadcast();
								createAndShowShareNotification(phoneNumber, idKey[0], idKey[1], context);
							}
						}						
					}
				}

				return;
			}
		}
	}

	private void createAndShowNotification(String from, int icon, CharSequence tickerText, int notificationId, Context context) {
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		CharSequence contentTitle = "FriendFinder AR";
		CharSequence contentText = tickerText;
		Intent notificationIntent = new Intent(context.getApplicationContext(), SearchActivity.class);
		// With request code 0 and flags 0, every notification reuses the same PendingIntent, and a
		// tap always just opens SearchActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);

		// set intent how to respond if the notification will be selected
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Each kind of notification uses one fixed id from the resources, so a new one replaces
		// the previous notification of that kind instead of stacking.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// send notification
		nm.notify(notificationId, notification);
	}

	private void createAndShowRequestNotification(String phoneNumber, Context context) {
		int icon = R.drawable.notification_request_icon;
		Friend friend = FriendsManager.instance.getFriendWithPhoneNumber(phoneNumber, context);
		if (friend != null) {
			// The entry is written at the current count, and the count is raised in the same
			// commit: with count 2, the number goes to phonenumber_2 and count becomes 3. Repeat
			// messages from one sender are stored again.
			SharedPreferences sharedPreferencesRequests = context.getSharedPreferences("REQUESTS", Context.MODE_PRIVATE);
			int count = sharedPreferencesRequests.getInt("count", 0);
			SharedPreferences.Editor editor = sharedPreferencesRequests.edit();
			editor.putInt("count", count + 1);
			editor.putString("phonenumber_" + count, phoneNumber);
			editor.commit();

			CharSequence tickerText = friend.getName() + " " + Utils.getStringFromResource(R.string.notification_request_ticker, context);
			createAndShowNotification(phoneNumber, icon, tickerText, Utils.getIntFromResource(R.integer.NOTIFICATION_ID_REQUEST, context), context);
		}
	}

	private void createAndShowShareNotification(String phoneNumber, String id, String key, Context context) {
		int icon = R.drawable.notification_request_icon;
		Friend friend = FriendsManager.instance.getFriendWithPhoneNumber(phoneNumber, context);
		if (friend != null) {
			int shareId;
			try {
				shareId = Integer.parseInt(id);
			} catch (NumberFormatException e) {
				// a share without a numeric id cannot be polled: it is dropped
				e.printStackTrace();
				return;
			}
			// Same indexed layout as requests, with id_n and key_n stored beside phonenumber_n,
			// and all four values written in one commit.
			SharedPreferences sharedPreferencesShares = context.getSharedPreferences("SHARES", Context.MODE_PRIVATE);
			int count = sharedPreferencesShares.getInt("count", 0);
			SharedPreferences.Editor editor = sharedPreferencesShares.edit();
			Utils.log("SmsReceiver", "count="+Integer.toString(count));
			editor.putInt("count", count + 1);
			editor.putString("phonenumber_" + count, phoneNumber);
			editor.putInt("id_" + count, shareId);
			editor.putString("key_" + count, key);

			editor.commit();

			CharSequence tickerText = friend.getName() + " " + Utils.getStringFromResource(R.string.notification_share_ticker, context);
			createAndShowNotification(phoneNumber, icon, tickerText, Utils.getIntFromResource(R.integer.NOTIFICATION_ID_SHARE, context), context);
		}
	}
}
