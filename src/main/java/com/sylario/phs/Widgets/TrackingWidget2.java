/*
 * Drives a smaller widget with only a tracking button and the tracking start time and elapsed
 * duration. onUpdate gets alarm state, tracking state and tracking infos from the running
 * TwiceTouchService via peekService. If no binder is returned yet, it binds after 2 s and returns
 * without drawing. Unlike TrackingWidget, a tap does not change settings through the binder: it
 * vibrates and starts TwiceTouchService with "widget" and "tracking" extras asking for the
 * opposite state. It reuses TrackingWidget.TrackingButton but keeps its own static receiver,
 * connection and pressed flag.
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
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.View;
import android.widget.RemoteViews;

import com.sylario.phs.R;
import com.sylario.phs.TwiceTouchService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingWidget2 extends AppWidgetProvider {

    /**
     * Static so createView can unregister the instance it registered before re-registering it.
     */
    private static TrackingBroadcastReceiver trackingBroadcastReceiver;
    private static ServiceConnection mConnection;
    /**
     * Set by each handled tap and cleared 500 ms after the next createView.
     */
    private static boolean pressed = false;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        boolean btnAlarmState = false;

        TrackingWidget.TrackingButton btnTrackingState = TrackingWidget.TrackingButton.APP_OFF;
        // Stays null unless the service is reachable; createView then leaves the time and duration
        // empty.
        HashMap<String, String> trackingInfos = null;

        if (TwiceTouchService.RUNNING) {
            IBinder mBinder = peekService(context.getApplicationContext(), new Intent(context, TwiceTouchService.class));
            if (mBinder != null) {
                TwiceTouchService mService = ((TwiceTouchService.LocalBinder) mBinder).getService();
                btnAlarmState = mService.getBtnAlarmState();
                btnTrackingState = ((!TwiceTouchService.mySettings.getBoolean("tracking", context)) ? TrackingWidget.TrackingButton.OFF : TrackingWidget.TrackingButton.ON);
                // Its "date" entry is the tracking start that createView shows and measures from.
                trackingInfos = mService.getTrackingInfos();
            } else {
                // The application context keeps the binding alive beyond this broadcast callback.
                final Context finalContext = context.getApplicationContext();
                // the connection replaced here is unbound first
                if (mConnection != null)
                    try {
                        finalContext.unbindService(mConnection);
                    } catch (Exception ex) {
                    }
                // Both callbacks rerun onUpdate with the same ids so the widget is redrawn when
                // the binding changes.
                mConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        onUpdate(finalContext, appWidgetManager, appWidgetIds);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        onUpdate(finalContext, appWidgetManager, appWidgetIds);
                    }
                };

                // A one-shot bind 2000 ms later with flags 0, which binds only to an existing
                // service; the timer cancels itself after running.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            context.getApplicationContext().bindService(new Intent(finalContext, TwiceTouchService.class), mConnection, 0);
                        } catch (Exception ex) {
                        }
                        timer.cancel();
                    }
                }, 2000);
                // Nothing is drawn until a connection callback calls onUpdate again.
                return;
            }
        }

        final RemoteViews remoteViews = createView(context, btnAlarmState, btnTrackingState, trackingInfos);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
    }

    /**
     * Builds the widget view and re-arms the tracking receiver with the state drawn, so a tap
     * requests the opposite state.
     */
    public static RemoteViews createView(final Context context, boolean alarmState, TrackingWidget.TrackingButton btnTrackingState, HashMap<String, String> trackingInfos) {
        String textTrackingTime = "";
        String textTrackingDuration = "";

        if (pressed) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pressed = false;
                    timer.cancel();
                }
            }, 500);
        }

        // Only ON fills the time and duration; OFF and APP_OFF leave both empty.
        switch (btnTrackingState) {
            case OFF:
                break;
            case ON:
                if ((trackingInfos != null) && (trackingInfos.get("date") != null)) {
                    textTrackingTime = trackingInfos.get("date");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN);
                    try {
                        // Example: a start of 10:00:00 and now 11:25:30 gives "01:25 min".
                        String duration = getDuration(simpleDateFormat.parse(trackingInfos.get("date")), new Date());
                        textTrackingDuration += duration + " min";
                    } catch (ParseException ex) {
                    }
                }
                break;
        } // end switch

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tracking_widget2);

        // BUTTONPRESS_TRACKING
        if (trackingBroadcastReceiver != null) {
            // unregister
            try {
                // Throws if the receiver is not registered; that is ignored.
                context.getApplicationContext().unregisterReceiver(trackingBroadcastReceiver);
            } catch (Exception ex) {
            }
        } else {
            trackingBroadcastReceiver = new TrackingBroadcastReceiver();
        } // if/else
        trackingBroadcastReceiver.setTrackingButton(btnTrackingState);
        // API 33 and later use RECEIVER_NOT_EXPORTED so only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.getApplicationContext().registerReceiver(trackingBroadcastReceiver, new IntentFilter("BUTTONPRESS_TRACKING"), Context.RECEIVER_NOT_EXPORTED);
        else
            context.getApplicationContext().registerReceiver(trackingBroadcastReceiver, new IntentFilter("BUTTONPRESS_TRACKING"));

        // setPackage limits delivery to this app; only the enabled button gets the click handler.
        PendingIntent pendingTrackingAction = PendingIntent.getBroadcast(context, 0, new Intent("BUTTONPRESS_TRACKING").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.btnTrackingStatus_enabled, pendingTrackingAction);

        // ON and OFF show the enabled button with stop or start labels and their own drawables;
        // APP_OFF shows the disabled button with the start label and no handler.
        switch (btnTrackingState) {
            case ON:
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setBackgroundResource", R.drawable.btn_green);
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setText", R.string.widget_tracking_stop20);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_enabled, View.VISIBLE);
                break;
            case OFF:
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setBackgroundResource", R.drawable.btn_red);
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setText", R.string.widget_tracking_start20);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_enabled, View.VISIBLE);
                break;
            case APP_OFF:
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_enabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_disabled, View.VISIBLE);
                remoteViews.setInt(R.id.btnTrackingStatus_disabled, "setText", R.string.widget_tracking_start20);
                break;
        } // end switch

        remoteViews.setTextViewText(R.id.textViewTrackingTime, textTrackingTime);
        remoteViews.setTextViewText(R.id.textViewTrackingDuration, textTrackingDuration);

        return remoteViews;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Unbinds only after the last instance of this widget is removed.
        ComponentName thisWidget = new ComponentName(context, TrackingWidget2.class);
        int appWidgetIds2[] = appWidgetManager.getAppWidgetIds(thisWidget);
        if (mConnection != null) {
            if (appWidgetIds2.length == 0) {
                try {
                    context.getApplicationContext().unbindService(mConnection);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Returns elapsed time as HH:mm with hours not wrapped at 24, so 26 h 5 min gives "26:05"; it
     * returns "" for a null date or a negative span.
     */
    private static String getDuration(Date dataIn, Date dataFin) {
        if ((dataIn == null) || (dataFin == null))
            return "";

        long diff = dataFin.getTime() - dataIn.getTime();

        if (diff < 0)
            return "";
        else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(":mm", Locale.ITALIAN);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dataIn = new Date(diff);
            return String.format(Locale.ITALIAN, "%02d", diff / 3600000) + simpleDateFormat.format(dataIn);
        } // if/else
    }

    /**
     * Starts the service with the wanted tracking state instead of changing the setting through a
     * binder.
     */
    static class TrackingBroadcastReceiver extends BroadcastReceiver {
        private TrackingWidget.TrackingButton trackingButton;

        public void setTrackingButton(TrackingWidget.TrackingButton trackingButton) {
            this.trackingButton = trackingButton;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TwiceTouchService.RUNNING)
                return;
            // This receiver does not check pressed before acting.
            if (action.equals("BUTTONPRESS_TRACKING")) {
                pressed = true;

                // vibrate
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A 50 ms vibration gives feedback for the tap.
                vibrator.vibrate(50);

                // The extras tell the service that the request comes from the widget and which
                // tracking state is wanted: true when the button showed OFF, false when it showed
                // ON.
                Intent _intent = new Intent(context, TwiceTouchService.class);
                switch (trackingButton) {
                    case OFF:
                        // From API 26 a service started from the background must use
                        // startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            context.startForegroundService(_intent.putExtra("widget", true).putExtra("tracking", true));
                        else
                            context.startService(_intent.putExtra("widget", true).putExtra("tracking", true));
                        break;
                    case ON:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            context.startForegroundService(_intent.putExtra("widget", true).putExtra("tracking", false));
                        else
                            context.startService(_intent.putExtra("widget", true).putExtra("tracking", false));
                        break;
                } // end switch
            } // if
        } // onReceive
    } // class
} // TrackingWidget2
