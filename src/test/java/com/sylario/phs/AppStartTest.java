package com.sylario.phs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private AppHost h;

	@After
	public void stop() {
		if (h != null) h.stop();
	}

	@Test
	public void startsToMainScreenOnActivatedDevice() {
		h = AppHost.start();
		assertTrue(TwiceTouchService.RUNNING);
		Button alarm = h.activity.findViewById(R.id.btnAlarm);
		assertNotNull("main layout shown once the service is bound", alarm);
		assertTrue(alarm.isEnabled());
		assertEquals(h.activity.getString(R.string.minimize),
				((Button) h.activity.findViewById(R.id.btnMinimize)).getText().toString());
	}
}
