/*
 * Shows the tracking settings screen; the result is OK once any shared preference changes while it
 * is open, and cancelled otherwise. The "tracking" checkbox gates the other tracking options.
 * Their enabled state follows its stored value when the screen opens and its new value whenever
 * the user toggles it.
 */
package com.sylario.phs.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.WindowManager;

import com.sylario.phs.R;

public class TrackingPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences myPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Default result:
		setResult(RESULT_CANCELED,null);
		
		myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		
		try	{
			// load the preference layout
			addPreferencesFromResource(R.xml.tracking_preferences);
		} catch (Exception ex) {
			// close
			setResult(RESULT_CANCELED,null);
			super.finish();
			return;
		}

		CheckBoxPreference tracking=(CheckBoxPreference) findPreference("tracking");
		boolean enabled=tracking.isChecked();
		
		// Done before the listener is attached, so the screen opens matching the stored setting.
		enableTrackingControls(enabled);
		
		tracking.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference p, Object newValue){

				// A checkbox preference passes its new state as a Boolean.
				boolean enabled=(Boolean)newValue;
				enableTrackingControls(enabled);
				
				// Returning true lets the checkbox store the new value; false would keep the old
				// one.
				return true;
			}

			
		});
		
		
	}
	
	/**
	 * Each key is cast to the type it must have in the XML. A key missing from the XML, or
	 * declared there with another type, makes this throw when the screen opens or the checkbox is
	 * toggled.
	 */
	private void enableTrackingControls(boolean enabled) {
		
		((EditTextPreference)findPreference("tracking_secs")).setEnabled(enabled);
		((EditTextPreference)findPreference("tracking_send")).setEnabled(enabled);

		((EditTextPreference)findPreference("tracking_IP_1")).setEnabled(enabled);
		((EditTextPreference)findPreference("tracking_number_1")).setEnabled(enabled);

		((ListPreference)findPreference("tracking_order")).setEnabled(enabled);

		((PreferenceScreen)findPreference("tracking_voice")).setEnabled(enabled);
		
		((ProgressBarPreference)findPreference("tracking_buffer")).setEnabled(enabled);
		
		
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
