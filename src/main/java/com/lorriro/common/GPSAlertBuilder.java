package com.lorriro.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The alert shown when GPS has been switched off: it offers the location settings, and ticking
 * "don't ask again" stores "dontaskagain", which GeoLocationFinder reads.
 */
public class GPSAlertBuilder extends DontAskAgainAlertBuilder {

	public GPSAlertBuilder(final Context context, SharedPreferences preferences) {
		super(context, preferences, "dontaskagain", 0, "GPS is switched off", null, "Close");
		setMessage("Your own position is only known while GPS is on. Switch it on in the location settings?");
		setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
	}
}
