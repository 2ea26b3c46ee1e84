package com.sylario.phs.Preferences;

import com.sylario.phs.R;

/**
 * The alarm settings screen: GeneralPreferences on alarm_preferences (RESULT_OK once a preference changes).
 */
public class AlarmPreferences extends GeneralPreferences {

	@Override
	protected int preferencesResource() {
		return R.xml.alarm_preferences;
	}
}
