/*
 * Builds alarm, action and tracking messages from templates and sends them as SMS texts to the
 * configured numbers or as TCP lines to the configured hosts. It is also the receiver for its own
 * SMS_SENT broadcasts. Placeholder tokens such as _IMEI_, _TIME_ and _TAG_ are filled by
 * fillMessage or fillCustomMessage. They use the hosting TwiceTouchService for live readings when
 * the context is one, and only the stored identifiers otherwise. The constructor registers this
 * receiver for the PendingIntent attached to every text, so each sent report reaches onReceive.
 * checkIMSI and onReceive share imsiSending: a changed subscriber id is reported by SMS and stored
 * once a send report succeeds, or at once when no number is configured.
 */
package com.sylario.phs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class SMSSend extends BroadcastReceiver{

	/**
	 * The context cast to the service, or null when the context is another kind; fillMessage,
	 * fillCustomMessage, send and sendTCP branch on it to decide which values they can fill or
	 * log.
	 */
	private TwiceTouchService tt;
	private Context context;
	
	private static final String SENDGPS_MESSAGE_TEMPLATE = "<sec xmlns='http://sylario.eu/sec'><gps la='_LAT_' lo='_LON_' a='_ALT_' s='_SPEED_' t='_TGPS_' q='_QLYSMALL_'/><type v='3-_TYPE_'/><t v='_TIME_' z='_TZ_'/></sec>";
	private static final String CHECKIMSI_MESSAGE_TEMPLATE = "<sec xmlns='http://sylario.eu/sec'><imei v='_IMEI_'/><type v='2'/><imsi o='_IMSIOLD_' n='_IMSINEW_'/><t v='_TIME_' z='_TZ_'/></sec>";
	private static final String TCP_ALARM_MESSAGE_TEMPLATE = "ALARM!_TYPE_ Imei:_IMEI_ AdvId:_ADVID_ InsId:_INSID_ Sig:_SIG_ Bat:_BAT_";
	private static final String TCP_APP_UNINSTALL_MESSAGE_TEMPLATE = "ACTION!_TYPE_ Imei:_IMEI_ AdvId:_ADVID_ InsId:_INSID_";
	private static final String TCP_ACTION_MESSAGE_TEMPLATE = "ACTION!_TYPE_ Imei:_IMEI_ AdvId:_ADVID_ InsId:_INSID_ Sig:_SIG_ Bat:_BAT_";
	private static final String TCP_ADD_TIMER_TEMPLATE = " TimerS:_TIMER_";
	
	private static final String ALARM_GPRS_HEADER_TEMPLATE = "";
	
	private static final String ALARM_END_MESSAGE_TEMPLATE = "";
	
	/**
	 * A custom SMS setting equal to this token suppresses the text: sendAlarmSMS returns true for
	 * that type without sending anything.
	 */
	private static final String SEND_NO_CUSTOM_SMS = "_NO_SMS_";
	private static final String TYPE_ALARM_PHS_NOMOV = "NO_MOVEMENT";
	private static final String TYPE_ALARM_PHS_DISCONNECT = "PHS_DISCONNECT";
	private static final String TYPE_ALARM_ABSENCE = "ABSENCE";
	private static final String TYPE_ALARM_STANDARD = "STANDARD";
	private static final String TYPE_ACTION_APP_UNINSTALL = "APP_UNINSTALL";
	private static final String TYPE_ACTION_PHS_START = "PHS_START";
	private static final String TYPE_ACTION_PHS_END = "PHS_END";
	private static final String TYPE_ACTION_ABSENCE_ON = "ABSENCE_ON";
	private static final String TYPE_ACTION_ABSENCE_OFF = "ABSENCE_OFF";
	private static final String TYPE_ACTION_APP_START = "APP_START";
	private static final String TYPE_ACTION_APP_CLOSE = "APP_CLOSE";
	private static final String TYPE_ACTION_TRACKING = "TRACKING";
	private static final String TYPE_ACTION_ALARM_END = "ALARM_END";
	
	/**
	 * Port used when a configured port is missing or not a number, and by sendTrackingInternet
	 * also for zero or negative values.
	 */
	private final int PORTNUM_DEFAULT=8991;
	/**
	 * Set by checkIMSI while its report is in flight and cleared by the next sent report in
	 * onReceive; while set, a successful report stores the current IMSI.
	 */
	private boolean imsiSending = false;
	private SmsManager sms; 
	private PendingIntent sentPI;
	
	/**
	 * Lets a caller pass a negative alarm type to repeat the previous one; sendAlarmSMS updates it
	 * on every non-negative type.
	 */
	private int last_alarmType = 0;
	
	/**
	 * The last IMSI known to have been reported; checkIMSI compares it with getIMSI to detect a
	 * change.
	 */
	public String imsi_setting; 
	
	public SMSSend(Context context){ 
		try{
		// A context that is not the service makes the cast throw; the exception is swallowed and
		// tt stays null.
		tt = (TwiceTouchService)context;
		} catch(Exception e){}
		this.context = context;

		// get imsi_setting
		imsi_setting = SettingManager.getString("imsi", context); 
		
		// generate the PendingIntent to be notified when the SMS has been sent
		sentPI = PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		
		if(context != null){
			// On TIRAMISU and later the receiver is registered as not exported, so only broadcasts
			// from this app reach it; older releases lack that flag overload.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				this.context.registerReceiver(this, new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
			else
				this.context.registerReceiver(this, new IntentFilter("SMS_SENT"));
		}
		
		sms = SmsManager.getDefault(); 
	}
	
	/**
	 * Resolves the alarm type, picks a custom or default template for it, fills it and texts it to
	 * every configured number. For example, a call with -1 after one with the absence type sends
	 * the absence text again. The result is true when a custom text of _NO_SMS_ suppressed the
	 * send, or when at least one number exists, since send always returns true.
	 */
	public boolean sendAlarmSMS(boolean send_gps, boolean send_wifi, String tag, int alarmType){ 
		if(alarmType < 0)
			alarmType = last_alarmType;
		else
			last_alarmType = alarmType;
		
    	String msg = "";
    	
    	Calendar now = Calendar.getInstance(); 
    	TimeZone tz = now.getTimeZone();
    	
    	// A custom text is used only when custom_sms is on and that type's text is non-empty. Its
    	// GPS placeholders are filled whatever send_gps says. The default templates get a position
    	// appended only when send_gps is true.
    	switch(alarmType){
    	case TwiceTouchService.ALARM_TYPE_STANDARD:{ // standard alarm
    		if(SettingManager.getBoolean("custom_sms", tt)
    				&& !SettingManager.getString("custom_sms_alarm_standard", tt).equals("")){ 
    			if(SettingManager.getString("custom_sms_alarm_standard", tt).equals(SEND_NO_CUSTOM_SMS))
    				return true;
    			msg = fillCustomMessage(SettingManager.getString("custom_sms_alarm_standard", tt)); 
    			if(tt.gps != null)
    				msg = tt.gps.getMessage(msg, tz);
    		} else{
    			msg = fillMessage(this.context.getString(R.string.button_standard_alarm_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
    			if(send_gps && tt.gps != null)
    				msg = addGpsSMS(msg, tz);
    		}
    		break;}
		case TwiceTouchService.ALARM_TYPE_ABSENCE:{ // absence alarm
			if(SettingManager.getBoolean("custom_sms", tt)
    				&& !SettingManager.getString("custom_sms_alarm_absence", tt).equals("")){ 
				if(SettingManager.getString("custom_sms_alarm_absence", tt).equals(SEND_NO_CUSTOM_SMS))
    				return true;
    			msg = fillCustomMessage(SettingManager.getString("custom_sms_alarm_absence", tt)); 
    			if(tt.gps != null)
    				msg = tt.gps.getMessage(msg, tz);
			} else{
				msg = fillMessage(this.context.getString(R.string.absence_alarm_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
   				if(send_gps && tt.gps != null)
   					msg = addGpsSMS(msg, tz);
			}
			break;}
		// The disconnect and uninstall types always use their default templates and never get a
		// position.
		case TwiceTouchService.ALARM_TYPE_PHS_DISCONNECT:{ // PHS disconnected
			msg = fillMessage(this.context.getString(R.string.phs_alarm_disconnect_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
			break;}
		case TwiceTouchService.ALARM_TYPE_PHS_NOMOV:{ // PHS no movement
			if(SettingManager.getBoolean("custom_sms", tt) 
					&& !SettingManager.getString("custom_sms_alarm_phs_nomov", tt).equals("")){
				if(SettingManager.getString("custom_sms_alarm_phs_nomov", tt).equals(SEND_NO_CUSTOM_SMS))
					return true;
				msg = fillCustomMessage(SettingManager.getString("custom_sms_alarm_phs_nomov", tt)); 
				if(tt.gps != null)
					msg = tt.gps.getMessage(msg, tz); 
				// The no-movement text also carries the acceleration details from
				// PHSShakeReceiver, in both the custom and the default branch.
				msg = PHSShakeReceiver.getSMSMessage(msg); 
			} else{
				msg = fillMessage(this.context.getString(R.string.phs_alarm_nomov_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
				if(send_gps && tt.gps != null)
					msg = addGpsSMS(msg, tz);
				msg = msg + ". " + PHSShakeReceiver.getSMSMessage(this.context.getString(R.string.add_acceleration_danger_message_template));
			} 
    		break;}
		case TwiceTouchService.ACTION_APP_UNINSTALL:{ // app uninstall
			msg = fillMessage(this.context.getString(R.string.uninstall_action_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
			break;}  
		case TwiceTouchService.ACTION_PHS_START:{ // PHS start
			if(SettingManager.getBoolean("custom_sms", tt) 
					&& !SettingManager.getString("custom_sms_phs_start", tt).equals("")){
				if(SettingManager.getString("custom_sms_phs_start", tt).equals(SEND_NO_CUSTOM_SMS))
					return true;
				msg = fillCustomMessage(SettingManager.getString("custom_sms_phs_start", tt)); 
			} else
				msg = fillMessage(this.context.getString(R.string.phs_start_action_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
			break;} 
		case TwiceTouchService.ACTION_PHS_END:{ // PHS end
			if(SettingManager.getBoolean("custom_sms", tt) 
					&& !SettingManager.getString("custom_sms_phs_end", tt).equals("")){
				if(SettingManager.getString("custom_sms_phs_end", tt).equals(SEND_NO_CUSTOM_SMS))
					return true;
				msg = fillCustomMessage(SettingManager.getString("custom_sms_phs_end", tt)); 
			} else
				msg = fillMessage(this.context.getString(R.string.phs_end_action_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
			break;} 
		default:
    		msg = fillMessage(this.context.getString(R.string.not_classified_alarm_message_template), tag, "HH:mm:ss dd/MM/yyyy"); 
    		if(send_gps && tt.gps != null)
    			msg = addGpsSMS(msg, tz);
    	} 
    	
    	// Every configured number gets the same text.
    	String[] num = SettingManager.getStringArray("send_number", 2, context);
		boolean retval = false;
		for(int i = 0; i<num.length;i++) 
			if(this.send(msg, num[i])) 
				retval = true;
		return retval;
    }
    
    /**
     * Builds a single TCP line of the form ACTION!TYPE or ALARM!TYPE followed by the device ids
     * and readings, then appends GPS, Wi-Fi and cell data as requested, and sends it to every
     * configured host. The result is true if any host took the message.
     */
    public boolean sendAlarmInternet(boolean send_gps, boolean send_wifi, boolean send_cell, String tag, int alarmType){
		String msg = TCP_ALARM_MESSAGE_TEMPLATE;
		String msgTcp = this.fillAlarmHeaderGPRS();
		switch(alarmType){
			case TwiceTouchService.ALARM_TYPE_STANDARD: // standard alarm
				msg = TCP_ALARM_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ALARM_STANDARD);
				break;
			case TwiceTouchService.ALARM_TYPE_ABSENCE: // absence alarm
				msg = TCP_ALARM_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ALARM_ABSENCE);
				break;
			case TwiceTouchService.ACTION_ABSENCE_SWITCH_ON: // absence on
				msg = TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_ABSENCE_ON);
				try{
					// Adds the absence length in seconds; for example, absence_duration_mins "30"
					// gives " TimerS:1800". A value that is not a number prints a stack trace and
					// the line goes out without a timer.
					msg = msg + TCP_ADD_TIMER_TEMPLATE.replace("_TIMER_", String.valueOf(Integer.parseInt(SettingManager.getString("absence_duration_mins", context))*60));
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case TwiceTouchService.ACTION_ABSENCE_SWITCH_OFF: // absence off
				msg = TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_ABSENCE_OFF);
				break;
			case TwiceTouchService.ALARM_TYPE_PHS_NOMOV: // PHS no movement
				msg = TCP_ALARM_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ALARM_PHS_NOMOV);
				break;
			case TwiceTouchService.ALARM_TYPE_PHS_DISCONNECT: // PHS disconnected
				msg = TCP_ALARM_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ALARM_PHS_DISCONNECT);
				break;
			case TwiceTouchService.ACTION_APP_UNINSTALL: // app uninstall
				msg = TCP_APP_UNINSTALL_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_APP_UNINSTALL);
				break;
			case TwiceTouchService.ACTION_PHS_START: // PHS start
				msg = TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_PHS_START);
				break;
			case TwiceTouchService.ACTION_PHS_END: // PHS end
				msg = TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_PHS_END); 
				break; 
			case TwiceTouchService.ACTION_APP_CLOSE: // app close
				msg = TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_APP_CLOSE);
				break;
			case TwiceTouchService.ACTION_APP_START: // app start
				msg = TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_APP_START);
				break;
			default:
				break;
		}
		msg=msgTcp+this.fillMessage(msg, tag, null); 
		// Position, Wi-Fi, cell and movement data come from the service, so without one the line
		// carries only the identity fields.
		if(tt != null){
			if(send_gps && tt.gps != null)
				msg = msg + tt.gps.getMessage();
			if(send_wifi && tt.wifi != null)
				msg += tt.wifi.getMessage();
			if(send_cell && tt.bs != null)
				msg += tt.bs.getMessage();
			if(alarmType==TwiceTouchService.ALARM_TYPE_PHS_NOMOV)
				msg = msg + PHSShakeReceiver.getMessage(); 
		}
	// The connections are made on the calling thread, each waiting up to three seconds to connect.
	boolean retval_net = sendTCPToAll(msg);
		
	Log.d("MESSAGE ", msg);
		return retval_net;
    }
    
    // The position part of an SMS: the map link when map_link_sms is on, otherwise the coordinates.
    private String addGpsSMS(String msg, TimeZone tz){
    	if(TwiceTouchService.mySettings.getBoolean("map_link_sms", tt))
    		return msg + " " + tt.gps.getMessage(this.context.getString(R.string.add_gps_message_template_with_link), tz);
    	return msg + " " + tt.gps.getMessage(this.context.getString(R.string.add_gps_message_template_with_coords), tz);
    }
    
    private String fillAlarmHeaderGPRS(){
    	return ALARM_GPRS_HEADER_TEMPLATE;
    }
    
    /**
     * Texts the alarm-end notice to every configured number; the send results are ignored.
     */
    public void sendAlarmEndSMS(boolean send_gps, boolean send_wifi, String tag){
    	String msg = fillAlarmEnd(tag) + fillMessage(this.context.getString(R.string.alarm_end_message_template), tag, "HH:mm:ss dd/MM/yyyy");
    	if(send_gps && tt.gps != null)
    		msg = addGpsSMS(msg, Calendar.getInstance().getTimeZone());
    	String[] num = SettingManager.getStringArray("send_number", 2, context);
    	for(int i = 0; i<num.length;i++)
    		this.send(msg, num[i]);
    }
    
    // Called from the main thread (Cancel), so the sockets are opened on a thread of their own.
    public void sendAlarmEndInternet(boolean send_gps, boolean send_wifi, String tag){
    	// The message is built on the calling thread, where the service readings are taken; only
    	// the network work moves to the new thread.
    	String msg = fillAlarmEnd(tag) + this.fillMessage(TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_ALARM_END), tag, null);
    	if(send_gps && tt.gps != null)
    		msg = msg + tt.gps.getMessage();
    	if(send_wifi && tt.wifi != null)
    		msg += tt.wifi.getMessage();
    	// An anonymous Runnable can capture only a final local, so the finished message is copied
    	// here.
    	final String line = msg;
    	new Thread(new Runnable() {
    		public void run() {
    			sendTCPToAll(line);
    		}
    	}).start();
    }
    
    private String fillAlarmEnd(String tag){
    	return ALARM_END_MESSAGE_TEMPLATE.replace("_TAG_", tag);
    }
    
    // Direct send (standard)
    public boolean send(String msg, String destinationAddress) { 
    	if(tt != null)
    		TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_sms_send) + " " + destinationAddress);
    	// Texts over 160 characters are split into parts; each part reports to onReceive, as a
    	// single text does.
    	if(msg.length() > 160){
    		ArrayList<String> parts = sms.divideMessage(msg);
    		// sendMultipartTextMessage pairs PendingIntents with parts by index, so the list
    		// repeats sentPI once per part.
    		sms.sendMultipartTextMessage(destinationAddress, null, parts, new ArrayList<PendingIntent>(Collections.nCopies(parts.size(), sentPI)), null);
    	} else
    		sms.sendTextMessage(destinationAddress, null, msg, sentPI, null);
        // The result does not reflect delivery; the outcome of each send arrives later in
        // onReceive.
        return true; 
    }
    
    // One TCP message to each send_IP_N; true if at least one host accepted the connection and the write.
    private boolean sendTCPToAll(String msg){
    	// Hosts and ports are paired by index. An entry that is missing or not a number sets
    	// port_num back to 8991 for that host only; for example, send_port "abc" gives 8991.
    	String[] IPaddr = SettingManager.getStringArray("send_IP", 2, context);
		String[] PortNum = SettingManager.getStringArray("send_port", 2, context);
	boolean retval_net = false;
	int port_num = PORTNUM_DEFAULT;
	for(int i = 0; i<IPaddr.length;i++){ 
		try{port_num=Integer.parseInt(PortNum[i]);}
		catch(Exception e){port_num=PORTNUM_DEFAULT;
		}
	
		boolean retval = sendTCP(msg, IPaddr[i], port_num);
		if(retval)
			retval_net = true;
	}
		return retval_net;
    }
    
    // TCP message
    private boolean sendTCP(String msg, String destinationAddress, int destinationPort){
    	if(tt != null)
    		TwiceTouchService.mySettings.addToLog(tt.getString(R.string.log_ip_send) + " " + destinationAddress);
		InetAddress serverAddr = null;
	    try {
	        serverAddr = InetAddress.getByName(destinationAddress);
	    } catch (UnknownHostException e1) {
	        return false;
	    }
	    
        Socket socket = null;
        try{
        	InetSocketAddress socketAddress = new InetSocketAddress(serverAddr, destinationPort);
        	socket = new Socket();
        	socket.connect(socketAddress, 3000);
        	socket.setSoTimeout(3000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.write(msg+"\n");
            out.flush();
            out.close();
            socket.close();
        }catch(IOException e){
        	return false;
        }
	
	    return true;
    }
    
    // Tracking positions: one action line per position, all over one connection. A port that is
    // unset (0) or not a number falls back to 8991.
    public boolean sendTrackingInternet(String[] positions, String destinationAddress, String destinationPort){
    	int port_num = PORTNUM_DEFAULT;
    	try{port_num=Integer.parseInt(destinationPort);}
    	catch(Exception e){}
    	if(port_num <= 0)
    		port_num = PORTNUM_DEFAULT;
    	String msg = "";
    	// Each position gets its own action line, and lines are joined with newlines. For two
    	// positions p1 and p2 the result is "ACTION!TRACKING Imei:… Bat:…p1\nACTION!TRACKING
    	// Imei:… Bat:…p2", with each position placed straight after the battery value.
    	for(int i = 0; i<positions.length;i++)
    		msg = msg + (i>0 ? "\n" : "") + this.fillMessage(TCP_ACTION_MESSAGE_TEMPLATE.replace("_TYPE_", TYPE_ACTION_TRACKING), "", null) + positions[i];
    	return sendTCP(msg, destinationAddress, port_num);
    }
    
    /**
     * Texts a single address one XML message with the current fix and msg as its type.
     */
    public void sendTrackingMessage(String msg, String destinationAddress){
    	// tag is empty, so _TAG_ is removed. The position (UTC) fills the GPS placeholders. _TYPE_
    	// is replaced last, so placeholder text inside msg itself is not expanded.
    	String filled = fillMessage(tt != null && tt.gps != null ? tt.gps.getMessage(SENDGPS_MESSAGE_TEMPLATE, null) : SENDGPS_MESSAGE_TEMPLATE, "", null).replace("_TYPE_", msg);
    	this.send(filled, destinationAddress);
    }
    
    /**
     * Replaces the standard tokens in msg. dateformat is passed unchanged to getTimeStringNow.
     * _TAG_ is replaced last, so a tag that itself contains tokens like _IMEI_ stays literal.
     * Without the service only the three identity tokens are filled, and _TIME_, _TZ_, _SIG_,
     * _BAT_ and _TAG_ remain in the text.
     */
    private String fillMessage(String msg, String tag, String dateformat){
    	if(tt != null){
	    	msg = msg.replace("_IMEI_", SettingManager.getString("imei", tt));
	    	msg = msg.replace("_ADVID_", SettingManager.getString("advertising_id", tt));
	    	msg = msg.replace("_INSID_", SettingManager.getString("instance_id", tt));
	    	msg = msg.replace("_TIME_", tt.getTimeStringNow(dateformat)); 
	    	msg = msg.replace("_TZ_", tt.getTimezoneString()); 
	    	msg = msg.replace("_SIG_", Integer.toString(tt.telephonyScanner.level()));  
	    	msg = msg.replace("_BAT_", Integer.toString(tt.batteryReceiver.level())); 
	    	msg = msg.replace("_TAG_", tag); 
    	} else{
    		msg = msg.replace("_IMEI_", SettingManager.getString("imei", context));
	    	msg = msg.replace("_ADVID_", SettingManager.getString("advertising_id", context));
	    	msg = msg.replace("_INSID_", SettingManager.getString("instance_id", context));
    	}
    	return msg;
    }
    
    /**
     * Fills a user-written text. Instead of _TIME_ it offers three fixed formats; for example,
     * _TIME_F3_ becomes the time as dd/MM/yyyy HH:mm:ss. There is no _TAG_ token here, and without
     * the service only the identity tokens are filled.
     */
    private String fillCustomMessage(String msg){  
    	if(tt != null){
	    	msg = msg.replace("_IMEI_", SettingManager.getString("imei", tt));
	    	msg = msg.replace("_ADVID_", SettingManager.getString("advertising_id", tt));
	    	msg = msg.replace("_INSID_", SettingManager.getString("instance_id", tt));
	    	msg = msg.replace("_TIME_F1_", tt.getTimeStringNow("HH:mm:ss dd/MM/yyyy")); 
	    	msg = msg.replace("_TIME_F2_", tt.getTimeStringNow("HH:mm:ss dd-MM-yyyy")); 
	    	msg = msg.replace("_TIME_F3_", tt.getTimeStringNow("dd/MM/yyyy HH:mm:ss")); 
	    	msg = msg.replace("_TZ_", tt.getTimezoneString()); 
	    	msg = msg.replace("_SIG_", Integer.toString(tt.telephonyScanner.level()));  
	    	msg = msg.replace("_BAT_", Integer.toString(tt.batteryReceiver.level())); 
    	} else{
    		msg = msg.replace("_IMEI_", SettingManager.getString("imei", context));
	    	msg = msg.replace("_ADVID_", SettingManager.getString("advertising_id", context));
	    	msg = msg.replace("_INSID_", SettingManager.getString("instance_id", context));
    	}
    	return msg;
    }
    
    // Send IMSI
    public void checkIMSI(){  
    	String new_imsi = getIMSI(); 
    	// Reports only when the current IMSI differs from the stored one; an unchanged SIM sends
    	// nothing.
    	if(!imsi_setting.equals(new_imsi)){
    		String msg = CHECKIMSI_MESSAGE_TEMPLATE; 
    		msg = msg.replace("_IMEI_", SettingManager.getString("imei", tt));
	    	msg = msg.replace("_ADVID_", SettingManager.getString("advertising_id", tt));
	    	msg = msg.replace("_INSID_", SettingManager.getString("instance_id", tt));
    		msg = msg.replace("_IMSIOLD_", imsi_setting); 
    		msg = msg.replace("_IMSINEW_", new_imsi);
    		msg = msg.replace("_TIME_", tt.getTimeStringNow(null)); 
    		msg = msg.replace("_TZ_", tt.getTimezoneString());
    		String[] num = SettingManager.getStringArray("send_number", 2, tt.getApplicationContext());
    		// With no number configured nothing could report the change, so the new IMSI is stored
    		// at once.
    		if(num.length == 0){
    			SettingManager.setString("imsi", new_imsi, tt.getApplicationContext());
    			imsi_setting = new_imsi;
    		} else 
        		for(int i = 0; i<num.length;i++){ 
        			// Each number's text sets the flag, but onReceive clears it on the first
        			// report that arrives, so that report alone decides whether the new IMSI is
        			// stored.
        			imsiSending = true; 
        			this.send(msg, num[i]);
        		}
    	}
    }
    
    /**
     * Reads the subscriber id, treating a missing telephony service or a SecurityException as no
     * value. It never returns null or empty, because the fixed default replaces either.
     */
    public String getIMSI() {
        TelephonyManager m_telephonyManager = null;
        String m_szImsi = null;

        try {
        	m_telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        	if(m_telephonyManager != null)
        		m_szImsi = m_telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
        }

        if (TextUtils.isEmpty(m_szImsi))
            m_szImsi="000000000000000";

        return m_szImsi;
    }
    
	@Override
	public void onReceive(Context receiverContext, Intent intent) {
		// The result code of the SMS_SENT broadcast carries the send outcome; Activity.RESULT_OK
		// means the text was handed to the network.
		int resultCode = this.getResultCode();

		// after a successful IMSI-change send, store the new IMSI
		boolean sendingTestSuccessfull = resultCode == Activity.RESULT_OK;
		if(imsiSending){
			if(sendingTestSuccessfull){
	    		// The IMSI is read again here rather than taken from checkIMSI, so the value
	    		// stored is the one current when the report arrives.
	    		String new_imsi = getIMSI();
	    		SettingManager.setString("imsi", new_imsi, tt.getApplicationContext());
				imsi_setting = new_imsi;
	    	}

			imsiSending = false;
		}
	}
}
