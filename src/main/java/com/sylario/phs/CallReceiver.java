package com.sylario.phs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Follows the call state while the service runs. makeCalls calls the numbers one after the other,
 * each once the previous call has ended (back to idle after off-hook). A ringing call from one of
 * the listen contacts is answered when phone_response is on.
 */
public class CallReceiver extends PhoneStateListener {

	private TwiceTouchService tts;
	private TelephonyManager telephonyManager;
	private String[] numbers;
	private int index;
	private boolean offhook;

	public CallReceiver(TwiceTouchService tts){
		this.tts=tts;
		numbers=null;
		offhook=false;
		telephonyManager=(TelephonyManager) tts.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public synchronized void makeCalls(String[] numbers, int index){
		this.numbers=numbers;
		this.index=index;
		call();
	}

	/**
	 * Ends the call sequence. The call state is still followed, for answering, until the service
	 * has stopped running.
	 */
	public synchronized void stop(){
		numbers=null;
		if(!TwiceTouchService.RUNNING)
			telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	private void call(){
		if(numbers==null || index>=numbers.length){
			numbers=null;
			return;
		}
		Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+numbers[index++]));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{tts.startActivity(intent);}
		catch(Exception e){}
	}

	@Override
	public synchronized void onCallStateChanged(int state, String incomingNumber){
		switch(state){
		case TelephonyManager.CALL_STATE_RINGING:
			if(SettingManager.getBoolean("phone_response",tts) && !SettingManager.getBoolean("block",tts) && SettingManager.getBoolean("activated",tts) && isListenNumber(incomingNumber)){
				TelecomManager telecomManager=(TelecomManager) tts.getSystemService(Context.TELECOM_SERVICE);
				try{telecomManager.acceptRingingCall();}
				catch(SecurityException e){}
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			offhook=true;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// A call has ended: the sequence goes on with the next number.
			if(offhook)call();
			offhook=false;
			break;
		}
	}

	private boolean isListenNumber(String number){
		for(String n: SettingManager.getStringArray("listen_number",2,tts))
			if(PhoneNumberUtils.compare(n, number))
				return true;
		return false;
	}
}
