/*
 * Watches the accelerometer for lack of movement and raises the no-movement emergency. Each
 * reading's squared magnitude is compared with a threshold from phs_shake_force. From the first
 * still reading, a delayed Handler callback is posted for phs_alarm_secs, and any reading above
 * the threshold cancels it. If the callback runs, it sends a token-tagged PendingIntent broadcast
 * back to this receiver, whose onReceive starts the emergency. Peaks above the warning threshold
 * go into a rolling list, which evaluateAccPeak reduces to a level of 0, 1 or 2 for alarm
 * messages. Nearly all state is static and shared by every instance. start calls stop first, and
 * it registers only while mSensorManager is null.
 */
package com.sylario.phs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class PHSShakeReceiver extends BroadcastReceiver {
    
    /**
     * The _ACC_DNG_ placeholder is replaced by the peak level in getMessage and getSMSMessage.
     */
    private static final String PHS_MESSAGE_TEMPLATE = " AccDng:_ACC_DNG_";

    /**
     * Both thresholds hold squared acceleration, (m/s²)², so they can be compared with the sum of
     * squared components without a square root. start overwrites these defaults from settings.
     */
    public static double danger_threshold = 350;
    public static double warning_threshold = 180;
    
	private static TwiceTouchService tts;

    private static SensorManager mSensorManager;
    
    private static PendingIntent phsshakePI;
    
    private static final String EXTRA_TOKEN = "token";
    /**
     * onReceive rejects any intent whose extra does not match this value. A missing extra reads as
     * 0, which is why the constructor loops until the token is nonzero.
     */
    private static long phsshakeToken;
    
    private static int phs_shake_force;
    private static int phs_alarm_secs;
    private static Handler handler;
	private static Runnable runnable;

	public static final int ACC_NORMAL = 0;
	public static final int ACC_WARNING = 1;
	public static final int ACC_DANGER = 2;

	public static ArrayList<HashMap> acc_peak_list = new ArrayList<HashMap>();

	public static final long INTERVAL_BEFORE_ALARM = 10;
    
    PHSShakeReceiver(TwiceTouchService parent_tts) {
        tts = parent_tts;
        phs_shake_force = 1000;
    	long token = 0;
    	SecureRandom random = new SecureRandom();
    	while (token == 0) {
    		token = random.nextLong();
    	}
    	phsshakeToken = token;
    	Intent i = new Intent("PHSShakeReceiver");
    	i.setPackage(tts.getPackageName());
    	i.putExtra(EXTRA_TOKEN, phsshakeToken);
    	// FLAG_UPDATE_CURRENT puts the new token into the extras of an existing matching
    	// PendingIntent. Building another instance therefore keeps the static token and the
    	// broadcast in step.
    	phsshakePI = PendingIntent.getBroadcast(tts, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    public void start(boolean skipStartAlarm, int _phs_shake_force, int _phs_alarm_secs) {
    	stop(false);
    	
    	// Settings are percent of g, then squared. For example, 150 gives (1.5 × 9.80665)² ≈
    	// 216.4.
    	warning_threshold = Math.pow(SettingManager.getInt("phs_warning_shake_force", tts) / 100.0 * SensorManager.GRAVITY_EARTH, 2);
    	danger_threshold = Math.pow(SettingManager.getInt("phs_danger_shake_force", tts) / 100.0 * SensorManager.GRAVITY_EARTH, 2);
    	
    	// A fresh list per start keeps peaks from an earlier session out of the evaluation.
    	acc_peak_list = new ArrayList<HashMap>();
    	
    	phs_shake_force = _phs_shake_force;
    	phs_alarm_secs = _phs_alarm_secs;
    	
    	// Nothing is registered unless phs_alarm_secs is above 1 and the shake force is positive.
    	// In that case the detector stays off, even though the thresholds and fields were updated.
    	if (tts != null && mSensorManager == null && phs_alarm_secs > 1 && _phs_shake_force > 0){    
    		tts.registerReceiver(this, new IntentFilter("PHSShakeReceiver"));
    		mSensorManager = (SensorManager) tts.getSystemService(Context.SENSOR_SERVICE);        
    		// stopped is cleared before the listener is registered, so the first readings already
    		// count.
    		mSensorListener.start();
    		mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    		
	        // The start notice is sent on its own thread, so start returns without waiting for
	        // sendAlarms.
	        if (skipStartAlarm == false && SettingManager.getBoolean("phs_start", tts.getApplicationContext())){
	            new Thread(new Runnable() {
                    public void run() {
    	            	tts.sendAlarms(TwiceTouchService.ACTION_PHS_START);
                    }
                } ).start();
	        }
    	}
    }
    
    public void stop(boolean sendAlarm) {
    	if (mSensorManager != null){
    		// The receiver is unregistered only inside this check, because it is registered only
    		// together with the sensor listener. Android throws IllegalArgumentException when a
    		// receiver that is not registered is unregistered.
    		tts.unregisterReceiver(this); 
    		mSensorManager.unregisterListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    		mSensorManager = null;
    	}
    	
    	// cancel runs even when nothing was registered. It blocks further readings, removes any
    	// pending alarm callback and resets the start of the still period.
    	mSensorListener.cancel();
    	
    	if (sendAlarm && SettingManager.getBoolean("phs_stop", tts.getApplicationContext())){
    		new Thread(new Runnable() {
                public void run() {
                	tts.sendAlarms(TwiceTouchService.ACTION_PHS_END);
                }
            } ).start();
	    }
    	
    	try {
    		tts.setTextNotes("");
    	} catch (Exception e){
    		e.fillInStackTrace();
    	}
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent == null || intent.getLongExtra(EXTRA_TOKEN, 0) != phsshakeToken) {
				return;
			}
			
			// push the status view up to the alarm threshold before starting the emergency
			int phsalarmsecs = SettingManager.getInt("phs_alarm_secs", tts);
            // The status view is raised to the full alarm time if it lags behind; for example, it
            // shows 28 and the setting is 30, so it is set to 30.
            int secondsAlreadyPassedFromStoppedPath = tts.getPHSStatusViewSeconds();
			if (secondsAlreadyPassedFromStoppedPath < phsalarmsecs){
				tts.setPHSStatusView(phsalarmsecs);
			}
			tts.startEmergency(TwiceTouchService.ALARM_TYPE_PHS_NOMOV);
			
		} catch (Exception e){}
	}
	
	private static final MySensorEventListener mSensorListener = new MySensorEventListener();
	private static class MySensorEventListener implements SensorEventListener {
		
		private static long lastTimestamp = 0;
		/**
		 * The status text changes at most once per 2000 ms. The exception is a switch from "no
		 * movement" to "movement", which shows at once through text_movement.
		 */
		private static long gap = 2000;
		private static long lastDisplay = 0;
		private static boolean text_movement = false;
		private static boolean stopped = false;
		
		public void start(){
			stopped = false;
		}
	
		public void cancel(){
			stopped = true;
			if (handler != null){
				handler.removeCallbacks(runnable);
				handler = null;
			}
			first_no_moving = 0;
		}

		/**
		 * Removing the callback cancels the pending alarm, and resetting first_no_moving restarts
		 * the stillness count from the next still reading.
		 */
		private void isMoving(long now){
			if (handler != null){
				handler.removeCallbacks(runnable);
				handler = null;
			}
		    if (
		    	(now > lastDisplay + gap || text_movement == false)
		    	&&
		    	tts != null
		    ){
				try {
					tts.setPHSStatusText(tts.getString(R.string.phs_status_movement));
					text_movement = true;
				} catch (Exception e){}
				lastDisplay = now;
			}
			first_no_moving = 0;
		}
		
		private void isNotMoving(long now){
			if (first_no_moving == 0){
				first_no_moving = System.currentTimeMillis();
			}
		    
			int secondsElapsed = (int)((System.currentTimeMillis() - first_no_moving) / 1000);
			
			// Readings arrive many times per second, so the view is updated only when the
			// whole-second count changes.
			if (seconds_elapsed != secondsElapsed){
				seconds_elapsed = secondsElapsed;
				tts.setPHSStatusView(seconds_elapsed);
			}
		    
			if (now > lastDisplay + gap && tts != null){
				try {
					tts.setPHSStatusText(tts.getString(R.string.phs_status_no_movement));
					text_movement = false;
				} catch (Exception e){}
				lastDisplay = now;
			}

			// Only one callback is posted per still period, timed from the first still reading;
			// later still readings do not push it back. new Handler() binds to the calling
			// thread's looper. Sensor events registered without a handler arrive on the main
			// thread.
			if (handler == null){
				handler = new Handler();
				runnable = new Runnable() {
					public void run() {
						try {
							phsshakePI.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				};
				handler.postDelayed(runnable, phs_alarm_secs *1000);
			}
	    }

	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	
	    public void onSensorChanged(SensorEvent event) {
	        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && ! stopped) {
	        	// At rest, gravity alone gives about 9.80665² ≈ 96.2. So phs_shake_force must be
	        	// above 100 for a phone at rest to count as still; with 120 the threshold is about
	        	// 138.5.
	        	double shake_threshold = Math.pow(phs_shake_force / 100.0 * SensorManager.GRAVITY_EARTH, 2);
	        	double squareOfAcc = (double) (event.values[0] * event.values[0]) + (double) (event.values[1] * event.values[1]) + (double) (event.values[2] * event.values[2]);
	            long now = System.currentTimeMillis();
	            
	            // lastTimestamp moves only when a reading is accepted, so readings stay at least
	            // 50 ms apart.
	            if (now - lastTimestamp < 50){
	            	return; // ignore readings closer than 50 ms to the previous one
	            }
	            
	            if (squareOfAcc > shake_threshold) {
	            	isMoving(now);
	            } else {
	            	isNotMoving(now);
	            }
	    		lastTimestamp = now;

	    		if (squareOfAcc > warning_threshold) {
	    			HashMap<String, Object> hm = new HashMap<String, Object>();
		    	    hm.put("acc_value", squareOfAcc);
		    	    hm.put("time", now);
		    	    acc_peak_list.add(hm);
		    	}
	            
	            // Up to 20 times per reading, the oldest peak is dropped if it is older than
	            // phs_alarm_secs plus INTERVAL_BEFORE_ALARM seconds. With 30 s, peaks older than
	            // 40 s are dropped.
	            for (int i=0;i<20;i++){
	            	if (acc_peak_list.isEmpty() == false){
	            		if ((Long) acc_peak_list.get(0).get("time") < now - phs_alarm_secs*1000 - INTERVAL_BEFORE_ALARM * 1000){
	            			acc_peak_list.remove(0);
			    	    }
	            	} else {
	            		break;
	            	}
	            }
	            
		    	return;
	        }
	    }
	}
	
	/**
	 * Returns DANGER as soon as any peak exceeds the danger threshold, WARNING if any exceeds only
	 * the warning threshold, and NORMAL for an empty list.
	 */
	public static int evaluateAccPeak() {
		boolean warning = false;
		for (HashMap hm: acc_peak_list){
    	    if ((Double) hm.get("acc_value") > danger_threshold){
    	    	return ACC_DANGER;
    	    }
    	    if ((Double) hm.get("acc_value") > warning_threshold){
    	    	warning = true;
    	    }
		}
		if (warning){
			return ACC_WARNING;
		}
		return ACC_NORMAL;
	}
	
	public static String getMessage() {
		String result = PHS_MESSAGE_TEMPLATE;
		result = result.replace("_ACC_DNG_", "" + evaluateAccPeak());
		return result;
	}
	
	public static String getSMSMessage(String message) {
		int acc_danger = evaluateAccPeak();
		String result = message;
		// With no service set, the numeric level goes in; otherwise it is replaced by the matching
		// localized string.
		if (tts == null){
			return message.replace("_ACC_DNG_", "" + acc_danger);
		} else {
			switch (acc_danger){
				case PHSShakeReceiver.ACC_NORMAL:
					result = message.replace("_ACC_DNG_", tts.getString(R.string.acceleration_danger_value_0));
					break;
				case PHSShakeReceiver.ACC_WARNING:
					result = message.replace("_ACC_DNG_", tts.getString(R.string.acceleration_danger_value_1));
					break;
				case PHSShakeReceiver.ACC_DANGER:
					result = message.replace("_ACC_DNG_", tts.getString(R.string.acceleration_danger_value_2));
					break;
				default:
					result = message.replace("_ACC_DNG_", "N/A");
					break;
			}
		}
		return result;
	}
	
    /**
     * These are shared with the listener; 0 in first_no_moving means no still period has started.
     */
    private static long first_no_moving = 0;
    private static int seconds_elapsed = 0;

}
