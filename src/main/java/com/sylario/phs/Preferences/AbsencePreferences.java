package com.sylario.phs.Preferences;

import com.sylario.phs.R;

/**
 * The absence settings screen: GeneralPreferences on absence_preferences (RESULT_OK once a preference changes).
 */
public class AbsencePreferences extends GeneralPreferences {

	@Override
	protected int preferencesResource() {
		return R.xml.absence_preferences;
	}
}
