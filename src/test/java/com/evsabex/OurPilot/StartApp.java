/*
 * Starts whichever activity the manifest names as its launcher, the way a device would, under
 * Robolectric with native graphics. It then draws that screen's whole window into a bitmap, writes
 * it as a PNG under target and prints the screen's class name.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The README's start command (mvn -q -Pstart test): Robolectric plays the host, starts the app from
 * its manifest's launcher, prints which screen shows and saves it to target/start.png. It does not
 * log in: the login screen waits for the native login, which the licence keeps shut.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// getLaunchIntentForPackage answers null when the manifest has no launcher activity, and
		// the next line then throws.
		Intent launch = OurApp.app().getPackageManager().getLaunchIntentForPackage(OurApp.app().getPackageName());
		Activity act = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs posted work first so the screen is complete before it is drawn.
		shadowOf(getMainLooper()).idle();
		View root = act.getWindow().getDecorView();
		// The window must already be laid out, since createBitmap throws on a zero width or
		// height.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing: " + act.getClass().getSimpleName() + " (saved target/start.png)");
	}
}
