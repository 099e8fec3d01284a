/*
 * Checks how the login and auth activities answer calls that arrive through uiChannel.N2J with a
 * screen's UI id. Replies come back as MessagePack maps and are decoded with Jackson. Navigation
 * calls are checked through the activity each screen starts, whether it finishes, and the static
 * LoginActivity.appStarted flag.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Intent;

import com.evsabex.OurUI.uiChannel;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The login and auth screens as native code drives them through uiChannel.N2J. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	static Map<String, Object> unpack(byte[] b) throws Exception {
		// A null reply means the screen did not answer the call, so it fails here rather than
		// inside the decoder.
		assertNotNull(b);
		return new ObjectMapper(new MessagePackFactory()).readValue(b, new TypeReference<Map<String, Object>>() {});
	}

	@Test
	public void loginAnswersMmpxAndPrivacyUntilAgreed() throws Exception {
		// after a restart the saved screen size reaches the engine through the login screen
		SettingsTest.prefs().edit().putFloat("ScreenSize", 7f).commit();
		// The config is reloaded so the value just written to the preferences is the one the login
		// screen reads.
		OurApp.config().load();
		int id = TestApp.loginScreen().getUIId();
		// The login screen has already pushed the millimetres-per-pixel value for screen size 7 to
		// the engine, and getMMPX answers with the same value from the config.
		assertEquals(SettingsScreensTest.mmPerPixel(7), ShadowOurJni.mmpp, 1e-6);
		assertEquals(OurApp.config().mmPerPixel, ((Number) unpack(uiChannel.N2J(id, "getMMPX", null)).get("mmpx")).floatValue(), 1e-6);
		assertEquals(false, unpack(uiChannel.N2J(id, "isPrivacyAggrement", null)).get("privacyAggrement"));
		// The two-argument form sends a call with no payload, and no reply is read.
		uiChannel.N2J(id, "setAggrePrivacy");
		assertEquals(true, unpack(uiChannel.N2J(id, "isPrivacyAggrement", null)).get("privacyAggrement"));
	}

	@Test
	public void loginOpensAgreementAndPrivacyPagesInTheBrowser() {
		LoginActivity login = TestApp.loginScreen();
		uiChannel.N2J(login.getUIId(), "gotoAgreement");
		assertOpensPage(login, "/permit.html");
		uiChannel.N2J(login.getUIId(), "gotoPrivacy");
		assertOpensPage(login, "/privacy.html");
		assertFalse(login.isFinishing());
	}

	static void assertOpensPage(Activity from, String page) {
		// Reading the next started activity also removes it, so consecutive calls check the pages
		// in the order they were opened.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString(), i.getDataString().startsWith("http") && i.getDataString().endsWith(page));
	}

	@Test
	public void loginEntersTheApp() {
		MainActivity main = TestApp.login();
		assertTrue(LoginActivity.appStarted);
		assertNotNull(main);
	}

	@Test
	public void authReturnsToLoginOrEntersTheApp() {
		LoginActivity login = TestApp.loginScreen();
		uiChannel.N2J(login.getUIId(), "gotoAuth");
		// gotoAuth closes the login screen and starts AuthActivity in its place.
		assertTrue(login.isFinishing());
		AuthActivity auth = TestApp.next(login, AuthActivity.class);
		uiChannel.N2J(auth.getUIId(), "gotoMain");
		assertTrue(LoginActivity.appStarted);
		assertTrue(auth.isFinishing());
		TestApp.next(auth, MainActivity.class);

		// A fresh auth screen, with no login before it, checks the way back.
		AuthActivity auth2 = Robolectric.buildActivity(AuthActivity.class).setup().get();
		uiChannel.N2J(auth2.getUIId(), "gotoLogin");
		assertFalse(LoginActivity.appStarted);
		assertTrue(auth2.isFinishing());
		TestApp.next(auth2, LoginActivity.class);
	}

	@Test
	public void gotoFinishClosesEveryScreenAndClearsAppStarted() {
		MainActivity main = TestApp.login();
		LoginActivity login = TestApp.loginScreen();
		// The call comes through the login screen but also finishes the chart opened before it.
		uiChannel.N2J(login.getUIId(), "gotoFinish");
		for (Activity a : new Activity[] { main, login }) assertTrue(a.isFinishing());
		assertFalse(LoginActivity.appStarted);
	}
}
