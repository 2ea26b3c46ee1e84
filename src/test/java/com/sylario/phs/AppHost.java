package com.sylario.phs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Plays Android's part for the app under Robolectric, as a phone and its user would: grants the permissions, allows
 * the overlay, runs the manifest's WorkManager start-up provider, creates TwiceTouchService and hands its binder to
 * bindService, then launches TwiceTouch. Tests begin behind the licence check by writing "activated" themselves.
 */
public class AppHost {
	public TwiceTouchService service;
	public TwiceTouch activity;
	public ServiceController<TwiceTouchService> serviceController;
	public ActivityController<TwiceTouch> activityController;

	public static AppHost start() {
		return start(prefs -> {});
	}

	public static AppHost start(Consumer<SharedPreferences.Editor> prefs) {
		Application app = RuntimeEnvironment.getApplication();
		resetWorkManager();
		TwiceTouch.RUNNING = false;
		TwiceTouchService.RUNNING = false;
		shadowOf(app).grantPermissions(TwiceTouch.getCompletePermissionList().toArray(new String[0]));
		shadowOf(app).grantPermissions(android.Manifest.permission.RECEIVE_SMS);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("activated", true).putBoolean("agreement", true);
		prefs.accept(editor);
		editor.commit();
		Robolectric.setupContentProvider(InitializationProvider.class, "com.sylario.phs.androidx-startup");

		AppHost h = new AppHost();
		h.serviceController = Robolectric.buildService(TwiceTouchService.class).create();
		h.service = h.serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TwiceTouchService.class),
				h.service.onBind(null));
		HostShadows.PeekService.binder = h.service.onBind(null);
		h.activityController = Robolectric.buildActivity(TwiceTouch.class).setup();
		h.activity = h.activityController.get();
		// The activation check that the service starts with answers on the main thread (and closes an open
		// dialog): let it land, as the screen settles for a user, unless a test's server holds its answer.
		long end = System.currentTimeMillis() + 2000;
		do {
			idle();
			TwiceTouchService.StateActivation state = TwiceTouchService.getActivationState(app);
			if (state == TwiceTouchService.StateActivation.OK || state == TwiceTouchService.StateActivation.DENIED) break;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		return h;
	}

	public void stop() {
		// A running emergency's timers would go on into the next test's app (the activity is static there).
		if (service.getEmergency()) service.stopEmergency();
		activityController.pause().stop().destroy();
		serviceController.destroy();
		HostShadows.PeekService.binder = null;
		idle();
	}

	/** Runs what is posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds: the app's Timers run on real threads. */
	public static void waitFor(Callable<Boolean> cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (true) {
				idle();
				if (Boolean.TRUE.equals(cond.call())) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + ms + " ms");
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** WorkManager is a static singleton that outlives Robolectric's per-test Application. */
	private static void resetWorkManager() {
		try {
			for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
				Field f = WorkManagerImpl.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
			Field startup = androidx.startup.AppInitializer.class.getDeclaredField("sInstance");
			startup.setAccessible(true);
			startup.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
