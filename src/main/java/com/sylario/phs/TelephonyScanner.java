/*
 * Tracks GSM signal strength from the telephony service. While checking is on, a level of 0 starts
 * a 20-second timer; if it is still the current timer, an insistent notification is posted and
 * NO_GSM is broadcast. A later positive level cancels the timer and the notification and
 * broadcasts RESTORED_GSM. level is updated on every change, even when checking is off.
 */
package com.sylario.phs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class TelephonyScanner extends PhoneStateListener{ 
	
	private TelephonyManager telephonyManager;
	private NotificationManager mNotificationManager;
	private TwiceTouchService tts;
	private boolean checkON;
	private int level;
	private static final int ID = 1000;
	private static final int NOGSM_DURATION = 20; //duration measure of times are all in seconds
	private Timer timer;
	public static final String NO_GSM_NOTIFICATION_BROADCAST = "NO_GSM";
	public static final String RESTORED_GSM_NOTIFICATION_BROADCAST = "RESTORED_GSM";
	
	public TelephonyScanner(TwiceTouchService tts){
		this.tts=tts;
		checkON=false;
		level = 0;
		timer = null;
		telephonyManager = (TelephonyManager) tts.getSystemService(Context.TELEPHONY_SERVICE);
		mNotificationManager=  (NotificationManager) tts.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public int level()
	{
		return level;
	}

	public void startCheck()
	{
		checkON=true;
	}

	/**
	 * Always cancels the notification and broadcasts RESTORED_GSM, even if no outage was seen.
	 */
	public synchronized void stopCheck()
	{
		checkON=false;
		notificationCancel();
		if (timer != null) {
			timer.cancel();
			timer =null;
		}
	}

	public void stopAll(){
		telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
		stopCheck();
	}

	@Override
	public synchronized void onSignalStrengthsChanged(SignalStrength ss) {
	    super.onSignalStrengthsChanged(ss);
	    // getGsmSignalStrength reports 0–31, or 99 when unknown; 99 counts as positive here.
	    level = ss.getGsmSignalStrength();
	    if (checkON)
	    {
	    	// After the timer fires, the field stays set, so further zero readings start no new
	    	// timer, and the next positive reading still clears the notification.
	    	if (level > 0 && timer != null)
	    	{
    			timer.cancel();
    			timer =null;
    			notificationCancel();
	    	}
	    	if (level == 0 && timer == null)
	    	{
	    		final Timer outage = timer = new Timer();
	    		timer.schedule(new TimerTask() {  
	                @Override  
	                public void run() { 
	                	// Posted only while this outage's timer is still the current one (not cancelled).
	                	synchronized (TelephonyScanner.this) {
	                		if (timer == outage) notification(true); //genera notifica (nogsm=true)
	                	}
                		outage.cancel(); 

	                }  
	            }, NOGSM_DURATION*1000); 
	    	}
	    }
	}
	
	/**
	 * Both cases use ID 1000, so a new notification replaces the old one. Only nogsm adds
	 * FLAG_INSISTENT, which repeats the sound until the notification is cancelled, and sends the
	 * broadcast.
	 */
	public void notification (boolean nogsm)
	{
		String NotifiSoundLink = "android.resource://"+tts.getPackageName()+"/"+R.raw.anomaly;
		long when = System.currentTimeMillis();
		CharSequence contentTitle=tts.getText(R.string.app_name);
		CharSequence contentText=tts.getText(R.string.nogsm);
		CharSequence tickerText= contentTitle + ": " + contentText;
		
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(tts.getApplicationContext(), "twicetouch_channel")
						.setTicker(tickerText)
						.setSmallIcon(R.drawable.icontwicetouchwhite)
						.setContentTitle(contentTitle)
						.setAutoCancel(false)
						.setOngoing(true)
						.setContentText(contentText)
						.setSound(Uri.parse(NotifiSoundLink))
						.setVibrate(new long[] {0, 500, 200, 500,});
		Notification myNotification= mBuilder.build();
		
		
		if (nogsm){myNotification.flags|=Notification.FLAG_INSISTENT;}
		
		try{
		mNotificationManager.notify(ID, myNotification);
		}
		catch (Exception e){}

		if (nogsm){
			Intent intent = new Intent(NO_GSM_NOTIFICATION_BROADCAST);
			tts.sendBroadcast(intent);
		}
	}
	
	public void notificationCancel () 
	{
		mNotificationManager.cancel(ID);
		Intent intent = new Intent(RESTORED_GSM_NOTIFICATION_BROADCAST);
		tts.sendBroadcast(intent);
	}
}
