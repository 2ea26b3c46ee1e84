package com.sylario.phs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

/**
 * Position requests by SMS. A message from one of the accept_number_sms numbers is answered with
 * the position SMS, its text being the request code; other messages are ignored. It registers
 * itself; the service unregisters it.
 */
public class SMSReceiver extends BroadcastReceiver {

	private TwiceTouchService tts;

	public SMSReceiver(TwiceTouchService tts){
		this.tts=tts;
		tts.registerReceiver(this, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent){
		if(SettingManager.getBoolean("block",tts) || !SettingManager.getBoolean("activated",tts))return;
		SmsMessage[] messages=Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if(messages==null || messages.length==0)return;
		String sender=messages[0].getOriginatingAddress();
		// A long message arrives in parts, joined here into one text.
		String code="";
		for(SmsMessage m: messages)code+=m.getMessageBody();
		for(String number: SettingManager.getStringArray("accept_number_sms",2,tts))
			if(PhoneNumberUtils.compare(number, sender)){
				tts.gps.SendGPS(code, sender);
				return;
			}
	}
}
