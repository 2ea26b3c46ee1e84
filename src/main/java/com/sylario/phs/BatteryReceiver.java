package com.sylario.phs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * level() reads the battery at any time. While started, the first low-battery broadcast of a low
 * period sends one SMS to the send_number numbers; the battery-okay broadcast ends the period.
 */
public class BatteryReceiver extends BroadcastReceiver {

	private TwiceTouchService tts;
	private boolean registered;
	private boolean sent;

	public BatteryReceiver(TwiceTouchService tts){
		this.tts=tts;
		registered=false;
		sent=false;
	}

	/**
	 * Percentage from the sticky battery broadcast, -1 when unknown.
	 */
	public int level(){
		Intent battery=tts.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if(battery==null)return -1;
		int level=battery.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
		int scale=battery.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
		if(level<0 || scale<=0)return -1;
		return level*100/scale;
	}

	/**
	 * Repeated calls are harmless: the receiver is registered once.
	 */
	public void start(){
		if(registered)return;
		IntentFilter filter=new IntentFilter(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		tts.registerReceiver(this, filter);
		registered=true;
	}

	public void stop(){
		if(!registered)return;
		tts.unregisterReceiver(this);
		registered=false;
	}

	@Override
	public void onReceive(Context context, Intent intent){
		if(Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())){
			sent=false;
			return;
		}
		if(sent)return;
		sent=true;
		String msg=tts.getString(R.string.battery_low_message_template);
		msg=msg.replace("_BAT_", Integer.toString(level()));
		msg=msg.replace("_TIME_", tts.getTimeStringNow("HH:mm:ss dd/MM/yyyy"));
		for(String number: SettingManager.getStringArray("send_number",2,tts))
			tts.sms.send(msg, number);
	}
}
