/*
 * Polls for stored requests and shares between onResume and onPause, and turns them into dialogs
 * and friend state. onResume starts a background thread that, once per configured sleep period,
 * posts the context to a Handler, so each check runs on the handler's looper thread rather than on
 * the polling thread; onPause ends the loop. Each check cancels two status-bar notifications,
 * opens a share dialog for every stored request from a known friend, and copies stored share ids
 * and keys onto the matching friends. Both preference lists are kept as dense indexed entries with
 * a count, and the answers to request-driven dialogs remove handled entries.
 */
package com.lorriro.friendfinderar.lib;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorriro.common.Utils;

import java.util.Iterator;

public class NotificationHandler {

	/**
	 * The single shared instance; the lifecycle hooks, the handler and the dialogs all go through
	 * it, so there is one thread flag and one thread reference per process.
	 */
	public static NotificationHandler instance = new NotificationHandler();
		
	
	/*
	 * Notification Check
	 */
	
	private volatile NotificationCheckThread mNotificationCheckThread = null;	
	/**
	 * Read by the check thread as its loop condition, with the thread being the current one;
	 * clearing either ends the loop after the current sleep.
	 */
	private volatile boolean mNotificationCheckThreadIsRunning;
	
	/**
	 * The first check is posted at once, before the thread's first sleep.
	 */
	public void onResume(Context context) {
		if (mNotificationCheckThread == null) mNotificationCheckThread = new NotificationCheckThread();
		mNotificationCheckThread.setContext(context);
		mNotificationCheckThreadIsRunning = true;
	    mNotificationCheckThread.start();
	}

	/**
	 * Does not interrupt the thread: it finishes its current sleep and then exits without posting
	 * again, though a message already queued can still run.
	 */
	public void onPause() {
		mNotificationCheckThreadIsRunning = false;
		mNotificationCheckThread = null;
	}
	
	private class NotificationCheckThread extends Thread {
		private Context mContext;		
		
	    @Override
		public void run() {
	    	// a thread that a pause dropped ends, even when a resume set the flag again meanwhile
	    	while (mNotificationCheckThreadIsRunning && mNotificationCheckThread == this) {	    		
	    		// Without a context, no message is posted and the thread ends.
	    		if (mContext == null) break;
	    		// The context travels as the message object because the shared handler needs it to
	    		// run the check.
	    		Message msg = mHandler.obtainMessage();
	    		msg.obj = mContext;
		    	mHandler.sendMessage(msg);		    	
		        // The sleep length is read from an integer resource on each pass; an interrupt is
		        // only logged, and the loop then rechecks its condition.
		        try { sleep(Utils.getIntFromResource(R.integer.NOTIFICATION_CHECK_SLEEP_TIME, mContext)); } catch (InterruptedException e) { e.printStackTrace(); }
	    	}
	    }

	    public void setContext(Context c) {
	    	mContext = c;
	    }
	}
			
	/**
	 * Built with the no-argument constructor, so it delivers to the looper of the thread that
	 * created the singleton; each message runs one full check on that thread.
	 */
	final Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	updateRequestAndShareStats((Context)msg.obj);	        	        
	    }
	};		
		
	/*
	 * Notifications and requests
	 */
	
	public void updateRequestAndShareStats(Context context) {
		// Runs on every poll, so it must be repeatable: stored requests reopen no dialog while the
		// friend's dialog flag is set, and share entries are applied to friends again each time
		// rather than removed here.
		Utils.log("NotificationHandler", "updateRequestAndShareStats");
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both notification ids are cancelled on every check, so notifications already posted
		// vanish once a check runs.
		nm.cancel(Utils.getIntFromResource(R.integer.NOTIFICATION_ID_REQUEST, context));
		nm.cancel(Utils.getIntFromResource(R.integer.NOTIFICATION_ID_SHARE, context));		
				
		// check, if a friend still has a pending request
		Iterator<Friend> it = FriendsManager.instance.getFriends(context).iterator();
    	while (it.hasNext()) {
    		Friend f = it.next();
    		// The return value is discarded; the loop exists only for this call on each friend.
    		f.getRequestPending(context);
    	}

		// check, if a request or a share dialog needs to be opened		
        SharedPreferences	sharedPreferencesRequest = context.getSharedPreferences("REQUESTS", Context.MODE_PRIVATE);  
        // REQUESTS holds phonenumber_0 through phonenumber_(count-1); a missing count reads as 0
        // and skips the loop, and entries for unknown numbers are left stored.
        int requestcount = sharedPreferencesRequest.getInt("count", 0);
        for(int i=0; i<requestcount; i++) {
        	String phoneNumber = sharedPreferencesRequest.getString("phonenumber_"+i, null);
        	if (phoneNumber == null) continue;
        	Friend friend = FriendsManager.instance.getFriendWithPhoneNumber(phoneNumber, context);
        	if(friend != null) {
        		// The entry stays stored until the dialog is answered, so each later poll calls
        		// this again, and the visible flag is what stops a second dialog.
        		showShareDialog(friend, context, phoneNumber, true);
        	}
        }  
        
        SharedPreferences sharedPreferencesShares = context.getSharedPreferences("SHARES", Context.MODE_PRIVATE);  
        int sharecount = sharedPreferencesShares.getInt("count", 0);
        for(int i=0; i<sharecount; i++) {
        	String phoneNumber = sharedPreferencesShares.getString("phonenumber_"+i, null);
        	// -1 and null mark a missing field; an entry missing any of its three fields is
        	// skipped.
        	int id = sharedPreferencesShares.getInt("id_"+i, -1);
        	String key = sharedPreferencesShares.getString("key_"+i, null);
        	if (id == -1 || key == null || phoneNumber == null) continue;
        	Friend friend = FriendsManager.instance.getFriendWithPhoneNumber(phoneNumber, context);
        	if(friend != null) {
        		Utils.log("NotificationHandler", "id="+Integer.toString(id));
        		Utils.log("NotificationHandler", "key="+key);
        		// The id and key are set before setRequest, so they are already on the friend when
        		// the request is marked.
        		friend.setRequestId(id);
        		friend.setRequestKey(key);
        		friend.setRequest(true, context);
        	}
        } 
	}
	
	/**
	 * Removes every SHARES entry whose id matches and shifts later entries down so the indices
	 * stay dense. Example: count 3 with ids 5, 7, 9, removing 7: index 1 is removed and count
	 * becomes 2, then index 2 moves to 2-(3-2)=1. When no id matches, nothing is written.
	 */
	public void removeFromShareSharedPreferences(int id, Context context) {
		
		Utils.log("NotificationHandler", "removefrom sharesharedpreferences id="+id);
		
        SharedPreferences sharedPreferencesShares = context.getSharedPreferences("SHARES", Context.MODE_PRIVATE);  
        int sharecount = sharedPreferencesShares.getInt("count", 0);
        int newcount = sharecount;
        boolean afterId = false;
        SharedPreferences.Editor editor = sharedPreferencesShares.edit();
        
        for(int i=0; i<sharecount; i++) {
        	int sp_id = sharedPreferencesShares.getInt("id_"+i, -1);        	
        	String sp_phoneNumber = sharedPreferencesShares.getString("phonenumber_"+i, null);
        	String sp_key = sharedPreferencesShares.getString("key_"+i, null);
        	if (sp_id == id) {
        		newcount--;
        		if (newcount < 0) newcount = 0;
        		editor.putInt("count", newcount);
        		editor.remove("phonenumber_"+i);
        		editor.remove("id_"+i);
        		editor.remove("key_"+i);
        		afterId = true;
        	} else {
        		if (afterId) {
        			// sharecount-newcount is the number of entries removed so far, which is how
        			// far this entry moves down.
        			int newIndex = i-(sharecount-newcount);
        			// A put to a key whose removal was queued earlier in this loop replaces that
        			// removal in the same editor, so the moved entry survives the commit.
        			editor.putString("phonenumber_"+newIndex, sp_phoneNumber);
        			editor.remove("phonenumber_"+i);
        			editor.putString("key_"+newIndex, sp_key);
        			editor.remove("key_"+i);
        			editor.putInt("id_"+newIndex, sp_id);
        			editor.remove("id_"+i);
        		}
        	}
        }
        // All changes are written in one synchronous commit.
        editor.commit();		
	}
	
	/**
	 * The same compaction for REQUESTS, keyed on phone number; both answers to a request-driven
	 * share dialog call it, so later polls do not reopen that dialog.
	 */
	private void removeFromRequestSharedPreferences(String phoneNumber, Context context) {		
        SharedPreferences sharedPreferencesRequest = context.getSharedPreferences("REQUESTS", Context.MODE_PRIVATE);  
        int requestcount = sharedPreferencesRequest.getInt("count", 0);
        int newcount = requestcount;
        boolean afterPhoneNumber = false;
        SharedPreferences.Editor editor = sharedPreferencesRequest.edit();
        for(int i=0; i<requestcount; i++) {        	
        	String sp_phoneNumber = sharedPreferencesRequest.getString("phonenumber_"+i, null);
        	if (sp_phoneNumber == null) continue;
        	if (sp_phoneNumber.equals(phoneNumber)) {
        		newcount--;
        		if (newcount < 0) newcount = 0;
        		editor.putInt("count", newcount);
        		editor.remove("phonenumber_"+i);
        		afterPhoneNumber = true;
        	} else {
        		if (afterPhoneNumber) {
        			// Example: count 2 with numbers A, B, removing A: count becomes 1 and B moves
        			// from index 1 to 1-(2-1)=0.
        			int newIndex = i-(requestcount-newcount);
        			editor.putString("phonenumber_"+newIndex, sp_phoneNumber);
        			editor.remove("phonenumber_"+i);
        		}
        	}
        }
        editor.commit();
	}
		
	
    /**
     * The layout's own buttons are used instead of dialog buttons, so each click handler must
     * close the dialog itself.
     */
    public void showRequestDialog(final Friend friend, final Context context) {    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    							
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View requestLayout = inflater.inflate(R.layout.request_dialog, null);

		TextView msg = (TextView)requestLayout.findViewById(R.id.msg);
		Button btn_positive = (Button)requestLayout.findViewById(R.id.btn_positive);
		Button btn_negative = (Button)requestLayout.findViewById(R.id.btn_negative);
				
		builder.setTitle(Utils.getStringFromResource(R.string.request_dialog_title, context)+friend.getName());		
		msg.setText(Utils.getStringFromResource(R.string.request_dialog_msg_1, context)+friend.getName()+Utils.getStringFromResource(R.string.request_dialog_msg_2, context));				
						
		builder.setView(requestLayout);
		final AlertDialog dialog = builder.create();
				
		btn_positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Only the positive button sends the request; the negative button just cancels.
				FriendsManager.instance.sendRequestSMSToFriend(friend, context);
			}
		});		
		btn_negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();		
			}
		});		
		
		dialog.show();
	}
	
    /**
     * A share offered by the user rather than driven by a stored request, so there is no request
     * entry to remove afterwards.
     */
    public void showShareDialog(final Friend friend, final Context context) {
    	showShareDialog(friend, context, null, false);
    }
    
    /**
     * fromRequest picks the wording, keeps the duration title visible, and makes both answers
     * remove phoneNumber's REQUESTS entry.
     */
    public void showShareDialog(final Friend friend, final Context context, final String phoneNumber, final boolean fromRequest) {
    	// Only one share dialog per friend at a time; both answers clear the flag again.
    	if (friend.getShareDialogVisible()) return;
    	friend.setShareDialogVisible(true);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View shareLayout = inflater.inflate(R.layout.share_dialog, null);
		
		TextView msg = (TextView)shareLayout.findViewById(R.id.msg);	
		TextView duration_title = (TextView)shareLayout.findViewById(R.id.duration_title);	
		Button btn_positive = (Button)shareLayout.findViewById(R.id.btn_positive);
		Button btn_negative = (Button)shareLayout.findViewById(R.id.btn_negative);	

		final Spinner sp_duration = (Spinner) shareLayout.findViewById(R.id.sp_duration);		
    	// The labels come from duration_labels, while the positive button reads duration_values at
    	// the same position, so the two arrays must match in order and length.
    	ArrayAdapter<CharSequence> duration_labels = ArrayAdapter.createFromResource(
                context, R.array.duration_labels, android.R.layout.simple_spinner_item);
    	duration_labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sp_duration.setAdapter(duration_labels);
		
		if (fromRequest) {
			builder.setTitle(friend.getName()+Utils.getStringFromResource(R.string.share_request_dialog_title, context));		
			msg.setText(Utils.getStringFromResource(R.string.share_request_dialog_msg_1, context)+friend.getName()+Utils.getStringFromResource(R.string.share_request_dialog_msg_2, context));			
			btn_positive.setText(Utils.getStringFromResource(R.string.share_request_dialog_btn_positive, context));			
			btn_negative.setText(Utils.getStringFromResource(R.string.share_request_dialog_btn_negative, context));
		} else {
			// Only the duration title is hidden; the spinner stays, and its choice is still used.
			duration_title.setVisibility(View.GONE);
			builder.setTitle(Utils.getStringFromResource(R.string.share_dialog_title, context));
			msg.setText(Utils.getStringFromResource(R.string.share_dialog_msg_1, context)+friend.getName()+Utils.getStringFromResource(R.string.share_dialog_msg_2, context));
			btn_positive.setText(Utils.getStringFromResource(R.string.share_dialog_btn_positive, context));			
			btn_negative.setText(Utils.getStringFromResource(R.string.share_dialog_btn_negative, context));
		}				
		builder.setView(shareLayout);
		// the negative button, the back key and a touch outside all cancel the dialog
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Clearing the flag lets a later poll or tap open the dialog again.
			public void onCancel(DialogInterface d) {
				if (fromRequest) {
	        		removeFromRequestSharedPreferences(phoneNumber, context);					
	        	}
				friend.setShareDialogVisible(false);
			}
		});
		final AlertDialog dialog = builder.create();
				
		btn_positive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// dismiss() does not fire the cancel listener, so this handler repeats that
				// cleanup itself: removing the request entry and clearing the flag.
				dialog.dismiss();
				
				if (fromRequest) {	        		
	        		removeFromRequestSharedPreferences(phoneNumber, context);
        		}				
				
	        	// The spinner's selected position indexes the value array directly.
	        	int duration = context.getResources().getIntArray(R.array.duration_values)[sp_duration.getSelectedItemPosition()];	        	
	        	friend.setShareDuration(duration);
	        	
	        	Utils.log("NotificationHandler", "duration="+Integer.toString(duration));
	        	
				FriendsManager.instance.shareToFriend(friend, context);
				// The flag is cleared only after shareToFriend returns.
				friend.setShareDialogVisible(false);
			}
		});		
		btn_negative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel() rather than dismiss(), so that the cancel listener does the cleanup.
				dialog.cancel();		
			}
		});					
		
		dialog.show();
	}	
    
}
