/*
 * Tests the alarm paths on an app started through AppHost: the alarm button's countdown, cancel
 * and repeated sends, custom SMS templates, the absence counter, a blocked device, start and close
 * lines with the IMSI SMS and log trimming, and the about and exit menus. sends() opens a loopback
 * ServerSocket whose thread stores every line of every connection, and returns preferences that
 * point TCP and SMS alarms at it; count() counts the lines by prefix. @Before clears the shadow
 * SMS record, so a null last message means nothing was sent in this test.
 */
package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Emergency, absence, licence gate, start/close lines, log, about, minimize/exit (issue 6 jobs 1, 2, 11, 12, 14, 15). */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
	private static final String NUM = "+390000001";
	private AppHost h;
	private ServerSocket server;
	/**
	 * The listener thread appends while count() streams on the test thread; a copy-on-write list
	 * lets both run without locking.
	 */
	private final List<String> lines = new CopyOnWriteArrayList<>();

	@Before
	public void clearSms() {
		sms().clearLastSentTextMessageParams();
	}

	@After
	public void stop() throws Exception {
		if (h != null) h.stop();
		if (server != null) server.close();
	}

	/** Loopback listener keeping every line; prefs sending alarms by SMS and TCP to it (IMSI unchanged). */
	private Consumer<SharedPreferences.Editor> sends(String presend, String mins) throws Exception {
		// Port 0 makes the system pick a free loopback port for each test.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			// Reads every line until the peer closes; after close() accept throws, and the
			// isClosed check ends the loop.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					for (String l; (l = r.readLine()) != null; ) lines.add(l);
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		String port = String.valueOf(server.getLocalPort());
		// The SMS number and the TCP address are both set, so one alarm is seen on both channels.
		return p -> p.putBoolean("send_mode_gprs", true).putString("send_IP_1", "127.0.0.1").putString("send_port_1", port)
				.putString("send_number_1", NUM).putString("imsi", "000000000000000")
				.putString("presend_secs", presend).putString("send_secs", "1").putString("alarm_duration_mins", mins);
	}

	private long count(String prefix) {
		return lines.stream().filter(l -> l.startsWith(prefix)).count();
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private String text(int id) {
		return ((TextView) h.activity.findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return h.activity.getString(id);
	}

	private String log() {
		return SettingManager.getLog(h.service);
	}

	@Test
	public void alarmButtonCountsDownCancelsOrSendsSmsAndTcpEverySendSecs() throws Exception {
		// The notes text then reads "30" followed by the cancel hint.
		h = AppHost.start(sends("30", "1")); // a long countdown, so a slow machine cannot reach its end before Cancel
		h.activity.findViewById(R.id.btnAlarm).performClick();
		AppHost.waitFor(() -> text(R.id.notestextview).equals("30 " + str(R.string.sendcancel)), 5000);
		// During the countdown the minimize button acts as Cancel. 1.5 s later the notes read
		// cancelled, the log has the cancel entry, and neither an SMS nor an ALARM_END line was
		// sent.
		h.activity.findViewById(R.id.btnMinimize).performClick();
		Thread.sleep(1500);
		AppHost.idle();
		assertEquals(str(R.string.cancelled), text(R.id.notestextview));
		assertFalse(h.service.getEmergency());
		assertTrue(log().contains(str(R.string.log_prealarm_cancel)));
		assertNull(sms().getLastSentTextMessageParams());
		assertEquals(0, count("ACTION!ALARM_END "));

		// With presend_secs 1 the second press reaches the alarm within a second; two STANDARD
		// lines show the send repeating every send_secs.
		SettingManager.setString("presend_secs", "1", h.service);
		h.activity.findViewById(R.id.btnAlarm).performClick();
		AppHost.waitFor(() -> count("ALARM!STANDARD ") >= 2, 20000);
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals(NUM, sent.getDestinationAddress());
		assertTrue(sent.getText().startsWith("ALARM! " + h.service.getEventAlarmTag() + " "));
		assertEquals(str(R.string.cancel), text(R.id.btnMinimize));
		// Read before stopping, so the end SMS can be matched to this alarm.
		String tag = h.service.getEventAlarmTag();
		// In the emergency the same button reads Cancel and stops it: a stop entry in the log, an
		// ALARM ENDED SMS with the same tag, then one ALARM_END line.
		h.activity.findViewById(R.id.btnMinimize).performClick();
		AppHost.idle();
		assertFalse(h.service.getEmergency());
		assertTrue(log().contains(str(R.string.log_alarm_stop)));
		assertTrue(sms().getLastSentTextMessageParams().getText().startsWith("ALARM ENDED " + tag + " "));
		AppHost.waitFor(() -> count("ACTION!ALARM_END ") == 1, 5000);
	}

	@Test
	public void customSmsTextReplacesTheTemplateAndNoSmsMarkerSendsNone() throws Exception {
		h = AppHost.start(sends("1", "1").andThen(p -> p.putBoolean("custom_sms", true)
				.putString("custom_sms_alarm_standard", "HELP at _TIME_F1_")));
		// The SMS sender is called directly. With custom_sms on, _TIME_F1_ is replaced by a time
		// and date in the form the regex checks.
		assertTrue(h.service.sms.sendAlarmSMS(false, false, "7", TwiceTouchService.ALARM_TYPE_STANDARD));
		assertTrue(sms().getLastSentTextMessageParams().getText()
				.matches("HELP at \\d\\d:\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));
		sms().clearLastSentTextMessageParams();
		// The _NO_SMS_ template still makes the call return true, yet nothing is sent.
		SettingManager.setString("custom_sms_alarm_standard", "_NO_SMS_", h.service);
		assertTrue(h.service.sms.sendAlarmSMS(false, false, "7", TwiceTouchService.ALARM_TYPE_STANDARD));
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void absenceCounterRunsDownAndAtZeroRaisesTheAbsenceAlarm() throws Exception {
		h = AppHost.start(sends("0", "0").andThen(p -> p.putBoolean("absence", true).putString("absence_duration_mins", "1")));
		// One minute shows as 01:00. Once switched on, the counter shows 00:59 after a second and
		// one ABSENCE_ON line is sent.
		assertEquals("01:00", text(R.id.absenceCounter));
		((Switch) h.activity.findViewById(R.id.swtAbsence)).setChecked(true);
		AppHost.waitFor(() -> text(R.id.absenceCounter).equals("00:59") && count("ACTION!ABSENCE_ON ") == 1, 3000);
		// After closing mid-count, the next start shows the full 01:00 even 1.5 s later.
		h.stop(); // closed while counting: the next start's counter stays full
		h = AppHost.start();
		Thread.sleep(1500);
		AppHost.idle();
		assertEquals("01:00", text(R.id.absenceCounter));
		Switch sw = h.activity.findViewById(R.id.swtAbsence);
		shadowOf(h.activity).clickMenuItem(R.id.menuAbsenceTimer);
		AppHost.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog opens with the stored minutes, and OK on an empty field leaves them at 1.
		assertEquals("1", ((EditText) d.findViewById(R.id.newAbsenceTimerValue)).getText().toString());
		((EditText) d.findViewById(R.id.newAbsenceTimerValue)).setText("");
		d.findViewById(R.id.ok_button_absence_timer).performClick();
		assertEquals("only a number is kept", "1", SettingManager.getString("absence_duration_mins", h.service));
		((EditText) d.findViewById(R.id.newAbsenceTimerValue)).setText("0");
		d.findViewById(R.id.ok_button_absence_timer).performClick();
		AppHost.idle();
		assertEquals("00:00", text(R.id.absenceCounter));
		sw.setChecked(true);
		AppHost.waitFor(() -> !sw.isChecked() && sms().getLastSentTextMessageParams() != null, 10000);
		assertEquals(1, count("ALARM!ABSENCE "));
		AppHost.waitFor(() -> !h.service.getEmergency(), 2000); // alarm_duration_mins 0: one send, then the end messages
		assertTrue(sms().getLastSentTextMessageParams().getText().startsWith("ALARM ENDED "));
		AppHost.waitFor(() -> count("ACTION!ALARM_END ") == 1, 3000);
		// 1.1 s is longer than send_secs 1, and there is still one ABSENCE line: this alarm sent
		// only once.
		Thread.sleep(1100);
		assertEquals(1, count("ALARM!ABSENCE "));
	}

	@Test
	public void blockedDeviceDisablesTheAlarmShowsTheBlockTextAndSendsNothing() throws Exception {
		// With block set, the alarm button is disabled and the coordinates line shows the block
		// text; a click then raises no emergency, sends no TCP line and no SMS.
		h = AppHost.start(sends("0", "0").andThen(p -> p.putBoolean("block", true)));
		assertFalse(h.activity.findViewById(R.id.btnAlarm).isEnabled());
		assertEquals(str(R.string.block_string), text(R.id.coordstextview));
		h.activity.findViewById(R.id.btnAlarm).performClick();
		Thread.sleep(300);
		AppHost.idle();
		assertFalse(h.service.getEmergency());
		assertTrue(lines.isEmpty());
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void startAndCloseSendTcpLinesImsiChangeSendsSmsAndLogRotates() throws Exception {
		// An imsi other than the one sends() writes makes the start send an SMS that quotes the
		// old value as o='111'.
		h = AppHost.start(sends("1", "1").andThen(p -> p.putString("imsi", "111")));
		AppHost.waitFor(() -> count("ACTION!APP_START ") == 1, 5000);
		assertTrue(sms().getLastSentTextMessageParams().getText().contains("<imsi o='111' n='"));
		// 300 entries of about 45 characters make roughly 13,500, past the 10000-byte cap. The
		// file is trimmed from the front: the start entry is gone, no blank line is left, and the
		// last row is the newest entry.
		for (int i = 0; i < 300; i++) TwiceTouchService.mySettings.addToLog("entry " + i + " ------------------------------");
		assertTrue(new File(h.service.getFilesDir(), "TwiceTouchLog.txt").length() <= 10000);
		assertFalse(log().contains(str(R.string.log_started)));
		assertFalse("no blank lines", log().contains("\r\n\r\n"));
		assertTrue(TwiceTouchService.mySettings.getLogLastRow().endsWith("entry 299 ------------------------------"));
		h.stop();
		// Null, so the @After hook does not stop the host a second time; the close line comes
		// after stop().
		h = null;
		AppHost.waitFor(() -> count("ACTION!APP_CLOSE ") == 1, 5000);
	}

	@Test
	public void aboutDialogShowsVersionAndActivationCode() {
		// The stored activation code is what the about dialog shows.
		h = AppHost.start(p -> p.putString("activation_code", "AB12"));
		shadowOf(h.activity).clickMenuItem(R.id.about);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("2.3.0", ((TextView) d.findViewById(R.id.about_us_app_version_value)).getText().toString());
		assertEquals("AB12", ((TextView) d.findViewById(R.id.about_us_app_code_value)).getText().toString());
		d.findViewById(R.id.close_button_about_us).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void exitConfirmStopsTheServiceAndMinimizeOrBackCloseTheScreen() {
		h = AppHost.start();
		// Yes in the exit confirmation stops the service. Minimize then finishes the screen, and
		// Back is handled and leaves RUNNING false.
		shadowOf(h.activity).clickMenuItem(R.id.exit);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.exit_confirm), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(TwiceTouchService.class.getName(), stopped.getComponent().getClassName());
		h.activity.findViewById(R.id.btnMinimize).performClick();
		assertTrue(h.activity.isFinishing());
		assertTrue(h.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(TwiceTouch.RUNNING);
	}
}
