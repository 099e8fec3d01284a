/*
 * Drives the Lua pilot screen and the Layers chart screen under Robolectric, both as a user
 * pressing keys and as native code sending named requests over uiChannel. Requests go through
 * call, which packs key-value pairs, hands them to uiChannel.N2J under the screen's UI id and
 * unpacks any reply into a map. Key presses go through press, and backSent looks for the Back
 * forward in the shadow JNI call log. Every test logs in through TestApp first, except the one
 * checking the not-logged-in case.
 */
package com.evsabex.OurPilot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evsabex.OurPilot.IIMP.LayerActivity;
import com.evsabex.OurUI.ShadowUiJni;
import com.evsabex.OurUI.UiActivityTest;
import com.evsabex.OurUI.uiActivity;
import com.evsabex.OurUI.uiChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Lua and Layers screens as a user and native code drive them. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
	/**
	 * Pairs in kv alternate key and value, as in call(lua, "setOrient", "orient", 1). A null reply
	 * from N2J comes back as null rather than an empty map, and the null-answer test relies on
	 * that.
	 */
	static Map<String, Object> call(uiActivity a, String name, Object... kv) throws Exception {
		byte[] r = uiChannel.N2J(a.getUIId(), name, UiActivityTest.pack(kv));
		return r == null ? null : LoginScreenTest.unpack(r);
	}

	/**
	 * Sends a full down-then-up pair so handlers on either edge see the key, then runs pending
	 * main-looper work before the caller asserts.
	 */
	static void press(Activity a, int key) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		SettingsTest.idle();
	}

	/**
	 * Back is forwarded to native code, recorded as the string "<UI id> backPressed".
	 */
	static boolean backSent(uiActivity a) {
		return ShadowUiJni.getCalls().contains(a.getUIId() + " backPressed");
	}

	/** Logs in, selects a target, opens its ship screen and taps the Lua pilot task bar. */
	static LuaActivity luaFromTaskBar() {
		MainActivity main = TestApp.login();
		// MMSI 412000001 is fed as AIS target HAI XUN, selected, and given a pilot task, so the
		// ship screen's task bar leads to the Lua screen with that MMSI as its extra.
		assertTrue(ShadowOurJni.feedAIS(412000001L, "HAI XUN", 31, 122, 8, 90, 90, 100, 20, 6, System.currentTimeMillis()));
		OurJni.n_selectAISByMMSI(412000001L);
		ShadowOurJni.feedPilotTask(true, "HAI XUN", "412000001");
		uiChannel.N2J(main.getUIId(), "gotoShipActivity");
		ShipActivity ship = TestApp.next(main, ShipActivity.class);
		ShipActivityTest.tapAt(ship.taskBar, 10, 10);
		return TestApp.next(ship, LuaActivity.class);
	}

	@Test
	public void luaScreenAnswersNativeCodeAndPassesBackOn() throws Exception {
		LuaActivity lua = luaFromTaskBar();
		assertEquals("412000001", call(lua, "getIntentExtra", "name", "mmsi").get("mmsi"));
		assertEquals(uiActivity.isPortrait(lua), call(lua, "isPortrait").get("portrait"));
		// orient 1 requests portrait and 0 requests landscape.
		call(lua, "setOrient", "orient", 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lua.getRequestedOrientation());
		call(lua, "setOrient", "orient", 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lua.getRequestedOrientation());
		call(lua, "showToast", "text", "脚本已载入");
		assertEquals("脚本已载入", SettingsTest.toast());

		String perm = Manifest.permission.ACCESS_FINE_LOCATION;
		assertEquals(false, call(lua, "hasPermission", "permission", perm).get("has"));
		call(lua, "requestPermission", "permission", perm);
		assertArrayEquals(new String[] { perm }, GpsReaderTest.asked(lua));
		shadowOf(lua.getApplication()).grantPermissions(perm);
		assertEquals(true, call(lua, "hasPermission", "permission", perm).get("has"));

		// Back goes to native code instead of finishing the activity.
		press(lua, KeyEvent.KEYCODE_BACK);
		assertTrue(backSent(lua));
		assertFalse(lua.isFinishing());
	}

	@Test
	public void luaAnswersNullForWhatItDoesNotHave() throws Exception {
		LuaActivity lua = luaFromTaskBar();
		// A missing extra, a request without a name and a request without a permission key all get
		// a null reply.
		assertNull(call(lua, "getIntentExtra", "name", "url"));
		assertNull(call(lua, "getIntentExtra"));
		assertNull(call(lua, "hasPermission"));
		call(lua, "setOrient", "orient", 1);
		// A non-numeric orient is ignored, so the portrait set just before stays.
		call(lua, "setOrient", "orient", "up");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lua.getRequestedOrientation());
		// Comparing toast counts before and after shows that showToast without text displays
		// nothing.
		int shown = ShadowToast.shownToastCount();
		call(lua, "showToast");
		SettingsTest.idle();
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void layersOpenFromTheChartKeepScreenOnAndZoomWithVolumeKeys() {
		MainActivity main = TestApp.login();
		// Both are stopped first so the asserts below prove that opening Layers starts the history
		// queue again and sets client state 2.
		OurJni.n_hisQueueStop();
		OurJni.n_stopAIS();
		main.findViewById(R.id.btnLayers).performClick();
		LayerActivity layers = TestApp.next(main, LayerActivity.class);
		assertTrue((layers.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(ShadowOurJni.hisQueue);
		assertEquals(2, OurJni.n_getClientState(1)[0]);

		double scale = OurJni.n_getScale();
		press(layers, KeyEvent.KEYCODE_VOLUME_UP);
		// Volume up zooms in by halving the scale; two volume-downs then double it twice, so 1000
		// goes to 500, then 1000, then 2000. The tolerance is relative to the starting scale.
		assertEquals(scale / 2, OurJni.n_getScale(), scale * 1e-6);
		press(layers, KeyEvent.KEYCODE_VOLUME_DOWN);
		press(layers, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(scale * 2, OurJni.n_getScale(), scale * 1e-6);

		press(layers, KeyEvent.KEYCODE_BACK);
		assertTrue(backSent(layers));
		assertFalse(layers.isFinishing());
	}

	@Test
	public void layersResumeReplayUnlessPausedByHand() {
		TestApp.login();
		OurConfig cfg = OurApp.config();
		// In replay mode, opening Layers resumes a paused replay and leaves the history queue
		// stopped; with replayManualPause set, the pause stays.
		cfg.replayMode = true;
		OurJni.n_hisQueueStop();
		OurJni.n_replayPause();
		Robolectric.buildActivity(LayerActivity.class).setup();
		assertFalse(OurJni.n_isReplayPaused());
		assertFalse(ShadowOurJni.hisQueue);

		OurJni.n_replayPause();
		cfg.replayManualPause = true;
		Robolectric.buildActivity(LayerActivity.class).setup();
		assertTrue(OurJni.n_isReplayPaused());
	}

	@Test
	public void layersBeforeLoginOpenTheLoginScreen() {
		// With appStarted cleared, the screen finishes without setting keep-screen-on and starts
		// the login screen.
		LoginActivity.appStarted = false;
		LayerActivity layers = Robolectric.buildActivity(LayerActivity.class).setup().get();
		assertTrue(layers.isFinishing());
		assertEquals(0, layers.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TestApp.next(layers, LoginActivity.class);
	}
}
