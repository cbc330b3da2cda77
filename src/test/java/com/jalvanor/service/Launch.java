/*
 * Brings the app up outside any device for a quick look: a local MChannelServer is started first
 * and its URL is saved as the service setting before any screen exists. Location providers are
 * switched on, then the manifest's launcher activity is built and the main looper drained. After
 * that the visible texts are printed in view order and the window is drawn into a PNG, and the
 * server is stopped.
 */
package com.jalvanor.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import mchannel.MChannelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part only. Starts the service stand-in, points the app's
 * "saveservice" setting at it, launches the manifest's MAIN/LAUNCHER activity, prints the texts
 * of the visible views and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// Port 0 is handed to MChannelServer; whatever URL it reports is the one saved for the
		// app.
		MChannelServer server = MChannelServer.start(0);
		System.out.println("service stand-in: " + server.url());
		Context app = RuntimeEnvironment.getApplication();
		// Saved before the launcher activity is built, so the setting is in place when it starts.
		ManageData.savePre(app, "saveservice", server.url());
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned on, so a screen that checks location settings when it opens
		// finds them enabled.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first match; an index error ends the run if the manifest declares no launcher
		// activity.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, main).setup().get();
		// Runs pending main-thread work, so views changed after setup show their final text before
		// printing.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + screen.getSimpleName());
		printTexts(root);
		// Sized from the laid-out decor view, since createBitmap refuses a zero width or height;
		// NATIVE graphics mode makes draw produce real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Shows the text, else the hint in parentheses, else nothing; an empty field with the
			// hint Password prints (Password).
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (shown.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		// Recurses into every child in order, which gives a depth-first listing.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
