/*
 * Starts the app through AppHost, with the "activated" preference taken from a system property,
 * and prints the text of every visible view. It then renders the main window at 480x800 into a
 * PNG, prints any dialog still showing, and stops the host.
 */
package com.sylario.phs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of `mvn test`): starts the app in its host, Robolectric, prints what the
 * main screen shows and writes it to target/main-screen.png. Set "activated" with -Dactivated=true to start behind
 * the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case.
		AppHost h = AppHost.start(prefs -> prefs.putBoolean("activated", Boolean.getBoolean("activated")));
		View root = h.activity.getWindow().getDecorView();
		System.out.println("== " + h.activity.getTitle() + " ==");
		print(root);
		// Views have no size until measured and laid out, so drawing before this step would paint
		// nothing.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new ARGB_8888 bitmap starts transparent, so areas the views leave unpainted come out
		// white.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/main-screen.png");
		// A dialog has its own window and is not under the activity's decor view, so it is printed
		// separately.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog on top ==");
			print(dialog.getWindow().getDecorView());
		}
		h.stop();
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + (v.isEnabled() ? "" : " (disabled)") + ": "
					+ ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
