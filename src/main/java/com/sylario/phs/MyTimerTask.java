/*
 * One TimerTask class drives three countdowns for the service, chosen by the timerType string: the
 * pre-alarm countdown, the repeated alarm sending, and the absence countdown. Each run is one
 * tick, and the task's progress lives in its own fields (counter, sendRun, total_secs,
 * first_loop). Every tick returns at once while TwiceTouchService.RUNNING is false. Each branch
 * hands over to the service when its count runs out: startAlarmSend, stopEmergency, or
 * startEmergency with the absence type.
 */
package com.sylario.phs;

import android.content.Context;
import android.os.Vibrator;

import java.util.TimerTask;

public class MyTimerTask extends TimerTask {
	private int total_secs;
	private String timerType;
	private TwiceTouchService tt;
	private int counter;
	private int alarmType;
	private boolean first_loop;
	private int sendRun;
	private int absence_durations_min;

	public MyTimerTask(TwiceTouchService tt, String timerType, int counter, int alarmType) {
		this.absence_durations_min = 0;
		this.total_secs = 0;
		this.timerType = timerType;
		this.tt = tt;
		this.counter = counter;
		this.alarmType = alarmType;
		this.first_loop = true;
		this.sendRun = 1;
		
		// The absence length comes from the setting in minutes; for example, 5 gives total_secs
		// 300.
		this.absence_durations_min = SettingManager.getInt("absence_duration_mins", tt);
		this.total_secs = absence_durations_min * 60;
	}

	@Override
	public void run() {
		if (TwiceTouchService.RUNNING == false) return;
		
		// The counter is shown before it is decremented, so the sending starts on the tick that
		// shows 0. With counter 2 the ticks show 2, 1 and 0, and the third tick takes counter to
		// -1 and calls startAlarmSend.
		if (timerType.equals("AlarmCountdown")){
            tt.requestForeground();
			
			if (
				SettingManager.getBoolean("sound_prealarm", tt.getApplicationContext())
			){
				Vibrator v = (Vibrator) tt.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
				// Vibration repeats on every tick, but the pre-alarm bip is set only on the first
				// tick.
				if (first_loop) tt.setBip(TwiceTouch.Bip.PREALARM);
			}
			
			try { tt.setTextNotes(counter + " " + tt.getString(R.string.sendcancel)); } catch (Exception e){}
			
			counter--; first_loop = false;
			if (counter < 0){
				tt.setBip(TwiceTouch.Bip.NONE);
				try { tt.setTextNotes(tt.getString(R.string.send)); } catch (Exception e){}
				tt.startAlarmSend(alarmType);
			}
			
		} else if (timerType.equals("AlarmSend")){
			try {
				// An SMS goes out only while sms_limit is 0 (unlimited) or not below the run
				// number. With a limit of 2, runs 1 and 2 may send SMS, and from run 3 on only
				// GPRS is used.
				boolean sms = SettingManager.getBoolean("send_mode_sms", tt) == true && (SettingManager.getInt("sms_limit", tt) == 0 || SettingManager.getInt("sms_limit", tt) >= this.sendRun);
				boolean gprs = SettingManager.getBoolean("send_mode_gprs", tt) == true;
				// When send_secs is 0 or no channel is allowed, nothing is sent and the note shows
				// sendRun-1 as the elapsed minutes.
				if ((sms || gprs) && SettingManager.getInt("send_secs", tt) > 0){
					boolean send_ok = tt.sendAlarms(alarmType, sms, gprs);
					if (send_ok){
						tt.setTextNotes(tt.getString(R.string.sent) + " (" + sendRun + ")...");
					} else {
						tt.setTextNotes(tt.getString(R.string.senderror) + " (" + sendRun + ")...");
					}
				} else {
					tt.setTextNotes(tt.getString(R.string.alarm_running) + " (" + (sendRun-1) + " " + tt.getString(R.string.minute) + ")");
				}
			} catch (Exception e){}
			
			// An exception from the settings or the sending is swallowed above, so the run count
			// still advances.
			sendRun++;
			// In this mode, counter is the number of send runs. With counter 3, runs sendRun = 1, 2, 3
			// happen, and the emergency stops after the third.
			if (sendRun > counter){
				// With phs_on set, the service is told the monitoring can be resumed from the
				// notification before the emergency stops.
				if (SettingManager.getBoolean("phs_on", tt)) {
					tt.setResumablePHSByNotification(true);
				}
				
				tt.setTextNotes("");
				tt.stopEmergency();
			}
			
		} else if (timerType.equals("AbsenceCountdown")){
			// Decrementing before formatting makes the first tick already show one second less:
			// 300 becomes 299, shown as "04:59". The hour form appears only from 3600 up; 3725
			// shows "01:02:05".
			total_secs--;
			
			int seconds = total_secs % 60;
			int minutes = (total_secs / 60) % 60;
			int hours = total_secs / 3600;
			
			if (hours > 0){
				String text = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
				tt.setAbsenceCounter(text);
			} else {
				String text = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
				tt.setAbsenceCounter(text);
			}
			
			// The tick that reaches 0 shows "00:00", switches the main switch off and starts the
			// absence emergency.
			if (total_secs <= 0){
				tt.setMainSwitchOFF();
				tt.startEmergency(TwiceTouchService.ALARM_TYPE_ABSENCE);
			}
		}
		
	}
}
