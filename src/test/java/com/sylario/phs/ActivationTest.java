/*
 * Robolectric tests of activation against a local HTTP server. refusingServer binds a loopback
 * HttpServer that records each request body, holds it until the answer latch is counted down, then
 * replies 401 with no body. nothingListening gives a URL whose port has no listener, so connecting
 * fails. Each test starts the app through AppHost with settings such as server_url, then drives
 * the activation dialog, the sync worker, a shutdown during a request or
 * DeviceAdministrationReceiver, and polls with AppHost.waitFor for the outcome. tearDown opens the
 * latch before stopping the app and server, so no handler thread stays blocked.
 */
package com.sylario.phs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Activation with the licence server (a refusing loopback listener), the sync worker's re-check, device admin off. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	/**
	 * Written on the server's handler threads and read on the test thread, hence the copy-on-write
	 * list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/** Holds the server's answers until counted down, as a distant server would. */
	private final CountDownLatch answer = new CountDownLatch(1);
	private HttpServer server;
	private AppHost h;

	@After
	public void tearDown() {
		// Released first, so a handler still waiting in await can finish instead of staying
		// blocked after the test.
		answer.countDown();
		if (h != null) h.stop();
		if (server != null) server.stop(0);
	}

	/** Refuses every request (401) as the stand-in does, and keeps what it was sent. */
	private String refusingServer() throws IOException {
		// Port 0 lets the system choose a free port; the returned URL uses the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			requests.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
			try { answer.await(); } catch (InterruptedException e) {}
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static String nothingListening() throws IOException {
		// The socket closes when the try block ends, leaving no listener on that port, so
		// WebAccess's connection fails and it reports onNetworkError.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	private static Dialog activationDialog() {
		// The activationCode field tells the activation dialog apart from the waiting dialog shown
		// first.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.activationCode) != null, 8000);
		return ShadowDialog.getLatestDialog();
	}

	/** Types a code in the activation dialog, presses OK, and waits for the refusal: toast and the dialog again. */
	private void submitRefused(Dialog d, String code) {
		ShadowToast.reset();
		((EditText) d.findViewById(R.id.activationCode)).setText(code);
		d.findViewById(R.id.ok_button_activation).performClick();
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > 0 && ShadowDialog.getLatestDialog() == d && d.isShowing(), 8000);
		assertEquals(h.activity.getString(R.string.invalid_activation_code), ShadowToast.getTextOfLatestToast());
		assertFalse(SettingManager.getBoolean("activated", h.service));
		// Exactly one distinct dialog may be showing, so a refusal does not stack a second
		// activation dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
	}

	@Test
	public void refusedCodeGivesToastAndActivationDialogAgainAndExitStops() throws Exception {
		String url = refusingServer();
		h = AppHost.start(p -> p.putBoolean("activated", false).putString("server_url", url));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the waiting dialog, until the server answers
		// The latch stays open from here, so every later request in this test is answered at once.
		answer.countDown();
		Dialog d = activationDialog();
		submitRefused(d, "CODE 41");
		submitRefused(d, "CODE 42");
		// The code is form-encoded: "CODE 42" becomes "CODE+42", and the following '&' shows the
		// value ended there, since WebAccess puts imei next.
		assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.contains("code=CODE+42&")));
		d.findViewById(R.id.exit_button_activation).performClick();
		assertEquals(TwiceTouchService.class.getName(),
				shadowOf(h.activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void unreachableServerGivesActivationDialogAgain() throws Exception {
		String url = nothingListening();
		h = AppHost.start(p -> p.putBoolean("activated", false).putString("server_url", url));
		submitRefused(activationDialog(), "CODE");
	}

	@Test
	public void syncCheckDeactivatesOnRefusalButNotOffline() throws Exception {
		String offline = nothingListening();
		h = AppHost.start(p -> p.putString("server_url", offline));
		// With the server unreachable the state still reaches OK: a network error does not
		// deactivate.
		AppHost.waitFor(() -> TwiceTouchService.getActivationState(h.service) == TwiceTouchService.StateActivation.OK, 8000);
		// WorkManager tags each request with its worker's class name, so this shows the unique
		// work runs ActivationCheckWorker.
		assertTrue(WorkManager.getInstance(h.service).getWorkInfosForUniqueWork(TwiceTouchService.UNIQUE_WORK_NAME).get()
				.get(0).getTags().contains(ActivationCheckWorker.class.getName()));

		SettingManager.setString("server_url", refusingServer(), h.service);
		answer.countDown();
		// doWork is called directly, not through WorkManager; it works only because the running
		// service has set ActivationCheckWorker.tts.
		new ActivationCheckWorker(h.service, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
				null, 0, null, null, null, null, null)).doWork();
		// The 401 is read on WebAccess's thread and reported on the main looper, so the test polls
		// for the change.
		AppHost.waitFor(() -> !SettingManager.getBoolean("activated", h.service), 8000);
		assertEquals(TwiceTouchService.StateActivation.DENIED, TwiceTouchService.getActivationState(h.service));
	}

	@Test
	public void answerArrivingAfterShutdownIsDropped() throws Exception {
		String url = refusingServer();
		h = AppHost.start(p -> p.putString("server_url", url));
		// The handler is now blocked on the latch, so the answer is held while the app stops.
		AppHost.waitFor(() -> !requests.isEmpty(), 8000); // the start-up check is under way
		h.stop();
		h = null;
		// Released only after shutdown, so its report must be dropped and leave activated true.
		answer.countDown();
		Thread.sleep(1000);
		// The sleep lets the response arrive; idle then runs the main looper, so a report that was
		// not dropped would take effect before the assertion.
		AppHost.idle();
		assertTrue(SettingManager.getBoolean("activated", RuntimeEnvironment.getApplication()));
	}

	@Test
	public void disablingDeviceAdminSendsUninstallSmsAndTcpLineWhenSwitchedOn() throws Exception {
		String offline = nothingListening();
		// This loopback socket receives the TCP alarm line; its port goes into send_port_1.
		try (ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			h = AppHost.start(p -> p.putString("server_url", offline).putBoolean("send_mode_sms", true).putString("imsi", "000000000000000")
					.putBoolean("send_mode_gprs", true).putString("send_number_1", "5550001")
					.putString("send_IP_1", "127.0.0.1").putString("send_port_1", "" + tcp.getLocalPort()));
			// DeviceAdminReceiver routes this action to onDisabled; with uninstall_message still
			// off, nothing may be sent within half a second.
			new DeviceAdministrationReceiver().onReceive(h.service, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
			Thread.sleep(500);
			assertNull("uninstall_message off", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
			SettingManager.setBoolean("uninstall_message", true, h.service);
			new DeviceAdministrationReceiver().onReceive(h.service, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));

			tcp.setSoTimeout(8000);
			String line;
			// Connections are accepted until one sends a line starting ACTION!APP_UNINSTALL,
			// skipping any other lines; each accept waits at most 8 seconds.
			do {
				try (Socket s = tcp.accept()) {
					line = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
				}
			} while (line == null || !line.startsWith("ACTION!APP_UNINSTALL"));
			String template = h.service.getString(R.string.uninstall_action_message_template);
			AppHost.waitFor(() -> {
				ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
				// Only the template's text before its first underscore is compared, since
				// placeholders are filled in the sent SMS.
				return sms != null && sms.getDestinationAddress().equals("5550001")
						&& sms.getText().startsWith(template.substring(0, template.indexOf('_')));
			}, 8000);
		}
	}
}
