/*
 * Shows the search settings screen and tells its caller whether anything changed. The result
 * starts as cancelled and turns to OK as soon as any shared preference changes while the screen is
 * open. Beacon search options are unchecked and greyed out when the device cannot scan for
 * beacons.
 */
package com.sylario.phs.Preferences;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sylario.phs.R;

public class SearchPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * The app's default preferences. They are watched from onCreate until finish, which
	 * unregisters the listener and drops this reference.
	 */
	private SharedPreferences myPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Default result:
		setResult(RESULT_CANCELED,null);
		
		myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		// From here on, any stored change calls onSharedPreferenceChanged, which switches the
		// result to RESULT_OK.
		myPreference.registerOnSharedPreferenceChangeListener(this);
		
		try	{
			// load the preference layout
			addPreferencesFromResource(R.xml.search_preferences);
		} catch (Exception ex) {
			// close 
			setResult(RESULT_CANCELED,null);
			// Returning skips the beacon setup below, because its findPreference lookups need the
			// loaded layout.
			super.finish();
			return;
		}
		
		
		
		// disable beacons search if not supported by the device:
		boolean beacons_enabled = false;
		CheckBoxPreference beacons_proximity=(CheckBoxPreference) findPreference("search_mode_beacon_proximity");
		CheckBoxPreference beacons_gate=(CheckBoxPreference) findPreference("search_mode_beacon_gate");
			
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Beacon scanning needs API level 18 (JELLY_BEAN_MR2) or later and a Bluetooth adapter.
		// Otherwise both options are forced off, and the stored value changes along with the
		// checkbox.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (mBluetoothAdapter!=null)) {
			beacons_enabled = true;
		} else {
			// Disable beacons search
			beacons_proximity.setChecked(false);
			beacons_gate.setChecked(false);
		}
			
		beacons_proximity.setEnabled(beacons_enabled);
		beacons_gate.setEnabled(beacons_enabled);
		
	}
	
	public void finish() {
		myPreference.unregisterOnSharedPreferenceChangeListener(this);
		myPreference=null;	
		super.finish();
	}	
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		setResult(RESULT_OK,null);
	}

	
}
