/*
 * Drives the app through AppHost and Robolectric shadows, then checks what the user would see:
 * dialogs, posted notifications, widget views, the coordinates text, sent SMS and started
 * activities. Helpers read each of these back from the shadows: posted looks up a notification by
 * id, dialog finds a dialog by its message string, lastSms reads the shadowed SmsManager and
 * nextStarted takes from the application's queue of started intents. settle runs the main looper
 * by hand with a task limit, so a broadcast that keeps posting itself fails the test instead of
 * hanging it. After each test the host is stopped and the default time zone, which the chrono test
 * changes, is reset.
 */
package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.TimeZone;

import com.sylario.phs.Widgets.ChronoWidget;
import com.sylario.phs.Widgets.StatusWidget;
import com.sylario.phs.Widgets.TrackingWidget;
import com.sylario.phs.Widgets.TrackingWidget2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** GSM loss, GPS, quick calls, widgets, status notification and foreground mode (jobs 6-9, 10, 17 of issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppHost h;
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		if (h != null) h.stop();
		// Passing null resets TimeZone to the zone the JVM started with, undoing the chrono test's
		// zone.
		TimeZone.setDefault(null);
	}

	private String str(int id) {
		return app.getString(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Notification posted(int id) {
		// Returns the notification with this id from the shadowed NotificationManager, or null
		// when it was never posted or has been cancelled.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	private static SignalStrength gsm(int rssi) {
		// Sets the GSM part through the private mGsm field; -113 dBm is the lowest GSM level (ASU
		// 0), which the loss tests use as no signal, and -73 is a usable signal.
		SignalStrength s = new SignalStrength();
		ReflectionHelpers.setField(s, "mGsm", new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE));
		return s;
	}

	/** The shown AlertDialog with this message, or null. */
	private AlertDialog dialog(int msg) {
		// Counts only dialogs still showing whose message text equals the resource string, so a
		// dismissed dialog with the same message is skipped.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()
					&& str(msg).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return (AlertDialog) d;
		return null;
	}

	/** Runs the main looper's tasks, failing if they never end (a broadcast echoed for ever). */
	private static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs at most 50 tasks; if work is still queued after that, the assert fails instead of
		// looping forever.
		for (int n = 0; n < 50 && !main.isIdle(); n++) main.runOneTask();
		assertTrue("main looper settles", main.isIdle());
	}

	private static String lastSms() {
		ShadowSmsManager s = shadowOf(SmsManager.getDefault());
		// Multipart parameters are checked first and their parts joined, because a long alarm text
		// goes out in parts; otherwise it returns the single-part text, or null. Nothing is
		// cleared here.
		if (s.getLastSentMultipartTextMessageParams() != null)
			return String.join("", s.getLastSentMultipartTextMessageParams().getParts());
		return s.getLastSentTextMessageParams() == null ? null : s.getLastSentTextMessageParams().getText();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Empties the queue of started activities, so the next call to nextStarted sees only intents
	 * started after this point.
	 */
	private void drainStarted() {
		while (nextStarted() != null) ;
	}

	// Job 6: signal 0 for 20 s (a constant of TelephonyScanner) with gsm_alarm -> notification and dialog.
	@Test
	public void gsmLossNotifiesAndShowsDialogUntilSignalComesBack() {
		h = AppHost.start(p -> p.putBoolean("gsm_alarm", true));
		ShadowTelephonyManager tm = shadowOf(h.service.getSystemService(TelephonyManager.class));
		// At -113 dBm the signal counts as lost; the 25 s wait leaves room for the outage time
		// before notification 1000 and the dialog both appear.
		tm.setSignalStrength(gsm(-113));
		AppHost.waitFor(() -> posted(1000) != null && dialog(R.string.dialog_no_gsm_notification_text) != null, 25000);
		AlertDialog d = dialog(R.string.dialog_no_gsm_notification_text);
		tm.setSignalStrength(gsm(-73));
		// settle runs the restore and whatever it posts, so the cancellation and the dismissal are
		// done before the checks.
		settle();
		assertNull(posted(1000));
		assertFalse(d.isShowing());
	}

	// Rules: each outage brings the dialog again and each restore cancels it; RESTORED_GSM is not echoed for ever.
	@Test
	public void gsmDialogFollowsEveryOutageAndRestoreEndsQuietly() {
		h = AppHost.start();
		// Two rounds: a second outage must show a new dialog even after the first one was
		// cancelled.
		for (int outage = 0; outage < 2; outage++) {
			// Calls the scanner's notify and cancel directly, so an outage and a restore happen
			// without waiting for signal changes.
			h.service.telephonyScanner.notification(true);
			AppHost.idle();
			AlertDialog d = dialog(R.string.dialog_no_gsm_notification_text);
			assertNotNull("dialog of outage " + outage, d);
			h.service.telephonyScanner.notificationCancel();
			settle();
			assertFalse("dialog of outage " + outage + " cancelled", d.isShowing());
			assertNull(posted(1000));
		}
	}

	// Job 7: a fix shows in the coordinates text and goes into the alarm SMS as a map link, or as coordinates.
	@Test
	public void gpsFixShowsInCoordsAndGoesIntoAlarmSms() {
		h = AppHost.start(p -> p.putString("gpstime", "60").putBoolean("search_mode_gps", true)
				.putBoolean("map_link_sms", true).putBoolean("send_mode_sms", true).putBoolean("send_mode_gprs", false)
				.putString("send_number_1", "5550001").putString("presend_secs", "1").putString("send_secs", "1"));
		ShadowLocationManager lm = shadowOf(h.service.getSystemService(LocationManager.class));
		// A fix can be simulated only after the service has registered a location listener.
		AppHost.waitFor(() -> !lm.getLocationUpdateListeners().isEmpty(), 5000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(9.25);
		fix.setTime(System.currentTimeMillis());
		lm.simulateLocation(fix);
		AppHost.waitFor(() -> text(h.activity.getWindow().getDecorView(), R.id.coordstextview).contains("45.5"), 5000);

		// lastSms does not clear, so both kinds of sent parameters are cleared first to make sure
		// the SMS checked below comes from this alarm.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		h.activity.findViewById(R.id.btnAlarm).performClick();
		AppHost.waitFor(() -> lastSms() != null, 15000);
		// With map_link_sms on, 45.5 and 9.25 go out as the query of a maps link.
		assertTrue(lastSms(), lastSms().contains("maps.google.com/?q=45.5,9.25"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("map_link_sms", false).commit();
		// sendAlarms runs after the commit so that it reads map_link_sms as false; the SMS must
		// then hold the plain coordinates and no maps link.
		h.service.sendAlarms(TwiceTouchService.ALARM_TYPE_STANDARD, true, false);
		assertTrue(lastSms(), lastSms().contains("45.5") && lastSms().contains("9.25") && !lastSms().contains("maps."));
	}

	// Job 7: GPS off -> dialog at start (search_mode_gps); turned off while searching -> notification (gps_alarm).
	@Test
	public void gpsOffGivesDialogAtStartAndNotification() {
		// GPS is turned off before start, so the service finds it off at its first check.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		h = AppHost.start(p -> p.putBoolean("search_mode_gps", true).putBoolean("gps_alarm", true).putString("gpstime", "60"));
		assertNotNull("GPS-off dialog", dialog(R.string.dialog_gps_off_notification_text));
		ShadowLocationManager lm = shadowOf(h.service.getSystemService(LocationManager.class));
		// Turning GPS on lets a search register its listener; turning it off during that search
		// must post notification 1000 on twicetouch_channel and set the coordinates text to the
		// gpsoff string.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppHost.waitFor(() -> !lm.getLocationUpdateListeners().isEmpty(), 5000);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppHost.waitFor(() -> posted(1000) != null, 5000);
		assertEquals("twicetouch_channel", posted(1000).getChannelId());
		AppHost.waitFor(() -> str(R.string.gpsoff).equals(h.service.getTextCoords()), 3000);
	}

	// Job 8: fastcall labels fill the spinner; picking one asks, OK starts the call.
	@Test
	public void quickCallAsksThenCalls() {
		h = AppHost.start(p -> p.putString("fastcall_label_1", "Boss").putString("fastcall_voice_1", "5551234")
				.putString("fastcall_label_2", "").putString("fastcall_voice_2", "5559999")
				.putString("fastcall_label_3", "Nobody").putString("fastcall_voice_3", "0"));
		Spinner s = h.activity.findViewById(R.id.spinnerFastCalls);
		// Slot 3, whose number is 0, gets no entry: the count of 3 is position 0 plus the two
		// slots shown at positions 1 and 2.
		assertEquals(3, s.getCount());
		assertEquals("Boss", s.getItemAtPosition(1));
		assertEquals("an empty label shows the number", "5559999", s.getItemAtPosition(2));
		// Picking Boss opens a confirmation dialog naming 5551234.
		s.setSelection(1);
		AppHost.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("5551234"));
		// Earlier intents are dropped so that the call is the first intent queued after OK.
		drainStarted();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
	}

	// Job 9: status, tracking and tracking 2 widgets follow the service; their buttons toggle tracking, call, alarm.
	@Test
	public void widgetsFollowServiceAndTheirButtonsAct() throws InterruptedException {
		// Slot 1 has an empty voice number and slot 2 has 5552222; a tracking IP and port give
		// tracking a destination so that it can be switched on.
		h = AppHost.start(p -> p.putString("tracking_voice_1", "").putString("tracking_voice_2", "5552222")
				.putString("tracking_IP_1", "127.0.0.1").putString("tracking_port_1", "9"));
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
		int status = wm.createWidget(StatusWidget.class, R.layout.status_widget);
		AppHost.idle();
		// The status widget shows the working text once the idle main thread has run its first
		// update.
		assertEquals(str(R.string.widget_status_working), text(wm.getViewFor(status), R.id.textViewStatus));
		for (boolean on : new boolean[] {true, false}) { // the second press toggles back: the widget was redrawn
			wm.getViewFor(status).findViewById(R.id.btnTrackingStatus).performClick();
			AppHost.waitFor(() -> SettingManager.getBoolean("tracking", app) == on, 3000);
			Thread.sleep(600); // a widget ignores presses until 500 ms after its next redraw
		}

		int track = wm.createWidget(TrackingWidget.class, R.layout.tracking_widget);
		int track2 = wm.createWidget(TrackingWidget2.class, R.layout.tracking_widget2);
		AppHost.idle();
		drainStarted();
		wm.getViewFor(track).findViewById(R.id.btnCall1_enabled).performClick();
		AppHost.idle();
		// The first call button with an empty number starts no intent, so nothing is queued.
		assertNull("empty slot 1 calls nobody", nextStarted());
		wm.getViewFor(track).findViewById(R.id.btnCall2_enabled).performClick();
		AppHost.idle();
		assertEquals("tel:5552222", nextStarted().getDataString());

		wm.getViewFor(status).findViewById(R.id.btnAlarmStatus_enabled).performClick();
		// The status widget's alarm button starts the emergency; the tracking widget then shows
		// its disabled alarm button, and tracking widget 2 shows the start20 text.
		h.waitForEmergency(3000);
		AppHost.waitFor(() -> wm.getViewFor(track).findViewById(R.id.btnAlarmStatus_disabled).getVisibility() == View.VISIBLE, 3000);
		assertEquals(str(R.string.widget_tracking_start20), text(wm.getViewFor(track2), R.id.btnTrackingStatus_enabled));
	}

	// Job 9: chrono widget counts alive_mins down, reset restarts it, and at 0 the emergency starts.
	@Test
	public void chronoWidgetCountsDownResetsAndAlarmsAtZero() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // mm:ss whatever the zone (+05:30)
		h = AppHost.start(p -> p.putString("alive_mins", "1"));
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
		int id = wm.createWidget(ChronoWidget.class, R.layout.chrono_widget);
		// Counted far enough down that a reset stands out even if a slow machine misses a tick.
		AppHost.waitFor(() -> text(wm.getViewFor(id), R.id.chronometerWidget).matches("00:5[0-6]"), 8000);
		wm.getViewFor(id).findViewById(R.id.resetWidget_enabled).performClick();
		// After a reset the display is back near the full minute: 01:00, or 00:59 or 00:58 if a
		// tick or two has passed.
		AppHost.waitFor(() -> text(wm.getViewFor(id), R.id.chronometerWidget).matches("01:00|00:5[89]"), 3000);
		assertFalse(h.service.getEmergency());

		// alive_mins is set to 0 while the countdown still reads 00:5x; the next reset must then
		// start the emergency.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("alive_mins", "0").commit();
		AppHost.waitFor(() -> text(wm.getViewFor(id), R.id.chronometerWidget).startsWith("00:5"), 3000);
		wm.getViewFor(id).findViewById(R.id.resetWidget_enabled).performClick();
		h.waitForEmergency(3000);
	}

	// Jobs 10 and 17: status notification on/off with `notification`, showing the service's notes.
	@Test
	public void statusNotificationFollowsSettingAndNotes() {
		h = AppHost.start(p -> p.putBoolean("notification", true));
		// contentView is inflated against the application to read the text shown in notification
		// 6666.
		RemoteViews v = posted(6666).contentView;
		assertEquals(str(R.string.widget_status_working), text(v.apply(app, null), R.id.text));
		assertEquals("twicetouch_channel", posted(6666).getChannelId());
		// The posted notification's text follows the note set on the service.
		h.service.setTextNotes(str(R.string.gpsoff));
		assertEquals(str(R.string.gpsoff), text(posted(6666).contentView.apply(app, null), R.id.text));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification", false).commit();
		// applySettings is called by hand after the commit, and notification 6666 must then be
		// gone.
		h.service.applySettings();
		assertNull(posted(6666));
	}

	// Job 10: in foreground mode back does not close, and the hidden activity is brought back until visible.
	@Test
	public void foregroundModeBringsTheActivityBack() throws InterruptedException {
		h = AppHost.start(p -> p.putBoolean("foreground", true));
		// In foreground mode, back leaves the activity unfinished.
		h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(h.activity.isFinishing());
		drainStarted();
		// Hiding the activity must lead to a new start of TwiceTouch; each poll calls nextStarted
		// and so consumes any other intents on the way.
		h.activityController.pause().stop();
		AppHost.waitFor(() -> {
			Intent i = nextStarted();
			return i != null && TwiceTouch.class.getName().equals(i.getComponent().getClassName());
		}, 3000);
		// Once the activity is visible again, draining and waiting 300 ms must show no further
		// relaunch.
		h.activityController.restart().resume();
		drainStarted();
		Thread.sleep(300);
		assertNull("no relaunch once visible", nextStarted());
		h.stop(); // the activity is hidden first, then the service goes
		h = null;
		// The same check after the service is gone: nothing is relaunched.
		drainStarted();
		Thread.sleep(300);
		assertNull("no relaunch once the service is gone", nextStarted());
	}
}
