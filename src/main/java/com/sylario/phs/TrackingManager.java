package com.sylario.phs;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracking: the GPS searches every tracking_secs, and at the same rate the last position is
 * collected. Each batch of tracking_send positions goes to tracking_IP_1 over TCP or to
 * tracking_number_1 by SMS, in the order tracking_order gives ("gprs" or "sms"), the other way
 * being the fallback. tracking_buffer holds how full the batch is, in percent.
 */
public class TrackingManager {

	private static final String SMS_CODE = "TRACKING";
	private TwiceTouchService tts;
	private Timer timer;
	private ArrayList<String> positions;
	private String date;
	private int sent;

	public TrackingManager(TwiceTouchService tts){
		this.tts = tts;
		this.timer = null;
		this.positions = new ArrayList<String>();
		this.date = null;
		this.sent = 0;
	}

	/**
	 * Starts tracking, or applies new settings to a running one, keeping its start date, count
	 * and collected positions. Without a positive interval or any destination it stops tracking
	 * and returns false.
	 */
	public synchronized boolean setTrackingOn(){
		int secs = 0;
		try{secs = SettingManager.getInt("tracking_secs", tts);}
		catch(Exception e){}
		if (secs <= 0 || (SettingManager.getString("tracking_IP_1", tts).equals("") && SettingManager.getString("tracking_number_1", tts).equals(""))) {
			setTrackingOff();
			return false;
		}
		if (date == null) {
			date = tts.getTimeStringNow("dd/MM/yyyy HH:mm:ss");
			sent = 0;
		}
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				collect();
			}
		}, secs*1000L, secs*1000L);
		tts.gps.setTracking(secs);
		return true;
	}

	public synchronized void setTrackingOff(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (tts.gps != null) tts.gps.setTracking(0);
		positions.clear();
		setBuffer();
		date = null;
	}

	/**
	 * "date" is the start, dd/MM/yyyy HH:mm:ss as the widgets parse it, and "sent" the number of
	 * batches sent; both null while tracking is off.
	 */
	public synchronized HashMap<String, String> getInfos(){
		HashMap<String, String> infos = new HashMap<String, String>();
		infos.put("date", date);
		infos.put("sent", date == null ? null : Integer.toString(sent));
		return infos;
	}

	/**
	 * Runs on the timer thread. Nothing is collected before the first fix. A batch that could
	 * not be sent stays and goes out with the next one.
	 */
	private void collect(){
		String[] batch;
		synchronized (this) {
			if (date == null || tts.gps.location() == null) return;
			positions.add(tts.gps.getMessage());
			setBuffer();
			if (positions.size() < getSendCount()) return;
			batch = positions.toArray(new String[positions.size()]);
		}
		// Sent outside the lock, so the main thread never waits on the network.
		if (!send(batch)) return;
		synchronized (this) {
			if (date == null) return;
			positions.subList(0, Math.min(batch.length, positions.size())).clear();
			sent++;
			setBuffer();
		}
		tts.updateWidgetTracking();
	}

	private boolean send(String[] batch){
		boolean sms_first = SettingManager.getString("tracking_order", tts).equals("sms");
		if (sms_first && sendSMS()) return true;
		String ip = SettingManager.getString("tracking_IP_1", tts);
		if (!ip.equals("") && tts.sms.sendTrackingInternet(batch, ip, SettingManager.getString("tracking_port_1", tts))) return true;
		return !sms_first && sendSMS();
	}

	// The position SMS holds the current position only, not the whole batch.
	private boolean sendSMS(){
		String number = SettingManager.getString("tracking_number_1", tts);
		if (number.equals("")) return false;
		tts.gps.SendGPS(SMS_CODE, number);
		return true;
	}

	private int getSendCount(){
		int n = 1;
		try{n = SettingManager.getInt("tracking_send", tts);}
		catch(Exception e){}
		return n > 0 ? n : 1;
	}

	// Capped at 100 while unsent batches pile up.
	private void setBuffer(){
		float percent = Math.min(100f, positions.size()*100f/getSendCount());
		PreferenceManager.getDefaultSharedPreferences(tts.getApplicationContext()).edit().putFloat("tracking_buffer", percent).commit();
	}
}
