/*
 * Runs the platform Geocoder's reverse lookup (coordinates to addresses) and forward lookup (name
 * to addresses) on a background AsyncTask, then delivers the list to a callback. Each call builds
 * its own task and Geocoder from the stored context, so calls share no state. An exception during
 * lookup is printed and the callback then receives null.
 */
package com.lorriro.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;

public class AsyncGeocoder {

	private final Context mContext;

	public AsyncGeocoder(Context context) {
		mContext = context;
	}
	
	public void getFromLocation(final double latitude, final double longitude, final int maxResults, final AsyncGeocoderCallback callback) {
		AsyncTask<Void, Void, List<Address>>  task = new AsyncTask<Void, Void, List<Address>>() {

			@Override
			protected List<Address> doInBackground(Void... params) {
				Geocoder gc = new Geocoder(mContext);
				List<Address> addresses = null;
				
				// addresses stays null when the lookup throws, so callbacks must handle null as
				// well as an empty list.
				try {
					addresses = gc.getFromLocation(latitude, longitude, maxResults);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return addresses;
			}
			
			@Override
			protected void onPostExecute(List<Address> result) {
				// Runs on the main thread after doInBackground returns.
				callback.getFromLocationCallback(result);
			}
		};
		// An AsyncTask may be executed only once, so each call builds a new one.
		task.execute();
	}

	public void getFromLocationName(final String locationName, final int maxResults, final AsyncGeocoderCallback callback) {
		AsyncTask<Void, Void, List<Address>>  task = new AsyncTask<Void, Void, List<Address>>() {

			@Override
			protected List<Address> doInBackground(Void... params) {
				Geocoder gc = new Geocoder(mContext);
				
				List<Address> addresses = null;
				
				try {
					addresses = gc.getFromLocationName(locationName, maxResults);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return addresses;
			}
			
			@Override
			protected void onPostExecute(List<Address> result) {
				callback.getFromLocationNameCallback(result);
			}
		};
		task.execute();
	}
   
}
