/*
 * Turns camera-button and media-button broadcasts into a hold-to-trigger emergency for the owning
 * service. setReceiver keeps at most one receiver per button kind, registering or unregistering it
 * as its flag changes. Each receiver consumes the broadcast and runs a one-shot Timer that a press
 * starts and a release cancels, so only a hold of 3000 ms reaches startEmergency with the standard
 * alarm type. Unregistering also stops that receiver's pending countdown.
 */
package com.sylario.phs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class KeyReceiver {
	
    private static final int PRESSDELAY = 3;
	private TwiceTouchService tts;
	private MyBroadcastReceiver camera_BroadcastReceiver;
	private MyBroadcastReceiver media_BroadcastReceiver;

	public KeyReceiver(TwiceTouchService tts){
		this.tts = tts;
		this.camera_BroadcastReceiver = null;
		this.media_BroadcastReceiver = null;
	}
    
    /**
     * Repeated calls with the same flags change nothing, because the null checks guard both
     * registration and removal. A change from true to false unregisters the receiver, cancels its
     * countdown and clears the field, so a later true builds a fresh receiver.
     */
    public void setReceiver(boolean phone_camera_enabled, boolean bt_phone_enabled){
    	if (phone_camera_enabled){
    		if (this.camera_BroadcastReceiver == null){
    			this.camera_BroadcastReceiver = new MyBroadcastReceiver(Intent.ACTION_CAMERA_BUTTON);
	    		IntentFilter filter = new IntentFilter(Intent.ACTION_CAMERA_BUTTON);
	    		// Priority 1000 puts this receiver early among ordered receivers, so the
	    		// abortBroadcast in onReceive keeps the key event from lower-priority receivers.
	    		filter.setPriority(1000);
				tts.registerReceiver(camera_BroadcastReceiver, filter);
    		}
    	} else {
    		if (this.camera_BroadcastReceiver != null){
				tts.unregisterReceiver(camera_BroadcastReceiver);
				// Stopping after unregistering makes sure a countdown already started cannot still
				// raise an emergency once the feature is turned off.
				camera_BroadcastReceiver.stop();
				this.camera_BroadcastReceiver = null;
    		}
    	}
    	
    	if (bt_phone_enabled){
    		if (this.media_BroadcastReceiver == null){
    			this.media_BroadcastReceiver = new MyBroadcastReceiver(Intent.ACTION_MEDIA_BUTTON);
	    		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
	    		filter.setPriority(1000);
				tts.registerReceiver(media_BroadcastReceiver, filter);
    		}
    	} else {
    	    if (this.media_BroadcastReceiver != null){					
				tts.unregisterReceiver(media_BroadcastReceiver);
				media_BroadcastReceiver.stop();
				this.media_BroadcastReceiver = null;
    	    }
    	}
    }
    
	private class MyBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Null while no countdown is pending; each press replaces it with a new Timer.
		 */
		private Timer timer;
		private String intentButton;

		public MyBroadcastReceiver(String intentButton) {
            this.intentButton = intentButton;
		}
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(intentButton)){
                this.abortBroadcast();
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A held key repeats its down event; only the first press starts the countdown.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    this.keyDown();
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    this.keyUp();
                } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                    // Should not get here
                }
        	}
       }
        
        public void stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        
        /**
         * Each press (not its repeats while held) restarts a fresh 3000 ms countdown. A release
         * before it fires cancels it, so only an unbroken hold reaches startEmergency.
         */
        private void keyDown() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        	
        	timer = new Timer();
            timer.schedule(
            	new TimerTask() {
	                @Override
	                public void run() {
	                	// startEmergency runs on the Timer's own thread, not the main thread; any
	                	// exception it throws is discarded here.
	                	try {
	                		tts.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);
	                	} catch (Exception e) {;}
	                }
            	}, 
            	3000
            );
        }
        
        private void keyUp() {
	        if (timer != null) {
	            timer.cancel();
	            timer = null;
	        }
        }
	}
}
