package com.sylario.phs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Scans Bluetooth LE beacons while a mode is on: 1 = gate (search_mode_beacon_gate), 0 = proximity
 * (during an alarm). It keeps the company's beacons seen in the last SEEN_SECS seconds for
 * getMessage.
 */
public class BeaconScanner extends ScanCallback {

	private static final String BEACON_TEMPLATE = " Beacon:_ADDR_,_RSSI_";
	private static final int SEEN_SECS = 60;
	private TwiceTouchService tts;
	private boolean[] modes = {false, false};
	private BluetoothLeScanner scanner;
	private LinkedHashMap<String, long[]> beacons; // address -> {rssi, when seen in ms}

	public BeaconScanner(TwiceTouchService tts){
		this.tts = tts;
		this.scanner = null;
		this.beacons = new LinkedHashMap<String, long[]>();
	}

	/**
	 * Calling it again for a running mode does nothing, except retry when Bluetooth was off.
	 */
	public synchronized void startScan(int mode){
		if (modes[mode] && scanner != null) return;
		modes[mode] = true;
		restart();
	}

	public synchronized void stopScan(int mode){
		if (!modes[mode]) return;
		modes[mode] = false;
		restart();
	}

	/**
	 * Proximity scans at low latency, the gate alone at low power. The kept beacons stay after a
	 * stop, so the close line still has those seen lately.
	 */
	private void restart(){
		if (scanner != null) {
			try{scanner.stopScan(this);}
			catch(Exception e){}
			scanner = null;
		}
		if (!modes[0] && !modes[1]) return;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The scanner is null while Bluetooth is off.
		if (adapter != null) scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) return;
		ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(modes[0] ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
				.build();
		try{scanner.startScan(null, settings, this);}
		catch(Exception e){scanner = null;}
	}

	// A company beacon has company_beacon_code (e.g. its iBeacon UUID, dashes ignored) in its advertised bytes as hex, or in its name.
	private boolean isCompanyBeacon(ScanRecord record){
		String code = SettingManager.getString("company_beacon_code", tts).toLowerCase(Locale.ROOT);
		if (record == null || code.equals("")) return false;
		StringBuilder hex = new StringBuilder();
		for (byte b : record.getBytes())
			hex.append(String.format("%02x", b));
		String name = record.getDeviceName();
		return hex.toString().contains(code.replace("-", "")) || (name != null && name.toLowerCase(Locale.ROOT).contains(code));
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		if (!isCompanyBeacon(result.getScanRecord())) return;
		synchronized (this) {
			// Removed first, so the order stays that of the last sighting.
			beacons.remove(result.getDevice().getAddress());
			beacons.put(result.getDevice().getAddress(), new long[] {result.getRssi(), System.currentTimeMillis()});
		}
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		for (ScanResult r : results)
			onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
	}

	/**
	 * One " Beacon:address,rssi" part per company beacon seen lately, the latest sighting last;
	 * "" when none.
	 */
	public synchronized String getMessage(){
		String msg = "";
		long since = System.currentTimeMillis() - SEEN_SECS*1000L;
		for (String address : beacons.keySet())
			if (beacons.get(address)[1] >= since)
				msg += BEACON_TEMPLATE.replace("_ADDR_", address).replace("_RSSI_", Long.toString(beacons.get(address)[0]));
		return msg;
	}
}
