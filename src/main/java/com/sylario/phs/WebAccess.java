package com.sylario.phs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the activation/config server (base URL in the "server_url" setting) off the main thread and
 * reports to the listener on the main thread.
 */
public class WebAccess {

	public interface WebAccessListener {
		/** HTTP 200: the JSON body, or null when the body is not JSON. */
		void onResponse(JSONObject infos);
		/** Any other HTTP status. */
		void onServerError(int code);
		/** No connection or an I/O error. */
		void onNetworkError();
	}

	/** cancel() moves it on, so requests started before report nothing. */
	private static volatile int generation = 0;

	public static void getConfig(Context context, final String code, final String imei, final String advertisingId,
			final String instanceId, final boolean provisioning, final boolean checkActivation,
			final WebAccessListener listener) {
		final String serverUrl = SettingManager.getString("server_url", context);
		final int myGeneration = generation;
		new Thread(new Runnable() {
			public void run() {
				Runnable result;
				HttpURLConnection connection = null;
				try {
					String params = "code=" + encode(code) + "&imei=" + encode(imei)
							+ "&advertising_id=" + encode(advertisingId) + "&instance_id=" + encode(instanceId)
							+ "&provisioning=" + provisioning + "&check_activation=" + checkActivation;
					connection = (HttpURLConnection) new URL(serverUrl).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(params.getBytes("UTF-8"));
					out.close();
					final int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						StringBuilder body = new StringBuilder();
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						for (String line; (line = in.readLine()) != null;)
							body.append(line).append('\n');
						in.close();
						JSONObject json = null;
						try {
							json = new JSONObject(body.toString());
						} catch (JSONException e) {
						}
						final JSONObject infos = json;
						result = new Runnable() {
							public void run() {
								listener.onResponse(infos);
							}
						};
					} else {
						result = new Runnable() {
							public void run() {
								listener.onServerError(status);
							}
						};
					}
				} catch (IOException e) {
					result = new Runnable() {
						public void run() {
							listener.onNetworkError();
						}
					};
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				final Runnable report = result;
				// Checked on the main thread, where cancel() is called, so a cancelled request never reports.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (myGeneration == generation)
							report.run();
					}
				});
			}
		}).start();
	}

	/** A request under way when this is called reports nothing. */
	public static void cancel() {
		generation++;
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
