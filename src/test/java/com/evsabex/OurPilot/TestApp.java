/*
 * Builds the login screen, then sends the call the native login would make, gotoMain through
 * uiChannel.N2J under the login screen's UI id, so the app moves to MainActivity. next() turns the
 * start intent the app recorded into a live, set-up activity, which lets tests walk from screen to
 * screen.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Intent;

import com.evsabex.OurUI.uiChannel;

import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the launcher screen and does the native login's part (gotoMain through
 * uiChannel.N2J), as the licence stand-in never does, then follows the screens the app opens.
 */
final class TestApp {
	static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static MainActivity login() {
		LoginActivity login = loginScreen();
		uiChannel.N2J(login.getUIId(), "gotoMain");
		return next(login, MainActivity.class);
	}

	/** Builds and shows the activity that from started last, which must be of class cls. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the recorded queue, so each start can be
		// followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		// Built with the recorded intent so the extras the app put in reach the new screen; idling
		// then runs its posted work.
		T act = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return act;
	}
}
