/*
 * Runs as a started background service that keeps uploading the device's position and registers
 * new location shares with friends. Position and accuracy arrive through the GeoLocationFinder
 * callback, and altitude through the AltitudeRequest callback; all are kept in volatile fields.
 * Each start command that carries a contact id launches an AsyncRegisterSharedLocation task, which
 * creates a random key, encrypts the position, registers it over HTTP and texts the friend on
 * success. One ShareThread, started on the first command, posts the position on a fixed interval
 * until shareLocation returns false with no registration pending, and then stops the service.
 */
package com.lorriro.friendfinderar.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.lorriro.common.AltitudeRequest;
import com.lorriro.common.AltitudeRequestListener;
import com.lorriro.common.GeoLocationFinder;
import com.lorriro.common.GeoLocationListener;
import com.lorriro.common.SimpleCrypto;
import com.lorriro.common.Utils;

public class ShareService extends Service implements GeoLocationListener, AltitudeRequestListener {

	private ShareThread shareThread;

	private Context mContext = this;

	// written on the main thread, read by the share thread
	private volatile double mLongitude;
	private volatile double mLatitude;
	private volatile int mAccuracy;
	private volatile double mAltitude = 0;

	private AltitudeRequest mAltitudeRequest;

	
	/**
	 * Counts registration tasks that are between onPreExecute and onPostExecute; the share thread
	 * keeps looping while this count was above zero.
	 */
	protected volatile int mCurrentlyRegistrationCount;
	private volatile boolean mShareThreadIsRunning;


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.log("ShareService", "onStartCommand");
		if (intent != null) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				// A value of -1 marks an intent without a contact; such a start only makes sure
				// the share thread is running.
				int contactId = bundle.getInt(Utils.getBundleKey("contactid", this), -1);
				final int sharingDuration =  bundle.getInt(Utils.getBundleKey("sharingDuration", this), Utils.getIntFromResource(R.integer.DEFAULT_SHARING_DURATION, this));
				if (contactId != -1) {
					Friend friend = FriendsManager.instance.getFriendWithContactId(contactId, mContext);
					if (friend != null) {
						friend.setShareDuration(sharingDuration);
						initSharedLocation(friend);
					}
				}
			}
		}
		
		// The thread object is created once per instance in onCreate, and a Thread can be started
		// only once, so this flag guards the start and later commands only add registrations.
		if (!mShareThreadIsRunning) {
			mShareThreadIsRunning = true;
			shareThread.start();
		}
		
		//STICKY --> the service is continously running
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Utils.log("ShareService", "onCreate");
		mCurrentlyRegistrationCount = 0;
		mShareThreadIsRunning = false;
		shareThread = new ShareThread();
		mAltitudeRequest = new AltitudeRequest(this, this);
		GeoLocationFinder.getInstance().addListener(this, this);
		
		// Seeds the shared position before the first upload; with no last known location,
		// latitude, longitude and accuracy stay 0 until onGPSChanged runs.
		Location location = GeoLocationFinder.getInstance().getLastKnownLocation();
		if (location != null) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mAccuracy = (int) location.getAccuracy();
			
			if (mAltitudeRequest != null)
				mAltitudeRequest.sendRequest(mLatitude, mLongitude);
		}
	}
	
	@Override
	public void onDestroy() {
		Utils.log("ShareService", "onDestroy");
		GeoLocationFinder.getInstance().removeListener(this);
		// a restarted service starts a thread of its own
		mShareThreadIsRunning = false;
		// The interrupt only cuts short the current sleep; the loop then sees the cleared flag and
		// exits.
		shareThread.interrupt();
	}
	
	private class AsyncRegisterSharedLocation extends AsyncTask<Friend, Object, Object> {
		
		@Override
		protected void onPreExecute() {
			// AsyncTask runs onPreExecute and onPostExecute on the main thread, so only the main
			// thread changes the counter and the share thread just reads it.
			mCurrentlyRegistrationCount++;
			Utils.log("ShareService", "start registration");
		}
		
		@Override
		protected void onPostExecute(Object in) {
			Utils.log("ShareService", "finish registration");
			mCurrentlyRegistrationCount--;
		}
		
		@Override
		protected Object doInBackground(Friend... friends) {			
			// Runs off the main thread. Every registration, even a repeat for the same friend,
			// gets a fresh random UUID as its key.
			friends[0].setShareKey(generateKey());
			Utils.log("ShareService", "key generated");
			if (registerSharedLocation(friends[0])) {
				FriendsManager.instance.sendShareSMSToFriend(friends[0], mContext);
			}
			
			return null;
		}
		
		private boolean registerSharedLocation(Friend friend) {
			// Clearing the id first keeps a value left from an earlier registration from being
			// read as success below.
			friend.setShareId(0);
			String lat = encryptValue(mLatitude, friend.getShareKey());
			String lng = encryptValue(mLongitude, friend.getShareKey());
			String alt = encryptValue(mAltitude, friend.getShareKey());
			// a value that failed to encrypt is not sent in plain text: the friend is skipped
			if (lat == null || lng == null || alt == null) return false;
			// The request object is not kept; the share id checked below is the only sign of its
			// outcome.
			new RegisterHttpRequest(mContext, friend, lat, lng, alt, mAccuracy, friend.getShareDuration());

			// setShare(true) is only posted to the friend's handler here, so the share id that the
			// registration stored tells whether it succeeded
			return friend.getShareId() != 0;
		}
		
		private String generateKey() {
			return java.util.UUID.randomUUID().toString();
		}
	} 
	
	private class ShareThread extends Thread {
		
		@Override
		public void run() {
			ShareHttpRequest shareHttpRequest = new ShareHttpRequest(mContext);
			boolean noLocationsToShare = false;
			// Starting with false forces at least one upload, even when no registration is
			// pending.
			int lastRegistrationCount = mCurrentlyRegistrationCount;
						
			// The count is sampled before each upload. Example: with a count of 1 and
			// shareLocation returning false, the check still sees 1 and loops again; when the next
			// round samples 0 and the upload fails again, the loop ends.
			while (mShareThreadIsRunning && (lastRegistrationCount > 0 || !noLocationsToShare)) {
				Utils.log("ShareService", "loop");
				lastRegistrationCount = mCurrentlyRegistrationCount;
				noLocationsToShare = !shareHttpRequest.shareLocation(mLatitude, mLongitude, mAltitude, mAccuracy);

				try {
					// An interrupted sleep is only logged; the loop condition decides whether to
					// stop.
					sleep(Utils.getIntFromResource(R.integer.LOCATION_SHARE_SLEEP_TIME, mContext));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
						
			Utils.log("ShareService", "stopService");
			// Ends the service once sharing is over, which leads to onDestroy and removes the
			// location listener.
			stopSelf();
		}
	}

	private String encryptValue(double value, String key) {
		String encrypted;
		// When the ENCRYPT resource is 0, the plain decimal text is sent, so 48.5 stays 48.5; any
		// other value encrypts that text with the friend's key and yields null if encryption
		// throws.
		if (Utils.getIntFromResource(R.integer.ENCRYPT, mContext) == 0) {
			encrypted = Double.toString(value);
		} else {
			try {
				encrypted = SimpleCrypto.encrypt(key, Double.toString(value));
			} catch (Exception e) {
				e.printStackTrace();
				encrypted = null;
			}
		}

		return encrypted;
	}

	private void initSharedLocation(Friend friend) {
		AsyncRegisterSharedLocation task = new AsyncRegisterSharedLocation();
		task.execute(friend);
	}

	@Override
	public void onGPSChanged(double latitude, double longitude, int accuracy) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAccuracy = accuracy;
		
		if (mAltitudeRequest != null)
			mAltitudeRequest.sendRequest(mLatitude, mLongitude);
	}

	@Override
	public boolean isAlertEnabled() {
		return false;
	}

	@Override
	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

}
