package com.lorriro.common;

import android.location.Address;

import java.util.List;

/**
 * Receives the results of the AsyncGeocoder on the UI thread; null when the lookup failed.
 */
public interface AsyncGeocoderCallback {

	public void getFromLocationCallback(List<Address> addresses);

	public void getFromLocationNameCallback(List<Address> addresses);
}
