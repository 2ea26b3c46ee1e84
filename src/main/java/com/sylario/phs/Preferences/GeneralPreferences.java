/*
 * Full-screen settings sub-screen whose XML comes from preferencesResource(), which subclasses can
 * override to reuse the listener and result handling. The result is RESULT_CANCELED until any
 * change to the default SharedPreferences sets RESULT_OK, and finish() unregisters the listener
 * before closing.
 */
package com.sylario.phs.Preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sylario.phs.R;

public class GeneralPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences myPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setResult(RESULT_CANCELED, null);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		myPreference.registerOnSharedPreferenceChangeListener(this);
		try {
		// Runs inside onCreate, so an override of preferencesResource() must not depend on fields
		// that a subclass assigns after calling super.onCreate.
		addPreferencesFromResource(preferencesResource());
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			finish();			
		}
	}

	/** The screen's preferences; the alarm and absence screens load theirs with this class's behaviour. */
	protected int preferencesResource() {
		return R.xml.general_preferences;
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
