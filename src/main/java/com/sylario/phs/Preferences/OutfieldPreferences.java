/*
 * Shows the full-screen outfield settings screen and reports RESULT_OK to the caller once any
 * shared preference changes, RESULT_CANCELED otherwise. The "outfield" checkbox gates the duration
 * and warning text fields. When the screen opens, their enabled state follows the stored value
 * without a prompt. When the user toggles the checkbox, a confirmation dialog appears, and its no
 * button puts the checkbox and both fields back.
 */
package com.sylario.phs.Preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sylario.phs.R;

public class OutfieldPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences myPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setResult(RESULT_CANCELED, null);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		try {
			addPreferencesFromResource(R.xml.outfield_preferences);
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			super.finish();
			// The return skips the checkbox wiring below, which needs the preferences that failed
			// to load.
			return;
		}
		
		
		CheckBoxPreference outFieldPreference = (CheckBoxPreference) findPreference("outfield");
		// Syncs both fields with the stored value on open; no dialog, since the user has changed
		// nothing.
		enableOutFieldControls(outFieldPreference.isChecked(), false);
		outFieldPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						boolean enableOutFieldControls = (Boolean) newValue;
						enableOutFieldControls(enableOutFieldControls, true);
						// Returning true lets the checkbox store the new value before the dialog
						// is answered; the no button undoes it afterwards.
						return true;
					}
				});
		
	}

	/**
	 * enableOutfieldControls is the new checkbox state; warning is true only for a user toggle,
	 * which asks for confirmation.
	 */
	private void enableOutFieldControls(final boolean enableOutfieldControls,
			boolean warning) {

		EditTextPreference durationPreference = (EditTextPreference) findPreference("outfield_duration");
		durationPreference.setEnabled(enableOutfieldControls);
		EditTextPreference warningPreference = (EditTextPreference) findPreference("outfield_warning");
		warningPreference.setEnabled(enableOutfieldControls);
		
		if(warning){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_outfield_warning_title)
			.setMessage(R.string.settings_outfield_warning_message)
			.setIcon(getResources().getDrawable(R.drawable.dialog_warning_icon))
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Yes keeps the already stored change and just closes the dialog.
					dialog.cancel();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
				// No reverses the toggle: turning outfield on and pressing no unchecks the box and
				// disables both fields. setChecked stores the old value, which triggers
				// onSharedPreferenceChanged again.
				public void onClick(DialogInterface dialog, int which){
					((CheckBoxPreference) findPreference("outfield")).setChecked(!enableOutfieldControls);
					((EditTextPreference) findPreference("outfield_duration")).setEnabled(!enableOutfieldControls);
					((EditTextPreference) findPreference("outfield_warning")).setEnabled(!enableOutfieldControls);
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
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
