package com.sylario.phs.Preferences;

import android.os.Bundle;
import android.preference.Preference;

import com.sylario.phs.R;

/**
 * The absence settings screen: GeneralPreferences on absence_preferences (RESULT_OK once a preference changes).
 */
public class AbsencePreferences extends GeneralPreferences {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a whole number is kept as the duration: the main screen reads it with Integer.parseInt.
		Preference duration = findPreference("absence_duration_mins");
		if (duration != null)
			duration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					return newValue.toString().matches("[0-9]{1,9}");
				}
			});
	}

	@Override
	protected int preferencesResource() {
		return R.xml.absence_preferences;
	}
}
