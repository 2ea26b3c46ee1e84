/*
 * Top-level settings menu in which each icon row opens one sub-screen. The menu reports to its own
 * caller whether any sub-screen saved a change. Every row except the log row is started with the
 * shared request code RELOAD_RESULT. onActivityResult accumulates their RESULT_OK answers in
 * changed and sets RESULT_TRUE or RESULT_FALSE from it. The public static OPEN flag is true from
 * onCreate until onDestroy.
 */
package com.sylario.phs.Preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.sylario.phs.R;

public class MainPreferences extends PreferenceActivity {

	/**
	 * Results for this activity's own caller. RESULT_FALSE has the same value, 0, as
	 * Activity.RESULT_CANCELED, so closing without opening any sub-screen also reads as no change.
	 */
	private static final int RESULT_FALSE = 0;
	private static final int RESULT_TRUE = 1;
	/**
	 * Request code shared by every sub-screen, so onActivityResult cannot tell which one returned.
	 */
	private static final int RELOAD_RESULT = 1;
	
	/**
	 * Static, so it reflects whichever instance last ran onCreate or onDestroy.
	 */
	public static boolean OPEN = false;
	/**
	 * Once set, it stays true for the life of this instance.
	 */
	private boolean changed = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set before loading, so a failed load that calls finish() still reaches onDestroy, which
		// clears it.
		OPEN = true;
		try {
			addPreferencesFromResource(R.layout.main_preferences);
		} catch (Exception e) {
			finish();
			return;
		}

		// Each row is wired in its own try block. If its key is missing, findPreference returns
		// null; if the row is not an IconPreference, the cast fails. In either case only that row
		// is left without a click handler.
		try {
			IconPreference mGeneralPreference = (IconPreference) findPreference("general");
			mGeneralPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									GeneralPreferences.class);
							// Started for a result so the sub-screen's RESULT_OK or
							// RESULT_CANCELED comes back to onActivityResult.
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mTrackingPreference = (IconPreference) findPreference("tracking");
			mTrackingPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									TrackingPreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mSearchPreference = (IconPreference) findPreference("search");
			mSearchPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									SearchPreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mAlarmPreference = (IconPreference) findPreference("alarms");
			mAlarmPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									AlarmPreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mListenPreference = (IconPreference) findPreference("listen");
			mListenPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									ListenPreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mAlivePreference = (IconPreference) findPreference("alive");
			mAlivePreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									AlivePreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mOutFieldPreference = (IconPreference) findPreference("outfield");
			mOutFieldPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									OutfieldPreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mPHSPreference = (IconPreference) findPreference("phs");
			mPHSPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									PHSPreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mAbsenceNotePreference = (IconPreference) findPreference("absence");
			mAbsenceNotePreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									AbsencePreferences.class);
							startActivityForResult(myIntent, RELOAD_RESULT);
							return true;
						}
					});
		} catch (Exception e) {
		}

		try {
			IconPreference mLogPreference = (IconPreference) findPreference("log");
			mLogPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent myIntent = new Intent(MainPreferences.this,
									LogActivity.class);
							// Plain startActivity, so the log screen returns no result and never
							// affects changed.
							startActivity(myIntent);
							return true;
						}
					});
		} catch (Exception e) {
		}

	}//end onCreate
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Once a sub-screen has returned a change, later screens left unchanged keep RESULT_TRUE.
		if(requestCode == RELOAD_RESULT && resultCode == RESULT_OK)
				changed = true;
		// Re-issued after each returning sub-screen, so the caller sees the flag as it stands
		// after the last one. Both the request code and the result are checked, so a sub-screen
		// that closed still cancelled leaves changed as it was.
		setResult(changed ? RESULT_TRUE : RESULT_FALSE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy, so OPEN still reads true while the superclass teardown
		// runs.
		OPEN = false;
	}
}
