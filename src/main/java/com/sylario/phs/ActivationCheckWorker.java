package com.sylario.phs;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic server sync (enqueued by TwiceTouchService.startServerSyncWork): checks the stored
 * activation code again, so a refusal deactivates the device.
 */
public class ActivationCheckWorker extends Worker {
	/** Set by the service before it enqueues this work. */
	public static TwiceTouchService tts;

	public ActivationCheckWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public Result doWork() {
		TwiceTouchService service = tts;
		// verifyActivationCode only starts WebAccess's own thread, so it may be called from here.
		if (service != null && TwiceTouchService.RUNNING)
			service.verifyActivationCode(SettingManager.getString("activation_code", service));
		return Result.success();
	}
}
