/*
 * Drives a home-screen widget with an alarm button, a tracking button, three call buttons, and a
 * rolling status text of at most three lines. onUpdate takes alarm and tracking state from the
 * running TwiceTouchService through peekService. If the service runs but no binder is returned
 * yet, it binds after 2 s and draws nothing until the connection callbacks call onUpdate again.
 * createView builds the RemoteViews, re-registers the static button receivers on the application
 * context and attaches a PendingIntent per button. The static pressed flag blocks repeat taps
 * until 500 ms after the next createView, and textNotes carries the status lines from one
 * createView call to the next.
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
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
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

public class TrackingWidget extends AppWidgetProvider {
    /**
     * Maximum number of status lines kept by addText in textViewStatusTracking.
     */
    private static final int LINES_textViewStatusTracking = 3;

    /**
     * Receivers are static so each createView can unregister the instance it registered before and
     * register it again, instead of adding a new one per redraw.
     */
    private static BroadcastReceiver alarmBroadcastReceiver;
    private static BroadcastReceiver callBroadcastReceiver;
    private static TrackingBroadcastReceiver trackingBroadcastReceiver;
    private static ServiceConnection mConnection;
    /**
     * Status history shown in the widget; createView appends to it and stores the result back, and
     * onUpdate clears it first.
     */
    private static String textNotes;
    /**
     * Tap guard shared by all receivers of this class: a handled tap sets it, and createView
     * clears it 500 ms later.
     */
    private static boolean pressed = false;

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // Defaults used when the service is not running: alarm button disabled, tracking shown as
        // APP_OFF.
        boolean btnAlarmState = false;
        textNotes = "";

        TrackingButton btnTrackingState = TrackingButton.APP_OFF;
        if (TwiceTouchService.RUNNING) {
            // peekService only returns a binder for a service that is already bound, so this never
            // starts or binds the service itself.
            IBinder mBinder = peekService(context.getApplicationContext(), new Intent(context, TwiceTouchService.class));
            if (mBinder != null) {
                TwiceTouchService mService = ((TwiceTouchService.LocalBinder) mBinder).getService();
                btnAlarmState = mService.getBtnAlarmState();
                // A false "tracking" setting shows the start button (OFF); true shows the stop
                // button (ON).
                btnTrackingState = ((!TwiceTouchService.mySettings.getBoolean("tracking", context)) ? TrackingButton.OFF : TrackingButton.ON);
            } else {
                // The application context is used because the binding must outlive the context
                // passed to this broadcast callback.
                final Context finalContext = context.getApplicationContext();
                // the connection replaced here is unbound first
                if (mConnection != null)
                    try {
                        finalContext.unbindService(mConnection);
                    } catch (Exception ex) {
                    }
                // Both callbacks rerun onUpdate with the same widget ids, so the widget is drawn
                // again once the binding comes up or goes down.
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

                // The bind runs once on a Timer thread after 2000 ms, and the timer cancels itself
                // afterwards; flags 0 binds only to a service that already exists and never
                // creates it.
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
                // Nothing is drawn on this path; the next draw comes from the connection
                // callbacks.
                return;
            }
        }

        // No tracking infos are passed, so the start-time and duration fields stay empty from this
        // path.
        final RemoteViews remoteViews = createView(context, btnAlarmState, btnTrackingState, null);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // The same RemoteViews instance is applied to every widget id.
            appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
        }
    }

    /**
     * Builds the complete widget view for the given states and also re-arms all button receivers,
     * so every redraw must go through here for taps to keep working.
     */
    public static RemoteViews createView(final Context context, boolean alarmState, TrackingButton btnTrackingState, HashMap<String, String> trackingInfos) {
        String textTrackingDuration = "";
        String textTrackingTime = "";
        // Default status for APP_OFF, which has no case in the switch below.
        String msgStatus = context.getText(R.string.widget_status_serviceoff).toString();

        // Clears the tap guard 500 ms after a redraw that follows a tap, so taps are accepted
        // again once the new state is shown.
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

        switch (btnTrackingState) {
            case OFF:
                msgStatus = context.getText(R.string.widget_status_working) + "->" + context.getText(R.string.widget_title_tracking) + " OFF";
                break;
            case ON:
                // The "date" value must match dd/MM/yyyy HH:mm:ss. If it cannot be parsed, the
                // time is still shown but the duration stays empty.
                if ((trackingInfos != null) && (trackingInfos.get("date") != null)) {
                    textTrackingTime = trackingInfos.get("date");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN);
                    try {
                        // Example: start 10:00:00 and now 11:25:30 gives "01:25", shown as "01:25
                        // min".
                        String duration = getDuration(simpleDateFormat.parse(trackingInfos.get("date")), new Date());
                        textTrackingDuration = duration + " min";
                    } catch (ParseException ex) {
                    }
                }
                msgStatus = context.getText(R.string.widget_status_working) + "->" + context.getText(R.string.widget_title_tracking) + " ON";
                // A "sent" counter other than "0" replaces the ON status line with the sent count.
                if ((trackingInfos != null) && (trackingInfos.get("sent") != null) && (!(trackingInfos.get("sent").equals("0")))) {
                    msgStatus = context.getText(R.string.widget_tracking_sent) + ": " + trackingInfos.get("sent");
                }
                break;
        } // end switch

        String text;
        if (textNotes == null)
            textNotes = "";
        // The status is appended only when it differs from the text's ending, so repeated redraws
        // with the same state add no duplicate lines.
        if (!(textNotes.endsWith(msgStatus))) {
            // idx marks where the last line begins, or the last character when there is a single
            // line; this span is checked for the sent label.
            int idx = textNotes.lastIndexOf("\n");
            idx = (idx < 0) ? (textNotes.length() - 1) : idx;
            // a new "sent" counter replaces the previous "sent" line instead of adding one
            if ((idx > 0) && (textNotes.substring(idx, textNotes.length()).contains(context.getText(R.string.widget_tracking_sent))) && (msgStatus.contains(context.getText(R.string.widget_tracking_sent)))) {
                text = addText(textNotes, msgStatus, LINES_textViewStatusTracking, true);
            } else
                text = addText(textNotes, msgStatus, LINES_textViewStatusTracking, false);
        } else
            text = textNotes;

        // A fresh RemoteViews is built each time; only the receivers and textNotes persist between
        // calls.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tracking_widget);
        // BUTTONPRESS_ALARM
        if (alarmBroadcastReceiver != null) {
            // unregister
            try {
                // unregisterReceiver throws if the receiver is not currently registered; that is
                // ignored here.
                context.getApplicationContext().unregisterReceiver(alarmBroadcastReceiver);
            } catch (Exception ex) {
            }
        } else {
            // Created once and reused afterwards; it starts an emergency through the service when
            // the alarm button is tapped.
            alarmBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Taps are ignored while the service is not running or while the tap guard is
                    // set.
                    if (!TwiceTouchService.RUNNING)
                        return;
                    if (pressed)
                        return;
                    if (action.equals("BUTTONPRESS_ALARM")) {
                        // The guard is set before reaching the service, so a second tap arriving
                        // meanwhile is dropped.
                        pressed = true;
                        final IBinder mBinder = peekService(context, new Intent(context, TwiceTouchService.class));
                        // Without a binder the guard is cleared again so the next tap can retry.
                        // On success the receiver unregisters itself, so further alarm taps do
                        // nothing until createView registers it again.
                        if (mBinder != null) {
                            final TwiceTouchService mService = ((TwiceTouchService.LocalBinder) mBinder).getService();
                            context.unregisterReceiver(this);
                            mService.startEmergency(TwiceTouchService.ALARM_TYPE_STANDARD);
                        } else
                            pressed = false;
                    }
                }
            };
        } // if/else
        // Registered again on every createView, after the unregister above.
        registerLocalReceiver(context, alarmBroadcastReceiver, new IntentFilter("BUTTONPRESS_ALARM"));

        // Request code 0 is shared, but each button uses a distinct action, so the PendingIntents
        // do not replace one another; setPackage limits delivery to this app.
        PendingIntent pendingAlarmAction = PendingIntent.getBroadcast(context, 0, new Intent("BUTTONPRESS_ALARM").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // Only the enabled alarm view gets a click handler; the disabled view shown for a false
        // alarmState has none.
        remoteViews.setOnClickPendingIntent(R.id.btnAlarmStatus_enabled, pendingAlarmAction);

        if (alarmState) {
            remoteViews.setViewVisibility(R.id.btnAlarmStatus_disabled, View.GONE);
            remoteViews.setViewVisibility(R.id.btnAlarmStatus_enabled, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.btnAlarmStatus_enabled, View.GONE);
            remoteViews.setViewVisibility(R.id.btnAlarmStatus_disabled, View.VISIBLE);
        }

        // BUTTONPRESS_TRACKING
        if (trackingBroadcastReceiver != null) {
            // unregister
            try {
                context.getApplicationContext().unregisterReceiver(trackingBroadcastReceiver);
            } catch (Exception ex) {
            }
        } else {
            trackingBroadcastReceiver = new TrackingBroadcastReceiver();
        } // if/else
        // The receiver acts on the state drawn last, so it is updated before each registration; a
        // tap then requests the opposite state.
        trackingBroadcastReceiver.setTrackingButton(btnTrackingState);
        registerLocalReceiver(context, trackingBroadcastReceiver, new IntentFilter("BUTTONPRESS_TRACKING"));

        PendingIntent pendingTrackingAction = PendingIntent.getBroadcast(context, 0, new Intent("BUTTONPRESS_TRACKING").setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.btnTrackingStatus_enabled, pendingTrackingAction);

        // ON and OFF show the tracking button and all three call buttons as enabled with stop or
        // start labels; APP_OFF shows only the disabled variants, which have no click handlers.
        switch (btnTrackingState) {
            case ON:
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setBackgroundResource", R.drawable.btn_circle_yellow);
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setText", R.string.widget_tracking_stop);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_enabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall1_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall1_enabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall2_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall2_enabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall3_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall3_enabled, View.VISIBLE);
                break;
            case OFF:
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setBackgroundResource", R.drawable.btn_circle_green);
                remoteViews.setInt(R.id.btnTrackingStatus_enabled, "setText", R.string.widget_tracking_start);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_enabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall1_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall1_enabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall2_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall2_enabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall3_disabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall3_enabled, View.VISIBLE);
                break;
            case APP_OFF:
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_enabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnTrackingStatus_disabled, View.VISIBLE);
                remoteViews.setInt(R.id.btnTrackingStatus_disabled, "setText", R.string.widget_tracking_start);

                remoteViews.setViewVisibility(R.id.btnCall1_enabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall1_disabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall2_enabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall2_disabled, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.btnCall3_enabled, View.GONE);
                remoteViews.setViewVisibility(R.id.btnCall3_disabled, View.VISIBLE);
                break;
        } // end switch

        // BUTTONPRESS_CALL_..
        if (callBroadcastReceiver != null) {
            // unregister
            for (int i = 1; i <= 3; i++) {
                try {
                    context.getApplicationContext().unregisterReceiver(callBroadcastReceiver);
                } catch (Exception ex) {
                }
            }
        } else {
            // Handles taps on the call buttons and dials the number saved for that button. Unlike
            // the alarm and tracking receivers, it never sets the tap guard.
            callBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (!TwiceTouchService.RUNNING)
                        return;
                    if (pressed)
                        return;
                    if (action.startsWith("BUTTONPRESS_CALL_")) {
                        final IBinder mBinder = peekService(context, new Intent(context, TwiceTouchService.class));
                        if (mBinder != null) {
                            final TwiceTouchService mService = ((TwiceTouchService.LocalBinder) mBinder).getService();
                            String list[] = TwiceTouchService.mySettings.getStringArray("tracking_voice", -1, context); // empty slots kept: button N calls slot N
                            for (int i = 0; i < 3; i++) {
                                // The action's trailing digit picks the slot; for example,
                                // BUTTONPRESS_CALL_2 matches at i = 1 and uses list[1]. A list
                                // shorter than the slot dials nothing.
                                if ((action.endsWith(Integer.toString(i + 1))) && (list.length > i)) {
                                    // Entries of two characters or fewer are treated as empty
                                    // slots and are not dialled.
                                    if (list[i].length() > 2)
                                        call(context, list[i]);
                                    break;
                                } // if
                            } // for
                        } // if
                    } // if
                } // onReceive
            };
        } // if/else
        // The same receiver is registered with a separate filter for each of BUTTONPRESS_CALL_1 to
        // _3, and each enabled call button gets the PendingIntent for its own action.
        for (int i = 1; i <= 3; i++) {
            registerLocalReceiver(context, callBroadcastReceiver, new IntentFilter("BUTTONPRESS_CALL_" + Integer.toString(i)));
            PendingIntent pendingCallAction = PendingIntent.getBroadcast(context, 0, new Intent("BUTTONPRESS_CALL_" + Integer.toString(i)).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            switch (i) {
                case 1:
                    remoteViews.setOnClickPendingIntent(R.id.btnCall1_enabled, pendingCallAction);
                    break;
                case 2:
                    remoteViews.setOnClickPendingIntent(R.id.btnCall2_enabled, pendingCallAction);
                    break;
                case 3:
                    remoteViews.setOnClickPendingIntent(R.id.btnCall3_enabled, pendingCallAction);
                    break;
            }
        } // for

        remoteViews.setTextViewText(R.id.textViewStatusTracking, text);
        // The shown text becomes the base for the next append.
        textNotes = text;
        remoteViews.setTextViewText(R.id.textViewTrackingTime, textTrackingTime);
        remoteViews.setTextViewText(R.id.textViewTrackingDuration, textTrackingDuration);

        return remoteViews;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, TrackingWidget.class);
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
     * On API 33 and later RECEIVER_NOT_EXPORTED is passed so only this app's broadcasts arrive;
     * older versions have no such flag.
     */
    private static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * ACTION_CALL dials at once. Without the call permission startActivity throws
     * SecurityException, which is only printed. FLAG_ACTIVITY_NEW_TASK is needed because the
     * context is not an Activity.
     */
    private static void call(final Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // appends a line, keeping at most maxRows lines; optionally replaces the last line
    private static String addText(String oldText, String newText, int maxRows, boolean replaceLast) {
        String result = "";

        // Cuts from the last newline onwards; with no newline idx becomes 0, so the whole old text
        // is dropped.
        if (replaceLast) {
            int idx = oldText.lastIndexOf("\n");
            idx = (idx < 0) ? 0 : idx;
            oldText = oldText.substring(0, idx);
        }
        // An empty or null new text returns the old text, already trimmed if replaceLast was set.
        if ((newText == null) || (newText.length() == 0))
            return oldText;

        if (oldText.length() != 0)
            result = oldText + "\n" + newText;
        else
            result = newText;

        String[] parts = result.split("\\n");
        // At most one leading line is removed per call, which is enough because each call adds one
        // line. Example with maxRows 3: "a\nb\nc" plus "d" gives "b\nc\nd".
        if (parts.length > maxRows) {
            int start = result.indexOf((int) '\n');
            result = result.substring(start + 1);
        }

        return result;
    }

    /**
     * Formats the gap between the two dates as HH:mm, or returns "" for a null date or an end date
     * before the start.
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
            // Hours come from integer division and are not wrapped at 24; minutes come from
            // formatting the difference as a UTC time. Example: 26 h 5 min gives "26:05".
            return String.format(Locale.ITALIAN, "%02d", diff / 3600000) + simpleDateFormat.format(dataIn);
        } // if/else
    }

    /**
     * ON and OFF mean the service is reachable with tracking on or off; APP_OFF means the service
     * was not reachable.
     */
    public enum TrackingButton {
        ON, OFF, APP_OFF
    }

    /**
     * Turns tracking on or off for the tracking button, writing the opposite of the state last
     * drawn to the "tracking" setting.
     */
    static class TrackingBroadcastReceiver extends BroadcastReceiver {
        private TrackingButton trackingButton;

        public void setTrackingButton(TrackingButton trackingButton) {
            this.trackingButton = trackingButton;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TwiceTouchService.RUNNING)
                return;
            if (pressed)
                return;
            if (action.equals("BUTTONPRESS_TRACKING")) {
                pressed = true;
                final IBinder mBinder = peekService(context, new Intent(context, TwiceTouchService.class));
                // Without a binder the guard is cleared so the next tap can retry.
                if (mBinder != null) {
                    final TwiceTouchService mService = ((TwiceTouchService.LocalBinder) mBinder).getService();

                    // applySettings runs only when setBoolean returns true; APP_OFF has no case,
                    // so nothing changes.
                    switch (trackingButton) {
                        case OFF:
                            if (TwiceTouchService.mySettings.setBoolean("tracking", true, context))
                                mService.applySettings();
                            break;
                        case ON:
                            if (TwiceTouchService.mySettings.setBoolean("tracking", false, context))
                                mService.applySettings();
                            break;
                    } // end switch
                } else
                    pressed = false;
            } // if
        } // onReceive
    } // class
} // TrackingWidget
