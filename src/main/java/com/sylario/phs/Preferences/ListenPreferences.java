/*
 * Full-screen sub-screen where the phone_response checkbox gates the listen_contacts screen, which
 * is enabled only while the box is checked. The enabled state is synced from the stored value at
 * startup and again on every toggle. Any change to the default SharedPreferences turns the result
 * from RESULT_CANCELED into RESULT_OK, and finish() unregisters that listener.
 */
package com.sylario.phs.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.sylario.phs.R;

public class ListenPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences myPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setResult(RESULT_CANCELED, null);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		try {
			addPreferencesFromResource(R.xml.listen_preferences);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			// Returns so the preference lookups below don't run against a hierarchy that failed to
			// load.
			super.finish();
			return;
		}
		
		
		CheckBoxPreference listenPreference = (CheckBoxPreference) findPreference("phone_response");
		enableListenControls(listenPreference.isChecked(), false);
		listenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The change listener runs before the new value is stored, so newValue, not
				// isChecked(), holds the state being switched to; returning true lets that value
				// persist.
				boolean enableListenControls = (Boolean) newValue;
				enableListenControls(enableListenControls, true);
				return true;
			}
		});
		
	}

	private void enableListenControls(boolean enableListenControls, boolean warning) {
		PreferenceScreen listenContactsPreference = (PreferenceScreen) findPreference("listen_contacts");
		listenContactsPreference.setEnabled(enableListenControls);
	}

	@Override
	public void finish() {
		myPreference.unregisterOnSharedPreferenceChangeListener(this);
		myPreference = null;
		super.finish();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		setResult(RESULT_OK, null);
	}

}
