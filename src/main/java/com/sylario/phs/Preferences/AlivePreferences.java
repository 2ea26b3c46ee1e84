/*
 * Shows a full-screen settings screen built from an XML resource and tells the caller, through the
 * activity result, whether any shared preference changed while it was open. RESULT_CANCELED is set
 * first and is replaced by RESULT_OK on the first change notification.
 */
package com.sylario.phs.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sylario.phs.R;

public class AlivePreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences myPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setResult(RESULT_CANCELED, null);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		try {
			addPreferencesFromResource(R.xml.alive_preferences);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	@Override
	public void finish() {
		// Unregistering before the reference is dropped stops the default preferences from calling
		// back into this activity after it closes.
		myPreference.unregisterOnSharedPreferenceChangeListener(this);
		myPreference = null;
		super.finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setResult(RESULT_OK, null);
	}

}
