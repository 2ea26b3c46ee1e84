/*
 * Home screen widget that shows a value in seconds from the service as mm:ss, with a background
 * colour picked by that value and a reset button. When the service runs and can be peeked,
 * onUpdate asks it through resetChronoWidget; when it runs but cannot be peeked, onUpdate binds
 * after two seconds and retries on connect; with no service it shows the idle "--:--" view.
 * createView builds the RemoteViews and, while the value is above zero, wires the reset button to
 * a package-only broadcast carrying a per-process token. ChronoBroadcastReceiver checks that token
 * before asking the service to reset. The connection, receiver and press flag are static and
 * shared across calls.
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
import com.sylario.phs.TwiceTouchService;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChronoWidget extends AppWidgetProvider {

	private static final String EXTRA_TOKEN = "com.sylario.phs.widget.TOKEN";
	/**
	 * Random per process, so only broadcasts built by createView in this process pass the
	 * receiver's check.
	 */
	private static final String TOKEN = Long.toHexString(new SecureRandom().nextLong());

	private static ServiceConnection mConnection = null;
	private static ChronoBroadcastReceiver receiver = null;
	/**
	 * Set on an accepted tap and cleared 500 ms after the next createView, or at once if the
	 * service cannot be reached; taps in between are ignored.
	 */
	private static boolean pressed = false;

	@Override
	public void onEnabled(final Context context) {
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		RemoteViews updateViews ;
		TwiceTouchService ttService = null;

		if (TwiceTouchService.RUNNING) {
			IBinder ib = peekService(context.getApplicationContext(),
					new Intent(context, TwiceTouchService.class));
			if (ib != null) {
				TwiceTouchService.LocalBinder lb = (TwiceTouchService.LocalBinder) ib;
				ttService = lb.getService();
				// With a binder at hand, redrawing is left to the service; this method pushes no
				// views itself in this case.
				ttService.resetChronoWidget(true);
			} else {
				final Context appContext = context.getApplicationContext();
				// mConnection is static, so an unreached update unbinds the one it replaces, and
				// onDeleted unbinds the latest one.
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
						ChronoWidget.this.onUpdate(appContext, appWidgetManager, appWidgetIds);
					}

					public void onServiceDisconnected(ComponentName comp) {
						RemoteViews updateViews = createView(appContext, -1);
						for (int i = 0; i < appWidgetIds.length; i++) {
							appWidgetManager.updateAppWidget(appWidgetIds[i],
									updateViews);
						}
					}
				};
				// If the service is running but not bound, wait 2 secs
				// and bind it:
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					public void run() {
						try {
							// BIND the service
							appContext.getApplicationContext().bindService(
									new Intent(appContext,TwiceTouchService.class),
									mConnection, 0);
							}
						 catch (Exception ex) {
						}
						// Ends the timer's thread after its single run.
						t.cancel();
					}
				}, 2000);
			}
		} else {
			updateViews = createView(context, -1);
			for (int i = 0; i < appWidgetIds.length; i++) {
				appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
			}
		}
	}

	public static RemoteViews createView(Context context, int timer) {
		final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.chrono_widget);
		
		if (pressed) {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				public void run() {
					pressed = false;
					t.cancel();
				}
			}, 500);
		}

		updateViews.setTextViewText(R.id.chronometerWidget, formatTimer(timer));
		// Background by value: negative or above 600 is blue, 0 to 60 red, 61 to 600 orange. So 45
		// shows red and 125 shows orange.
		if (timer < 0)
			updateViews.setInt(R.id.chronometerWidget, "setBackgroundResource",
					R.drawable.timer_background_blue);
		else if (timer <= 60)
			updateViews.setInt(R.id.chronometerWidget, "setBackgroundResource",
					R.drawable.timer_background_red);
		else if (timer <= 600)
			updateViews.setInt(R.id.chronometerWidget, "setBackgroundResource",
					R.drawable.timer_background_orange);
		else
			updateViews.setInt(R.id.chronometerWidget, "setBackgroundResource",
					R.drawable.timer_background_blue);

		// The one static receiver is unregistered before any new registration, so repeated updates
		// never register it twice. Unregistering one that is not registered throws, and that is
		// ignored.
		if (receiver != null) {
			try {
				context.getApplicationContext().unregisterReceiver(receiver);
			} catch (Exception ex) {
			}
		} else
			receiver = new ChronoBroadcastReceiver();

		// The reset button is live, and the receiver registered, only while the value is above
		// zero; at zero or below the receiver stays unregistered.
		if (timer > 0) {
			updateViews.setViewVisibility(R.id.resetWidget_disabled, View.GONE);
			updateViews.setViewVisibility(R.id.resetWidget_enabled, View.VISIBLE);

			Intent intentback = new Intent("BUTTONPRESS_CHRONO");
			// setPackage keeps the broadcast inside this app, and FLAG_IMMUTABLE stops other apps
			// from changing its extras.
			intentback.setPackage(context.getPackageName());
			intentback.putExtra(EXTRA_TOKEN, TOKEN);
			PendingIntent pendingIntentback = PendingIntent.getBroadcast(
					context, 0, intentback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			context.getApplicationContext().registerReceiver(receiver,
					new IntentFilter("BUTTONPRESS_CHRONO"));
			updateViews.setOnClickPendingIntent(R.id.resetWidget_enabled,
					pendingIntentback);
		} else {
			updateViews.setViewVisibility(R.id.resetWidget_enabled, View.GONE);
			updateViews.setViewVisibility(R.id.resetWidget_disabled, View.VISIBLE);
		}

		return updateViews;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		TwiceTouchService ttService = null;
		if (TwiceTouchService.RUNNING) {
			IBinder ib = peekService(context, new Intent(context,
					TwiceTouchService.class));
			if (ib != null) {
				TwiceTouchService.LocalBinder lb = (TwiceTouchService.LocalBinder) ib;
				ttService = lb.getService();
				// Passes false here, against the true sent by onUpdate and the reset button.
				ttService.resetChronoWidget(false);
			}
		}

		if (mConnection != null) {
			try {
				context.getApplicationContext().unbindService(mConnection);
			} catch (Exception ex) {
			}
			// Cleared so a later onUpdate does not try to unbind a connection already released.
			mConnection = null;
		}
	}

	/**
	 * Convert from seconds to text (mm:ss)
	 */
	private static String formatTimer(int val) {
		// Values of 0 or more are seconds, shown as whole minutes (past 59 too) and seconds.
		if (val < 0)
			return "--:--";
		else {
			SimpleDateFormat formater = new SimpleDateFormat(":ss");
			formater.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			// Minutes come from integer division and seconds from a UTC time-of-day format, so no
			// local offset shifts them: 3725 gives 62 and ":05", shown as "62:05".
			return String.format("%02d", val / 60) + formater.format(new Date(val * 1000));
		}
	}

	static class ChronoBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TwiceTouchService.RUNNING && !pressed) {
				String action = intent.getAction();

				// Both the action and the token must match; a tap while the service is down or
				// while pressed is set does nothing.
				if (action.equals("BUTTONPRESS_CHRONO")
						&& TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {
					pressed = true;
					IBinder ib = peekService(context, new Intent(context,
							TwiceTouchService.class));
					if (ib != null) {
						TwiceTouchService.LocalBinder lb = (TwiceTouchService.LocalBinder) ib;
						TwiceTouchService ttService = lb.getService();
						ttService.resetChronoWidget(true);
					} else
						pressed = false;
				}
			}
		}
	}
}
