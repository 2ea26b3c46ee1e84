package com.sylario.phs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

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
		// The service checks its activation at start, and the sync work that it enqueues checks again at once on
		// WorkManager's thread. Each answer lands on the main thread (and closes an open dialog): let both land, as the
		// screen settles for a user, unless a test's server holds them.
		waitFor(() -> syncWorkRan(app), 8000, false);
		waitFor(() -> {
			TwiceTouchService.StateActivation state = TwiceTouchService.getActivationState(app);
			return state == TwiceTouchService.StateActivation.OK || state == TwiceTouchService.StateActivation.DENIED;
		}, 2000, false);
		return h;
	}

	public void stop() {
		activityController.pause().stop().destroy();
		serviceController.destroy();
		HostShadows.PeekService.binder = null;
		idle();
	}

	/**
	 * Waits until an emergency is raised and its countdown set up, which its last step logs. A detector raises it on
	 * its own thread: a countdown set up after a cancel or stop() would go on into later tests (the activity is static).
	 */
	public void waitForEmergency(long ms) {
		waitFor(() -> {
			String log = SettingManager.getLog(service);
			return service.getEmergency() && entries(log, R.string.log_prealarm_countdown)
					> entries(log, R.string.log_prealarm_cancel) + entries(log, R.string.log_alarm_stop);
		}, ms);
	}

	private int entries(String log, int id) {
		return log.split(" - " + Pattern.quote(service.getString(id)) + "\r\n", -1).length - 1;
	}

	/** Runs what is posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds: the app's Timers run on real threads. */
	public static void waitFor(Callable<Boolean> cond, long ms) {
		waitFor(cond, ms, true);
	}

	private static void waitFor(Callable<Boolean> cond, long ms, boolean required) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (true) {
				idle();
				if (Boolean.TRUE.equals(cond.call())) return;
				if (System.currentTimeMillis() > end) {
					if (!required) return;
					throw new AssertionError("condition not met in " + ms + " ms");
				}
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the service's periodic sync work has run once: WorkManager stamps its period start after a run. */
	private static boolean syncWorkRan(Application app) throws Exception {
		List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TwiceTouchService.UNIQUE_WORK_NAME).get();
		// Room refuses queries on the main thread.
		return work.isEmpty() || CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
				.workSpecDao().getWorkSpec(work.get(0).getId().toString()).periodStartTime > 0).get();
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
