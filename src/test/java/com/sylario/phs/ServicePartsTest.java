/*
 * Checks how the service reacts to phone events: voice alarm calls that move on as call states
 * change, answering a ringing call from a listen number, SMS position requests, a battery SMS sent
 * once, and a Bluetooth device sending coordinates and movement reports. Calls and SMS are read
 * back from shadows. calls() collects ACTION_CALL numbers from the started-activity queue into a
 * list that persists across calls, and lastSms returns the last sent SMS and then clears it, so
 * each call sees only what came after the one before. Incoming SMS are built as raw PDUs and
 * broadcast. Bluetooth input is written into the feeder pipe of a paired device's RFCOMM socket.
 */
package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Call, SMS, battery and Bluetooth parts of the running service. */
@RunWith(RobolectricTestRunner.class)
public class ServicePartsTest {

	/**
	 * Builds up across calls() because the activity queue is used up as it is read.
	 */
	private final List<String> calls = new ArrayList<>();
	private AppHost h;

	@After
	public void tearDown() {
		if (h != null) h.stop();
	}

	/** Numbers of the ACTION_CALL intents started so far. */
	private List<String> calls() {
		// Drains every started intent and drops those that are not calls; for a tel: URI the
		// scheme-specific part is the number itself.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (Intent.ACTION_CALL.equals(i.getAction())) calls.add(i.getData().getSchemeSpecificPart());
		return calls;
	}

	/** "destination:text" of the last SMS sent (long texts go in parts), then forgets it; null when none. */
	private static String lastSms() {
		ShadowSmsManager s = shadowOf(SmsManager.getDefault());
		String r = null;
		if (s.getLastSentMultipartTextMessageParams() != null)
			r = s.getLastSentMultipartTextMessageParams().getDestinationAddress() + ":"
					+ String.join("", s.getLastSentMultipartTextMessageParams().getParts());
		else if (s.getLastSentTextMessageParams() != null)
			r = s.getLastSentTextMessageParams().getDestinationAddress() + ":" + s.getLastSentTextMessageParams().getText();
		// Both kinds are cleared every time, so a later call returns null unless a new SMS was
		// sent.
		s.clearLastSentMultipartTextMessageParams();
		s.clearLastSentTextMessageParams();
		return r;
	}

	@Test
	public void voiceAlarmCallsInTurnAndListenContactIsAnswered() {
		// The counter is a static in the shadow, so it is reset before use.
		HostShadows.Answering.accepted = 0;
		h = AppHost.start(p -> p.putString("presend_secs", "0").putBoolean("send_mode_voice", true)
				.putString("send_voice_1", "0611111111").putString("send_voice_2", "0622222222")
				.putBoolean("phone_response", true).putString("listen_number_1", "333444555"));
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) h.service.getSystemService(Context.TELEPHONY_SERVICE));
		h.service.startEmergency(0);
		AppHost.waitFor(() -> calls().size() == 1, 8000);
		// IDLE before any OFFHOOK must not count as a call ending, so no second call starts.
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE); // not yet connected: no call ended
		assertEquals(1, calls().size());
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// OFFHOOK then IDLE ends the first call, and the call to the second number follows.
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Arrays.asList("0611111111", "0622222222"), calls());
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// After the last number, another ended call starts nothing more, so the count stays at 2.
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(2, calls().size());

		h.service.stopEmergency();
		// +39333999888 leaves the counter at 0; +39333444555, whose trailing digits are
		// listen_number_1, is answered and raises it to 1.
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "+39333999888");
		assertEquals(0, HostShadows.Answering.accepted);
		tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "+39333444555");
		assertEquals(1, HostShadows.Answering.accepted);
	}

	/** SMS-DELIVER PDU (UCS-2 text) from an international number. */
	private static Intent smsReceived(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The leading + is dropped; the length byte counts address digits, and 0x91 marks an
		// international number.
		String d = from.substring(1);
		b.writeBytes(new byte[] {0, 4, (byte) d.length(), (byte) 0x91});
		// Digits are stored in swapped pairs and an odd count is padded with F, so 39 becomes the
		// byte 0x93 and the 11 digits of 39333444555 end in 5F, written as 0xF5.
		String s = d.length() % 2 == 1 ? d + "F" : d;
		for (int i = 0; i < s.length(); i += 2)
			b.write(Character.digit(s.charAt(i + 1), 16) << 4 | Character.digit(s.charAt(i), 16));
		// UTF-16BE uses two bytes per character, so POS7 gives 8 bytes of user data; the 8 after
		// the protocol byte selects UCS-2, and the last header byte is that length.
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		b.writeBytes(new byte[] {0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) ud.length});
		b.writeBytes(ud);
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new byte[][] {b.toByteArray()}).putExtra("format", "3gpp");
	}

	@Test
	public void positionRequestFromAcceptedNumberIsAnsweredOthersIgnored() {
		h = AppHost.start(p -> p.putString("accept_number_sms_1", "333444555"));
		// Clears any SMS sent during start.
		lastSms();
		h.service.sendBroadcast(smsReceived("+39333444555", "POS7"));
		AppHost.idle();
		assertNull(lastSms()); // waits for the first fix
		Location fix = new Location("gps");
		fix.setLatitude(45.5);
		fix.setLongitude(9.25);
		fix.setTime(System.currentTimeMillis());
		// Feeding a fix straight into the GPS listener releases the pending reply to the
		// requester.
		h.service.gps.onLocationChanged(fix);
		String sent = lastSms();
		assertTrue(sent, sent.startsWith("+39333444555:") && sent.contains("la='45.5' lo='9.25'") && sent.contains("v='3-POS7'")
				&& !sent.contains("_QLYSMALL_"));

		// A number that is not in the accepted list gets no reply.
		h.service.sendBroadcast(smsReceived("+39333999888", "POS8"));
		AppHost.idle();
		assertNull(lastSms());
	}

	@Test
	public void batteryLowSendsOneSms() {
		h = AppHost.start(p -> p.putBoolean("battery_sms", true).putString("send_number_1", "0612345678"));
		// A sticky broadcast, so the level of 7 out of 100 is still there when the low-battery
		// broadcast arrives; the SMS must report 7%.
		h.service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 7).putExtra(BatteryManager.EXTRA_SCALE, 100));
		lastSms();
		h.service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		AppHost.idle();
		String sent = lastSms();
		assertTrue(sent, sent.startsWith("0612345678:") && sent.contains("7%"));

		// A second low-battery broadcast sends nothing more.
		h.service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		AppHost.idle();
		assertNull(lastSms());
	}

	/** A paired man-down device; what is written to the returned stream is what it sends. */
	private static PipedOutputStream pairedDevice() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
		// The device is marked as bonded on the adapter shadow so that it appears among the paired
		// devices.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		PipedOutputStream feed = shadowOf(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
		return feed;
	}

	@Test
	public void bluetoothCoordsReachGpsTextAndLostLinkRaisesAlarm() throws Exception {
		PipedOutputStream feed = pairedDevice();
		h = AppHost.start(p -> p.putBoolean("phs_on", true).putString("phs_type", "ext").putString("gpstime", "10")
				.putString("phs_start_secs", "5").putString("phs_disconnect_secs", "6").putString("timezone", "+2"));
		// Degrees and minutes: 4530.0000 S is 45° 30' south, or -45.5, and 00915.0000 W is 9° 15'
		// west, or -9.25.
		feed.write("4530.0000,S,00915.0000,W\n".getBytes(StandardCharsets.US_ASCII));
		feed.flush();
		AppHost.waitFor(() -> h.service.getTextCoords().contains("-45.5"), 8000);
		assertTrue(h.service.getTextCoords().contains("-9.25"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// _TGPS_ is parsed as UTC and must fall within 60 s of now, even though the timezone
		// preference is +2.
		long fixTime = utc.parse(h.service.gps.getMessage("_TGPS_", null)).getTime();
		assertTrue("the fix time is now, whatever the time zone setting", Math.abs(System.currentTimeMillis() - fixTime) < 60000);
		assertFalse(h.service.getEmergency());

		// Closing the pipe ends the link; with phs_disconnect_secs at 6, the emergency must follow
		// within 10 s.
		feed.close();
		h.waitForEmergency(10000);
	}

	@Test
	public void bluetoothMovementReportsKeepTheAlarmAwayStillnessRaisesNoMovementAlarm() throws Exception {
		PipedOutputStream feed = pairedDevice();
		h = AppHost.start(p -> p.putBoolean("phs_on", true).putString("phs_type", "ext").putString("phs_alarm_secs", "4")
				.putString("phs_disconnect_secs", "30").putString("send_number_1", "5550002").putString("imsi", "000000000000000")
				.putString("presend_secs", "1").putString("send_secs", "1"));
		String moving = h.activity.getString(R.string.phs_status_movement);
		TextView status = h.activity.findViewById(R.id.phsStatus);
		feed.write("STILL\n".getBytes(StandardCharsets.US_ASCII));
		feed.flush();
		// STILL starts the stillness count, and the wait is for it to reach 1.
		AppHost.waitFor(() -> h.service.getPHSStatusViewSeconds() == 1, 3000);
		feed.write("MOVE\n".getBytes(StandardCharsets.US_ASCII));
		feed.flush();
		AppHost.waitFor(() -> status.getText().toString().equals(moving), 3000);
		// Waiting 4 s, the phs_alarm_secs value, shows that MOVE held off the alarm and reset the
		// count to 0.
		Thread.sleep(4000);
		AppHost.idle();
		assertFalse(h.service.getEmergency());
		assertEquals(0, h.service.getPHSStatusViewSeconds());

		feed.write("STILL\n".getBytes(StandardCharsets.US_ASCII));
		feed.flush();
		// A new STILL with no MOVE after it lets the 4 s run out, which starts the emergency and
		// sends an SMS opening with the no-movement text.
		h.waitForEmergency(8000);
		AppHost.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null
				&& shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("MAN DOWN ALARM (no movement)"), 8000);
	}
}
