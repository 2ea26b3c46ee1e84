// Stand-in for Google Play services' advertising id: a random per-install id, made once and kept in the app's
// private preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	/**
	 * Never throws, even on the main thread, whereas Play services throws IllegalStateException
	 * there.
	 */
	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		SharedPreferences store = context.getSharedPreferences("play_services_stand_in", Context.MODE_PRIVATE);
		String id = store.getString("advertising_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.edit().putString("advertising_id", id).commit();
		}
		return new Info(id);
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
