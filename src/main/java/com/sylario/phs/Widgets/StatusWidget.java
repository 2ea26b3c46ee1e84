/*
 * Home-screen widget that shows the state of TwiceTouchService and offers an alarm button and a
 * tracking toggle. onUpdate reads the service's state through peekService. If no binder exists
 * yet, it schedules a bind, and the connection callbacks run onUpdate again. createView builds the
 * RemoteViews and re-registers two receivers on the application context, one for each button
 * broadcast. Each broadcast carries a random per-process token that the receivers check. A static
 * pressed flag stops repeated presses until a later createView call clears it.
 */
package com.sylario.phs.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.sylario.phs.R;
import com.sylario.phs.SettingManager;
import com.sylario.phs.TwiceTouchService;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class StatusWidget extends AppWidgetProvider {
	private static final String EXTRA_TOKEN = "com.sylario.phs.widget.TOKEN";
	/**
	 * Created once per process and put into every button intent. The receivers ignore broadcasts
	 * whose extra does not match it.
	 */
	private static final String TOKEN = Long.toHexString(new SecureRandom().nextLong());
	/**
	 * The single shared binding. It is replaced on each update that finds no binder, and onDeleted
	 * unbinds it once no widget is left.
	 */
	private static ServiceConnection mConnection = null;
	private static TrackingBroadcastReceiver trackingReceiver = null;
	private static BroadcastReceiver alarmReceiver = null;
	/**
	 * Set when a press is accepted, and both receivers then ignore presses. It is cleared only 500
	 * ms after the next createView call.
	 */
	private static boolean pressed = false;

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			final int[] appWidgetIds) {
		boolean trackingButton = false;
		boolean alarmButton = false;

		// With the service stopped, the widget shows the service-off text with both buttons
		// off.
		String text = context.getText(R.string.widget_status_serviceoff).toString();

		// peekService only returns a binder if the service is already bound. It never starts the
		// service.
		if (TwiceTouchService.RUNNING) {
			IBinder ib = peekService(context.getApplicationContext(), new Intent(
					context, TwiceTouchService.class));
			// With no binder yet, no views are pushed now. Once the bind succeeds,
			// onServiceConnected runs onUpdate again, and peekService should then return the
			// binder.
			if (ib == null) {
				final Context appContext = context.getApplicationContext();
				// An earlier connection is unbound before a new one replaces it.
				if (mConnection != null)
					try {
						appContext.unbindService(mConnection);
					} catch (Exception ex) {
					}
				mConnection = new ServiceConnection() {
					public void onServiceConnected(ComponentName comp,
							IBinder service) {
						// We can now communicate with the service directly.
						// We just update the status:
						StatusWidget.this.onUpdate(appContext,
								appWidgetManager, appWidgetIds);
					}

					public void onServiceDisconnected(ComponentName comp) {
						StatusWidget.this.onUpdate(appContext,
								appWidgetManager, appWidgetIds);
					}
				};

				// Binds after 2000 ms with flags 0, so the bind does not create the service. The
				// timer cancels itself after its single run.
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					public void run() {
						try {
							appContext.getApplicationContext().bindService(
									new Intent(appContext,
											TwiceTouchService.class),
									mConnection, 0);
						} catch (Exception ex) {
						}
						t.cancel();
					}

				}, 2000);
				return;
			}

			TwiceTouchService.LocalBinder lb = (TwiceTouchService.LocalBinder) ib;
			TwiceTouchService ttService = lb.getService();
			alarmButton = ttService.getBtnAlarmState();
			boolean tracking = SettingManager.getBoolean("tracking",
					context);
			if (tracking) {
				trackingButton = true;
			}
			String notification=ttService.getTextNotes();
			// An empty note from the service falls back to the generic "working" text.
			if (notification.equals("")) {
				notification=context.getText(R.string.widget_status_working).toString();
			}
			text = notification;
		}

		RemoteViews views = createView(context, alarmButton,
				trackingButton, text);

		// The same views are pushed to every widget instance.
		for (int i = 0; i < appWidgetIds.length; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
	}

	public static RemoteViews createView(final Context context, boolean alarmButton,
			boolean trackingButton, String text) {

		// A press made earlier is released half a second after this redraw, on the timer's own
		// thread.
		if (pressed) {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					pressed = false;
					t.cancel();
				}
			}, 500);
		}

		RemoteViews views = new RemoteViews(
				context.getPackageName(), R.layout.status_widget);

		final IntentFilter intentFilter=new IntentFilter("BUTTONPRESS_ALARM");
		// Unregistering first keeps exactly one registration of the shared receiver. It is only
		// created on the first call, so the unregister step is skipped then.
		if (alarmReceiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(
						alarmReceiver);} 
			catch (Exception ex) {}

		}
		else
			alarmReceiver = new BroadcastReceiver() {
		
				@Override
				public void onReceive(Context context, Intent intent) {
					if (TwiceTouchService.RUNNING && !pressed) {
						String action = intent.getAction();
						if (action.equals("BUTTONPRESS_ALARM")
								&& TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {
							pressed = true;
							IBinder ib = peekService(context, new Intent(
									context, TwiceTouchService.class));
							if (ib != null) {
								TwiceTouchService.LocalBinder lb = (TwiceTouchService.LocalBinder) ib;
								TwiceTouchService ttService = lb.getService();
								// Unregisters itself before raising the alarm, so no further alarm
								// press is handled until createView registers it again.
								context.unregisterReceiver(this);
								
								ttService.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);
							} else
								pressed = false;
						}
					}
				}
			};

		context.getApplicationContext().registerReceiver(alarmReceiver,
				intentFilter);

		Intent alarmIntent = new Intent("BUTTONPRESS_ALARM");
		alarmIntent.setPackage(context.getPackageName());
		alarmIntent.putExtra(EXTRA_TOKEN, TOKEN);
		// Request code 0 is used for both buttons. Their PendingIntents stay distinct because the
		// actions differ, and FLAG_UPDATE_CURRENT refreshes the token extra.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,
				0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		views.setOnClickPendingIntent(R.id.btnAlarmStatus_enabled,
				alarmPendingIntent);
		// Only the enabled alarm button has a click intent, so the alarm can only be triggered
		// while the service reports its alarm button as on.
		if (alarmButton) {

			views.setViewVisibility(R.id.btnAlarmStatus_disabled, View.GONE);
			views.setViewVisibility(R.id.btnAlarmStatus_enabled, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.btnAlarmStatus_enabled, View.GONE);
			views.setViewVisibility(R.id.btnAlarmStatus_disabled, View.VISIBLE);
		}

		if (trackingReceiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(
						trackingReceiver);
			} catch (Exception ex) {
			}
		} else
			trackingReceiver = new TrackingBroadcastReceiver();

		// Stores the tracking state shown in this view. The receiver writes the opposite of it on
		// the next press.
		trackingReceiver.setTrackingButton(trackingButton);
		context.getApplicationContext().registerReceiver(trackingReceiver,
				new IntentFilter("BUTTONPRESS_TRACKING"));

		Intent trackingIntent = new Intent("BUTTONPRESS_TRACKING");
		trackingIntent.setPackage(context.getPackageName());
		trackingIntent.putExtra(EXTRA_TOKEN, TOKEN);
		PendingIntent trackingPendingIntent = PendingIntent.getBroadcast(context,
				0, trackingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		views.setOnClickPendingIntent(R.id.btnTrackingStatus, trackingPendingIntent);
		if (trackingButton)
			views.setInt(R.id.btnTrackingStatus, "setBackgroundResource",
					R.drawable.on_blue);
		else
			views.setInt(R.id.btnTrackingStatus, "setBackgroundResource",
					R.drawable.off);

		views.setTextViewText(R.id.textViewStatus, text);

		return views;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// All instances still placed of this provider. An empty array means the removed widgets
		// were the last ones.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName widget = new ComponentName(context, StatusWidget.class);
		int[] allWidget = manager.getAppWidgetIds(widget);

		// If no widget and service connected, unbind
		if (mConnection != null && allWidget.length == 0) {
			try {
				context.getApplicationContext().unbindService(mConnection);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Static, so one instance survives across redraws. It reads the outer static pressed flag and
	 * the token.
	 */
	static class TrackingBroadcastReceiver extends BroadcastReceiver {

		private boolean trackingButton = false;

		public void setTrackingButton(boolean b) {
			this.trackingButton = b;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TwiceTouchService.RUNNING && !pressed) {
				String action = intent.getAction();
				if (action.equals("BUTTONPRESS_TRACKING")
						&& TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {
					pressed = true;
					IBinder ib = peekService(context, new Intent(context,
							TwiceTouchService.class));
					if (ib != null) {
						TwiceTouchService.LocalBinder lb = (TwiceTouchService.LocalBinder) ib;
						TwiceTouchService ttService = lb.getService();
						// A tracking press flips the stored setting shown on the button and applies it.
						if (SettingManager.setBoolean("tracking", !trackingButton, context))
							ttService.applySettings();
					} else
						pressed = false;
				}
			}
		}
	}
}
