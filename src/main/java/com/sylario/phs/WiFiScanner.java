package com.sylario.phs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the access points of the last Wi-Fi scan, whoever asked for it. During an alarm it asks
 * for a scan every secs seconds, and getMessage lists them for the TCP alarm line.
 */
public class WiFiScanner extends BroadcastReceiver {

	private static final String AP_TEMPLATE = " Wifi:_BSSID_,_LEVEL_";
	private TwiceTouchService tts;
	private WifiManager wifiManager;
	private Timer timer;
	private List<ScanResult> results;

	public WiFiScanner(TwiceTouchService tts){
		this.tts = tts;
		this.timer = null;
		this.results = new ArrayList<ScanResult>();
		wifiManager = (WifiManager) tts.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		tts.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/**
	 * The first scan is asked for at once, then every secs seconds until stopAlarm.
	 */
	public synchronized void searchForAlarm(int secs){
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try{wifiManager.startScan();}
				catch(Exception e){}
			}
		}, 0, secs*1000L);
	}

	public synchronized void stopAlarm(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public synchronized void stopAll(){
		stopAlarm();
		try{tts.unregisterReceiver(this);}
		catch(Exception e){}
		results.clear();
	}

	/**
	 * One " Wifi:BSSID,level" part per access point, level in dBm; "" when none was seen.
	 */
	public synchronized String getMessage(){
		String msg = "";
		for (ScanResult r : results)
			msg += AP_TEMPLATE.replace("_BSSID_", r.BSSID).replace("_LEVEL_", Integer.toString(r.level));
		return msg;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		List<ScanResult> list = null;
		// Without the location permission the results are refused, and the last ones stay.
		try{list = wifiManager.getScanResults();}
		catch(SecurityException e){}
		if (list == null) return;
		synchronized (this) {
			results = new ArrayList<ScanResult>(list);
		}
	}
}
