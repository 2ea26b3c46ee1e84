/*
 * Full-screen sub-screen for the phs settings. The phs_on checkbox enables or disables the whole
 * set of controls. The phs_type list chooses which extra controls sit in the settings_phs
 * category: the three shake-force seek bars for "int", the two seconds fields for "ext", none
 * otherwise. Seek-bar listeners keep the warning force at or below the danger force. Any change to
 * the default SharedPreferences sets RESULT_OK, and finish() unregisters the listener.
 */
package com.sylario.phs.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sylario.phs.R;

public class PHSPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences myPreference;

	/**
	 * These five are kept as fields because enablePHSTypeControls detaches them from the category,
	 * after which findPreference can no longer locate them. They must be assigned before either
	 * enable method runs.
	 */
	EditTextPreference phs_start_secs_preference;
	EditTextPreference phs_disconnect_secs_preference;
	SeekBarPreference phs_seekbar_force;
	private SeekBarPreference phs_seekbar_warning_force;
	private SeekBarPreference phs_seekbar_danger_force;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setResult(RESULT_CANCELED, null);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		try {
			addPreferencesFromResource(R.xml.phs_preferences);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			super.finish();
			return;
		}
		
		
		phs_seekbar_force = (SeekBarPreference) findPreference("phs_shake_force");
		phs_seekbar_warning_force = (SeekBarPreference) findPreference("phs_warning_shake_force");
		phs_seekbar_danger_force = (SeekBarPreference) findPreference("phs_danger_shake_force");

		// Warning is pulled down to danger when it passes it: with danger at 60, dragging warning
		// to 70 sets it back to 60.
		phs_seekbar_warning_force
				.setSeekbarChangeListener(new SeekBarPreference.SeekbarChangeListener() {
					public void onChange() {
						if (phs_seekbar_warning_force.getCurrentValue() > phs_seekbar_danger_force
								.getCurrentValue()) {
							phs_seekbar_warning_force
									.setValue(phs_seekbar_danger_force
											.getCurrentValue());
						}
					}
				});
		// The same rule seen from the other side: danger cannot drop below warning.
		phs_seekbar_danger_force
				.setSeekbarChangeListener(new SeekBarPreference.SeekbarChangeListener() {
					public void onChange() {
						if (phs_seekbar_danger_force.getCurrentValue() < phs_seekbar_warning_force
								.getCurrentValue()) {
							phs_seekbar_danger_force
									.setValue(phs_seekbar_warning_force
											.getCurrentValue());
						}
					}
				});

		phs_start_secs_preference = (EditTextPreference) findPreference("phs_start_secs");
		phs_disconnect_secs_preference = (EditTextPreference) findPreference("phs_disconnect_secs");

		CheckBoxPreference PHSPreference = (CheckBoxPreference) findPreference("phs_on");
		// Runs after all five fields are assigned, since enablePHSControls dereferences them
		// without null checks.
		enablePHSControls(PHSPreference.isChecked(), false);
		PHSPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean enablePHSControls = (Boolean) newValue;
						enablePHSControls(enablePHSControls, true);
						return true;
					}
				});

		ListPreference typePreference = (ListPreference) findPreference("phs_type");
		// A null newValue makes enablePHSTypeControls use the stored value, so the summary and
		// visible controls match the saved type.
		enablePHSTypeControls(typePreference, null);
		typePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						enablePHSTypeControls((ListPreference) preference,
								newValue);
						return true;
					}
				});
	}

	/**
	 * Controls looked up by key are skipped when absent from the hierarchy. The five held in
	 * fields are updated even while detached from the category, so they keep that state when
	 * re-added.
	 */
	private void enablePHSControls(boolean enablePHSControls, boolean warning) {
		CheckBoxPreference startPreference = (CheckBoxPreference) findPreference("phs_start");
		if (startPreference != null)
			startPreference.setEnabled(enablePHSControls);

		CheckBoxPreference stopPreference = (CheckBoxPreference) findPreference("phs_stop");
		if (stopPreference != null)
			stopPreference.setEnabled(enablePHSControls);

		CheckBoxPreference alarmPreference = (CheckBoxPreference) findPreference("phs_alarm");
		if (alarmPreference != null)
			alarmPreference.setEnabled(enablePHSControls);

		phs_start_secs_preference.setEnabled(enablePHSControls);
		phs_disconnect_secs_preference.setEnabled(enablePHSControls);

		EditTextPreference alarmSecsPreference = (EditTextPreference) findPreference("phs_alarm_secs");
		if (alarmSecsPreference != null)
			alarmSecsPreference.setEnabled(enablePHSControls);

		ListPreference typePreference = (ListPreference) findPreference("phs_type");
		if (typePreference != null)
			typePreference.setEnabled(enablePHSControls);

		phs_seekbar_force.setEnabled(enablePHSControls);
		phs_seekbar_warning_force.setEnabled(enablePHSControls);
		phs_seekbar_danger_force.setEnabled(enablePHSControls);
	}

	private void enablePHSTypeControls(ListPreference preference,
			Object newValue) {
		String value = null;
		String entry = null;
		// When called from the change listener, the new value is not yet stored, so getValue()
		// still returns the old one; the label is found by the new value's index in the entries.
		if (newValue != null) {
			value = (String) newValue;
			if (value == preference.getValue()) {
				return;
			}
			CharSequence[] entries = preference.getEntries();
			entry = entries[preference.findIndexOfValue(value)].toString();
		} else {
			value = preference.getValue();
			entry = preference.getEntry().toString();
		}

		// The summary shows the chosen entry's label, not the raw value.
		preference.setSummary(getString(R.string.settings_phs_type_summary,
				entry));

		PreferenceCategory settingsPHSCategory = (PreferenceCategory) findPreference("settings_phs");
		// All five are detached first, so the category ends up holding only the set for the new
		// type. For example, switching from "int" to "ext" drops the three seek bars and adds the
		// two seconds fields.
		settingsPHSCategory.removePreference(phs_start_secs_preference);
		settingsPHSCategory.removePreference(phs_disconnect_secs_preference);
		settingsPHSCategory.removePreference(phs_seekbar_force);
		settingsPHSCategory.removePreference(phs_seekbar_warning_force);
		settingsPHSCategory.removePreference(phs_seekbar_danger_force);

		// Any value other than "int" or "ext" leaves all five detached.
		if (value.equals("int")) {
			settingsPHSCategory.addPreference(phs_seekbar_force);
			settingsPHSCategory.addPreference(phs_seekbar_warning_force);
			settingsPHSCategory.addPreference(phs_seekbar_danger_force);
		} else if (value.equals("ext")) {
			settingsPHSCategory.addPreference(phs_start_secs_preference);
			settingsPHSCategory.addPreference(phs_disconnect_secs_preference);
		}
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
