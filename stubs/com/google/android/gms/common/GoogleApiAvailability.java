// Stand-in for Google Play services (no host here has them): only what the app calls. The stand-in device has the
// services, so the check answers SUCCESS (0).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
