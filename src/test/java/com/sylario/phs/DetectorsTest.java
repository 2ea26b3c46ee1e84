/*
 * Drives the service's detectors from a started app. Accelerometer readings go straight to the
 * registered listeners through the shadow SensorManager, keys reach the service as ordered
 * broadcasts, and the charger as plain broadcasts. TCP alarms land on a loopback ServerSocket
 * whose thread keeps the first line of each connection, and SMS are read back from the shadow
 * SmsManager. start() adds the accelerometer and then lets AppHost start the app with the test's
 * preferences; @After stops the host and closes the socket, which also ends the listener thread.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylario.phs.Preferences.OutfieldPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** Man-down, shake / flip / held keys, out-of-field protection and plug control, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
	private AppHost h;
	private ServerSocket server;
	/**
	 * Filled by the listener thread and read by waitFor conditions on the test thread, hence the
	 * synchronized list.
	 */
	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	@After
	public void stop() throws Exception {
		if (h != null) h.stop();
		// Closing the socket makes accept() throw, which ends the listener loop.
		if (server != null) server.close();
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private void start(Consumer<SharedPreferences.Editor> prefs) {
		// Added before AppHost.start creates the service, so the accelerometer is already
		// registered when its detectors look it up.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		h = AppHost.start(prefs);
	}

	/** One accelerometer reading (0, 0, z) in m/s²: 9.8 lying face up, -9.8 face down, more is a jolt. */
	private static void acc(float z) {
		// The event is handed to every listener the shadow holds, on the calling thread, with no
		// looper step needed.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, z}).build());
	}

	/** The man-down listener drops readings closer than 50 ms to the previous one. */
	private static void accLater(float z) throws InterruptedException {
		// 60 ms leaves a 10 ms margin over the 50 ms gap, so no reading is dropped.
		Thread.sleep(60);
		acc(z);
	}

	private void key(String action, int keyAction) {
		// A KeyEvent built from action and code only carries repeat count 0. The idle that follows
		// runs what the receivers posted to the main looper.
		h.service.sendOrderedBroadcast(new Intent(action)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, KeyEvent.KEYCODE_CAMERA)), null);
		AppHost.idle();
	}

	/** Loopback listener keeping each line received; returns its port. */
	private String listen() throws Exception {
		// Port 0 makes the system pick a free port; the socket binds to the loopback address with
		// a backlog of 50.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				// One connection gives one line: the first line is kept and the socket closes
				// before the next accept.
				while (true) try (Socket s = server.accept()) {
					lines.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// Returned as a string because the port preference is stored as one.
		return "" + server.getLocalPort();
	}

	private String lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	private String text(int id) {
		return ((TextView) h.activity.findViewById(id)).getText().toString();
	}

	private int red() {
		return h.activity.getResources().getColor(android.R.color.holo_red_dark);
	}

	private int progress() {
		return ((ProgressBar) h.activity.findViewById(R.id.phsStatusProgressBar)).getProgress();
	}

	private int timerColor() {
		return ((TextView) h.activity.findViewById(R.id.phsStatusTimer)).getCurrentTextColor();
	}

	@Test
	public void manDownWithoutMovementSendsNoMovementAlarmThenOffersResume() throws Exception {
		String port = listen();
		start(p -> p.putBoolean("phs_on", true).putString("phs_alarm_secs", "2").putString("presend_secs", "1")
				.putString("alarm_duration_mins", "0").putBoolean("send_mode_gprs", true)
				.putString("send_IP_1", "127.0.0.1").putString("send_port_1", port));
		assertEquals(View.VISIBLE, h.activity.findViewById(R.id.phs_status_view).getVisibility());
		// About 1.2 s of face-up readings leaves the phone still for one whole second of
		// phs_alarm_secs 2, so the bar reads 1 × 100 / 2 = 50 and the timer is not yet red.
		long end = System.currentTimeMillis() + 1200;
		while (System.currentTimeMillis() < end) accLater(9.8f);
		assertEquals(50, progress());
		assertFalse(timerColor() == red());
		// 40 m/s² is about four times gravity, so it counts as movement. The 3 s of looper time
		// that follow pass the 2 s alarm time, and no emergency comes.
		accLater(40); // movement (a danger peak) removes the pending alarm
		assertEquals(h.activity.getString(R.string.phs_status_movement), text(R.id.phsStatus));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(h.service.getEmergency());
		// A still reading starts the count again from 0; 2 s of looper time then reach 100 %,
		// raise the emergency and turn the timer red.
		accLater(9.8f);
		assertEquals(0, progress());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(h.service.getEmergency());
		assertEquals(100, progress());
		assertEquals(red(), timerColor());
		// Waits in real time because the send runs on a real thread. With alarm_duration_mins 0
		// the alarm then ends and the resume question follows.
		AppHost.waitFor(() -> lines.stream().anyMatch(l -> l.startsWith("ALARM!NO_MOVEMENT") && l.endsWith("AccDng:2")), 15000);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(h.activity.getString(R.string.dialog_phs_resume_after_alarm_end_notification_text),
				shadowOf(resume).getMessage().toString());
		// Man-down stays off (phs_shake null) while the resume question is open; Yes recreates it.
		assertNull(h.service.phs_shake);
		resume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertNotNull("man-down resumed", h.service.phs_shake);
	}

	@Test
	public void shakeFlipAndHeldKeyStartTheEmergency() throws Exception {
		start(p -> p.putBoolean("shake", true).putBoolean("flip", true).putString("shake_secs", "1")
				.putBoolean("button_camera", true));
		// After each cancel a calm reading follows, and the second round must raise the emergency
		// just as the first did.
		for (int round = 0; round < 2; round++) { // a second shake works as the first
			// 12 jolts of 20 m/s² give 11 readings after the first, past the 10 the shake rule
			// needs.
			for (int i = 0; i < 12; i++) acc(20);
			h.waitForEmergency(3000);
			h.activity.cancelAlarm();
			acc(9.8f);
		}
		// Four readings make two face-up/face-down turns and raise nothing; the fifth, face up
		// again, completes the flip.
		for (float z : new float[] {9.8f, -9.8f, 9.8f, -9.8f}) acc(z);
		assertFalse("one flip is not enough", h.service.getEmergency());
		acc(9.8f);
		assertTrue(h.service.getEmergency());
		h.activity.cancelAlarm();
		// The key goes down with repeat 0, then each pass sends a repeated down 600 ms later, as a
		// held key does. Five repeats make 5 × 600 = 3000 ms; the loop stops at repeat 14 or once
		// the emergency is raised.
		key(Intent.ACTION_CAMERA_BUTTON, KeyEvent.ACTION_DOWN);
		for (int repeat = 1; repeat < 15 && !h.service.getEmergency(); repeat++) { // the held key's repeated downs
			Thread.sleep(600);
			h.service.sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, repeat)), null);
			AppHost.idle();
		}
		assertTrue("held 3 s while repeating", h.service.getEmergency());
		// Waits for the countdown to be set up as well, so it cannot start after stop() and run
		// into later tests.
		h.waitForEmergency(6000);
	}

	@Test
	public void outfieldFromItsScreenCountsDownWithAlarmsOffThenRestores() throws Exception {
		String port = listen();
		start(p -> p.putString("send_number_1", "5551234").putString("outfield_duration", "3")
				.putString("outfield_warning", "2").putBoolean("shake", true).putString("shake_secs", "1")
				.putBoolean("phs_on", true).putBoolean("phs_start", true).putBoolean("send_mode_sms", false)
				.putBoolean("send_mode_gprs", true).putString("send_IP_1", "127.0.0.1").putString("send_port_1", port));
		// With phs_on and phs_start, starting man-down sends one PHS_START line at app start; that
		// count of 1 is the baseline for the restore below.
		AppHost.waitFor(() -> lines.stream().filter(l -> l.startsWith("ACTION!PHS_START")).count() == 1, 3000);
		// The outfield screen is opened on its own; a click on its first item and Yes in the
		// warning switch outfield on and finish with RESULT_OK.
		OutfieldPreferences screen = Robolectric.buildActivity(OutfieldPreferences.class).setup().get();
		screen.getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		screen.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Request code 4 with result 1 hands the change to the main screen, which at once sends
		// the first outfield SMS checked next.
		h.activity.onActivityResult(4, 1, null); // MainPreferences passes a changed sub-screen on as RESULT_TRUE
		assertTrue(lastSms().startsWith("Utente fuori campo"));
		AppHost.waitFor(() -> text(R.id.notestextview).startsWith(h.activity.getString(R.string.outfield_string)), 2000);
		// While outfield runs, the alarm button and the absence switch are disabled.
		assertFalse(h.activity.findViewById(R.id.btnAlarm).isEnabled());
		assertFalse(h.activity.findViewById(R.id.swtAbsence).isEnabled());
		// The warning beep (the PREALARM bip state) comes within 3 s, and the return SMS within 8
		// s of real time.
		AppHost.waitFor(() -> h.service.getBipState() == TwiceTouch.Bip.PREALARM.ordinal(), 3000); // warning beep
		AppHost.waitFor(() -> lastSms().startsWith("Utente rientrato in campo"), 8000);
		AppHost.idle();
		assertTrue(h.activity.findViewById(R.id.btnAlarm).isEnabled());
		assertTrue(h.activity.findViewById(R.id.swtAbsence).isEnabled());
		assertEquals("", text(R.id.notestextview));
		// The default true in getBoolean means only a stored false passes: the end of the period
		// wrote outfield off.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(h.service).getBoolean("outfield", true));
		// On return man-down starts again and sends a second PHS_START line.
		AppHost.waitFor(() -> lines.stream().filter(l -> l.startsWith("ACTION!PHS_START")).count() == 2, 3000);
		for (int i = 0; i < 12; i++) acc(20); // the shake detector is back
		h.waitForEmergency(3000);
		// Still two after the shake: the restore started man-down only once.
		assertEquals("man-down started once", 2, lines.stream().filter(l -> l.startsWith("ACTION!PHS_START")).count());
	}

	@Test
	public void chargerStopsManDownAndUnplugResumesIt() {
		// With plug_control, connecting the charger removes man-down and every sensor listener,
		// and disconnecting it registers them again.
		start(p -> p.putBoolean("phs_on", true).putBoolean("plug_control", true));
		assertNotNull(h.service.phs_shake);
		h.service.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		AppHost.idle();
		assertNull(h.service.phs_shake);
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
		assertEquals(h.activity.getString(R.string.phs_status_disabled_by_usb), text(R.id.phsStatus));
		h.service.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		AppHost.idle();
		assertNotNull(h.service.phs_shake);
		assertFalse(shadowOf(sensors()).getListeners().isEmpty());
	}

	/** Short of each rule nothing starts: a key released before 3 s, fewer than 10 readings after the first. */
	@Test
	public void shortPressAndBriefShakeStartNothing() throws Exception {
		start(p -> p.putBoolean("shake", true).putString("shake_secs", "1").putBoolean("button_media", true));
		// Down and up 200 ms apart, far short of the 3 s hold.
		key(Intent.ACTION_MEDIA_BUTTON, KeyEvent.ACTION_DOWN);
		Thread.sleep(200);
		key(Intent.ACTION_MEDIA_BUTTON, KeyEvent.ACTION_UP);
		// 10 jolts give only 9 readings after the first. The 3.2 s wait outlasts both shake_secs 1
		// and the 3 s hold, so a late trigger would have shown.
		for (int i = 0; i < 10; i++) acc(20);
		Thread.sleep(3200);
		AppHost.idle();
		assertFalse(h.service.getEmergency());
	}

	/** The status panel turns red from 80 % and stops at the alarm time; without plug_control a charger changes nothing. */
	@Test
	public void manDownPanelRedFromEightyPercentAndChargerIgnoredWithoutPlugControl() {
		start(p -> p.putBoolean("phs_on", true).putString("phs_alarm_secs", "5"));
		// setPHSStatus takes the seconds of stillness; with phs_alarm_secs 5 each second is 20 %:
		// 3 s gives 60, 4 s gives 80 and turns red, and 9 s is held at 100 with the timer at
		// 00:05.
		h.activity.setPHSStatus(3);
		assertEquals(60, progress());
		assertFalse(timerColor() == red());
		h.activity.setPHSStatus(4);
		assertEquals(80, progress());
		assertEquals(red(), timerColor());
		h.activity.setPHSStatus(9);
		assertEquals(100, progress());
		assertEquals("00:05", text(R.id.phsStatusTimer));
		// Without plug_control the charger broadcast leaves man-down in place.
		h.service.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		AppHost.idle();
		assertNotNull(h.service.phs_shake);
	}

	/** Answering No in the outfield warning puts the checkbox back off. */
	@Test
	public void outfieldWarningNoRevertsTheSwitch() {
		// No AppHost is started: the screen runs alone on the stored preferences.
		OutfieldPreferences screen = Robolectric.buildActivity(OutfieldPreferences.class).setup().get();
		screen.getListView().performItemClick(null, 0, 0);
		// No undoes the tick, writes outfield off and leaves outfield_duration disabled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(((CheckBoxPreference) screen.findPreference("outfield")).isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("outfield", true));
		assertFalse(screen.findPreference("outfield_duration").isEnabled());
	}
}
