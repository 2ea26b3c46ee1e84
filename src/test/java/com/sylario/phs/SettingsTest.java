/*
 * Robolectric tests that drive the settings flow as a user would, through the menu's password
 * dialog, each settings screen, the results passed back to the main activity, and the password
 * change dialog. Each test starts its own host in the field h, and the helpers read it, so
 * AppHost.start must run before any helper is called. passwordDialog opens the dialog and enter
 * types a code into it; openSettings combines the two with the default code and returns the intent
 * that launches the main settings screen. open clicks an entry of that screen and builds the
 * activity it starts.
 */
package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylario.phs.Preferences.AbsencePreferences;
import com.sylario.phs.Preferences.GeneralPreferences;
import com.sylario.phs.Preferences.MainPreferences;
import com.sylario.phs.Preferences.PasswordDialogPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHost h;

	@After
	public void stop() {
		if (h != null) h.stop();
		MainPreferences.OPEN = false; // static: the screens built here are never destroyed
	}

	/** Menu -> options -> password dialog; returns the dialog. */
	private Dialog passwordDialog() {
		// Drops launches queued earlier, so a later getNextStartedActivity call reports only what
		// this dialog started.
		shadowOf(h.activity).clearNextStartedActivities();
		shadowOf(h.activity).clickMenuItem(R.id.options);
		AppHost.idle();
		// This is the most recently shown dialog, which is expected to be the password dialog
		// opened by the menu click.
		return ShadowDialog.getLatestDialog();
	}

	private static void enter(Dialog d, String code) {
		((EditText) d.findViewById(R.id.insert_code_text)).setText(code);
		d.findViewById(R.id.insert_code_ok).performClick();
		AppHost.idle();
	}

	/** Opens the settings as the user does, with the default password. */
	private Intent openSettings() {
		enter(passwordDialog(), "0000");
		// The settings screen is started for a result, which changedSettingIsAppliedOnReturn later
		// hands back through receiveResult.
		Intent i = shadowOf(h.activity).getNextStartedActivityForResult().intent;
		assertEquals(MainPreferences.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Clicks an entry of the main settings screen and launches the screen it starts. */
	private static Activity open(PreferenceActivity main, String key) {
		Preference p = main.findPreference(key);
		// The listener must report the click as handled, and the key is the assertion message so
		// that a failure names the entry.
		assertTrue(key, p.getOnPreferenceClickListener().onPreferenceClick(p));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertNotNull(key, i);
		try {
			// Builds the activity named by the started intent and passes it that same intent, so
			// the screen sees its real extras; setup takes it through create, start and resume.
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
					.asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void wrongPasswordRefusedRightOneOpensSettings() {
		h = AppHost.start();
		Dialog d = passwordDialog();
		// 1234 is not the default 0000, so the code is refused with a toast, the field is emptied,
		// nothing is launched and the dialog stays open.
		enter(d, "1234");
		assertEquals(h.activity.getString(R.string.wrong_menu_password), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) d.findViewById(R.id.insert_code_text)).getText().toString());
		assertNull(shadowOf(h.activity).getNextStartedActivityForResult());
		assertTrue(d.isShowing());
		openSettings();
		// After the right code, the field of the first dialog is also empty.
		assertEquals("", ((EditText) d.findViewById(R.id.insert_code_text)).getText().toString());
	}

	@Test
	public void eachScreenOpensAndShowsItsEntries() {
		h = AppHost.start();
		PreferenceActivity main = Robolectric.buildActivity(MainPreferences.class, openSettings()).setup().get();
		// Each pair is a key on the main screen and the key of a preference that must appear on
		// the screen it opens.
		String[][] screens = {{"general", "password"}, {"tracking", "tracking_buffer"}, {"search", "gpstime"},
				{"alarms", "send_secs"}, {"listen", "listen_contacts"}, {"alive", "alive_mins"},
				{"outfield", "outfield_duration"}, {"phs", "phs_shake_force"}, {"absence", "absence_duration_mins"}};
		for (String[] s : screens) {
			PreferenceActivity a = (PreferenceActivity) open(main, s[0]);
			assertFalse(s[0], a.isFinishing());
			assertNotNull(s[0] + " has " + s[1], a.findPreference(s[1]));
			ListView list = a.getListView();
			// The ListView only creates row children once it is measured and laid out; 480 wide
			// and up to 4000 high leaves room for rows, and without this step getChildCount would
			// stay 0.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
			list.layout(0, 0, 480, 4000);
			assertTrue(s[0] + " rows shown", list.getChildCount() > 0);
		}
		// the log screen shows the lines the service wrote
		Activity log = open(main, "log");
		// The log screen's content view is a ScrollView whose first child is the TextView that
		// holds the log.
		ScrollView scroll = (ScrollView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
		String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
		// The "started" line comes from starting the app, and the "settings opened" line from
		// openSettings.
		assertTrue(shown, shown.contains(log.getString(R.string.log_started)));
		assertTrue(shown, shown.contains(log.getString(R.string.log_settings_opened)));
	}

	@Test
	public void changedSettingIsAppliedOnReturn() {
		h = AppHost.start();
		View absence = h.activity.findViewById(R.id.absenceLayout);
		assertEquals(View.GONE, absence.getVisibility());
		Intent mainIntent = openSettings();
		PreferenceActivity main = Robolectric.buildActivity(MainPreferences.class, mainIntent).setup().get();
		Preference entry = main.findPreference("absence");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		Intent subIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		PreferenceActivity sub = Robolectric.buildActivity(AbsencePreferences.class, subIntent).setup().get();
		((CheckBoxPreference) sub.findPreference("absence")).setChecked(true);
		EditTextPreference mins = (EditTextPreference) sub.findPreference("absence_duration_mins");
		String kept = mins.getText();
		mins.performClick(sub.getPreferenceScreen());
		// An empty value is confirmed with OK, and the assertion below checks that the old number
		// is kept instead.
		mins.getEditText().setText("");
		((AlertDialog) mins.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("only a number is kept", kept, SettingManager.getString("absence_duration_mins", sub));
		sub.finish();
		// The sub screen's result code goes back to main as if that screen had returned.
		shadowOf(main).receiveResult(subIntent, shadowOf(sub).getResultCode(), null);
		Activity unchanged = open(main, "alive"); // left without a change: the earlier one still counts
		unchanged.finish();
		shadowOf(main).receiveResult(subIntent, shadowOf(unchanged).getResultCode(), null);
		main.finish();
		shadowOf(h.activity).receiveResult(mainIntent, shadowOf(main).getResultCode(), null);
		AppHost.idle();
		// Once both results arrive, the absence box checked in the sub screen shows the absence
		// layout and hides the menu button.
		assertEquals(View.VISIBLE, absence.getVisibility());
		assertEquals(View.GONE, h.activity.findViewById(R.id.btnMenu).getVisibility());
	}

	@Test
	public void passwordChangesOnlyWhenBothFieldsMatch() {
		h = AppHost.start();
		// Built directly, with no intent, so the password dialog is reached without entering a
		// code.
		PreferenceActivity general = Robolectric.buildActivity(GeneralPreferences.class).setup().get();
		PasswordDialogPreferences p = (PasswordDialogPreferences) general.findPreference("password");
		p.performClick(general.getPreferenceScreen());
		Dialog d = p.getDialog();
		EditText pw = d.findViewById(R.id.newPassword), confirm = d.findViewById(R.id.confirmPassword);
		pw.setText("1111");
		confirm.setText("2222");
		// Mismatched fields keep the stored 0000, empty the new password field and leave the
		// dialog open.
		d.findViewById(R.id.ok_button).performClick();
		assertEquals("0000", SettingManager.getString("password", general));
		assertEquals("", pw.getText().toString());
		assertTrue(d.isShowing());
		pw.setText("1111");
		confirm.setText("1111");
		d.findViewById(R.id.ok_button).performClick();
		AppHost.idle();
		assertEquals("1111", SettingManager.getString("password", general));
		assertFalse(d.isShowing());
		// The menu dialog now accepts 1111, so the settings screen is launched.
		enter(passwordDialog(), "1111");
		assertNotNull(shadowOf(h.activity).getNextStartedActivityForResult());
	}
}
