// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability), which cannot run
// here: it reports the services as available, since the stand-ins in stubs/ play them.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Nothing to install: the services are reported available. */
	public void makeGooglePlayServicesAvailable(Activity activity) {
	}
}
