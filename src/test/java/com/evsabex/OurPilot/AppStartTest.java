/*
 * Robolectric tests of app start. The first checks that the application exists, that its config's
 * chart centre and scale match what OurJni reports, and that the launcher intent opens
 * LoginActivity. The second opens SettingsActivity before any login and expects it to finish at
 * once and hand over to LoginActivity.
 */
package com.evsabex.OurPilot;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appStartsOnLoginWithItsConfigPushedToTheEngine() {
		OurApp app = OurApp.app();
		assertNotNull(app);
		// n_getCenter returns x at index 0 and y at index 1; both are compared within 1e-9.
		assertEquals(app.getConfig().chartCenterX, OurJni.n_getCenter()[0], 1e-9);
		assertEquals(app.getConfig().chartCenterY, OurJni.n_getCenter()[1], 1e-9);
		assertEquals(app.getConfig().chartScale, OurJni.n_getScale(), 1e-9);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = TestApp.loginScreen();
		assertEquals("LoginActivity", login.getUIClass());
	}

	@Test
	public void screenBeforeLoginOpensLogin() {
		LoginActivity.appStarted = false; // static: an earlier test in this process may have logged in
		org.robolectric.android.controller.ActivityController<SettingsActivity> c =
				org.robolectric.Robolectric.buildActivity(SettingsActivity.class).create();
		// isFinishing right after create shows the screen ended itself inside onCreate.
		assertTrue(c.get().isFinishing());
		TestApp.next(c.get(), LoginActivity.class);
	}
}
