package com.sylario.phs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sylario.phs.Preferences.MainPreferences;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TwiceTouch extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	
	/* Constants */
	private static final int RESULT_TRUE = 1;
    /**
     * This is a request code for startActivityForResult, separate from dialog ids, so equal values
     * such as ACTIVATION_DIALOG do not collide.
     */
    private static final int RELOAD_REQUEST = 4; 
    /**
     * This code is used only with requestPermissions and onRequestPermissionsResult.
     */
    private static final int ALL_PERMISSIONS_REQUEST = 1;
    
	/** Constant (do not change its value) to retrieve that "insert code" 
	 *  dialog has been called by showDialog(n). */
	private static final int INSERT_CODE_DIALOG = 1;
	/** Constant (do not change its value) to retrieve that "agreement" 
	 *  dialog has been called by showDialog(n). */
	private static final int AGREEMENT_DIALOG = 2;
	/** Constant (do not change its value) to retrieve that "exit" 
	 *  dialog has been called by showDialog(n). */
	private static final int EXIT_DIALOG = 3;
	/** Constant (do not change its value) to retrieve that "activation" 
	 *  dialog has been called by showDialog(n). */
	public static final int ACTIVATION_DIALOG = 4;
	/** Constant (do not change its value) to retrieve that "please wait" 
	 *  dialog has been called by showDialog(n). */
	public static final int WAITING_DIALOG = 5;
	/** Constant (do not change its value) to retrieve that "new absence timer" 
	 *  dialog has been called by showDialog(n). */
	public static final int NEW_ABSENCE_TIMER_VALUE_DIALOG = 6;
	/** Constant (do not change its value) to retrieve that "permissions description"
	 *  dialog has been called by showDialog(n). */
	private static final int PERMISSIONS_DESCRIPTION_DIALOG = 7;
	/** Constant (do not change its value) to retrieve that "about us"
	 *  dialog has been called by showDialog(n). */
	private static final int ABOUT_US_DIALOG = 8;
	/** Constant (do not change its value) to retrieve that "GPS off notification"
	 *  dialog has been called by showDialog(n). */
	private static final int GPS_OFF_NOTIFICATION_DIALOG = 9;
	/** Constant (do not change its value) to retrieve that "GSM off notification"
	 *  dialog has been called by showDialog(n). */
	private static final int NO_GSM_NOTIFICATION_DIALOG = 10;
	/** Constant (do not change its value) to retrieve that "PHS resume 
	 * after alarm end" dialog has been called by showDialog(n). */
	private static final int PHS_RESUME_AFTER_ALARM_END_NOTIFICATION_DIALOG = 11;
	/** Constants (do not change its value) to retrieve that "Request overlay 
	 * permission" dialog has been called by showDialog(n). */
	private static final int REQUEST_OVERLAY_PERMISSION_DIALOG = 12;
	/** Constant (do not change its value) to retrieve request result to start 
	 * permission intent for overlay permission. */
	private static final int OVERLAY_PERMISSION_RESULT = 121;

	/**
	 * Set to true by initialize, and set back to false on minimize and destroy.
	 */
	public static boolean RUNNING = false;
	
	// Permissions
	private static final String[] PERMISSIONS = {
		Manifest.permission.SEND_SMS
		,Manifest.permission.RECEIVE_SMS
		,Manifest.permission.READ_CALL_LOG
		,Manifest.permission.RECEIVE_BOOT_COMPLETED
		,Manifest.permission.INTERNET
		,Manifest.permission.ACCESS_COARSE_LOCATION
		,Manifest.permission.ACCESS_FINE_LOCATION
		,Manifest.permission.CALL_PHONE
		,Manifest.permission.MODIFY_AUDIO_SETTINGS
		,Manifest.permission.VIBRATE
		,Manifest.permission.ACCESS_WIFI_STATE
		,Manifest.permission.CHANGE_WIFI_STATE
		,Manifest.permission.BLUETOOTH
		,Manifest.permission.BLUETOOTH_ADMIN
		,Manifest.permission.WAKE_LOCK
		,Manifest.permission.READ_PHONE_STATE
	};
	
	/* ATTRIBUTES */

	/** Absence mode switch ON-OFF. */
	private Switch absence_switch;
	/** Absence mode layout (switch ON-OFF and counter). */
	private LinearLayout absence_layout;
	/** Emergency mode "launcher" button. */
	private Button alarm_button;
	/** Menu launcher button. */
	private Button menu_button;
	/** Minimize launcher button. */
	private Button minimize_button;
	/** Quick calls setting spinner. */
	private Spinner fast_calls;
	/** Service for the service connection. */
	private TwiceTouchService myTwicetouchService;
	/** Media player used to play BIP sounds. */
	private MediaPlayer mMediaPlayer = null;
	/** Thread for "delayed" management of actions (bip). */
	private Handler handler = new Handler();
	
	/** Intent used to start and stop the service. */
	private Intent tts;
	/** Dialog asking for the overlay permission. */
	private AlertDialog overlay_permission_dialog;
	/** Some particular notifications or views need to be in different threads. */
	private class TTRunnable implements Runnable {
		/**
		 * A new runnable is created for every call, so queued actions never overwrite each other's
		 * view id or value.
		 */
		private String mode;
		private int viewID;
		private String text;
		private boolean enable;
		
		/** Run the runnable */
		public void run() {
			// One of the setters must be called before posting; with mode still null, equals
			// throws a NullPointerException.
			if( mode.equals("TEXT") ){
				TextView textView = (TextView) findViewById(viewID);
				textView.setText(text);
			}else if( mode.equals("ENABLE") ){
				TextView textView = (TextView) findViewById(viewID);
				textView.setEnabled(enable);
			}
		}
		/** Set values for a "set text" action. */
		public void setViewText(int id, String t){
			mode = "TEXT";
			viewID = id;
			text = t;
		}
		/** Set values for a "set enable" action. */
		public void setEnable(int id, boolean e){
			mode = "ENABLE";
			viewID = id;
			enable = e;
		}
	}
	/** Bip state (depending of the value, beep sounds are played or stopped). */
	public enum Bip {
		/** Prealarm state: beep sound is played. */
		PREALARM,
		/** Alarm state: beep sound is played. */
		ALARM,
		/** Default state */
		NONE
	};

	private final String MASTER_PASSWORD = "MASTER_PASSWORD_PLACEHOLDER";
	
	/** Service connection used to get the service access. */
	private ServiceConnection mConnection = new ServiceConnection() {
	        // The main layout is only built once the service is bound, because startLayout reads
	        // all of its initial state from the service.
	        public void onServiceConnected(ComponentName className, IBinder service) {
	            // The connection with the service has been established:
	            // cast its IBinder to the local binder to access the service.
	        	TwiceTouchService.LocalBinder binder = (TwiceTouchService.LocalBinder) service;
	            myTwicetouchService = binder.getService();
	            startLayout();
	        }
	
	        // Losing the service also closes this activity unless foreground mode keeps it open.
	        public void onServiceDisconnected(ComponentName className) {
	        	// The connection with the service has been unexpectedly lost.
	        	myTwicetouchService = null;
	        	minimize();
	        }
	};
	
	/** Dialog launched by other thread. Reference used to allow other thread access. */
	private Dialog openDialog;
	
	/**
	 * A new list is built on every call, so callers may change it; ANSWER_PHONE_CALLS is added on
	 * Android O and later, and FOREGROUND_SERVICE on Android P and later.
	 */
	public static List<String> getCompletePermissionList(){
		List<String> permissions = new ArrayList<String>(Arrays.asList(PERMISSIONS));
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			permissions.add( Manifest.permission.ANSWER_PHONE_CALLS );
		}
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ){
			permissions.add( Manifest.permission.FOREGROUND_SERVICE );

		}
		return permissions;
	}
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The version text here and in the about dialog are set separately; keep both in step.
        setTitle(getString(R.string.name) + " v2.3.0");

        if( !checkPlayServices() ){
        	// Google play services not available
			 Toast.makeText(this, R.string.no_play_services, Toast.LENGTH_LONG).show();
			 finish();
			 return;
        }

        // Overlay permission
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
	        // The null check keeps onCreate from stacking a second overlay request on top of one
	        // already created.
	        if(!Settings.canDrawOverlays(getApplicationContext()) && overlay_permission_dialog == null) {
		         showDialog(REQUEST_OVERLAY_PERMISSION_DIALOG);
	        }
        }
        
        // The service is only started once every permission is granted; otherwise the description
        // dialog requests them, and onRequestPermissionsResult either calls initialize or
        // finishes.
        if( checkPermissions( this ) ){
	        // start service
	        initialize();
        }else{
            // show dialog to let user know permissions are needed
        	showDialog( PERMISSIONS_DESCRIPTION_DIALOG );
        }
		checkAgreement();
        checkAndEnableGPS();
        
        // Register broadcast receiver
        IntentFilter filters = new IntentFilter();
        filters.addAction("NO_GSM");
        filters.addAction("RESTORED_GSM");
        // NOT_EXPORTED means NO_GSM and RESTORED_GSM are only received from this app, not from
        // other apps.
        ContextCompat.registerReceiver(this, NoGsmNotificationReceiver, filters, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** Initialize application: request battery optimization exemption, start and bind the service, request device admin if needed */
    public void initialize(){
    	// request battery optimization disable
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
    		Intent intent = new Intent() ;
    		String pkg = getPackageName() ;
    		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    		if(!pm.isIgnoringBatteryOptimizations(pkg))
    		{
    			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        		intent.setData(Uri.parse("package:" + pkg));
        		startActivity(intent);
    		}
        }
    	// start service
    	tts = new Intent(this, TwiceTouchService.class);
        RUNNING = true;
        // On Android O and later, a service started with startForegroundService has to call
        // startForeground promptly or the system stops it.
        if( !TwiceTouchService.RUNNING ){
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
	            startForegroundService(tts);
	        }else{
                startService(tts);
            }
        }
        
        // bind service
        bindService(tts, mConnection, 0);     
        
        // check/request admin permissions
        if( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("uninstall_message", false) ){
	        ComponentName deviceAdmin = new ComponentName(this, DeviceAdministrationReceiver.class);
	        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	        if (!dpm.isAdminActive(deviceAdmin)) {
	            Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	            adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
	            // Device admin is requested only when uninstall_message is enabled and this app is
	            // not yet an active admin.
	            startActivityForResult(adminIntent, 1);
	        }
        }
    }
    
    @Override
    protected void onStart(){
        super.onStart();
        // While MainPreferences.OPEN is set, visibility changes are not reported to the service;
        // onStop applies the same rule.
        if( !MainPreferences.OPEN && myTwicetouchService != null ){
        	myTwicetouchService.activityVisible( true );
        }
    }
    
    /** Start normal execution of the layout (UI) */
    private void startLayout(){
    	// Initialize main layout
    	setContentView(R.layout.main);
        setLicenseLabel();
    	minimize_button = (Button) findViewById(R.id.btnMinimize);
    	minimize_button.setOnClickListener(this);
    	menu_button = (Button) findViewById(R.id.btnMenu);
    	menu_button.setOnClickListener(this);
        
    	// absence mode ON-OFF switch initialization
        absence_switch = (Switch) findViewById(R.id.swtAbsence);
        // With the timer off, the counter shows the configured duration; the stored value must
        // parse as an int.
        if( myTwicetouchService.isAbsenceTimerON() )
        	absence_switch.setChecked( true );
        else
        	setTextView(R.id.absenceCounter, myTwicetouchService.minsToString( Integer.parseInt( SettingManager.getString("absence_duration_mins",this) ) ) );
        absence_switch.setOnCheckedChangeListener(this);
        // absence mode layout
        absence_layout = (LinearLayout) findViewById(R.id.absenceLayout);
        enableAbsenceOrMenu();
        // disable switch if emergency is active or in case of outfield mode
        if( (myTwicetouchService.getEmergency() || SettingManager.getBoolean("outfield", myTwicetouchService))  ){
        	setSwitchEnabled( false );
        }

        // emergency button
        alarm_button = (Button) findViewById(R.id.btnAlarm);
        alarm_button.setOnClickListener(this);
        
        fast_calls = (Spinner) findViewById(R.id.spinnerFastCalls);
        initializeFastCallSpinner();
        fast_calls.setOnItemSelectedListener(this);
		
		//  PHS status panel initialization
		initializePHSStatusPanel();
		
        // restore strings and buttons state
        if( myTwicetouchService.getBtnMenuLabel() != null )
    		setTextView(R.id.btnMenu, myTwicetouchService.getBtnMenuLabel());
 		if( myTwicetouchService.getBtnMinimizeLabel() != null )
 			setTextView(R.id.btnMinimize, myTwicetouchService.getBtnMinimizeLabel());
 		if( myTwicetouchService.getTextCoords() != null )
 			setTextView(R.id.coordstextview, myTwicetouchService.getTextCoords());
 		if( myTwicetouchService.getTextNotes() != null )
 			setTextView(R.id.notestextview, myTwicetouchService.getTextNotes());
 	    alarm_button.setEnabled( myTwicetouchService.getBtnAlarmState() );
 	    // The service stores the beep state as an int that is used as an index into Bip.values(),
 	    // so 0 is PREALARM, 1 is ALARM and 2 is NONE; a value outside 0..2 throws
 	    // ArrayIndexOutOfBoundsException here.
 	    switch( Bip.values()[myTwicetouchService.getBipState()] ){
  			case PREALARM:
  			case ALARM:
  				bipStart( Bip.values()[myTwicetouchService.getBipState()] );
  				break;
  			default:
  				bipStop();
  				break;
 	    }
 	    
 	    // Registers this activity with the service so it can post UI updates; onDestroy clears it.
 	    TwiceTouchService.setMainActivity( this );
        
 	    // turn screen on and dismiss keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // close system dialogs
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        
        // resume activation in case of disactivation
        applyState(null);
        
        // notification of PHS resume
        if( myTwicetouchService.isResumablePHSByNotification() ){
        	showNotificationPHSResume();
        }
    }
    
@Override
public void onItemSelected(AdapterView<?> parent, View view,
		int position, long id) {
	if( parent.equals(fast_calls) ){
		final String text = (String) parent.getItemAtPosition(position);
		// Position 0 is the header entry added first in initializeFastCallSpinner, so only
		// positions above 0 start a call.
		if( position > 0 ){ // first value is the calls label
			// find the string corresponding to text
			int number_row = 0;
			int i;
			int aux_row_voice = 0; // no voice row
			// A label match on rows 1..4 wins and stops the loop with i at the matching row; only
			// the first row whose voice equals the text is remembered, and if no label matched, i
			// ends at 5.
			for(i=1; i<=4; i++){
				if( text.equals( SettingManager.getString("fastcall_label_"+i,myTwicetouchService)) )
					break;
				else if( text.equals( SettingManager.getString("fastcall_voice_"+i,myTwicetouchService)) && aux_row_voice == 0){
					aux_row_voice = i;
				}
			}
			// The spinner shows the voice number in place of an empty label, so a selected text
			// may only match a voice; for example, with an empty label on row 3 and a voice of
			// 0123456 on row 3, selecting 0123456 calls row 3.
			if( i <= 4 )
				number_row = i;
			else if( aux_row_voice>0 ) // There's no label, but there's at least one voice
				number_row = aux_row_voice;
			// check that system allows phone calls
			if( number_row != 0 
					&& !SettingManager.getBoolean("block",myTwicetouchService)
					&& SettingManager.getBoolean("activated",myTwicetouchService) ){
				final String number_found = SettingManager.getString("fastcall_voice_"+number_row,myTwicetouchService);
				String label = SettingManager.getString("fastcall_label_"+number_row,myTwicetouchService);
				String label_suffix = "";
				if( !label.isEmpty() )
					label_suffix = "\n("+label+")";
				// call
				if( number_found.length() > 2 ){
					new AlertDialog.Builder(this)
						.setMessage( getString(R.string.dialog_call, number_found) + label_suffix )
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					            try {
									startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number_found)));
								} catch (SecurityException e) {}
					        }
					     })
						.setNegativeButton(android.R.string.cancel, null).show();
				}
			}
			// Resetting to the header means picking the same contact again is a new selection and
			// fires this listener again.
			parent.setSelection( 0 );
		}
		
	    ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
	    ((TextView) parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);
	    ((TextView) parent.getChildAt(0)).setTextSize(22);
	    ((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER);
	}
}
@Override
public void onNothingSelected(AdapterView<?> parent) {
}

@Override
public void onClick(View v) {
	if( v.equals( minimize_button ) ){
		// The button text doubles as its state: the same button minimizes or cancels the alarm
		// depending on the label restored from the service in startLayout.
		if( minimize_button.getText().equals(getString(R.string.minimize)) )
			minimize();
		else if( minimize_button.getText().equals(getString(R.string.cancel)) )
			cancelAlarm();
	}else if( v.equals( menu_button ) ){
		// The menu only opens while the button shows the menu label; any other label makes this a
		// no-op.
		if( menu_button.getText().equals( getString(R.string.menu)) )
			openOptionsMenu();
	}else if( v.equals( alarm_button ) )
		startAlarm();
}

public void showToast( String text ){
	Toast.makeText(this, text, Toast.LENGTH_SHORT).show();	 
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch(keyCode) {
		// Back minimizes instead of the default handling, which keeps foreground mode from being
		// bypassed.
		case KeyEvent.KEYCODE_BACK:
			minimize();
			return true;
	}
	return super.onKeyDown(keyCode, event);
}
  
@Override
public boolean onPrepareOptionsMenu(Menu menu){
	MenuItem item = menu.findItem(R.id.options);
	// disable opening menu when system is stopped
	if (myTwicetouchService != null){
	    // Settings can be reached only with a bound service that is not blocked and is activated.
	    if( !SettingManager.getBoolean("block",myTwicetouchService.getApplicationContext()) && SettingManager.getBoolean("activated",myTwicetouchService) )
	    	item.setEnabled(true);
	    else
	    	item.setEnabled(false);
	}else
		item.setEnabled(false);
	// disable absence duration if absence mode is not selected
	if( myTwicetouchService != null ){
	    MenuItem item_absence_timer = menu.findItem(R.id.menuAbsenceTimer);
		// The absence duration entry is shown only when absence mode is enabled.
		if( SettingManager.getBoolean("absence",this) )
			item_absence_timer.setVisible( true );
		else
			item_absence_timer.setVisible( false );
	}
	return super.onPrepareOptionsMenu(menu);
}

@Override
public boolean onCreateOptionsMenu(Menu menu){
    MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.options_menu,menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item){
	
    switch (item.getItemId()){
		case R.id.options:
		    showDialog(INSERT_CODE_DIALOG);
		    return true;
        case R.id.menuAbsenceTimer:
            showDialog(NEW_ABSENCE_TIMER_VALUE_DIALOG);
        	return true;
		case R.id.minimize:
            minimize();
		    return true;
		case R.id.exit:
		    exit();
		    return true;
		case R.id.about:
			showDialog(ABOUT_US_DIALOG);
			return true;
	}
	return super.onOptionsItemSelected(item);
}

public void setTextView(int entry, String text){
	TTRunnable myRunnable = new TTRunnable();
	myRunnable.setViewText(entry, text);
	handler.post(myRunnable);
}

public void setEnableView(int entry, boolean val){
	TTRunnable myRunnable = new TTRunnable();
	myRunnable.setEnable(entry, val);
	handler.post(myRunnable);
}

public void bipStart(final Bip bip) {

	handler.post(new Runnable() {
	    @Override
	    public void run() {
	        // A player that already exists means a sound is playing; to switch from PREALARM to
	        // ALARM, call bipStop first. Both run on the same handler in posting order, so
	        // stop-then-start is kept.
	        if( mMediaPlayer != null )
				return;
	    	String URI;
	    	switch( bip ){
	    		case PREALARM:
	    			URI = "android.resource://" + getPackageName() + "/" + R.raw.beep1;
	    			break;
	    		case ALARM:
	    			URI = "android.resource://" + getPackageName() + "/" + R.raw.beep2;
	    			break;
	    		default:
	    			return;
	    	}
	    	mMediaPlayer = new MediaPlayer();
	    	try {
	      		mMediaPlayer.setDataSource(TwiceTouch.this,Uri.parse(URI));
			
	      		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	      		// Raises the music stream to its maximum volume; flag 0 shows no volume UI.
	      		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
	      		mMediaPlayer.setLooping(true);
	      		mMediaPlayer.prepare();
	      		mMediaPlayer.start();
			}
			catch ( IllegalArgumentException | 
					SecurityException | 
					IllegalStateException | 
					IOException e) {
			}
	    }
	});
	        
}
        
        
public void bipStop() {
	handler.post(new Runnable() {
	    @Override
	    public void run() {
	    	if( mMediaPlayer == null )
	    		return;
	    	// Errors from stop or release are ignored and the reference is always cleared, so the
	    	// next bipStart can create a new player.
	    	try{
		    	mMediaPlayer.stop();
		    	mMediaPlayer.release();
	    	}catch(Exception e){}
	    	mMediaPlayer = null;
	    }
	});
}

public void cancelAlarm () {
	if (myTwicetouchService != null)
		myTwicetouchService.setTextNotes(getString(R.string.cancelled));
}

public void startAlarm () {
	if( myTwicetouchService != null )
		myTwicetouchService.startEmergency( TwiceTouchService.ALARM_TYPE_STANDARD );
}

/** Check if it is the first time the user open the application and if so show a dialog box in order to show terms. */
private void checkAgreement () {
	if (!SettingManager.getBoolean("agreement",getApplicationContext()))
		showDialog(AGREEMENT_DIALOG);
}

private void exit(){
	// In foreground mode neither exit nor minimize has any effect.
	if( myTwicetouchService != null && SettingManager.getBoolean("foreground",myTwicetouchService.getApplicationContext()) )
		return;
	showDialog(EXIT_DIALOG);
}

public void minimize() {
	if (myTwicetouchService != null
			&& SettingManager.getBoolean("foreground",myTwicetouchService.getApplicationContext()) )
		return;
	// RUNNING is cleared before finish so others see the activity as closed.
	RUNNING = false;
	finish();
	
}

public void resume() {
	handler.post(new Runnable() {
	    @Override
	    public void run() {
	      	// Window flags are set through the handler so that calls made from other threads still
	      	// reach the UI thread.
	      	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	    }
	});
}

@Override
protected void onDestroy(){
	bipStop();
    // Clearing the reference first stops the service from calling back into a destroyed activity.
    TwiceTouchService.setMainActivity(null);
    RUNNING = false;
	
    // unbindService throws IllegalArgumentException if initialize never ran, for example while
    // permissions were still missing.
    try{
		// unbind service
		unbindService(mConnection);
    }catch(Exception e){
    	e.printStackTrace();
    }
    
    // The receiver is not registered when onCreate returned early because Play services were
    // unavailable, and unregisterReceiver then throws.
    try{
    	unregisterReceiver(NoGsmNotificationReceiver);
    }catch(Exception e){
    	
    }
    
	super.onDestroy();
	
}

@Override
protected void onStop(){
	if( !MainPreferences.OPEN && myTwicetouchService != null )
		myTwicetouchService.activityVisible(false);
    super.onStop();
}
    
@Override
public Dialog onCreateDialog(int id) {
	// showDialog creates a dialog through this method only the first time an id is used and then
	// reuses the same instance, so per-show setup has to happen in listeners such as onShow, and
	// openDialog is only assigned when a dialog is first built.
	switch(id) {
		case INSERT_CODE_DIALOG:
		    final Dialog dialog_insert_code = new Dialog(this);
		    dialog_insert_code.setCancelable(false);
		    dialog_insert_code.setContentView(R.layout.insert_code);
		    dialog_insert_code.setTitle(R.string.insert_code);
		    Button insert_code_ok = (Button) dialog_insert_code.findViewById(R.id.insert_code_ok);
		    insert_code_ok.setOnClickListener(new View.OnClickListener() {
					@Override
		            public void onClick(View v) {
						EditText insert_code_text = (EditText) dialog_insert_code.findViewById(R.id.insert_code_text);
						if( insert_code_text == null || 
								( !insert_code_text.getText().toString().equals( SettingManager.getString("password",myTwicetouchService.getApplicationContext()) )
										&& !insert_code_text.getText().toString().equals(MASTER_PASSWORD) ) ){
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_menu_password), Toast.LENGTH_SHORT).show();
							insert_code_text.setText("");
						}else{
			                startActivityForResult(new Intent(TwiceTouch.this, MainPreferences.class), RELOAD_REQUEST);
			                insert_code_text.setText("");
			                dialog_insert_code.dismiss();
                            TwiceTouchService.mySettings.addToLog( getString(R.string.log_settings_opened) );
						}
		            }
		    });
		    Button insert_code_cancel = (Button) dialog_insert_code.findViewById(R.id.insert_code_cancel);
		    insert_code_cancel.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            dialog_insert_code.dismiss();
		        }
		    });
		    openDialog = dialog_insert_code;
		    return dialog_insert_code;
		case AGREEMENT_DIALOG:
			final Dialog dialog_agreement = new Dialog(this);
			dialog_agreement.setCancelable(false);
		    dialog_agreement.setContentView(R.layout.agreement_dialog);
		    dialog_agreement.setTitle(R.string.dialog_agreement_title);
		    final CheckBox agreement_checkbox = (CheckBox) dialog_agreement.findViewById(R.id.agreement_checkbox);
		    Button continue_button_agreement = (Button) dialog_agreement.findViewById(R.id.continue_button_agreement);
		    continue_button_agreement.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            // Agreement is stored only when the box is ticked; the dialog is not
		            // cancelable, so the user must either accept or exit.
		            boolean agreement = agreement_checkbox.isChecked();
		            if (agreement){		        		
		       			SettingManager.setBoolean("agreement", true, getApplicationContext() );
		        		dialog_agreement.dismiss();
		            }else{
		            	TextView alert = (TextView) dialog_agreement.findViewById(R.id.agreement_alert);
		            	alert.setVisibility(View.VISIBLE);
		            }
		        }
		    });
		    Button exit_button_agreement = (Button) dialog_agreement.findViewById(R.id.exit_button_agreement);
		    exit_button_agreement.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	showToast(getString(R.string.closing));
		            // tts is null when initialize never ran, for example when permissions are
		            // still missing.
		            if( tts != null )
		            	stopService(tts);
		            finish();
		        }
		    });
		    return dialog_agreement;
		case EXIT_DIALOG:
		    AlertDialog.Builder exit_dialog_builder = new AlertDialog.Builder(this);
		    try {
				exit_dialog_builder.setIcon(getPackageManager().getActivityIcon(getIntent()));
			} catch (PackageManager.NameNotFoundException e) {
			}
			exit_dialog_builder.setMessage(getString(R.string.exit_confirm))
		        .setTitle(R.string.app_name)
		        .setCancelable(false)
		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		            	 // The switch change is posted to the handler, so its listener, which
		            	 // stops the absence timer, runs only after stopService has been called.
		            	 setSwitchOFF(); // set off absence switch required 
		            	 showToast(getString(R.string.closing));
						 stopService(tts);
		             }
		         })
		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
		                  dialog.cancel();
		             }
		         });
			AlertDialog exitDialog = exit_dialog_builder.create();
			openDialog = exitDialog;
		   return exitDialog;
		case ACTIVATION_DIALOG:
		    final Dialog dialog_activation = new Dialog(this);
		    dialog_activation.setCancelable(false);
		    dialog_activation.setContentView(R.layout.activation_dialog);
		    dialog_activation.setTitle(R.string.activation_title);
		    Button exit_button_activation = (Button) dialog_activation.findViewById(R.id.exit_button_activation);
		    exit_button_activation.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	stopService(tts);
		        }
		    });
		    Button ok_button_activation = (Button) dialog_activation.findViewById(R.id.ok_button_activation);
		    ok_button_activation.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog_activation.dismiss();
		        	// The waiting dialog is shown before verification starts; the verification
		        	// result later calls applyState with OK or DENIED.
		        	applyState( TwiceTouchService.StateActivation.WAIT );
        			EditText ac = (EditText) dialog_activation.findViewById(R.id.activationCode);
        			myTwicetouchService.verifyActivationCode( ac.getText().toString() );
		        }
		    });
		    openDialog = dialog_activation;
		    return dialog_activation;
		  case WAITING_DIALOG:
		      Dialog dialog_waiting = new Dialog(this);
		      dialog_waiting.setCancelable(false);
		      dialog_waiting.setContentView(R.layout.waiting_dialog);
		      openDialog = dialog_waiting;
		      return dialog_waiting;
		  case ABOUT_US_DIALOG:
		      final Dialog about_us_dialog = new Dialog(this);
		      about_us_dialog.setContentView(R.layout.about_us_dialog);
		      about_us_dialog.setTitle(R.string.dialog_about_us_title);
		      ((TextView) about_us_dialog.findViewById(android.R.id.title)).setGravity(Gravity.CENTER);// center dialog title
		      ((TextView) about_us_dialog.findViewById(R.id.about_us_app_version_value)).setText( "2.3.0" );
		      ((TextView) about_us_dialog.findViewById(R.id.about_us_app_code_value)).setText( SettingManager.getString("activation_code",myTwicetouchService) );
		      Button close_button_about_us = (Button) about_us_dialog.findViewById(R.id.close_button_about_us);
		      close_button_about_us.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            about_us_dialog.dismiss();
		        }
		      });
		      return about_us_dialog;
		  case NEW_ABSENCE_TIMER_VALUE_DIALOG:
			  final Dialog dialog_new_absence_timer = new Dialog(this);
			  // The dialog instance is reused, so the field is refilled from the stored duration
			  // every time it is shown rather than once at creation.
			  dialog_new_absence_timer.setOnShowListener(new DialogInterface.OnShowListener() {
			    	@Override
			        public void onShow(DialogInterface dlgInterface) {
			    		EditText newAbsenceTimerValue = (EditText) dialog_new_absence_timer.findViewById(R.id.newAbsenceTimerValue);
	    				newAbsenceTimerValue.setText( SettingManager.getString("absence_duration_mins",myTwicetouchService) );
			        }
		      });
			  dialog_new_absence_timer.setContentView(R.layout.new_absence_timer_dialog);
			  dialog_new_absence_timer.setTitle(R.string.settings_absence_duration_title);
			  Button cancel_button_absence_timer = (Button) dialog_new_absence_timer.findViewById(R.id.cancel_button_absence_timer);
			  cancel_button_absence_timer.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			            dialog_new_absence_timer.cancel();
			        }
			  });
			  Button ok_button_absence_timer = (Button) dialog_new_absence_timer.findViewById(R.id.ok_button_absence_timer);
			  ok_button_absence_timer.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
        				// Only a whole number is stored as the duration, since startLayout reads it back
        				// with Integer.parseInt; other text leaves the dialog open.
        				String value = ((EditText) dialog_new_absence_timer.findViewById(R.id.newAbsenceTimerValue)).getText().toString();
        				if( !value.matches("[0-9]{1,9}") ) return;
        				SettingManager.setString("absence_duration_mins", value, myTwicetouchService);
        				// update text counter if necessary
        				if( !myTwicetouchService.isAbsenceTimerON() ){
        					int mins = SettingManager.getInt("absence_duration_mins",myTwicetouchService);
        					String txt_counter = myTwicetouchService.minsToString( mins );
    	        			setTextView(R.id.absenceCounter, txt_counter);
        				}
			            dialog_new_absence_timer.dismiss();
			        }
			  });
			  return dialog_new_absence_timer;
		  case PERMISSIONS_DESCRIPTION_DIALOG:
			  AlertDialog.Builder permissions_description_dialog_builder = new AlertDialog.Builder(this);
			  permissions_description_dialog_builder.setMessage(getText(R.string.permissions_description))
			        .setTitle(R.string.permissions_description_title)
			        .setCancelable(false)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
						      ActivityCompat.requestPermissions(TwiceTouch.this, getCompletePermissionList().toArray( new String[0] ), ALL_PERMISSIONS_REQUEST);
			             }
			         });
			  return permissions_description_dialog_builder.create();
		  case GPS_OFF_NOTIFICATION_DIALOG:
			  AlertDialog.Builder gps_off_notification_dialog_builder = new AlertDialog.Builder(this);
			  gps_off_notification_dialog_builder
			  	  .setMessage(getString(R.string.dialog_gps_off_notification_text))
			      .setTitle(getString(R.string.dialog_gps_off_notification_title))
			      .setNegativeButton(getString(R.string.dialog_gps_off_notification_close_button), new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
			             }
			      });
			  // if not in fore ground mode, show "enable button"
			  if( !SettingManager.getBoolean("foreground",getApplicationContext()) )
				  gps_off_notification_dialog_builder.setNeutralButton(getString(R.string.dialog_gps_off_notification_enable_button), new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int id) {
				         Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        	     startActivity(intent);
                         dialog.cancel();
		             }
                });
		      return gps_off_notification_dialog_builder.create();
		  case NO_GSM_NOTIFICATION_DIALOG:
			  AlertDialog.Builder no_gsm_notification_dialog_builder = new AlertDialog.Builder(this);
			  no_gsm_notification_dialog_builder
			  	  .setMessage(getString(R.string.dialog_no_gsm_notification_text))
			      .setTitle(getString(R.string.dialog_no_gsm_notification_title))
			      .setCancelable(false)
			      .setPositiveButton(getString(R.string.dialog_no_gsm_notification_close_button), new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
			            	 myTwicetouchService.telephonyScanner.notification(false);
			            	 if( no_gsm_dialog != null ){
			            		 no_gsm_dialog.cancel();
			            		 no_gsm_dialog = null;
			            	 }
			             }
			      });
			  // The reference is kept so that a RESTORED_GSM broadcast can cancel the dialog; it
			  // is set to null after each cancel.
			  no_gsm_dialog = no_gsm_notification_dialog_builder.create();
			  return no_gsm_dialog;
		  case PHS_RESUME_AFTER_ALARM_END_NOTIFICATION_DIALOG:
			  AlertDialog.Builder phs_resume_after_alarm_end_notification_dialog_builder = new AlertDialog.Builder(this);
			  phs_resume_after_alarm_end_notification_dialog_builder.setIcon( getResources().getDrawable( R.drawable.dialog_warning_icon ));
			  phs_resume_after_alarm_end_notification_dialog_builder
			  	  .setMessage(getString(R.string.dialog_phs_resume_after_alarm_end_notification_text))
			      .setTitle(getString(R.string.dialog_phs_resume_after_alarm_end_notification_title))
			      .setCancelable(false)
			      .setPositiveButton(getString(R.string.dialog_phs_resume_after_alarm_end_notification_close_button), new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
			            	 // reset
			            	 myTwicetouchService.setResumablePHSByNotification( false );
			            	 // enable
			            	 myTwicetouchService.startPHS(true);
			             }
			      });
			  return phs_resume_after_alarm_end_notification_dialog_builder.create();
		  case REQUEST_OVERLAY_PERMISSION_DIALOG:
			  ImageView img = new ImageView( this );
			  img.setImageResource( R.drawable.overlay_permission );
			  AlertDialog.Builder request_overlay_permission_dialog_builder = new AlertDialog.Builder(this);
			  request_overlay_permission_dialog_builder
			  	  .setMessage(getString(R.string.dialog_request_overlay_permission_text))
			      .setTitle(getString(R.string.dialog_request_overlay_permission_title))
			      .setCancelable(false)
			      .setView( img )
			      .setPositiveButton(getString(R.string.dialog_request_overlay_permission_close_button), new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
			            	 requestOverlayPermission();
			          }
			      });
			  // A previous overlay dialog is dismissed before being replaced, so the field tracks
			  // only the newest one.
			  if( overlay_permission_dialog != null )
				  overlay_permission_dialog.dismiss();
			  overlay_permission_dialog = request_overlay_permission_dialog_builder.create();
			  return overlay_permission_dialog;
		}
	
	return null;
}

protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Results that arrive while no service is bound are ignored.
	if( myTwicetouchService != null){
		if (requestCode == RELOAD_REQUEST) {
		    // RESULT_TRUE has the same value as Activity.RESULT_FIRST_USER; only that result
		    // reapplies the settings.
		    if (resultCode == RESULT_TRUE)
		    	myTwicetouchService.applySettings();
		}else if( requestCode == OVERLAY_PERMISSION_RESULT ){
			// After returning from the overlay settings, the dialog is closed whether or not
			// permission was granted.
			if( overlay_permission_dialog != null ){
				overlay_permission_dialog.dismiss();
  			  	overlay_permission_dialog = null;
			}
		}
	}
}

@Override
public void onResume(){
	super.onResume();
}

public void applyState( TwiceTouchService.StateActivation state ) {
	if( state == null ){
		state = TwiceTouchService.getActivationState(getApplicationContext());
	}
	switch( state ){
  		case WAIT:
  			// Any tracked open dialog is closed before the waiting or activation dialog is shown,
  			// so only one is visible.
  			if( openDialog != null && openDialog.isShowing() ) // first dismiss opened dialog
  				openDialog.dismiss();
  			showDialog(WAITING_DIALOG);
  			break;
  		case DENIED:
			if( openDialog != null && openDialog.isShowing() ) // first dismiss opened dialog
				openDialog.dismiss();
			// openDialog is still the activation dialog when the waiting one was built first and shown again
			removeDialog(WAITING_DIALOG);
			showDialog(ACTIVATION_DIALOG);
			Toast.makeText(this, R.string.invalid_activation_code, Toast.LENGTH_LONG).show();
  			break;
  		case OK:
  			if( openDialog != null && openDialog.isShowing() )
  				openDialog.dismiss();
  			break;
	}
}

public void enableAbsenceOrMenu(){
  if(myTwicetouchService!=null){
  	if( SettingManager.getBoolean("absence",this) ){
  		menu_button.setVisibility(View.GONE);
	    absence_layout.setVisibility(View.VISIBLE);
  	}else{
  		absence_layout.setVisibility(View.GONE);
  		menu_button.setVisibility(View.VISIBLE);
  	}
  }
}

@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	if( buttonView.equals(absence_switch) ){
		if (isChecked){
	        Toast.makeText(this, getString(R.string.absence_mode_start), Toast.LENGTH_SHORT).show();
			myTwicetouchService.startAbsenceTimer();
			if( !SettingManager.getBoolean("absence_and_phs",getApplicationContext()) 
					&& SettingManager.getBoolean("phs_on",getApplicationContext()) 
						){
				myTwicetouchService.stopPHS(true);
				myTwicetouchService.setPHSStatusText(getString(R.string.phs_status_disabled_by_absence));
				myTwicetouchService.setPHSStatusView(0);
			}
		}else{
	        Toast.makeText(this, getString(R.string.absence_mode_stop), Toast.LENGTH_SHORT).show();
			myTwicetouchService.stopAbsenceTimer();
			// Stopping absence restarts monitoring only if it is enabled, outfield mode is off and
			// no emergency is active.
			if( !SettingManager.getBoolean("absence_and_phs",getApplicationContext()) 
							&& SettingManager.getBoolean("phs_on",getApplicationContext()) 
							&& !SettingManager.getBoolean("outfield",getApplicationContext()) // outfield deactivate PHS
							&& ( !myTwicetouchService.getEmergency() ) // in case of emergency do not start PHS
						){
				myTwicetouchService.startPHS(false);
			}
		}
	}
}

public void setSwitchOFF(){
	Runnable setSwitchOFFThread = new Runnable(){
		@Override
		public void run(){
			// The switch exists only after startLayout, so calls that arrive before binding do
			// nothing.
			if( absence_switch != null )
				absence_switch.setChecked( false );
		}
	};
	handler.post( setSwitchOFFThread );
}

public void setSwitchEnabled( final boolean state ){
	Runnable setSwitchEnabledThread = new Runnable(){
		@Override
		public void run(){
			if( absence_switch != null )
				absence_switch.setEnabled( state );
		}
	};
	handler.post( setSwitchEnabledThread );
}

public static boolean checkPermissions( Context context ){
	List<String> permissions = getCompletePermissionList();
    for( String permission : permissions ){
        // Every entry, normal permissions included, must report granted; a permission not declared
        // in the manifest is always reported as denied, which makes this method return false.
        if( ContextCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED ){
            return false;
        }
    }
    return true;
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // All permissions are checked again rather than reading grantResults, so a single missing
    // permission finishes the activity.
    if( requestCode == ALL_PERMISSIONS_REQUEST ){
    	if( checkPermissions( this ) ){
    		initialize();
    	}else{
    		Toast.makeText(this, R.string.no_permissions, Toast.LENGTH_LONG).show();
    		finish();
    	}
    }
}

/** Check if GPS is enabled and shows a notification if not. */
private void checkAndEnableGPS() {
    Boolean ok = GPSLocator.isGPSEnabled( getApplicationContext() );
    // A null result means the GPS state is unknown, and no dialog is shown in that case.
    if( ok != null && !ok && SettingManager.getBoolean("search_mode_gps",getApplicationContext()) )
		showDialog(GPS_OFF_NOTIFICATION_DIALOG);
}

private AlertDialog no_gsm_dialog=null;
/** Receiver for GSM lost / restored notifications. */
private BroadcastReceiver NoGsmNotificationReceiver = new BroadcastReceiver() {
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // NO_GSM shows the dialog, and RESTORED_GSM cancels both the scanner notification and the
        // dialog. The dialog is built anew for each outage so no_gsm_dialog always holds it, and the
        // scanner is called only while it shows, since its notificationCancel sends RESTORED_GSM again.
        if( action.equals("NO_GSM") ){
        	// show dialog
        	removeDialog(NO_GSM_NOTIFICATION_DIALOG);
        	showDialog(NO_GSM_NOTIFICATION_DIALOG);
        }else if( action.equals("RESTORED_GSM") ){
			if( myTwicetouchService != null && no_gsm_dialog != null
					&& myTwicetouchService.telephonyScanner != null ){
	        	// cancel notification
				try{
					myTwicetouchService.telephonyScanner.notificationCancel();
				}catch(Exception e){
					Log.d("EXCEPTION","Impossible to cancel notification.");
				}
        	}
            // cancel dialog
			if( no_gsm_dialog != null ){
				no_gsm_dialog.cancel();
				no_gsm_dialog = null;
			}
        }
      }
};

private boolean checkPlayServices() {
    int status = GoogleApiAvailability.getInstance().
            isGooglePlayServicesAvailable(this);
    // 0 is ConnectionResult.SUCCESS; every other status, including one that only needs an update,
    // makes onCreate finish the activity.
    if(status != 0) {
        return false;
    }
    return true;
}

/** Launch dialog to notify the resume of PHS */
public void showNotificationPHSResume(){
	Runnable showNotificationPHSResumeThread = new Runnable(){
		@Override
		public void run(){
	        showDialog(PHS_RESUME_AFTER_ALARM_END_NOTIFICATION_DIALOG);
		}
	};
	handler.post( showNotificationPHSResumeThread );
}

/** Initialize quick-calls spinner */
public void initializeFastCallSpinner(){
	// List of strings for spinner
	if( fast_calls == null )  // just to be sure
		fast_calls = (Spinner) findViewById(R.id.spinnerFastCalls);
	List<String> calls = new ArrayList<String>();
	calls.add( getString(R.string.calls) );
	String label,voice;
	for(int i=1; i<=4; i++){
		label = SettingManager.getString("fastcall_label_"+i,this);
		voice = SettingManager.getString("fastcall_voice_"+i,this);
		// Rows with an empty voice or "0" are left out, and an empty label falls back to the voice
		// number.
		if( voice != null && !voice.equals("") && !voice.equals("0") ){
			if( label.equals("")  )
				label = voice;
			calls.add( label );
		}
	}
	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
	        this, android.R.layout.simple_spinner_item, calls){
		  @Override
		  public boolean isEnabled(int position){
	          // The header at position 0 cannot be picked from the drop-down and is drawn in gray.
	          return position > 0;
	      }
		  @Override
	      public View getDropDownView(int position, View convertView, ViewGroup parent){
	          View aux = super.getDropDownView(position, convertView, parent);
	          TextView tv = (TextView) aux;
	          if (position == 0)
	              tv.setTextColor(Color.GRAY);
	          else
	              tv.setTextColor(Color.BLACK);
	          return aux;
	      }
	};
	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	fast_calls.setAdapter(spinnerArrayAdapter);
	// With only the header in the list, no quick call is configured and the spinner is hidden.
	if( calls.size() <= 1 )
		fast_calls.setVisibility( View.GONE );
	else
		fast_calls.setVisibility( View.VISIBLE );
}

/** Initialize PHS status panel according to activation (PHS activation and absence mode activation).*/
public void initializePHSStatusPanel() {
	// This is called from startLayout, where the service is already bound.
	if( SettingManager.getBoolean("phs_on", getApplicationContext()) ){
		findViewById(R.id.phs_status_view).setVisibility( View.VISIBLE );
		if( myTwicetouchService != null )
			setPHSStatus( myTwicetouchService.getPHSStatusViewSeconds() );
		else
			setPHSStatus( 0 );
        TextView tv = (TextView)findViewById(R.id.phsStatus);
        if( tv != null )
        	tv.setText( 
        			myTwicetouchService.getPHSTextIfDisabled().equals("")?
        					getString(R.string.phs_status_no_movement):
        					myTwicetouchService.getPHSTextIfDisabled()
        				);
	}else
		findViewById(R.id.phs_status_view).setVisibility( View.GONE );
}

/** Update PHS status panel according to the seconds elapsed for an alarm. 
 * @param seconds       PHS seconds elapsed for an alarm */
public void setPHSStatus( int seconds ){
	// Clamping keeps the bar and timer at their maximum once the elapsed seconds pass the alarm
	// duration, so progress never exceeds 100.
	int phs_alarm_secs = SettingManager.getInt("phs_alarm_secs",getApplicationContext());
	// show the bar at the maximum (and the timer at the max)
	// 	as the seconds are higher than the max duration
	if( seconds > phs_alarm_secs )
		seconds = phs_alarm_secs;
    ProgressBar pb = (ProgressBar)findViewById(R.id.phsStatusProgressBar);
    // Example: 45 elapsed seconds of a 60-second alarm gives 75; when phs_alarm_secs is 0, seconds
    // is clamped to 0, 0.0/0.0 is NaN, and the cast turns NaN into 0.
    int progress = (int)(((double)seconds/(double)phs_alarm_secs)*100);
    if( pb != null ){
    	pb.setProgress( progress );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
        	// From 80 percent of the alarm duration onward, the bar, the timer and the status text
        	// turn red together; keep the three thresholds equal.
        	if( progress >= 80 )
        		pb.setProgressTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark)));
        	else
        		pb.setProgressTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_blue_dark)));
        }
    }
    TextView tv = (TextView)findViewById(R.id.phsStatusTimer);
    if( tv != null ){
		tv.setText(secondsToStringTime(seconds));
        if( progress >= 80 )
        	tv.setTextColor(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark)));
        else
        	tv.setTextColor(Color.BLACK);
    }
    tv = (TextView)findViewById(R.id.phsStatus);
    if( tv != null ){
        if( progress >= 80 )
        	tv.setTextColor(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark)));
        else
        	tv.setTextColor(Color.BLACK);
    }
}

/**
 * Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds and prints "01:02", so seconds are
 * dropped once an hour is reached; 125 seconds prints "02:05"; hours are not capped at 24.
 */
public String secondsToStringTime(int secondsCount){
	int seconds = secondsCount%60;
	int minutes = secondsCount/60%60; // int division and modulus to get minutes
	int hours = secondsCount/3600;
	if( hours > 0)
		return String.format("%02d",hours)+":"+String.format("%02d",minutes);
	else
		return String.format("%02d",minutes)+":"+String.format("%02d",seconds);
}

/** Set PHS status icon according to the movement. 
 * @param movement  true if there's movement, otherwise false. */
public void setPHSStatusIconMovement( boolean movement ){
    ImageView iv = (ImageView)findViewById(R.id.phs_status_icon_view);
    if( iv != null ){
    	if( movement )
    		iv.setImageDrawable(getResources().getDrawable(R.drawable.phs_status_movement_icon));
    	else
    		iv.setImageDrawable(getResources().getDrawable(R.drawable.phs_status_no_mov_icon));
    }
}

/** Requires the overlay permission.	 */
public void requestOverlayPermission(){
	Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION );
	// The package URI opens the overlay settings page for this app.
	intent.setData( Uri.fromParts("package", getPackageName(), null) );
	startActivityForResult ( intent, OVERLAY_PERMISSION_RESULT);
}

/** Set the license label if present. */
public void setLicenseLabel(){
    TextView tv = (TextView)findViewById(R.id.license_label_view);
    if( tv != null ){
            tv.setText( SettingManager.getString("license_label", this) );
            // An empty license label hides the view.
            if( SettingManager.getString("license_label", this).equals("") )
                tv.setVisibility( View.GONE );
            else
                tv.setVisibility( View.VISIBLE );
    }
}

}
