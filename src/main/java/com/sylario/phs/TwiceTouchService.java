/*
 * Runs the app's long-lived safety service and keeps its alarm state, its user-facing text and its
 * detectors in step. onCreate checks permissions, then _startService builds the helper objects and
 * calls applySettings, which reads SettingManager flags and turns each detector on or off; almost
 * every path is gated on "block" being false and "activated" being true. startEmergency moves the
 * service into emergency and runs a per-second prealarm countdown through MyTimerTask on the
 * shared timer; startAlarmSend sets alarm and schedules repeated sends; stopEmergency undoes both.
 * State goes to the static MAIN_ACTIVITY when one is registered, and to the home-screen widgets
 * and the status-bar notification. verifyActivationCode merges a remote configuration into the
 * stored preferences and drives the activation state.
 */
package com.sylario.phs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.sylario.phs.Widgets.ChronoWidget;
import com.sylario.phs.Widgets.StatusWidget;
import com.sylario.phs.Widgets.TrackingWidget;
import com.sylario.phs.Widgets.TrackingWidget2;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clients that bind get this instance through LocalBinder. The activity reference, settings object
 * and several flags are static, so they are shared by every instance and survive until
 * overwritten.
 */
public class TwiceTouchService extends Service
{

/**
 * getIMEI, getAdvertisingId and getInstanceId each return this when their lookup yields null or an
 * empty string, so the stored identifier settings never hold an empty value from those getters.
 */
public static final String VOID_IDENTIFIER="0";

/**
 * Non-null from startAbsenceTimer until stopAbsenceTimer; isAbsenceTimerON tests exactly this.
 */
private Timer absenceTimer=null;
/**
 * Holds the raw sync_secs value from the last startServerSyncWork call, before the 15-minute
 * clamp. It stays null until the first call. applySettings re-enqueues the work only when the
 * setting differs from it.
 */
private Integer last_sync_period=null;

/**
 * Set by the activity through setMainActivity and cleared in _shutdownService. Every UI push
 * checks it for null, so the service keeps working with no activity attached.
 */
private static TwiceTouch MAIN_ACTIVITY;
public static void setMainActivity(TwiceTouch main){MAIN_ACTIVITY=main;}

/**
 * Synchronized on the service instance, like setEmergency, so readers see the latest value written
 * by timer threads.
 */
public synchronized boolean getEmergency(){return this.emergency;}
/**
 * Clearing emergency also clears alarm, so alarm can only be true while emergency is true.
 */
private synchronized void setEmergency(boolean state)
	{
	this.emergency=state;
	if(!state)this.alarm=false;
	}
public boolean getAlarm(){return this.alarm;}

/**
 * True from the start of the prealarm countdown until stopEmergency; alarm becomes true only once
 * startAlarmSend begins sending, and stopEmergency uses it to choose between sending end messages
 * and logging a cancelled prealarm.
 */
private boolean emergency;
private boolean alarm;
NotificationManager mNotificationManager;

/**
 * Cached display state, so a newly attached activity can read it back through the getters.
 * textNotes and textCoords are compared with equals in their setters, so _startService sets them
 * to non-null values before anything calls those setters.
 */
private String textNotes;
private String textCoords;
private String textBtnMinimize;
private String textBtnMenu;
private boolean stateBtnAlarm;
private String eventAlarmTag;
/**
 * The sound pattern now playing; setBip stores it even with no activity attached, and getBipState
 * reports its ordinal.
 */
private TwiceTouch.Bip current_bip;

/**
 * Detector and receiver helpers. The ones with public fields are reached from outside; bt and
 * phs_shake exist only while PHS runs in its external or internal mode.
 */
private CallReceiver call=null;
private SMSReceiver SMSreceiver=null;
public KeyReceiver keyReceiver=null;
public ShakeReceiver shakeReceiver=null;
public BatteryReceiver batteryReceiver=null;
public PHSShakeReceiver phs_shake=null;
public BluetoothReceiver bt=null;
public TelephonyScanner telephonyScanner=null;
public TrackingManager tracking=null;
/**
 * Shared by the prealarm countdown and the alarm-send task. A cancelled java.util.Timer cannot be
 * scheduled again, so each start cancels it and replaces it with a new one.
 */
private Timer timer=new Timer();
/**
 * Drives the chrono widget's one-second countdown; null when no countdown is running.
 */
private Timer timerChronoWidget;

public ProtectionManager protection;
public GPSLocator gps;
public WiFiScanner wifi;
public BeaconScanner bs;
public SMSSend sms;

/**
 * Remembered so the activity can read the current PHS status seconds back after attaching.
 */
private int phs_status_view_seconds=0;
/**
 * Holds text only when the last PHS status was one of the two "disabled" messages; any other
 * status clears it.
 */
private static String phs_status_disabled_text="";
/**
 * While true, startPHS shows the resume notification in the activity instead of starting PHS.
 */
private static boolean phs_resumable_by_notification = false;

/**
 * The foreground notification from startForeground uses id 1337, so this ongoing status
 * notification is a separate entry that can be posted and cancelled on its own.
 */
private static final int NOTIFY_ID = 6666; //solo per la notification sulla barra

/**
 * The same name is used to enqueue with REPLACE and to cancel at shutdown, so at most one periodic
 * sync schedule exists.
 */
public static final String UNIQUE_WORK_NAME = "server-sync";


/**
 * Created in _startService. startEmergency returns at once while it is null; the static
 * SettingManager calls elsewhere do not depend on it.
 */
public static SettingManager mySettings;

/**
 * Alarm reasons passed to MyTimerTask and to the send methods. They share that int parameter with
 * the ACTION_ codes below, and the values do not collide (0, 1, 2, 4 against 3 and 5 to 10).
 */
public static final int ALARM_TYPE_STANDARD=0;
public static final int ALARM_TYPE_PHS_NOMOV=1;
public static final int ALARM_TYPE_PHS_DISCONNECT=2;
public static final int ALARM_TYPE_ABSENCE=4;

public static final int ACTION_APP_UNINSTALL=3;
public static final int ACTION_ABSENCE_SWITCH_ON=5;
public static final int ACTION_ABSENCE_SWITCH_OFF=6;
public static final int ACTION_PHS_START=7;
public static final int ACTION_PHS_END=8;
public static final int ACTION_APP_CLOSE=9;
public static final int ACTION_APP_START=10;

/**
 * True between _startService and _shutdownService; onStartCommand, the widget updaters, startPHS
 * and requestForeground all check it before touching service state.
 */
public static boolean RUNNING = false;

@Override
public IBinder onBind(Intent intent)
{
// Binding is only in-process: the binder hands out this object directly.
return mBinder;
}

private final IBinder mBinder = new LocalBinder();

public class LocalBinder extends Binder
	{
    public TwiceTouchService getService()
		{
        // Return this instance of TwiceTouchService so clients can call public methods
        return TwiceTouchService.this;
		}
	}

/**
 * getActivationState maps the activated setting and the requested flag onto these four values.
 */
public static enum StateActivation {OK,TEMPORARY,DENIED,WAIT}
/**
 * Reset to false when verifyActivationCode starts and set true by whichever of its three callbacks
 * runs, so it tells whether the server has answered yet.
 */
private static boolean requested=false;

/**
 * Blanks the notes text five seconds after the "cancelled" message is shown.
 */
private Timer notesClearTimer=null;

/**
 * Enabling is refused while an emergency is active, so the alarm button cannot be pressed again
 * mid-alarm. The widget is redrawn only on a real change, while the activity button is set every
 * call and is always disabled when blocked or not activated.
 */
public synchronized void setBtnAlarmState(boolean enabled)
	{
	if(enabled && getEmergency())return;
	
	if(this.stateBtnAlarm!=enabled)
		{
		this.stateBtnAlarm=enabled;
		updateWidgetTracking();
		}

	if(MAIN_ACTIVITY!=null)
		{
		if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
			MAIN_ACTIVITY.setEnableView(R.id.btnAlarm,enabled);
		else MAIN_ACTIVITY.setEnableView(R.id.btnAlarm,false);
		}
	}
/**
 * Reports false whenever the app is blocked or not activated, whatever the stored state is.
 */
public synchronized boolean getBtnAlarmState()
	{
	if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		return this.stateBtnAlarm;
	else return false;
	}

/**
 * current_bip is set to NONE in _startService, so this is meant for use after startup.
 */
public int getBipState()
	{
	return this.current_bip.ordinal();
	}

/**
 * Does nothing without settings, or when blocked or not activated. A second call during an
 * emergency only brings the activity forward and does not restart the countdown.
 */
public void startEmergency(int reason)
	{
	if(mySettings==null)return;
	if(SettingManager.getBoolean("block",getApplicationContext()) || !SettingManager.getBoolean("activated",this))return;
	
	if(!getEmergency())
		{
		setEmergency(true);
		alarm=false;
		
		// Stops any PHS detector first so it cannot fire its own alarm during the countdown; false
		// passes "not stopped by the user" through to the detectors.
		stopPHS(false);
		
		setMainSwitchOFF();
		setMainSwitchEnabled(false);
		
		setTextNotes("");
		setBtnMinimizeLabel(getString(R.string.cancel));
		setBtnAlarmState(false);
			
		requestForeground();
		
		Vibrator vibrator=(Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);
		
		// Replaces whatever ran on the shared timer. The countdown task ticks every 1000 ms,
		// starting 1 s from now, with presend_secs as its starting value.
		if(timer!=null)timer.cancel();
		timer=new Timer();
		// Used only when reading presend_secs throws NumberFormatException; otherwise the stored
		// value replaces it.
		int pre=10;
		try{pre=SettingManager.getInt("presend_secs",getApplicationContext());}
			catch(NumberFormatException e){}
		this.timer.scheduleAtFixedRate(new MyTimerTask(this,"AlarmCountdown",pre,reason),1000,1000);
		
		mySettings.addToLog(getString(R.string.log_prealarm_countdown));
		}	
	else requestForeground();
	}

/**
 * Cached so the activity can restore the label; pushed at once if an activity is attached.
 */
public void setBtnMenuLabel(String s)
	{
	this.textBtnMenu=s;
	if(this.MAIN_ACTIVITY!=null)
		this.MAIN_ACTIVITY.setTextView(R.id.btnMenu,s);
	}
public String getBtnMenuLabel()
	{
	return this.textBtnMenu;
	}

public void setBtnMinimizeLabel(String s)
	{
	this.textBtnMinimize=s;
	if(this.MAIN_ACTIVITY!=null)
		this.MAIN_ACTIVITY.setTextView(R.id.btnMinimize,s);
	}
public String getBtnMinimizeLabel()
	{
	return this.textBtnMinimize;
	}	

/**
 * Returns early on identical text, so the cancel logic runs once per change. The "cancelled"
 * message ends the emergency and schedules blanking after 5 s; any other text cancels a pending
 * blanking, so a newer message is not wiped.
 */
public synchronized void setTextNotes(String s)
	{
	if(this.textNotes.equals(s))return;
	
	if(s.equals(getString(R.string.cancelled)))
		{
		stopEmergency();
		
		if(notesClearTimer!=null)notesClearTimer.cancel();
		this.notesClearTimer=new Timer();
		notesClearTimer.schedule(new TimerTask()
			{
			public void run(){setTextNotes("");}
			},5000);
		}
	else
		{
		if(notesClearTimer!=null)notesClearTimer.cancel();
		}
	
	this.textNotes=s;
	// The else binds to the inner if: with an activity attached but the app blocked or not
	// activated, the notes view is cleared rather than shown.
	if(MAIN_ACTIVITY!=null)
		if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
			MAIN_ACTIVITY.setTextView(R.id.notestextview,s);
		else MAIN_ACTIVITY.setTextView(R.id.notestextview,"");
			
	// The notification is touched only when the "notification" setting is on; while blocked or not
	// activated it shows the block text instead of the notes.
	if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		{
		if(SettingManager.getBoolean("notification",getApplicationContext()))notification(s);
		}
	else if(SettingManager.getBoolean("notification",getApplicationContext()))notification(getText(R.string.block_string));
		
	updateWidgetStatus();
	}
/**
 * Hides the notes while blocked or not activated, matching what setTextNotes shows.
 */
public synchronized String getTextNotes()
	{
	if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		return this.textNotes;
	else return "";
	}

/**
 * Same early return and gating as setTextNotes; while blocked the activity shows the block text
 * instead of coordinates.
 */
public synchronized void setTextCoords(String s)
	{
	if(this.textCoords.equals(s))return;
	
	this.textCoords=s;
 	if(MAIN_ACTIVITY!=null)
		if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
			MAIN_ACTIVITY.setTextView(R.id.coordstextview,s);
		else MAIN_ACTIVITY.setTextView(R.id.coordstextview,getString(R.string.block_string));
	}
public synchronized String getTextCoords()
	{
	if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		return this.textCoords;
	else return getString(R.string.block_string);
	}

/**
 * Returns null before the tracking manager exists, and callers check for that.
 */
public HashMap<String, String> getTrackingInfos()
	{
	if(tracking==null)return null;
	return tracking.getInfos();
	}

/**
 * Only widget-originated intents are handled, and only while running. applySettings runs when
 * SettingManager.setBoolean reports true for the new tracking value. START_STICKY asks the system
 * to recreate the service after it is killed, in which case the intent is null, hence the null
 * check.
 */
@Override
public int onStartCommand(Intent intent,int flags,int startId)
	{
	if(RUNNING && intent!=null && intent.getBooleanExtra("widget",false))
		{
		if(mBinder!=null && mySettings!=null && SettingManager.setBoolean("tracking",intent.getBooleanExtra("tracking",false),getApplicationContext()))applySettings();
		}
		
	return START_STICKY;
	}

/**
 * Without the required permissions the service stops itself and _startService never runs, so
 * onDestroy still reaches _shutdownService with most helpers null.
 */
@Override
public void onCreate()
	{
	if(TwiceTouch.checkPermissions(this))
		{
		super.onCreate();
		_startService();
		}
	else stopSelf();
	}

/**
 * Releases the wake lock taken in _startService before tearing down the helpers.
 */
@Override
public void onDestroy()
	{
	super.onDestroy();
	if(wl!=null)wl.release();
	_shutdownService();
	} 

/**
 * Partial wake lock that keeps the CPU running for the service's lifetime; it stays null if
 * PowerManager is unavailable or _startService never ran.
 */
PowerManager.WakeLock wl;

/**
 * The order matters here: identifiers are stored before verifyActivationCode reads them, helpers
 * are built before applySettings calls methods on them, and the startup event is sent last.
 */
private void _startService()
	{
	getIdentifiers();
	
	// Creates an Intent that will load a Main when the user clicks the notification.
	Intent intent = new Intent(this, TwiceTouch.class);
	PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

	try{
		// Before Android 8 the channel id stays empty; from Android 8 on, a high-importance
		// channel is created first, and notification() later posts on the same channel id.
		String channelId = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			channelId = "twicetouch_channel";
			CharSequence channelName = "TwiceTouch Service";
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			mChannel.setShowBadge(false);
			if(mNotificationManager!=null)mNotificationManager.createNotificationChannel(mChannel);
			}
		
		Notification notification = new NotificationCompat.Builder(getApplicationContext(),channelId)
			.setSmallIcon(R.drawable.icontwicetouchwhite)
			.setContentTitle(getText(R.string.app_name))
			.setContentIntent(pendingIntent)
			.setTicker(getText(R.string.app_name))
			.build();

		// If going foreground throws, the error is printed and startup carries on without it.
		this.startForeground(1337, notification);
		}
	catch(Exception e)
		{
		e.printStackTrace();
		}
	
	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	if(pm!=null)
		{
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "twicetouch:wakelock");
		wl.acquire();
		}
	
	// Starts the asynchronous server check with the code stored from an earlier activation.
	verifyActivationCode(SettingManager.getString("activation_code",this));
	
	mySettings=new SettingManager(this);
	mySettings.addToLog(getString(R.string.log_started));
	
	// The tracking buffer is reset to 0 on every service start.
	PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putFloat("tracking_buffer",0).commit();

	// Initial state: not running an emergency, alarm button enabled and no sound, with non-null
	// texts for the setters to compare against.
	this.RUNNING=true;
	this.setEmergency(false);
	this.alarm=false;

    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	this.textNotes="";
	this.eventAlarmTag="";
	this.textCoords=getString(R.string.gpsnocoords);
	this.textBtnMinimize=getString(R.string.minimize);
	this.textBtnMenu=getString(R.string.menu);
	this.stateBtnAlarm=true;
	this.current_bip=TwiceTouch.Bip.NONE;
	
	// protection, shakeReceiver, keyReceiver, batteryReceiver, telephonyScanner, gps and bs must
	// exist before applySettings, which calls them without null checks.
	this.shakeReceiver=new ShakeReceiver(this);
	this.protection=new ProtectionManager(this);
	this.keyReceiver=new KeyReceiver(this);
	this.batteryReceiver=new BatteryReceiver(this);
	this.telephonyScanner=new TelephonyScanner(this);
	this.tracking=new TrackingManager(this);
	this.wifi=new WiFiScanner(this);
	this.bs=new BeaconScanner(this);
    if(SettingManager.getBoolean("search_mode_beacon_gate",this))this.bs.startScan(1); //1 = gate, 0 = proximity
	this.sms=new SMSSend(this);
	this.sms.checkIMSI();
	this.gps=new GPSLocator(this);

	applySettings();

	// The call and SMS receivers are created only after applySettings.
	this.call=new CallReceiver(this);
	this.SMSreceiver=new SMSReceiver(this);
	
	updateWidgetTracking(); 
	// true starts the chrono widget countdown from alive_mins.
	updateWidgetChrono(true);
	updateWidgetStatus();
	
	// Charger plug events are handled by PlugControlReceiver; shutdown is watched through the
	// standard action and a second, vendor-specific power-off action.
	IntentFilter filter1 = new IntentFilter();
	filter1.addAction(Intent.ACTION_POWER_CONNECTED);
	filter1.addAction(Intent.ACTION_POWER_DISCONNECTED);
	registerReceiver(PlugControlReceiver,filter1);

	IntentFilter filter2 = new IntentFilter();
	filter2.addAction(Intent.ACTION_SHUTDOWN);
	filter2.addAction("android.intent.action.QUICKBOOT_POWEROFF");
	registerReceiver(ShutdownReceiver,filter2);
		
	startServerSyncWork();
	
	//startup app log;
	new Thread(new Runnable()
		{
		public void run()
			{
			if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()) && sms!=null && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",getApplicationContext()))
				sms.sendAlarmInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),SettingManager.getBoolean("search_mode_beacon_proximity",getApplicationContext()) || SettingManager.getBoolean("search_mode_beacon_gate",getApplicationContext()),getEventAlarmTag(),TwiceTouchService.ACTION_APP_START);
			}
		}).start();

		
	}

/**
 * WorkManager does not allow a periodic interval below 15 minutes, so shorter values are raised:
 * sync_secs 300 runs every 900 s, while 3600 stays 3600. REPLACE drops any schedule already queued
 * under the same name, and the worker gets this instance through a static field.
 */
public void startServerSyncWork()
    {
    int sync_period = this.last_sync_period = SettingManager.getInt("sync_secs", this);
    if(sync_period<15*60) sync_period=15*60;

    ActivationCheckWorker.tts=TwiceTouchService.this;
    final PeriodicWorkRequest serverSyncWorkRequest = new PeriodicWorkRequest.Builder(ActivationCheckWorker.class, sync_period, TimeUnit.SECONDS).build();
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, serverSyncWorkRequest);
    }
  
/**
 * Logs first, then ends any emergency (which sends end messages if an alarm was active), and
 * clears RUNNING before redrawing the widgets so they show the service as off. Only after that are
 * the helpers stopped.
 */
private void _shutdownService()
	{
	if(mySettings==null)mySettings=new SettingManager(this);
	mySettings.addToLog(getString(R.string.log_stopped));

	stopEmergency();
	RUNNING=false;
     
    //shutdown app log;
	new Thread(new Runnable()
		{
		public void run()
			{
			if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()) && sms!=null && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",getApplicationContext()))
				sms.sendAlarmInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),SettingManager.getBoolean("search_mode_beacon_proximity",getApplicationContext()) || SettingManager.getBoolean("search_mode_beacon_gate",getApplicationContext()),getEventAlarmTag(),ACTION_APP_CLOSE);
			}
		}).start();
	
	updateWidgetTracking(); 
	updateWidgetChrono(false); 
	updateWidgetStatus();
	
	if(timer!=null)timer.cancel();
	if(absenceTimer!=null)absenceTimer.cancel(); // its countdown would raise the alarm on the stopped service
	if(activityRestartTimer!=null)activityRestartTimer.cancel(); // foreground mode relaunches the activity only while the service runs
	if (this.tracking!=null) tracking.setTrackingOff();
	this.stopPHS(true);
	if(this.gps!=null)this.gps.stop();
	if(this.wifi!=null)this.wifi.stopAll();
	// The SMS receiver and the SMSSend object are both unregistered as broadcast receivers.
	if(this.SMSreceiver!=null)unregisterReceiver(this.SMSreceiver);
	if(this.protection!=null){this.protection.setOFF();this.protection=null;}
	if(this.sms!=null)unregisterReceiver(this.sms);
	if(this.keyReceiver!=null)this.keyReceiver.setReceiver(false,false);
	if(this.shakeReceiver!=null)this.shakeReceiver.stop();
	if(this.batteryReceiver!=null)this.batteryReceiver.stop();
	if(this.telephonyScanner!=null)this.telephonyScanner.stopAll();
	if(this.call!=null)this.call.stop();

	this.notificationOFF();
	this.MAIN_ACTIVITY=null;
	if(this.bs!=null){this.bs.stopScan(0);this.bs.stopScan(1);}
	WebAccess.cancel();
	
	// unregisterReceiver throws when a receiver was never registered, as happens when onCreate
	// stopped early, so the exception is swallowed.
	try
		{
		unregisterReceiver(PlugControlReceiver);
		unregisterReceiver(ShutdownReceiver);
		}
	catch(Exception e){}
	
    WorkManager.getInstance(this).cancelUniqueWork(UNIQUE_WORK_NAME);
	
	}
		
/**
 * Produces "0" to "999"; for example Math.random() 0.4271 gives 427. startAlarmSend makes a new
 * tag for each alarm, and the sends and the end messages of that alarm carry the same tag. Until
 * then the tag is "".
 */
private void generateEventAlarmTag(){this.eventAlarmTag=Integer.toString((int)(Math.random()*1000));}
public String getEventAlarmTag(){return this.eventAlarmTag;}

/**
 * Cancels and reposts under the same id. An empty or null message is replaced by the "working"
 * text or, while tracking, by the count of sent points. The ongoing and no-clear flags stop the
 * user swiping it away.
 */
private void notification(CharSequence msg)
	{
	if(mNotificationManager==null)return;
	
    mNotificationManager.cancel(NOTIFY_ID);
    long when = System.currentTimeMillis();
	CharSequence title=getText(R.string.app_name);
	if(msg==null || msg.equals(""))
		{
		msg=getText(R.string.widget_status_working);
		if(SettingManager.getBoolean("tracking",getApplicationContext()))
			{
			HashMap<String,String> tracking=getTrackingInfos();
			if(tracking!=null)
				{
				msg=getText(R.string.widget_title_tracking)+" -> "+getText(R.string.widget_tracking_sent)+": "+tracking.get("sent");
				}
			}
		}
	// The title plus message is used only as the ticker text; the custom layout shows title and
	// message separately.
	CharSequence contentText=title+": "+msg;

	RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_notification);
	contentView.setImageViewResource(R.id.image, R.drawable.icontwicetouchwhite);
	contentView.setTextViewText(R.id.title, title);
	contentView.setTextColor(R.id.title, Color.DKGRAY);
	contentView.setTextViewText(R.id.text, msg);

	// Posted on the app's channel (Android 8+ drops a notification without one), silent as before.
	Notification notification = new NotificationCompat.Builder(getApplicationContext(),"twicetouch_channel").setSmallIcon(R.drawable.icontwicetouchwhite).setTicker(contentText).setWhen(when).setSilent(true).build();
	notification.contentView=contentView;
	
	// The PendingIntent to launch our activity if the user selects this notification
	PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
		new Intent(this, TwiceTouch.class), PendingIntent.FLAG_IMMUTABLE);
	notification.contentIntent=contentIntent;
	notification.flags |= Notification.FLAG_ONGOING_EVENT;
	notification.flags |= Notification.FLAG_NO_CLEAR;

	this.mNotificationManager.notify(NOTIFY_ID,notification);
	}
/**
 * Shows the block text instead of the normal status while blocked or not activated.
 */
public void notificationON()
	{
	if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		notification("");
	else notification(getText(R.string.block_string));
	}
public void notificationOFF()
	{
	if(mNotificationManager!=null)mNotificationManager.cancel(NOTIFY_ID);
	}


/**
 * When the service is not running, the widget gets the service-off text with the alarm button and
 * tracking both false. Getter failures are swallowed so a widget refresh never throws.
 */
public void updateWidgetStatus()
	{
	ComponentName thisWidget = new ComponentName(this, StatusWidget.class);
	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	
	if(appWidgetManager.getAppWidgetIds(thisWidget).length==0)return; //non ci sono status widget attivi, esce subito
	
	String textNotes=getString(R.string.widget_status_serviceoff);
	boolean btnAlarmState=false;
	boolean tracking=false;
   	if(TwiceTouchService.RUNNING)
   		{
		textNotes="";
		try{btnAlarmState=getBtnAlarmState();textNotes=getTextNotes();}
			catch(Exception e){}
		if(textNotes.equals(""))textNotes=getString(R.string.widget_status_working);
		tracking=SettingManager.getBoolean("tracking",getApplicationContext());
   		}
   		
	RemoteViews remoteViews=StatusWidget.createView(this,btnAlarmState,tracking,textNotes);
	
	appWidgetManager.updateAppWidget(thisWidget,remoteViews);
	}

/**
 * The button state and tracking info are worked out once and shared by both widget variants; each
 * variant is redrawn only if at least one instance of it is placed. APP_OFF marks a stopped
 * service.
 */
public void updateWidgetTracking()
	{
	ComponentName tracking = new ComponentName(this, TrackingWidget.class);
	ComponentName tracking2 = new ComponentName(this, TrackingWidget2.class);
	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
	
	if(appWidgetManager.getAppWidgetIds(tracking).length==0 && appWidgetManager.getAppWidgetIds(tracking2).length==0)return; //non ci sono tracking 1&2 widget attivi, esce subito
	
	boolean btnAlarmState=false;
	TrackingWidget.TrackingButton trackingButton=TrackingWidget.TrackingButton.APP_OFF;
	HashMap<String,String> info=null;
   	if(TwiceTouchService.RUNNING)
   		{
		try{btnAlarmState=getBtnAlarmState();}
			catch(Exception e){}
   		trackingButton=SettingManager.getBoolean("tracking",getApplicationContext())?TrackingWidget.TrackingButton.ON:TrackingWidget.TrackingButton.OFF;
   		
   		if(this.tracking!=null)info=getTrackingInfos();
   		}
   	   	
   	if(appWidgetManager.getAppWidgetIds(tracking).length>0)
   		{
		RemoteViews remoteViews=TrackingWidget.createView(this,btnAlarmState,trackingButton,info);
		appWidgetManager.updateAppWidget(tracking,remoteViews);
   		}

	if(appWidgetManager.getAppWidgetIds(tracking2).length>0)
   		{
		RemoteViews remoteViews2=TrackingWidget2.createView(this,btnAlarmState,trackingButton,info);
		appWidgetManager.updateAppWidget(tracking2,remoteViews2);
   		}
	}

/**
 * Any running countdown is cancelled first, even when no chrono widget exists. With update false
 * the widget gets -1; otherwise it counts down from alive_mins*60, with 30 used only when settings
 * are missing or unparsable.
 */
public void updateWidgetChrono(boolean update)
	{
	ComponentName thisWidget = new ComponentName(this, ChronoWidget.class);
	AppWidgetManager manager = AppWidgetManager.getInstance(this);
	
	if(timerChronoWidget!=null){timerChronoWidget.cancel();timerChronoWidget=null;}

	if(manager.getAppWidgetIds(thisWidget).length==0)return; //non ci sono chrono widget attivi, esce subito
			
	if(!update)
		{
		RemoteViews remoteViews=ChronoWidget.createView(this,-1);
		manager.updateAppWidget(thisWidget,remoteViews);
		}
	else
		{
		int mins=30;
		if(mySettings!=null)try
			{
			mins=SettingManager.getInt("alive_mins",getApplicationContext());
			}
			catch(NumberFormatException e){}
			
		final int alive_mins_f=mins;
		timerChronoWidget=new Timer();
		timerChronoWidget.scheduleAtFixedRate(new TimerTask()
			{
			// With alive_mins 1 the counter starts at 60. The tick that draws 0 leaves it at -1,
			// so startEmergency fires exactly once, about 60 s after start, and the timer then
			// cancels itself.
			private int counter=alive_mins_f*60;
			public void run() {
				RemoteViews remoteViews=ChronoWidget.createView(TwiceTouchService.this,counter--);
				manager.updateAppWidget(thisWidget,remoteViews);
				if(counter<0 && timerChronoWidget!=null)
					{
					try
						{
						if(counter==-1)TwiceTouchService.this.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);
						}
					catch(Exception e){}
					timerChronoWidget.cancel();
					timerChronoWidget=null;
					}
				}
			},0,1000);
		}
	}

/**
 * Connecting power stops PHS only when plug_control and phs_on are both set. Disconnecting
 * restarts PHS whenever it is on, not in outfield, activated and not blocked, without checking
 * plug_control.
 */
private BroadcastReceiver PlugControlReceiver = new BroadcastReceiver()
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();

		if(action.equals(Intent.ACTION_POWER_CONNECTED))
			{
			if(SettingManager.getBoolean("plug_control",context) && SettingManager.getBoolean("phs_on",context))
				{
				stopPHS(true);
				setPHSStatusText(getString(R.string.phs_status_disabled_by_usb));
				setPHSStatusView(0);
				}
			}
		else if(action.equals(Intent.ACTION_POWER_DISCONNECTED))
			{
			if(mySettings.getBoolean("phs_on",getApplicationContext()) && !mySettings.getBoolean("block",getApplicationContext()) && mySettings.getBoolean("activated",getApplicationContext()))
				{
				if(!mySettings.getBoolean("outfield",getApplicationContext()))
					startPHS(false);
				}
			}
		}
	};
	
/**
 * On device shutdown, sends the app-close event in GPRS mode and logs the stop, on a separate
 * thread so the receiver returns at once.
 */
private BroadcastReceiver ShutdownReceiver = new BroadcastReceiver()
	{
	@Override
	public void onReceive(Context context, Intent intent)
		{
		new Thread(new Runnable()
			{
			public void run()
				{
				if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()) && sms!=null && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",getApplicationContext()))
					sms.sendAlarmInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),SettingManager.getBoolean("search_mode_beacon_proximity",getApplicationContext()) || SettingManager.getBoolean("search_mode_beacon_gate",getApplicationContext()),getEventAlarmTag(),TwiceTouchService.ACTION_APP_CLOSE);
				if(TwiceTouchService.mySettings!=null)TwiceTouchService.mySettings.addToLog(getString(R.string.log_stopped));
				}
			}).start();
		}
	};
	

public void resetChronoWidget(boolean update){updateWidgetChrono(update);}

/**
 * While the foreground setting is on and the activity becomes hidden with no phone call in
 * progress, it is relaunched every 100 ms, about ten attempts a second, until activityVisible is
 * called again. Each call cancels the previous timer first.
 */
private Timer activityRestartTimer;
public void activityVisible(boolean visible)
	{
	if(activityRestartTimer!=null){activityRestartTimer.cancel();activityRestartTimer=null;}
	if(!SettingManager.getBoolean("block",getApplicationContext()) &&  SettingManager.getBoolean("activated",this) && SettingManager.getBoolean("foreground",getApplicationContext()))
		{
		if(!visible)
			{
			TelephonyManager tel= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if(tel.getCallState() == TelephonyManager.CALL_STATE_IDLE)
				{
				this.activityRestartTimer=new Timer();
         		this.activityRestartTimer.scheduleAtFixedRate(new TimerTask()
         			{
					public void run()
						{
						Intent i=new Intent(getApplicationContext(),TwiceTouch.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
						TwiceTouchService.this.startActivity(i);
						}
					},100,100);
         		}
			}
		}
	}
	
/**
 * No-op when the service is not running. "ext" uses the Bluetooth receiver and "int" the shake
 * receiver; starting one stops and drops the other, and any other type value starts nothing.
 */
public void startPHS(boolean auto)
	{
	if(!TwiceTouchService.RUNNING || this.mySettings==null)return;

	if(phs_resumable_by_notification)
		{
		if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.showNotificationPHSResume();
		return;
		}
	if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		{
		String phs_type=SettingManager.getString("phs_type",getApplicationContext());
		int phs_alarm_secs=SettingManager.getInt("phs_alarm_secs",getApplicationContext());
		if(phs_type.equals("ext"))
			{																		
			if(bt==null)bt=new BluetoothReceiver(this);
			if(phs_shake!=null){phs_shake.stop(false);phs_shake=null;}
				
			int phs_start_wait_secs=SettingManager.getInt("phs_start_secs",getApplicationContext());
			int phs_stop_secs=SettingManager.getInt("phs_disconnect_secs",getApplicationContext());
			bt.Start(auto,phs_start_wait_secs,phs_stop_secs,phs_alarm_secs);
			}
		else if(phs_type.equals("int"))
			{
			if(phs_shake==null)phs_shake=new PHSShakeReceiver(this);
			if(bt!=null){bt.Stop(false);bt=null;}
					 	
			int sensibility=SettingManager.getInt("phs_shake_force",getApplicationContext());
			phs_shake.start(auto,sensibility,phs_alarm_secs);
			}
		}
	}
/**
 * Stops both PHS detectors, whichever is active, and clears the notes; a failure while clearing is
 * swallowed.
 */
public void stopPHS(boolean stop_by_user)
	{
	if(bt!=null){bt.Stop(stop_by_user);bt=null;}
	if(phs_shake!=null){phs_shake.stop(stop_by_user);phs_shake=null;}
	
	try{this.setTextNotes("");}
		catch(Exception e){}
	}

/**
 * Cancels whichever task owns the shared timer and silences the sound. Alarm-time searches and
 * calls are stopped only if an emergency was active; end messages go out only if sending had
 * begun.
 */
public void stopEmergency()
	{
	this.timer.cancel();
	setBip(TwiceTouch.Bip.NONE);

	if(getEmergency()){
		this.gps.stopAlarm();
		this.wifi.stopAlarm();
		this.call.stop();
		this.bs.stopScan(0);
		if(this.alarm)
		    {
		    sendAlarmsEnd();
		    mySettings.addToLog(getString(R.string.log_alarm_stop));
		    }
		else
			mySettings.addToLog(getString(R.string.log_prealarm_cancel));
		}
   		
	// Must come before setBtnAlarmState(true) below, because enabling the button is refused while
	// the emergency flag is still set.
	setEmergency(false);
	alarm=false;

	// PHS resumes automatically after an emergency only when it is on, not in outfield, activated
	// and not blocked.
	if(SettingManager.getBoolean("phs_on",getApplicationContext()) && !SettingManager.getBoolean("outfield",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		startPHS(true);
		
   	try{
   		setBtnMinimizeLabel(getString(R.string.minimize));
   		setBtnAlarmState(true);
   		}
		catch(Exception e){}

	if(!SettingManager.getBoolean("outfield",this))
		setMainSwitchEnabled(true);
	}
	
/**
 * A missing phone permission raises SecurityException, which is caught, so the method returns
 * VOID_IDENTIFIER rather than failing.
 */
public String getIMEI()
	{
	String deviceId=null;
	try
		{
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager!=null)deviceId=telephonyManager.getDeviceId();
		}
	catch(SecurityException e){}
	
	if(TextUtils.isEmpty(deviceId))deviceId=TwiceTouchService.VOID_IDENTIFIER;		
	
	return deviceId;
	}

/**
 * AdvertisingIdClient blocks and must not be called on the main thread, which is why
 * getIdentifiers calls this from its own thread; Play Services errors fall back to
 * VOID_IDENTIFIER.
 */
public String getAdvertisingId()
	{	
	String adId=null;
	try
		{
		AdvertisingIdClient.Info adInfo=AdvertisingIdClient.getAdvertisingIdInfo(this);
		if(adInfo!=null)adId=adInfo.getId();
		}
    catch(GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e){e.printStackTrace();}
	
    if(TextUtils.isEmpty(adId))adId=TwiceTouchService.VOID_IDENTIFIER;

    return adId;
	}

public String getInstanceId()
	{
	String token=FirebaseInstanceId.getInstance().getId();
	if(TextUtils.isEmpty(token))token=TwiceTouchService.VOID_IDENTIFIER;
	return token;
	}

/**
 * IMEI and instance id are stored before this returns; the advertising id is written later by the
 * background thread.
 */
public void getIdentifiers()
	{
	SettingManager.setString("imei",getIMEI(),this);
	
	new Thread(new Runnable()
		{
		public void run(){SettingManager.setString("advertising_id",getAdvertisingId(),getApplicationContext());}
		}).start();

	SettingManager.setString("instance_id",getInstanceId(),this);
	}
	

/**
 * With a null format the result is twelve digits of two-digit year, month, day, hour, minute and
 * second fields; a fixed locale keeps the digits independent of the device language.
 */
public String getTimeStringNow(String tFormat)
	{
	SimpleDateFormat formatter=tFormat==null ? new SimpleDateFormat("yyMMddHHmmss",Locale.ITALIAN) : new SimpleDateFormat(tFormat,Locale.ITALIAN);
	Calendar calendar=Calendar.getInstance();
	
	return formatter.format(calendar.getTime());
	}

public String getTimezoneString()
	{
	Calendar calendar=Calendar.getInstance();
	
	// Builds an RFC 822 style "+HHMM" string from the raw offset, which leaves out daylight
	// saving. offset_hours holds whole hours, and the remainder gives the minutes. For UTC+5:30,
	// 19800 s gives 5, then 5*100+1800/60 = 530, which becomes "+0530".
	int offset_secs=calendar.getTimeZone().getRawOffset()/1000;
	int offset_hours=offset_secs/3600;

	// Negative offsets work because Java integer division truncates toward zero: UTC-3:30 is
	// -12600 s, giving -3 hours and a remainder of -1800, so 300+30 gives "-330".
	String zone=(offset_hours>=0)?"+":"-";
	zone+=String.valueOf(Math.abs(offset_hours)*100+Math.abs(offset_secs-offset_hours*3600)/60);
	 
	//pad with zeros to 4 digits after the sign
	int digits=zone.length()-1;
	for(int i=0;i<4-digits;i++)
		zone=zone.substring(0,1)+"0"+zone.substring(1);

	return zone;
	}

public void sendTrackingMessage(String message,String destination)
	{
	sms.sendTrackingMessage(message,destination);
	}
	
/**
 * Sends through every enabled channel.
 */
public boolean sendAlarms(int reason)
	{
	return sendAlarms(reason,true,true);
	}
/**
 * Internet goes first, then SMS. If GPRS fails and SMS is disabled the result is false; if GPRS
 * fails and SMS succeeds it is true; with neither mode enabled it stays true.
 */
public boolean sendAlarms(int reason,boolean by_sms,boolean by_gprs)
	{
	boolean alarm_internet=true;
	if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()) && by_gprs)
		alarm_internet=sms.sendAlarmInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),SettingManager.getBoolean("search_mode_beacon_proximity",this) || SettingManager.getBoolean("search_mode_beacon_gate",this),getEventAlarmTag(),reason);

	//when sent by sms, the sms result is returned
	boolean alarm_sms=alarm_internet;
	if(SettingManager.getBoolean("send_mode_sms",getApplicationContext()) && by_sms)
		alarm_sms=sms.sendAlarmSMS(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),getEventAlarmTag(),reason);
	return alarm_sms;
	}
/**
 * Uses the current event tag, so the end messages match the alarm they close.
 */
public void sendAlarmsEnd()
	{
	if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()))
		sms.sendAlarmEndInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),getEventAlarmTag());
	if(SettingManager.getBoolean("send_mode_sms",getApplicationContext()))
		sms.sendAlarmEndSMS(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),getEventAlarmTag());
	}
		
/**
 * Runs only during an emergency and cancels the prealarm countdown that shares the timer. The
 * minimize button is disabled while the sends are set up and enabled again at the end.
 */
public void startAlarmSend(int reason)
	{	
	if(!getEmergency())return;	
	if(timer!=null)timer.cancel();
		
	if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.setEnableView(R.id.btnMinimize,false); 

	this.alarm=true;
	int send_secs=SettingManager.getInt("send_secs",getApplicationContext());
	int minutes=SettingManager.getInt("alarm_duration_mins",getApplicationContext());
	// Turns the alarm duration into a number of sends. 30 minutes every 60 s gives 30 sends, and
	// 10 minutes every 20 s also gives 30. With send_secs 0 or no send mode the value stays in
	// minutes, which matches the 60 s period used below.
	boolean sendEverySendSecs=(SettingManager.getBoolean("send_mode_sms",this) || SettingManager.getBoolean("send_mode_gprs",this)) && send_secs>0;
	if(sendEverySendSecs)minutes=minutes*60/send_secs;

	// The searches start before the first send, which happens 5 s after scheduling; the WiFi
	// search needs a positive send period.
	if(SettingManager.getBoolean("search_mode_gps",getApplicationContext()))this.gps.startAlarm();
	if(SettingManager.getBoolean("search_mode_wifi",getApplicationContext()) && send_secs>0)this.wifi.searchForAlarm(send_secs);
	if(SettingManager.getBoolean("search_mode_beacon_proximity",this))this.bs.startScan(0);

	// With sound, the phone vibrates and plays the alarm pattern; without sound, the activity is
	// minimized.
	if(SettingManager.getBoolean("sound_alarm",getApplicationContext()))
		{
		Vibrator vibrator=(Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(1000);
		setBip(TwiceTouch.Bip.ALARM);
		}
	else
		requestBackground();
		
	generateEventAlarmTag();
	timer=new Timer();
	if(sendEverySendSecs)
		timer.scheduleAtFixedRate(new MyTimerTask(this,"AlarmSend",minutes,reason),5000,send_secs*1000);
	else
		timer.scheduleAtFixedRate(new MyTimerTask(this,"AlarmSend",minutes,reason),5000,60*1000);	
	mySettings.addToLog(getString(R.string.log_alarm_sms));
	
	//call
	if(SettingManager.getBoolean("send_mode_voice",getApplicationContext()))
		{
		String[] call_numbers=SettingManager.getStringArray("send_voice",2,getApplicationContext());
		call.makeCalls(call_numbers,0);
		}

	if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.setEnableView(R.id.btnMinimize,true);
	}
		
/**
 * Does nothing when the service is not running. With no activity registered it launches one only
 * if the activity is not already running; with one registered it relaunches it and calls resume.
 * Closing system dialogs dismisses the notification shade so the activity is visible.
 */
public void requestForeground()
	{
	if(!RUNNING)return;
	try
		{
		if(this.MAIN_ACTIVITY==null)
			{
			if(!TwiceTouch.RUNNING)
				{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(this,TwiceTouch.class.getName());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				}
			}
		else
			{
			Intent i=new Intent(getApplicationContext(),TwiceTouch.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			this.MAIN_ACTIVITY.resume();
			}
		}
	catch(Exception e)
		{
		e.printStackTrace();
		}
	}
/**
 * Errors from minimizing are swallowed.
 */
public void requestBackground()
	{
	try{if(this.MAIN_ACTIVITY!=null)this.MAIN_ACTIVITY.minimize();}
		catch(Exception e){}
	}

/**
 * PREALARM and ALARM start the matching sound in the activity; every other value stops it.
 */
public void setBip(TwiceTouch.Bip bip)
	{
	this.current_bip=bip;
	if(MAIN_ACTIVITY==null)return;
   	
	switch (bip)
		{
		case PREALARM:
		case ALARM:
			MAIN_ACTIVITY.bipStart(bip);
			break;
		default:
			MAIN_ACTIVITY.bipStop();
		}
	}
	
/**
 * Reconciles every detector with the stored settings and is called at start, on widget toggles and
 * on activation changes. Blocked or not activated forces outfield off. From then on most detectors
 * run only when activated, not blocked and not in outfield.
 */
public void applySettings()
	{
	if(SettingManager.getBoolean("block",getApplicationContext()))
		requestBackground();
	
	if(SettingManager.getBoolean("block",getApplicationContext()) || !SettingManager.getBoolean("activated",this))
		SettingManager.setBoolean("outfield",false,getApplicationContext());
	
	if(SettingManager.getBoolean("outfield",getApplicationContext()))
		{
		int outfield_duration=SettingManager.getInt("outfield_duration",getApplicationContext());
		int outfield_warning_secs=SettingManager.getInt("outfield_warning",getApplicationContext());
		protection.setON(outfield_duration, outfield_warning_secs);				
		}
	else protection.setOFF();
		
	// PHS is left alone during an emergency, because startEmergency already stopped it and
	// stopEmergency restarts it.
	if(!getEmergency())
		{
		if(SettingManager.getBoolean("phs_on",this) && !SettingManager.getBoolean("block",this) && SettingManager.getBoolean("activated",this))
			{
			if(!SettingManager.getBoolean("outfield",this))
				{
				// While absence mode is on without absence_and_phs and its timer is running, PHS
				// is suspended and shows the absence message.
				if(SettingManager.getBoolean("absence",this) && !SettingManager.getBoolean("absence_and_phs",this) && isAbsenceTimerON())
					{
					stopPHS(true);
					setPHSStatusText(getString(R.string.phs_status_disabled_by_absence));
					setPHSStatusView(0);
					}
				else startPHS(false);
				}
			else stopPHS(true);
			}
		else stopPHS(true);
		}	
	
	if((!SettingManager.getBoolean("outfield",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this)))
		{
		Boolean shake_on=SettingManager.getBoolean("shake",getApplicationContext());
		Boolean flip_on=SettingManager.getBoolean("flip",getApplicationContext());
		int shake_secs=SettingManager.getInt("shake_secs",getApplicationContext());
		int shake_force=SettingManager.getInt("shake_force",getApplicationContext());
		shakeReceiver.setMode(flip_on,shake_on,shake_force,shake_secs);
		}
	else shakeReceiver.setMode(false,false,-1,-1);
		
	if((!SettingManager.getBoolean("outfield",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this)))
		{
		Boolean btn_media_on=SettingManager.getBoolean("button_media",getApplicationContext());
		Boolean btn_camera_on=SettingManager.getBoolean("button_camera",getApplicationContext());
		keyReceiver.setReceiver(btn_camera_on,btn_media_on);
		}
	else keyReceiver.setReceiver(false,false);
		
	if(SettingManager.getBoolean("battery_sms",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this) && !SettingManager.getBoolean("outfield",getApplicationContext()))
		batteryReceiver.start();
	else
		batteryReceiver.stop();
	
	if(SettingManager.getBoolean("gsm_alarm",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this) && !SettingManager.getBoolean("outfield",getApplicationContext()))
		telephonyScanner.startCheck();
	else
		telephonyScanner.stopCheck();
	
	if(SettingManager.getBoolean("gps_alarm",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this) && !SettingManager.getBoolean("outfield",getApplicationContext()))
		gps.notificationForDisabled(true);
	else
		gps.notificationForDisabled(false);

  	// gpstime is stored as text; a value that fails to parse becomes 0, and blocked or not
  	// activated forces it to "0".
  	if(gps!=null)
  		{
  		if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
  			{
  			int seconds=0;
 			try{seconds=Integer.parseInt(SettingManager.getString("gpstime",getApplicationContext()));}
 				catch(NumberFormatException e){}
			gps.setUpdateIntervalLong(seconds,false);
  			}
  		else
  			{
			SettingManager.setString("gpstime","0",getApplicationContext());
	 		gps.setUpdateIntervalLong(0,false);
  			}
  		}
	
	if(tracking!=null)
		{
		if(!SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this) && SettingManager.getBoolean("tracking",getApplicationContext()) && !SettingManager.getBoolean("outfield",getApplicationContext()))
			{		
			// If tracking cannot be switched on, the setting is turned off so the UI does not show
			// tracking as on.
			if(!tracking.setTrackingOn())SettingManager.setBoolean("tracking",false,getApplicationContext());
			}
		else
			{
			tracking.setTrackingOff();
			SettingManager.setBoolean("tracking",false,getApplicationContext());
			}
		// The widgets show the tracking state (and their toggles flip what they show), so they redraw.
		updateWidgetTracking();
		updateWidgetStatus();
		}	
				
	// Turning the setting on redraws the notification with the current text.
	if(SettingManager.getBoolean("notification",getApplicationContext()))
		this.notificationON();
	else
		this.notificationOFF();
				
	// With absence mode disabled, the main switch is turned off; with no activity attached, that
	// stops the absence timer directly.
	if(!SettingManager.getBoolean("absence",getApplicationContext()) && !SettingManager.getBoolean("block",getApplicationContext()) && SettingManager.getBoolean("activated",this))
		this.setMainSwitchOFF();
		
	if(SettingManager.getBoolean("search_mode_beacon_gate",this))this.bs.startScan(1);
	else this.bs.stopScan(1);
	
	// Re-enqueues the sync work only when sync_secs has changed since the last enqueue.
	if(this.last_sync_period!=null && this.last_sync_period!=SettingManager.getInt("sync_secs",this))this.startServerSyncWork();
        
	if(MAIN_ACTIVITY!=null)
		{
		MAIN_ACTIVITY.initializeFastCallSpinner();
		MAIN_ACTIVITY.initializePHSStatusPanel();
		MAIN_ACTIVITY.enableAbsenceOrMenu();
		// With absence on and no timer running, the counter shows the full duration, for example
		// 90 minutes as "01:30:00".
		if(SettingManager.getBoolean("absence",getApplicationContext()) && !isAbsenceTimerON())MAIN_ACTIVITY.setTextView(R.id.absenceCounter,minsToString(Integer.parseInt(SettingManager.getString("absence_duration_mins",this))));
		MAIN_ACTIVITY.setLicenseLabel();
		}
	}

/**
 * requested stays false until one of the callbacks runs, so getActivationState reports WAIT or
 * TEMPORARY while the request is pending.
 */
public void verifyActivationCode(String code)
	{
	requested=false;
	
	WebAccess.getConfig(this,code,SettingManager.getString("imei",this),SettingManager.getString("advertising_id",this),SettingManager.getString("instance_id",this),SettingManager.getBoolean("provisioning",getApplicationContext()),true,new WebAccess.WebAccessListener()
		{
		@Override
		public void onResponse(JSONObject infos)
			{
			JSONObject config=infos;
			// A null response is treated as an empty configuration, so no setting changes but
			// activation still proceeds.
			if(config==null)
				{
				try{config=new JSONObject("{}");}
					catch (JSONException e){}
				}

			boolean alertChange=false;
			try
	            {
   				Iterator<?> keys=config.keys();
	            Map<String,?> keysAll=PreferenceManager.getDefaultSharedPreferences(TwiceTouchService.this.getApplicationContext()).getAll();
				while(keys.hasNext())
					{
	                String key=(String)keys.next();
	                Object value=config.get(key);

	                // Only keys already stored, directly or as key_1, are applied, so the server
	                // cannot add new settings. Both sides are compared as strings and written back
	                // only when they differ.
	                if(keysAll.keySet().contains(key) ||
	                   keysAll.keySet().contains(key+"_1"))
						{
						String sval1="" + value;
						String sval2="";
						switch (mySettings.getKeyType(key, TwiceTouchService.this.getApplicationContext()))
							{
							case "boolean":
								sval2 = "" + mySettings.getBoolean(key, TwiceTouchService.this.getApplicationContext());
							break;
							case "integer":
								sval2 ="" + mySettings.getInt(key,TwiceTouchService.this.getApplicationContext());
							break;
							case "string":
								sval2 =mySettings.getString(key,TwiceTouchService.this.getApplicationContext());
							break;
							// Arrays compare as "a;b;c;" strings cut to the local length. Local
							// x,y,z and server [x,y] give "x;y;z;" against "x;y;0;", so the
							// setting is rewritten.
							case "array":
									String[] settings=SettingManager.getStringArray(key,-1,TwiceTouchService.this.getApplicationContext());
									for (int i=0;i<settings.length; i++)sval2+=settings[i]+";";
									JSONArray values=config.getJSONArray(key);
									if(values!=null)
										{
										sval1="";
										for (int i=0;i<settings.length; i++)
											if(i<values.length())
												sval1+=values.get(i).toString()+";";
											else
												sval1+="0;";
										}
									else sval1="";
							break;
							default:
								sval2=sval1;
							}					
						if(!sval1.equals(sval2))
							{
							SettingManager.setUnknownType(key,sval1,TwiceTouchService.this.getApplicationContext());
							alertChange=true;
							}
						}
		            }
	            }
	        	catch(JSONException e){}

	       	requested=true;
	       	boolean firstActivation=!SettingManager.getBoolean("activated",TwiceTouchService.this.getApplicationContext());
	       	boolean recreateActivity=alertChange;
	       	// On first activation the code from the response is stored, falling back to the code
	       	// that was sent when the response has none.
	       	if(firstActivation)
				{
				SettingManager.setBoolean("activated",true,TwiceTouchService.this.getApplicationContext());
				recreateActivity=true;
				try{SettingManager.setString("activation_code",config.getString("activation_code"),TwiceTouchService.this.getApplicationContext());}
					catch(Exception e){SettingManager.setString("activation_code",code,TwiceTouchService.this.getApplicationContext());}
		    	}
			// Setting changes or a first activation re-apply all settings and recreate the
			// activity; otherwise only the activation state is pushed.
			if(recreateActivity)
	       		{
	       		applySettings();
				if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.recreate();
				}
			else if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.applyState(getActivationState(TwiceTouchService.this));
			}
		@Override
		public void onServerError(int code)
			{
			requested=true;
			// Only a 401 deactivates, and only if currently activated; other server errors just
			// record that an answer arrived.
			if(code==401)
				if(SettingManager.getBoolean("activated",TwiceTouchService.this.getApplicationContext()))
					{
					SettingManager.setBoolean("activated",false,TwiceTouchService.this.getApplicationContext());
					applySettings();
					}
			if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.applyState(getActivationState(TwiceTouchService.this));
			}
		
		@Override
		public void onNetworkError()
			{
			requested=true;
			if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.applyState(getActivationState(TwiceTouchService.this));
			}
		});
	}		

/**
 * activated and answered gives OK, activated and pending gives TEMPORARY, not activated and
 * answered gives DENIED, and not activated and pending gives WAIT.
 */
public static StateActivation getActivationState(Context context)
	{
	if(SettingManager.getBoolean("activated",context))
		return requested ? StateActivation.OK : StateActivation.TEMPORARY;
	else
		return requested ? StateActivation.DENIED : StateActivation.WAIT;
	}
	
/**
 * Replaces any running absence countdown with a new per-second task, using the alarm reason
 * ALARM_TYPE_ABSENCE. The switch-on event is sent over the network on its own thread, with the
 * beacon flag false.
 */
public void startAbsenceTimer()
	{
	if(absenceTimer!=null)stopAbsenceTimer();

	int minutes=SettingManager.getInt("absence_duration_mins",this);
	absenceTimer=new Timer();
	absenceTimer.scheduleAtFixedRate(new MyTimerTask(this,"AbsenceCountdown",minutes,ALARM_TYPE_ABSENCE),1000,1000);
	
	mySettings.addToLog(getString(R.string.log_absence_mode_start));
	
	new Thread(new Runnable()
		{
		public void run()
			{
			if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()))
				sms.sendAlarmInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),false,getEventAlarmTag(),ACTION_ABSENCE_SWITCH_ON);
			}
		}).start();
	}
/**
 * Logging and the switch-off event happen only if a countdown was running, but the counter display
 * is always reset to the full duration.
 */
public void stopAbsenceTimer()
	{
	if(absenceTimer!=null)
		{
		absenceTimer.cancel();
		absenceTimer=null;
		mySettings.addToLog(getString(R.string.log_absence_mode_stop));
	
		new Thread(new Runnable()
			{
			public void run()
				{
				if(SettingManager.getBoolean("send_mode_gprs",getApplicationContext()))
					sms.sendAlarmInternet(SettingManager.getBoolean("search_mode_gps",getApplicationContext()),SettingManager.getBoolean("search_mode_wifi",getApplicationContext()),false,getEventAlarmTag(),ACTION_ABSENCE_SWITCH_OFF);
				}
			}).start();
		}
		
	if(MAIN_ACTIVITY!=null)
		{
		String value = minsToString(SettingManager.getInt("absence_duration_mins",this));
		MAIN_ACTIVITY.setTextView(R.id.absenceCounter,value);
		}
	}
	
public void setAbsenceCounter(String s)
	{
	if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.setTextView(R.id.absenceCounter,s);
	}
/**
 * With an activity attached, the change goes through its switch; without one, the absence timer is
 * stopped directly.
 */
public void setMainSwitchOFF()
	{
	if(MAIN_ACTIVITY!=null)
		MAIN_ACTIVITY.setSwitchOFF();
	else
		stopAbsenceTimer();
	}
	
public boolean isAbsenceTimerON(){return this.absenceTimer!=null;}

/**
 * Seconds are always 0. Above 60 minutes the result is HH:MM:00, so 90 gives "01:30:00"; 60 or
 * less gives MM:00, so 60 gives "60:00" and 45 gives "45:00".
 */
public String minsToString(int value)
	{
	Integer seconds=0;
	
	// se value è > di 60 minuti
	if(value>60) {
		// calcolo ore
		int ore = value/60;
		// calcolo minuti
		int minuti = value % 60;
		// formatto la string: ore con 2 cifre : minuti con 2 cifre : secondi con 2 cifre
		return String.format("%02d",ore)+":"+String.format("%02d",minuti)+":"+String.format("%02d",seconds);
	}
	else
		{
		//se i minuti sono <= di 60 formatto la string minuti:secondi
		return String.format("%02d",value)+":"+String.format("%02d",seconds);
		}
	}

/**
 * Writes a static flag through an instance method, so every instance sees the change.
 */
public void setResumablePHSByNotification(boolean resumable){this.phs_resumable_by_notification=resumable;}
public boolean isResumablePHSByNotification() {return phs_resumable_by_notification;}

public void setPHSStatusView(int seconds){this.phs_status_view_seconds=seconds;
	if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.setPHSStatus(seconds);
	}
public int getPHSStatusViewSeconds(){return phs_status_view_seconds;}
/**
 * Needs an attached activity with the status view; otherwise neither the view nor the remembered
 * disabled text changes. The movement icon is on only for the movement message.
 */
public void setPHSStatusText(String text)
	{
	if(MAIN_ACTIVITY==null)return;
	TextView tv = (TextView)MAIN_ACTIVITY.findViewById(R.id.phsStatus);
	if(tv!=null)
		{
		tv.setText(text);

		MAIN_ACTIVITY.setPHSStatusIconMovement(text.equals(getString(R.string.phs_status_movement)));

		if(text.equals(getString(R.string.phs_status_disabled_by_absence)) ||
			text.equals(getString(R.string.phs_status_disabled_by_usb)))
			this.phs_status_disabled_text=text;
		else this.phs_status_disabled_text="";
		}	
	}
public String getPHSTextIfDisabled(){return this.phs_status_disabled_text;}
public void setMainSwitchEnabled(boolean enabled){if(MAIN_ACTIVITY!=null)MAIN_ACTIVITY.setSwitchEnabled(enabled);}

}
