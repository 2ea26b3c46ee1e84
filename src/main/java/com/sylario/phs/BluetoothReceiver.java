package com.sylario.phs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * External man-down device (phs_type ext): the paired Bluetooth device, read as a serial (RFCOMM)
 * line stream. Every line shows the device is alive. A line "MOVE" reports movement and a line
 * "STILL" no movement; a coordinates line feeds the GPS. No connection within startWaitSecs, or no
 * line for disconnectSecs, starts the disconnection alarm. A lost link is retried until then.
 * From a STILL report, no MOVE for alarmSecs starts the no-movement alarm; the panel follows the
 * reports as for the internal detector.
 */
public class BluetoothReceiver {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int RETRY_SECS = 2;
	// The 24-character form GPSLocator.parseCoordsPHS reads; M or X stand for missing digits.
	private static final String COORDS_PATTERN = "[0-9MX.]{9},[NS],[0-9MX.]{10},[EW]";
	private TwiceTouchService tts;
	private Handler handler;
	private Timer timer;
	private Thread thread;
	private BluetoothSocket socket;
	private volatile boolean running;
	private volatile long deadline;
	private int disconnectSecs;
	private int alarmSecs;
	// When the current no-movement report began; 0 while the device moves.
	private volatile long stillSince;

	public BluetoothReceiver(TwiceTouchService tts){
		this.tts = tts;
		this.handler = new Handler(Looper.getMainLooper());
		this.running = false;
	}

	/**
	 * Calls while running keep the connection and only take the new disconnection time.
	 */
	public synchronized void Start(boolean auto, int startWaitSecs, int disconnectSecs, int alarmSecs){
		this.disconnectSecs = disconnectSecs;
		this.alarmSecs = alarmSecs;
		if (running) return;
		running = true;
		stillSince = 0;
		deadline = System.currentTimeMillis() + startWaitSecs*1000L;
		setStatus(R.string.phs_status_no_movement);

		if (!auto && SettingManager.getBoolean("phs_start", tts.getApplicationContext())){
			new Thread(new Runnable() {
				public void run() {
					tts.sendAlarms(TwiceTouchService.ACTION_PHS_START);
				}
			} ).start();
		}

		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				if (now > deadline){
					// Fires once; the emergency stops this receiver through stopPHS.
					cancel();
					tts.startEmergency(TwiceTouchService.ALARM_TYPE_PHS_DISCONNECT);
				} else if (stillSince > 0){
					int seconds = (int)((now - stillSince) / 1000);
					setSeconds(seconds);
					if (seconds >= alarmSecs){
						cancel();
						tts.startEmergency(TwiceTouchService.ALARM_TYPE_PHS_NOMOV);
					}
				}
			}
		}, 1000, 1000);

		thread = new Thread(new Runnable() {
			public void run() {
				read();
			}
		});
		thread.start();
	}

	public void Stop(boolean stopByUser){
		synchronized (this){
			running = false;
			if (timer != null){
				timer.cancel();
				timer = null;
			}
			if (thread != null){
				thread.interrupt();
				thread = null;
			}
			close();
		}

		if (stopByUser && SettingManager.getBoolean("phs_stop", tts.getApplicationContext())){
			new Thread(new Runnable() {
				public void run() {
					tts.sendAlarms(TwiceTouchService.ACTION_PHS_END);
				}
			} ).start();
		}
	}

	private void read(){
		while (running){
			try {
				BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next().createRfcommSocketToServiceRecord(SPP_UUID);
				synchronized (this){
					if (!running) return;
					socket = s;
				}
				s.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
				alive();
				String line;
				while (running && (line = reader.readLine()) != null){
					alive();
					line = line.trim();
					if (line.equals("MOVE")){
						stillSince = 0;
						setSeconds(0);
						setStatus(R.string.phs_status_movement);
					} else if (line.equals("STILL")){
						if (stillSince == 0) stillSince = System.currentTimeMillis();
						setStatus(R.string.phs_status_no_movement);
					} else if (line.matches(COORDS_PATTERN)) tts.gps.setCoordsPHS(line);
				}
			} catch (Exception e){
				// no adapter, no paired device, or the link failed
			}
			close();
			try {
				Thread.sleep(RETRY_SECS*1000);
			} catch (InterruptedException e){
				return;
			}
		}
	}

	private void alive(){
		deadline = System.currentTimeMillis() + disconnectSecs*1000L;
	}

	private synchronized void close(){
		if (socket != null){
			try {
				socket.close();
			} catch (IOException e){}
			socket = null;
		}
	}

	// The status views belong to the activity, so they are set on the main thread.
	private void setSeconds(final int seconds){
		handler.post(new Runnable() {
			public void run() {
				tts.setPHSStatusView(seconds);
			}
		});
	}

	private void setStatus(final int text){
		handler.post(new Runnable() {
			public void run() {
				try {
					tts.setPHSStatusText(tts.getString(text));
				} catch (Exception e){}
			}
		});
	}
}
