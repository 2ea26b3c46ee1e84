/*
 * Watches the accelerometer and raises the standard emergency alarm when the phone is shaken hard
 * for long enough or flipped face down and back up twice in quick succession. setMode stores the
 * enabled modes and thresholds and registers the listener while mSensorManager is null; turning
 * both modes off calls stop, which unregisters and cancels any pending timer. Each sample goes
 * through onSensorChanged to upDownShake for flip detection and to isShaking or isNotShaking for
 * shake counting. Modes and thresholds reach the sensor callbacks through synchronized accessors.
 */
package com.sylario.phs;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to the accelerometer only while flip or shake mode is on. Either gesture calls
 * startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD).
 */
public class ShakeReceiver {
	
	private enum Mode {
		SHAKE,FLIP
	}
	private enum ShakeParam {
		FORCE,DURATION
	}
	private TwiceTouchService mShakeListener; 
	private SensorManager mSensorManager; 
	/**
	 * A single final instance lets stop unregister the same object that registerListener received.
	 */
	private final MySensorEventListener mSensorListener = new MySensorEventListener();	
	private boolean mode_flip=false;
	private boolean mode_shake= false;
	private int shake_force;
	private int shake_duration;
	ShakeReceiver(TwiceTouchService shakeListener) {
        mShakeListener = shakeListener;        
	} 
	public void stop() {
		if(mSensorManager!=null){
			mSensorManager.unregisterListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			mSensorManager=null;
			mSensorListener.cancel();
		}
		
	}
		 
	private synchronized boolean getMode(Mode mode) {
		switch(mode) {
		case SHAKE:
			return mode_shake ;
		case FLIP:
			return mode_flip ;
		 }
		return false;
	}
	private synchronized int getShakeParam(ShakeParam shake_p) {
		switch(shake_p) {
		case FORCE:
			return shake_force ;
		case DURATION:
			return shake_duration ;
		 }
		return 0;
	}
	/**
	 * A force or duration of zero or less keeps the previous value, so setMode(true, false, 0, 0)
	 * changes only the modes. The listener is registered only while mSensorManager is null, so
	 * repeated calls do not register it twice.
	 */
	public synchronized void setMode(boolean mode_flip,boolean mode_shake, int force,int duration) {
		this.mode_flip= mode_flip;
		this.mode_shake=mode_shake;
		if (force>0){shake_force=force;}
		if (duration>0){shake_duration=duration;}
		if (mode_flip||mode_shake){
			if (mShakeListener != null&&mSensorManager==null) {  
	            mSensorManager = (SensorManager)mShakeListener.getSystemService(Context.SENSOR_SERVICE);
	            mSensorManager.registerListener(mSensorListener,mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);  
	        }
		}
		else
		{
			// stop sets mSensorManager to null, so a later call that enables a mode registers the
			// listener again.
			stop();
		} 

	}

private class MySensorEventListener implements SensorEventListener{
		/** 
	     * When the time interval between two shake less than this value, we
	     * determine that this action is a shake.
	     */
	    private long gap = 100;  
	    private Timer t;  
	      
	    /**
	     * Zero means no shake window is open; the next strong sample opens one.
	     */
	    private volatile long lastShakeTimestamp = 0; 
	    private static final int DURATION = 1000; 	  
		long mLastAccTime=0;
		long mLastFlipTime=0;
		  
		boolean down=false;
		
		int flip_counter = 0;
	  /** 取消计时器 */  
	    public void cancel() {  
	        if (null != t) {  
	            t.cancel();  
	            t = null;  
	        }  
	    }  
	      
	    private volatile int shakeNumber;
	    /** 
	     * @describe 判断是否发生一次摇动 
	     */  
	    private void isShaking() {
	    	// The duration setting is in seconds, so 3 becomes a 3000 ms timer delay.
	    	final int duration = getShakeParam(ShakeParam.DURATION)*1000;      	  
	  	  	long timestamp = System.currentTimeMillis();  
			
			// 第一次震动
	        if (lastShakeTimestamp == 0) {  
	        	shakeNumber = 0;
	        	lastShakeTimestamp = timestamp;  
	              
	            if (null != mShakeListener && null == t) {   
	                t = new Timer();  
	                t.schedule(new TimerTask() {  
	                    @Override  
	                    public void run() {
	                    	// shakeNumber counts strong samples after the one that opened the
	                    	// window, so the alarm needs at least eleven strong samples before the
	                    	// timer runs.
	                    	if (shakeNumber >=10)
	                    	{
	                    		try{mShakeListener.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);}catch(Exception e){}                    		
	                    	}
	                        // Resetting here lets the next strong sample open a fresh window with
	                        // shakeNumber back at zero.
	                        lastShakeTimestamp=0;  
	                        // The finished Timer is released so the next shake opens a new window.
	                        MySensorEventListener.this.cancel();
	                    }  
	                }, duration);  
	            }  
	  
	          
	        }else {
	        	// 停止了一段时间之后再次震动  
	            lastShakeTimestamp =timestamp;  
	            shakeNumber++;  
	         }  

	    }  
	   
	    /** 
	     * @describe 判断是否未发生摇动 
	     */  
	    private void isNotShaking() {  
	  
	        long timestamp = System.currentTimeMillis();  
	        // 当前停止状态的时间和最后一次晃动的时间差  
	        long timeInterval = timestamp - lastShakeTimestamp; 
	        // A calm sample more than gap (100 ms) after the last strong one closes the window and
	        // cancels the pending timer, so a pause in shaking prevents the alarm.
	        if (lastShakeTimestamp > 0 && timeInterval > (gap)) { 
	            lastShakeTimestamp = 0; 
	            if (null != t) {  
	                t.cancel();  
	                t = null;  
	            }  
	        	} 
	     }    
 
	    
	      
	  
	    @Override  
	    public void onAccuracyChanged(Sensor sensor,int accuracy){ 
	    	
	    }  
	      
	    @Override  
	    public void onSensorChanged(SensorEvent event) {  

	    	int sensorType = event.sensor.getType();  
	        switch (sensorType) {
	        case Sensor.TYPE_ACCELEROMETER:
	        	if (getMode(Mode.FLIP)) {upDownShake(event.values[0], event.values[1], event.values[2]);}
	        	if (getMode(Mode.SHAKE)) {
					// Force is a percentage of gravity: 150 gives 1.5 × 9.80665 ≈ 14.71 m/s².
					// Squared magnitudes are compared, so no square root is needed.
					double gForce = getShakeParam(ShakeParam.FORCE)/100d*SensorManager.GRAVITY_EARTH;  
					double gForceSquare = gForce * gForce;  
					double a2 = (double)(event.values[0] * event.values[0]) + (double)(event.values[1] * event.values[1])+(double)(event.values[2] * event.values[2]);  
					if (gForceSquare < a2)
						{isShaking();}else {isNotShaking();}
		        }
	        	break;
	        }
	    }  
	    
		/** Acceleration change extent value */  
		private static final float ACC_INTEVAL = 2F;
		private static final float G =SensorManager.GRAVITY_EARTH; 
		// detects the device being turned face down and back face up
		private void upDownShake(float x, float y, float z) {
			long timestamp = System.currentTimeMillis();
			
			// Face down means z near -G within ±2, y within ±2 and |x| below 6.903325. down is set
			// only if the last face-up sample was at most DURATION (1000 ms) earlier.
			if ((-6.903325F< x) && (x< 6.903325F)  && (-ACC_INTEVAL < y) && (y < ACC_INTEVAL) && (G - ACC_INTEVAL < -z) && (-z < G + ACC_INTEVAL)){
				
					if(timestamp - mLastAccTime <= DURATION){
						if(down==false)down=true;
					}
				return ;
			}else if ((-6.903325F< x) && (x< 6.903325F)  && (-ACC_INTEVAL < y) && (y < ACC_INTEVAL) && (G - ACC_INTEVAL < z) && (z < G + ACC_INTEVAL)){
				
				// If more than 1500 ms (2500 − 1000) have passed since the first flip was counted,
				// that flip is discarded.
				if (timestamp - mLastFlipTime > (2500-DURATION) && flip_counter>0){flip_counter=0;}
				
					// A completed flip is face up after a recent face down. The first one is
					// counted; a second within the window fires the alarm and resets the counter.
					if(down==true&& timestamp - mLastAccTime <= DURATION){	
						if(flip_counter>0){
							try{mShakeListener.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);}catch(Exception e){}
							flip_counter =0;
						}
						else{
							flip_counter++;
							mLastFlipTime= timestamp;
						}
					}
				// Every face-up sample refreshes mLastAccTime and clears down, so each flip needs
				// a fresh face-down reading.
				mLastAccTime=timestamp;
				down=false;
			}
		}
	}
	

	

}
