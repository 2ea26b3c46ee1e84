package com.sylario.phs;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

/** Android's parts that Robolectric leaves out, for every test (robolectric.properties names them). */
public class HostShadows {
	/** peekService hands a receiver the binder of the running service (AppHost sets it). */
	@Implements(BroadcastReceiver.class)
	public static class PeekService extends ShadowBroadcastReceiver {
		static IBinder binder;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return binder;
		}
	}

	/** An update by provider reaches each of its widgets, on the host's main thread. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
		}
	}

	/** Robolectric's acceptRingingCall does nothing: this one counts the answered calls. */
	@Implements(TelecomManager.class)
	public static class Answering extends ShadowTelecomManager {
		static int accepted;

		@Implementation
		protected void acceptRingingCall() {
			accepted++;
		}
	}

	/** Without a phone's SMS service, SmsManager cannot resolve its subscription to divide a long text. */
	@Implements(SmsManager.class)
	public static class SmsSubscription extends ShadowSmsManager {
		@Implementation
		protected int getSubscriptionId() {
			return 1;
		}
	}
}
