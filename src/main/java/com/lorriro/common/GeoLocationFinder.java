package com.lorriro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton class managing location finding.
 * 
 * 
 */
public class GeoLocationFinder implements LocationListener {

	/**
	 * Created eagerly; all callers share this one instance and its location state.
	 */
	private static GeoLocationFinder mInstance = new GeoLocationFinder();
	
	boolean gpsEnabled;
	/**
	 * 2 * 60 * 1000 = 120000 ms; a fix more than two minutes newer or older is treated as
	 * significant.
	 */
	long SIGNIFICANT_NEWER = 2 * 60 * 1000;
	int SIGNIFICANT_ACCURACY = 50;
	// 50 meters significant
	boolean gpsProviderEnabled = true;
	boolean networkProviderEnabled = true;

	private Location currentLocation = null;

	double latitude = 0;

	double longitude = 0;

	private int accuracy = 0;
	
	ArrayList<GeoLocationListener> mListener = new ArrayList<GeoLocationListener>();

	private boolean mAlertShown = false;

	private Context mContext;
	
	private LocationManager mLocationManager;

	private GeoLocationFinder() {
	}

	public static GeoLocationFinder getInstance() {
		return mInstance;
	}
	
	public void addListener(Context context, GeoLocationListener listener) {
		// The context from the most recent caller replaces the earlier one.
		mContext = context;
		synchronized (mListener) {
			mListener.add(listener);
		}
		// Updates start with the first listener and stop when the last one is removed.
		if (mListener.size() == 1) {
			create();
		}
	}
	
	public void removeListener(GeoLocationListener listener) {
		synchronized (mListener) {
			mListener.remove(listener);	
		}
		if (mListener.size() == 0) {
			destroy();
		}
	}
	
	private void create() {
		
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		//reset
		gpsProviderEnabled = true;
		networkProviderEnabled = true;
		currentLocation = null;
		
		// Register the listener with the Location Manager to receive location updates
		mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 2, this);
		mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 3000, 2, this);
		
		// Preferences exist only after create, and onProviderDisabled relies on them.
		sharedPreferencesLocationFinder = mContext.getSharedPreferences("LOCATIONFINDER",Context.MODE_PRIVATE);
	}

	public void destroy() {
		mLocationManager.removeUpdates(this);
	}

	public void cleanup() {
		mListener.clear();
		destroy();
	}
	
	public void resetAlertShown() {
		mAlertShown = false;
	}

	public Location getLastKnownLocation() {
		Location nativeLocation = null;
		if (currentLocation == null) {
			if (mLocationManager != null) {
				// Iterate through all the enabled providers, keeping
				// the best last known location.
				List<String> matchingProviders = mLocationManager.getProviders(true);
				Location bestResult = null;
				// Every location checked here goes through locationIsBetter, which may store it as
				// currentLocation as a side effect.
				for (int i = matchingProviders.size()-1; i >= 0; i--) {
					String provider = matchingProviders.get(i);
					Location location = mLocationManager.getLastKnownLocation(provider);
					if (location != null) {
						if (locationIsBetter(location)) {
							bestResult = location;
						}
					}
				}
				if (bestResult != null) {
					nativeLocation =  bestResult;
				}
			}
		} else {
			// A copy is returned, so callers cannot change the stored fix.
			nativeLocation = new Location(currentLocation);
		}

		return nativeLocation;
	}

	/*
	 * Determines whether one Location reading is better than the current Location fix
	 * and stores it as current location if so.
	 * @param location  The new Location that you want to evaluate
	 * @return true if new location is better than current location.
	 */
	boolean locationIsBetter(Location location) {

		boolean isBetter = false;
		
		if (currentLocation == null) {
		    // A new location is always better than no location
		    isBetter = true;
		    currentLocation = location;
		} else {

		    // Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_NEWER;
		    boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_NEWER;
		    boolean isNewer = timeDelta > 0;

		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		        isBetter = true;
		        currentLocation = location;
		    // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        isBetter = false;
		    } else {
		    
			    // Check whether the new location fix is more or less accurate
		    	int accuracyDelta = (int)(location.getAccuracy() - currentLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_ACCURACY;
			    
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(),  currentLocation.getProvider());
			    
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        isBetter = true;
			        currentLocation = location;
			    } else if (isNewer && !isLessAccurate) {
			        isBetter = true;
			        currentLocation = location;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        isBetter = true;
			        currentLocation = location;
			    }
			}
		}
		return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as equal.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(Location location) {

		if (location != null) {
			// if its better change/update the location here
			if(locationIsBetter(location)) {
				// The coordinates change only for accepted fixes, but listeners below are notified
				// on every update with the last accepted values.
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				accuracy = (int) location.getAccuracy();
			}
			
			// a location from a provider means it is enabled
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
				gpsProviderEnabled = true;
			}
			
			if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
				networkProviderEnabled = true;
			}
	
			if (mListener != null)
				try {
					for (GeoLocationListener listener : mListener) {
						listener.onGPSChanged(latitude, longitude, accuracy);
					}
				} catch (Exception e) {
					// concurrent modification exceptions may happen, they shouldn't be a problem
					Utils.log("debug", "concurrent mListener access, shouldn't be a problem");
				}
		}
	}

	private SharedPreferences sharedPreferencesLocationFinder;
	
	@Override
	public void onProviderDisabled(String provider) {

		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			gpsProviderEnabled = false;
		}
		
		// Disabling the network provider only clears its flag; the position is kept.
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			networkProviderEnabled = false;
		}

		if (!gpsProviderEnabled) {
			
			// gps has been switched off: reset the position
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				// 0,0 marks the position as unknown after GPS is switched off.
				latitude = 0;
				longitude = 0;
				
				boolean alert = false;
				Iterator<GeoLocationListener> iter = mListener.iterator();
				// The "dontaskagain" preference suppresses the alert regardless of listeners.
				if (!sharedPreferencesLocationFinder.getBoolean("dontaskagain", false)) {
					while(iter.hasNext()) {
						if (iter.next().isAlertEnabled()) {
							alert = true;
							break;
						}
					}
				}
				if (alert) {
					// Pop alert only if there's at least one listener interested
					if (!mAlertShown) {
						mAlertShown = true;
						new GPSAlertBuilder(mContext, sharedPreferencesLocationFinder).create().show();
					}
				}
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			gpsProviderEnabled = true;
		}
		
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			networkProviderEnabled = true;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
}
