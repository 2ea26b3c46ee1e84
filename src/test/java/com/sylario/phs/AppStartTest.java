/*
 * Checks the app's first screens. With AppHost playing a set-up, activated phone, the service runs
 * and the main layout appears. On a fresh device the permission dialog and the agreement dialog
 * both come up; a refusal closes the screen without starting the service, and the agreement is
 * stored only once its box is ticked. The @After hook stops whatever host a test started.
 */
package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private AppHost h;

	@After
	public void stop() {
		// h stays null in the test that builds its activities without AppHost, so only a started
		// host is torn down.
		if (h != null) h.stop();
	}

	@Test
	public void startsToMainScreenOnActivatedDevice() {
		h = AppHost.start();
		assertTrue(TwiceTouchService.RUNNING);
		// Nothing wrote accept_number_sms_1, so the empty string it reads back shows the lookup
		// returns no default.
		assertEquals("an empty setting stays as it is", "", SettingManager.getString("accept_number_sms_1", h.service));
		Button alarm = h.activity.findViewById(R.id.btnAlarm);
		assertNotNull("main layout shown once the service is bound", alarm);
		assertTrue(alarm.isEnabled());
		assertEquals(h.activity.getString(R.string.minimize),
				((Button) h.activity.findViewById(R.id.btnMinimize)).getText().toString());
	}

	@Test
	public void newDeviceAsksForPermissionsThenStartsAndAsksForAgreement() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
		// No permission is granted and neither "activated" nor "agreement" is written here, so the
		// first launch shows both dialogs: the permission request first (index 0), the agreement
		// as the latest.
		TwiceTouch first = Robolectric.buildActivity(TwiceTouch.class).setup().get();
		AlertDialog permissions = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		Dialog agreement = ShadowDialog.getLatestDialog();
		permissions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(shadowOf(first).getLastRequestedPermission().requestedPermissions.length > 0);
		// Empty arrays stand for a refusal: the activity shows the no_permissions toast, finishes,
		// and records no service start.
		first.onRequestPermissionsResult(1, new String[0], new int[0]); // the user refused
		assertEquals(app.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFinishing());
		assertEquals(null, shadowOf(app).getNextStartedService());

		agreement.findViewById(R.id.continue_button_agreement).performClick(); // box not ticked
		assertEquals(View.VISIBLE, agreement.findViewById(R.id.agreement_alert).getVisibility());
		assertFalse(SettingManager.getBoolean("agreement", app));
		((CheckBox) agreement.findViewById(R.id.agreement_checkbox)).setChecked(true);
		agreement.findViewById(R.id.continue_button_agreement).performClick();
		assertTrue(SettingManager.getBoolean("agreement", app));

		// A second launch with every permission now granted: the same callback starts
		// TwiceTouchService, which the shadow records as the next started service.
		TwiceTouch second = Robolectric.buildActivity(TwiceTouch.class).setup().get();
		shadowOf(app).grantPermissions(TwiceTouch.getCompletePermissionList().toArray(new String[0]));
		second.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(TwiceTouchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
