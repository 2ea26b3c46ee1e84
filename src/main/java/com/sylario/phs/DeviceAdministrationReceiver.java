package com.sylario.phs;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Device administration (requested by TwiceTouch.initialize when uninstall_message is on). Turning
 * it off, the step before uninstalling, sends the uninstall alarm through the running service while
 * uninstall_message is on.
 */
public class DeviceAdministrationReceiver extends DeviceAdminReceiver {

	@Override
	public void onDisabled(Context context, Intent intent) {
		if (TwiceTouchService.RUNNING && SettingManager.getBoolean("uninstall_message", context)
				&& SettingManager.getBoolean("activated", context)
				&& !SettingManager.getBoolean("block", context)) {
			IBinder ib = peekService(context, new Intent(context, TwiceTouchService.class));
			if (ib != null) {
				final TwiceTouchService ttService = ((TwiceTouchService.LocalBinder) ib).getService();
				// sendAlarms opens TCP sockets, which must not happen on the main thread.
				new Thread(new Runnable() {
					public void run() {
						ttService.sendAlarms(TwiceTouchService.ACTION_APP_UNINSTALL);
					}
				}).start();
			}
		}
	}
}
