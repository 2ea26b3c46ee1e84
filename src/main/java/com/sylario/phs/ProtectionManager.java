/*
 * Runs the out-of-field protection mode. setON stops any emergency, disables the alarm controls,
 * sends an SMS notice, and then counts protection_secs down once per second on a Timer, with
 * vibration and a beep when the count reaches the warning value. When the count expires, the
 * "outfield" setting is cleared and the service reapplies its settings on the main thread. setOFF
 * cancels the Timer, sends a "back in field" SMS and re-enables the controls. inProtection guards
 * both methods, so a repeated call does nothing.
 */
package com.sylario.phs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class ProtectionManager {
    
	/**
	 * The _TIME_, _TZ_ and _PROTECTION_SECS_ placeholders are filled in by sendProtectionOn.
	 */
	private static final String PROTECTION_START_TEMPLATE = "Utente fuori campo _TIME__TZ_ Scadenza: _PROTECTION_SECS_";
	/**
	 * Upper limit, in seconds, on the warning beep length.
	 */
	private static final int ALARM_DURATION = 10;
	private static final String PROTECTION_STOP_TEMPLATE = "Utente rientrato in campo _TIME__TZ_";
	private TwiceTouchService tts;
	private Timer timer = null;
	private boolean inProtection = false;
	private int countdown;
	private int warning;
    
    public ProtectionManager(TwiceTouchService tt) {
    	tts = tt;
    }
    
    public void setON(int protection_secs, int protection_warning_secs) {
    	// A call while protection is already on is ignored, so the countdown never restarts.
    	// Values with protection_secs of 0 or less, or a negative warning, are ignored too.
    	if (! inProtection && protection_secs > 0 && protection_warning_secs >= 0){
    		inProtection = true;
    		countdown = protection_secs;
    		warning = protection_warning_secs;
    		
    		tts.stopEmergency();
    		setAlarmsOff();
    		sendProtectionOn(countdown);
    		
    		if (timer != null) timer.cancel();
    		timer = new Timer();
    		// The first tick comes at once and shows protection_secs. With 60, the ticks show 60
    		// down to 0, and on the 61st tick countdown becomes -1 and protection expires.
    		timer.scheduleAtFixedRate(
	            new TimerTask() {
	                @Override
	                public void run() {
	                	try {
							// The warning fires once, on the tick where the count equals it. With
							// warning 0 it comes on the last tick; a warning above protection_secs
							// never fires.
							if (countdown == warning) {
								tts.requestForeground();
								
								Vibrator v = (Vibrator) tts.getSystemService(Context.VIBRATOR_SERVICE);
								v.vibrate(1000);

								// With warning 30, 30-10-1 is not negative, so the beep lasts 10
								// s. With warning 5 the result is negative, so the beep lasts 5-1
								// = 4 s.
								int beep_secs = warning - ALARM_DURATION - 1 < 0 ? warning - 1 : ALARM_DURATION;
								beep(1000, beep_secs * 1000);
							}
							tts.setTextNotes(tts.getString(R.string.outfield_string) + " (" + countdown + ")");
						} catch (Exception e) {
						}
	                	
	                	countdown--;
	                	
		    			if (countdown < 0){
		    				// This cancels only the TimerTask. inProtection stays true until
		    				// applySettings reaches setOFF, which also cancels the Timer.
		    				cancel();
		    				
		    				//uscita da modalità protezione automatica allo scadere della prot duration
		    		        SettingManager.setBoolean("outfield", false, tts);
		    		        // On the main thread, applySettings ends protection through setOFF and
		    		        // brings back everything it switched off.
		    		        new Handler(Looper.getMainLooper()).post(new Runnable() {
		    		        	public void run() {
		    		        		if (TwiceTouchService.RUNNING) tts.applySettings();
		    		        	}
		    		        });
	                	}
	                }
	            },
	            0,
	            1000
    		);
    	}
    }
    
    public void setOFF() {
    	if (! inProtection) return;
    	
    	if (timer != null){
    		timer.cancel();
    		timer = null;
    	}
    
    	try {
			tts.setTextNotes("");
		} catch (Exception e) {
		}
	    
		sendProtectionOff();
        setAlarmOn();
        
        inProtection = false;
    }
    
    private void setAlarmsOff(){
	    try {
			tts.setBtnAlarmState(false);
		} catch (Exception e) {
		}
	    // A running absence countdown is switched off before the main switch is disabled.
	    if (tts.isAbsenceTimerON()) tts.setMainSwitchOFF();
		tts.setMainSwitchEnabled(false);

    }
    
    private void setAlarmOn(){
    	try {
			tts.setBtnAlarmState(true);
		} catch (Exception e) {
		}
		// Man down is restarted by applySettings, which calls setOFF, so its start message goes once.
		tts.setMainSwitchEnabled(true);
    }
    
    /**
     * Returns true if the SMS was accepted for at least one of the numbers read from send_number.
     */
    private boolean sendProtectionOn(int protection_secs) {
    	boolean ok = false;

    	String message = PROTECTION_START_TEMPLATE.replace(
			"_TIME_", tts.getTimeStringNow(null)
		).replace(
			"_TZ_", tts.getTimezoneString()
		).replace(
			"_PROTECTION_SECS_", Integer.toString(protection_secs)
		);

	    String[] send_numbers = SettingManager.getStringArray("send_number", 2, tts.getApplicationContext());
	    for (int i=0; i<send_numbers.length; i++){
	    	if (tts.sms.send(message, send_numbers[i]) == true) ok = true;
	    }
    	return ok;
    }
    
	/**
	 * Same sending rule as sendProtectionOn, with the return message, which has no expiry.
	 */
	private boolean sendProtectionOff() {
	    boolean ok = false;
	    String message = PROTECTION_STOP_TEMPLATE.replace(
			"_TIME_", tts.getTimeStringNow(null)
		).replace(
			"_TZ_", tts.getTimezoneString()
		);

	    String[] send_numbers = SettingManager.getStringArray("send_number", 2, tts.getApplicationContext());
	    for (int i=0; i<send_numbers.length; i++){
	    	if (tts.sms.send(message, send_numbers[i]) == true) ok = true;
	    }
		return ok;
	}
	
    /**
     * The bip starts after alarmwait_ms and stops duration_ms later, when the second run cancels
     * timer2. For example, (1000, 10000) gives a bip from 1 s to 11 s.
     */
    private void beep(int alarmwait_ms, int duration_ms){
		final Timer timer2 = new Timer();
		timer2.schedule(
	    new TimerTask() {
	    		boolean first_execution = true;
                @Override
                public void run() {
                	if (first_execution){
                		tts.setBip(TwiceTouch.Bip.PREALARM);
                		first_execution = false;
                	} else {
                		tts.setBip(TwiceTouch.Bip.NONE);
                		timer2.cancel();
                		this.cancel();
                	}
                }
	    }, alarmwait_ms, duration_ms);
    }
}
