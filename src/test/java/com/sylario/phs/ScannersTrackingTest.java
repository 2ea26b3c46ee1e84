/*
 * Starts the app through AppHost with a send destination pointed at a loopback TCP listener, then
 * feeds fake Wi-Fi scan results, BLE scan results or GPS fixes into the running service and waits
 * for a line holding the expected fragments. The listener thread appends each received line to a
 * shared queue, which waitLine scans over and over. Each test calls listen before AppHost.start,
 * because the port it returns goes into the send_port or tracking_port preference. tearDown stops
 * the host before closing the server socket, and closing the socket also ends the accept loop with
 * an exception.
 */
package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** Wi-Fi and beacon parts of the TCP lines, and tracking sends, through the running service. */
@RunWith(RobolectricTestRunner.class)
public class ScannersTrackingTest {

	/**
	 * Written by the listener thread and read by waitLine on the test thread, so it has to be a
	 * thread-safe queue; lines are never removed, so a later wait can also match a line that
	 * arrived earlier.
	 */
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private ServerSocket server;
	private AppHost h;

	/** Loopback listener keeping every line it is sent. */
	private int listen() throws Exception {
		// Port 0 lets the system pick a free port, with a backlog of 10 and bound on loopback
		// only; getLocalPort reads back the port that was chosen.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				// Serves one connection at a time, reading each of its lines before the next
				// accept, until accept throws once tearDown closes the socket.
				while (true) try (Socket s = server.accept()) {
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					for (String l; (l = r.readLine()) != null; ) lines.add(l);
				}
			} catch (Exception e) { }
		});
		// Daemon, so a thread still blocked in accept cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	private String waitLine(String... parts) {
		// A one-element array lets the lambda hand its match back; the scan keeps the last
		// matching line, so with several matches the newest one is returned.
		String[] found = {null};
		AppHost.waitFor(() -> {
			for (String l : lines) {
				boolean all = true;
				// A line matches only when it contains every part.
				for (String p : parts) all &= l.contains(p);
				if (all) found[0] = l;
			}
			return found[0] != null;
		}, 15000);
		return found[0];
	}

	@After
	public void tearDown() throws Exception {
		if (h != null) h.stop();
		if (server != null) server.close();
	}

	@Test
	public void wifiScanDuringAlarmReachesAlarmLine() throws Exception {
		int port = listen();
		android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
		ap.BSSID = "00:11:22:33:44:55";
		ap.level = -48;
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// This single access point is what the Wi-Fi scanner will report; its BSSID and level of
		// -48 come back as the Wifi part of the alarm line.
		shadowOf(wm).setScanResults(Collections.singletonList(ap));
		h = AppHost.start(p -> p.putBoolean("send_mode_gprs", true).putBoolean("send_mode_sms", false)
				.putBoolean("search_mode_wifi", true).putString("send_IP_1", "127.0.0.1")
				.putString("send_port_1", "" + port).putString("presend_secs", "0").putString("send_secs", "1"));
		// Before the emergency starts, the Wi-Fi text is empty even though the scan results are
		// already set.
		assertEquals("", h.service.wifi.getMessage());
		h.service.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);
		waitLine("ALARM!STANDARD", " Wifi:00:11:22:33:44:55,-48");
	}

	@Test
	public void companyBeaconReachesCloseLine() throws Exception {
		int port = listen();
		h = AppHost.start(p -> p.putBoolean("send_mode_gprs", true).putBoolean("search_mode_beacon_gate", true)
				.putString("company_beacon_code", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")
				.putString("send_IP_1", "127.0.0.1").putString("send_port_1", "" + port));
		// The scanner's shadow holds the callbacks the service registered, so results can be
		// pushed straight into them.
		ShadowBluetoothLeScanner le = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		// iBeacon advertisement: Apple data 02 15, proximity UUID, major 1, minor 2, tx power
		ScanRecord ibeacon = ScanRecord.parseFromBytes(hex("1AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5"));
		ScanRecord other = ScanRecord.parseFromBytes(hex("1AFF4C0002151111111122223333444455555555555500010002C5"));
		// Both results go to every registered callback, and only device 01, whose UUID equals
		// company_beacon_code, ends up in the beacon text with its RSSI of -61.
		for (ScanCallback cb : le.getScanCallbacks()) {
			cb.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:01"), ibeacon, -61, 0));
			cb.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:02"), other, -50, 0));
		}
		assertEquals(" Beacon:AA:BB:CC:00:00:01,-61", h.service.bs.getMessage());
		// h is set to null so that tearDown does not stop the host a second time; the close line
		// must still carry the last beacon seen.
		h.stop();
		h = null;
		waitLine("ACTION!APP_CLOSE", " Beacon:AA:BB:CC:00:00:01,-61");
	}

	@Test
	public void trackingSendsCollectedPositions() throws Exception {
		int port = listen();
		h = AppHost.start(p -> p.putBoolean("tracking", true).putString("tracking_secs", "2").putString("tracking_send", "2")
				.putString("tracking_order", "gprs").putString("tracking_IP_1", "127.0.0.1").putString("tracking_port_1", "" + port));
		// parse throws, and so fails the test, unless the tracking start date is in dd/MM/yyyy
		// HH:mm:ss form.
		new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN).parse(h.service.getTrackingInfos().get("date"));
		assertEquals("0", h.service.getTrackingInfos().get("sent"));
		h.service.gps.onLocationChanged(fix(45.1));
		// After the first fix, the saved tracking_buffer must read 50 before the second fix is
		// given; -1 would mean the value was never written.
		AppHost.waitFor(() -> buffer() == 50f, 8000);
		h.service.gps.onLocationChanged(fix(45.2));
		// Both fixes must reach the listener as tracking lines; 9.5 is the longitude that fix
		// always uses.
		waitLine("ACTION!TRACKING", "Fix:45.2,9.5");
		waitLine("ACTION!TRACKING", "Fix:45.1,9.5");
		// The sent counter moves from 0 to 1 for this batch, and the buffer is then back at 0.
		AppHost.waitFor(() -> "1".equals(h.service.getTrackingInfos().get("sent")), 8000);
		assertEquals(0f, buffer(), 0f);
		for (int secs = 3; secs < 6; secs++) h.service.gps.setTracking(secs); // each new interval restarts the search
		// Three interval changes in a row must leave at most one thread running GPSTimerTask code,
		// so old searches end instead of piling up.
		AppHost.waitFor(() -> searchThreads() <= 1, 5000);
	}

	/** Threads serving a GPS search: each search runs a looper on its timer's thread. */
	private static long searchThreads() {
		// Counts the live threads that have any frame from a class whose name ends in
		// GPSTimerTask, taken from a single snapshot of all stack traces.
		return Thread.getAllStackTraces().values().stream()
				.filter(st -> Arrays.stream(st).anyMatch(e -> e.getClassName().endsWith("GPSTimerTask"))).count();
	}

	@Test
	public void trackingWithoutDestinationIsRefused() {
		h = AppHost.start(p -> p.putBoolean("tracking", true).putString("tracking_secs", "60")
				.putString("tracking_IP_1", "").putString("tracking_number_1", ""));
		// Without an IP or a number, the tracking preference is switched back off and no start
		// date is recorded.
		assertFalse(SettingManager.getBoolean("tracking", h.service));
		assertNull(h.service.getTrackingInfos().get("date"));
	}

	private static float buffer() {
		// Reads tracking_buffer from the default preferences, or -1 when it has never been
		// written.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getFloat("tracking_buffer", -1);
	}

	private static Location fix(double lat) {
		// A GPS-provider fix at the given latitude, with longitude 9.5 and its time set to now.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(9.5);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static byte[] hex(String s) {
		// Reads two hex digits per byte in base 16 and narrows each to a signed byte, so C5 (197)
		// becomes -59; an odd trailing digit is dropped.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
