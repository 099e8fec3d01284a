/*
 * Drives MainActivity, the chart screen, through synthetic touch events, toolbar clicks and key
 * events. Results are checked through the engine's OurJni getters, ShadowOurJni's recorded
 * rotation and coordinate helpers, recording canvases, toasts, dialogs and the saved preferences.
 * next() keeps each gesture at least a second after the last, so the detectors never join two into
 * a double tap. idleFor advances the main looper, so delayed work such as tap confirmation, long
 * presses and the 200 ms loops can run.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.evsabex.OurPilot.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// ---- helpers ----

	/** A canvas that keeps what a view draws on it. */
	static class Rec extends Canvas {
		final List<String> texts = new ArrayList<>();
		/**
		 * Each destination rectangle is copied, so later changes to the caller's object do not
		 * alter what was recorded.
		 */
		final List<RectF> bitmaps = new ArrayList<>();
		/**
		 * The last colour passed to drawRGB; it starts at -1.
		 */
		int rgb = -1;
		@Override public void drawText(String t, float x, float y, Paint p) { texts.add(t); }
		@Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) { bitmaps.add(new RectF(dst)); }
		@Override public void drawRGB(int r, int g, int b) { rgb = Color.rgb(r, g, b); }
	}

	/**
	 * Drawing onto a recording canvas yields the view's texts, bitmap boxes and background colour
	 * without real pixels.
	 */
	static Rec draw(MainActivity m, int id) {
		Rec c = new Rec();
		m.findViewById(id).draw(c);
		return c;
	}

	static ChartView chart(MainActivity m) { return m.findViewById(R.id.chartview); }

	/**
	 * Advances the main looper's clock and runs every task that falls due in that time.
	 */
	static void idleFor(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/** ChartView.check saves centre and scale at most once every 200 ms of the real clock. */
	static void saveChart() throws InterruptedException {
		// The sleep moves the real clock past the 200 ms limit; the idle then lets the check run
		// and save.
		Thread.sleep(210);
		idleFor(250);
	}

	static long clock = 0;

	/** One touch event; xy holds one or two pointers. */
	static void touch(View v, long down, long t, int action, float... xy) {
		// Pointer i gets id i and its coordinates from xy[2i] and xy[2i+1]; an odd trailing value
		// is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		// Zero meta and button state, precisions of 1 and a touchscreen source make the view
		// handle it as a finger.
		MotionEvent e = MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		v.dispatchTouchEvent(e);
		// The event returns to the pool once dispatched, so views must not keep it.
		e.recycle();
	}

	/** Event times run ahead of the clock, each gesture after the last. */
	static long next() {
		// A one-second step puts every gesture well past the 300 ms double-tap timeout of the
		// last, and the max keeps times from falling behind the looper's clock.
		clock = Math.max(clock + 1000, SystemClock.uptimeMillis());
		return clock;
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = next();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, t, t + 40, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Finger 0 holds (x, y) while finger 1 goes down at (x1, y1) and moves to (x2, y2). */
	static void turn(View v, float x, float y, float x1, float y1, float x2, float y2) {
		long t = next();
		// Writing index 1 into the action's pointer-index bits makes POINTER_DOWN and POINTER_UP
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, x, y, x1, y1);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, x, y, x2, y2);
		touch(v, t, t + 30, MotionEvent.ACTION_POINTER_UP | second, x, y, x2, y2);
		touch(v, t, t + 40, MotionEvent.ACTION_UP, x, y);
	}

	static void doubleTap(View v, float x, float y) {
		long t = next();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, x, y);
		// The second down comes 150 ms after the first and 100 ms after the first up, inside the
		// double-tap window.
		touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t + 150, t + 200, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A single tap is confirmed once the double-tap timeout (300 ms) has passed. With the stand-in's
	 * refusing licence, the 200 ms licence loop (job 2) would close the chart first: it is set aside.
	 */
	static void singleTap(MainActivity m, float x, float y) {
		m.ui.topbar.stopUpdate();
		long t = SystemClock.uptimeMillis();
		touch(chart(m), t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(chart(m), t, t + 50, MotionEvent.ACTION_UP, x, y);
		idleFor(350);
	}

	/** The finger went down long ago: the long press is due at once. */
	static void longPress(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, t - 1000, t - 1000, MotionEvent.ACTION_DOWN, x, y);
		// Idling before the up lets the long-press callback run; once the up arrives it would be
		// cancelled.
		idle();
		touch(v, t - 1000, t, MotionEvent.ACTION_UP, x, y);
	}

	static void click(MainActivity m, int id) { m.findViewById(id).performClick(); }

	/** OurButton clicks come from its own tap detector. */
	static void press(MainActivity m, int id, String label) {
		OurButton b = m.findViewById(id);
		// The label is checked first, so a wrong id fails the test instead of pressing another
		// button.
		assertEquals(label, b.getText());
		long t = next();
		touch(b, t, t, MotionEvent.ACTION_DOWN, 5, 5);
		touch(b, t, t + 50, MotionEvent.ACTION_UP, 5, 5);
	}

	static String clickToast(MainActivity m, int id) {
		// Earlier toasts are cleared, so the text read back can only come from this click.
		ShadowToast.reset();
		click(m, id);
		return toast();
	}

	static int toolbarColour(MainActivity m) {
		return ((ColorDrawable)m.findViewById(R.id.toolbar).getBackground()).getColor();
	}

	static void fix(double lat, double lon, float speed, float bearing) {
		// Posts the fix to the engine through OurJni directly, with no location provider involved.
		OurJni.n_postLocation(lat, lon, false, 0, true, speed, true, bearing, false, 0);
	}

	/**
	 * The centre comes back as longitude then latitude, for example { 122.25, 31.5 }.
	 */
	static double[] center() { return OurJni.n_getCenter(); }

	// ---- job 1: open the chart ----

	@Test
	public void gotoMainOpensTheChartThatDrawsAndShowsOwnShipAndTheScheme() {
		OurJni.n_setColorScheme(1);
		OurJni.n_setDispCat(3);
		// No alarm settings reach the engine before login; the chart sends them, with the style
		// sheet and chart depth, when it opens.
		assertNull(sent("n_setAlarm"));
		MainActivity m = TestApp.login();
		assertTrue(LoginActivity.appStarted);
		assertNotNull(sent("n_initStyleSheet"));
		assertNotNull(sent("n_setAlarm"));
		assertNotNull(sent("n_setChartDepth"));

		Rec c = draw(m, R.id.chartview);
		// With scheme 1 the chart background is the engine's DEPDW colour, and the toolbar and
		// colour icon use dusk.
		int[] sea = OurJni.n_getColorByName(1, "DEPDW");
		assertEquals(Color.rgb(sea[0], sea[1], sea[2]), c.rgb);
		assertEquals(m.getColor(R.color.dusk), toolbarColour(m));
		assertEquals(R.drawable.dusk, icon(m, R.id.btnColor));
		assertEquals(R.drawable.full, icon(m, R.id.btnDispCat));
		assertEquals(R.drawable.free_mode, icon(m, R.id.btnNaviMode));

		List<String> top = draw(m, R.id.topbar).texts;
		assertTrue(top.toString(), top.contains("未定位"));
		// 5 m/s is 9.7 knots (5 × 1.9438 ≈ 9.72) and bearing 90 shows as "090.0"; once a fix
		// exists the "未定位" text is gone.
		fix(31.5, 122.25, 5, 90);
		top = draw(m, R.id.topbar).texts;
		assertFalse(top.contains("未定位"));
		assertTrue(top.toString(), top.containsAll(java.util.Arrays.asList("090.0", "COG", "9.7", "SOG", "31°30.000N", "122°15.000E")));
	}

	// ---- job 2: licence ----

	@Test
	public void licenceLoopReturnsToLoginWhileThePermitIsRefused() {
		MainActivity m = TestApp.login();
		idleFor(150);	// the loop's first run is 200 ms after the chart came up
		assertFalse(m.isFinishing());
		assertTrue(LoginActivity.appStarted);
		// 150 + 60 = 210 ms passes the first run, which finishes the chart, clears appStarted and
		// opens the login screen.
		idleFor(60);
		assertTrue(m.isFinishing());
		assertFalse(LoginActivity.appStarted);
		TestApp.next(m, LoginActivity.class);
	}

	// ---- job 3: toolbar ----

	@Test
	public void toolbarCyclesColourSchemeDisplayCategoryAndNavigationMode() {
		MainActivity m = TestApp.login();
		int[] colours = { R.color.dusk, R.color.night, R.color.day };
		int[] icons = { R.drawable.dusk, R.drawable.night, R.drawable.day };
		int[] layers = { R.drawable.layers_dark, R.drawable.layers_dark, R.drawable.layers };
		// Clicks step the scheme 1, 2, 0, drawn as dusk, night and day; the layers icon is dark
		// for dusk and night.
		for (int i = 0; i < 3; i++) {
			click(m, R.id.btnColor);
			assertEquals((i + 1) % 3, OurJni.n_getColorScheme());
			assertEquals(m.getColor(colours[i]), toolbarColour(m));
			assertEquals(icons[i], icon(m, R.id.btnColor));
			assertEquals(layers[i], icon(m, R.id.btnLayers));
		}
		int[] cats = { R.drawable.full, R.drawable.base, R.drawable.standard };
		// Clicks give category 3, 1, 2 in turn ((i + 2) % 3 + 1), drawn as full, base and
		// standard.
		for (int i = 0; i < 3; i++) {
			click(m, R.id.btnDispCat);
			assertEquals((i + 2) % 3 + 1, OurJni.n_getDispCat());
			assertEquals(cats[i], icon(m, R.id.btnDispCat));
		}
		String[] toasts = { "真北向上", "船首向上", "航线向上", "自由模式" };
		int[] modes = { R.drawable.north_up, R.drawable.head_up, R.drawable.course_up, R.drawable.free_mode };
		// Modes step 1, 2, 3, 0: north up, head up, course up and free, each with its toast.
		for (int i = 0; i < 4; i++) {
			assertEquals(toasts[i], clickToast(m, R.id.btnNaviMode));
			assertEquals((i + 1) % 4, OurJni.n_getNaviMode());
			assertEquals(modes[i], icon(m, R.id.btnNaviMode));
		}
	}

	@Test
	public void freeModeHonoursTheNorthLockAndLocateFindsOwnShip() {
		MainActivity m = TestApp.login();
		assertEquals("本船未定位", clickToast(m, R.id.btnLocate));
		draw(m, R.id.chartview);
		fix(31.5, 122.25, 5, 90);
		// The lock starts on and the double tap on the north arrow ending each pass toggles it, so
		// the second pass runs unlocked and the lock is on again after the loop.
		for (boolean locked : new boolean[] { true, false }) {
			assertEquals(locked, OurApp.config().northLocked);
			for (int i = 0; i < 3; i++) click(m, R.id.btnNaviMode);	// north, head, course up
			// After course up with bearing 90 the chart is turned 90 degrees; entering free mode
			// turns it back to 0 only when north is locked.
			assertEquals(90, ShadowOurJni.rotation, 1e-9);
			click(m, R.id.btnNaviMode);	// free
			assertEquals(locked ? 0 : 90, ShadowOurJni.rotation, 1e-9);
			// a two-finger turn past 20 degrees rotates the chart only while north is not locked
			turn(chart(m), 100, 300, 200, 300, 171, 229);
			// Finger 1 moves from (200, 300) to (171, 229) around finger 0 at (100, 300): the line
			// turns from 0 to 45 degrees, so 90 becomes 135.
			assertEquals(locked ? 0 : 135, ShadowOurJni.rotation, 1e-6);
			doubleTap(chart(m), OurJni.n_getNorthArrowPos()[0], OurJni.n_getNorthArrowPos()[1]);
		}
		// free mode with nothing before it: locate centres on own ship
		drag(chart(m), 100, 300, 200, 350);
		assertNotEquals(31.5, center()[1], 1e-3);
		click(m, R.id.btnLocate);
		assertArrayEquals(new double[] { 122.25, 31.5 }, center(), 1e-9);
		// a drag leaves north up for free mode: locate returns to north up
		click(m, R.id.btnNaviMode);
		// From free mode one click gives north up (1); the drag then drops the mode to 0 while the
		// icon keeps north up.
		assertEquals(1, OurJni.n_getNaviMode());
		drag(chart(m), 100, 300, 200, 350);
		assertEquals(0, OurJni.n_getNaviMode());
		assertEquals(R.drawable.north_up, icon(m, R.id.btnNaviMode));
		assertEquals("真北向上", clickToast(m, R.id.btnLocate));
		assertEquals(1, OurJni.n_getNaviMode());
		assertArrayEquals(new double[] { 122.25, 31.5 }, center(), 1e-9);
		// two fingers whose line wobbles across 180 degrees turn it by a degree: north up stays
		turn(chart(m), 200, 300, 100, 301, 100, 299);
		// The line from (200, 300) points at about 179.4 degrees to (100, 301) and -179.4 degrees
		// to (100, 299); measured across 180 that is about 1.1 degrees.
		assertEquals(1, OurJni.n_getNaviMode());
		// and the chart goes back by itself 5 s after the last drag (a wall-clock timer, started back)
		drag(chart(m), 100, 300, 200, 350);
		// 4800 ms back plus a 200 ms idle stays under 5 s, so the mode is still free; 5100 ms back
		// passes it, and the chart returns to north up on own ship.
		m.ui.freeModeStart = System.currentTimeMillis() - 4800;
		idleFor(200);
		assertEquals(0, OurJni.n_getNaviMode());
		m.ui.freeModeStart = System.currentTimeMillis() - 5100;
		idleFor(200);
		assertEquals(1, OurJni.n_getNaviMode());
		assertArrayEquals(new double[] { 122.25, 31.5 }, center(), 1e-9);
	}

	// ---- job 4: gestures ----

	@Test
	public void gesturesPanZoomAndComeBackOnTheNextStart() throws Exception {
		// The scale is stored as raw double bits, the same form the chart saves it in below.
		prefs().edit().putLong("ChartScale", Double.doubleToLongBits(10000)).commit();
		OurApp.config().load();
		MainActivity m = TestApp.login();
		ChartView v = chart(m);
		draw(m, R.id.chartview);
		double[] g = ShadowOurJni.toGeo(100, 300);
		long t = next();	// under 1 mm of travel nothing moves, then the chart follows the finger
		touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 300);
		touch(v, t, t + 10, MotionEvent.ACTION_MOVE, 104, 302);
		// The first move travels about 4.5 px (4 across, 2 down), under the 1 mm threshold, so the
		// centre is still { 122, 31 }.
		assertArrayEquals(new double[] { 122, 31 }, center(), 1e-12);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 140, 330);
		touch(v, t, t + 30, MotionEvent.ACTION_UP, 140, 330);
		// The geographic point first under (100, 300) ends under the finger at (140, 330).
		float[] s = ShadowOurJni.toScreen(g[0], g[1]);
		assertEquals(140, s[0], 0.01);
		assertEquals(330, s[1], 0.01);

		double scale = OurJni.n_getScale();
		t = next();	// two fingers: a spread under 1 mm does nothing, past it the chart zooms
		touch(v, t, t, MotionEvent.ACTION_DOWN, 100, 300);
		touch(v, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
		touch(v, t, t + 20, MotionEvent.ACTION_MOVE, 98, 300, 202, 300);
		// The spread grows from 100 px to 104 px, under the threshold, so the scale is unchanged.
		assertEquals(scale, OurJni.n_getScale(), 1e-9);
		touch(v, t, t + 30, MotionEvent.ACTION_MOVE, 50, 300, 250, 300);
		touch(v, t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 300, 250, 300);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, 50, 300);
		// Going from 100 px apart to 200 px doubles the distance and halves the scale value.
		assertEquals(scale / 2, OurJni.n_getScale(), 1e-6);

		doubleTap(v, 160, 300);
		// A double tap on the chart halves it again, volume up halves it once more and volume down
		// doubles it back.
		assertEquals(scale / 4, OurJni.n_getScale(), 1e-6);
		assertTrue(m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(scale / 8, OurJni.n_getScale(), 1e-6);
		assertTrue(m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(scale / 4, OurJni.n_getScale(), 1e-6);

		double[] c = center();
		saveChart();
		assertEquals(scale / 4, Double.longBitsToDouble(prefs().getLong("ChartScale", 0)), 1e-6);
		assertEquals(c[0], Double.longBitsToDouble(prefs().getLong("ChartCenterX", 0)), 1e-9);
		assertEquals(c[1], Double.longBitsToDouble(prefs().getLong("ChartCenterY", 0)), 1e-9);
		// Clearing the engine's view first shows that the restart restores it from the
		// preferences.
		OurJni.n_setCenter(0, 0);
		OurJni.n_setScale(1);
		restart();
		assertArrayEquals(c, center(), 1e-9);
		assertEquals(scale / 4, OurJni.n_getScale(), 1e-6);
	}

	@Test
	public void northArrowTapTurnsNorthUpAndDoubleTapTogglesTheSavedLock() {
		MainActivity m = TestApp.login();
		draw(m, R.id.chartview);
		int[] a = OurJni.n_getNorthArrowPos();
		double scale = OurJni.n_getScale();
		doubleTap(chart(m), a[0], a[1]);
		// The first double tap on the arrow turns the lock off and saves it, the second turns it
		// back on, and neither zooms as a double tap elsewhere would.
		assertFalse(OurApp.config().northLocked);
		assertFalse(prefs().getBoolean("NorthLocked", true));
		doubleTap(chart(m), a[0], a[1]);
		assertTrue(prefs().getBoolean("NorthLocked", false));
		assertEquals(scale, OurJni.n_getScale(), 1e-9);
		click(m, R.id.btnNaviMode);	// north up: the arrow is left alone
		doubleTap(chart(m), a[0], a[1]);
		// In north up the double tap leaves the lock as it was.
		assertTrue(OurApp.config().northLocked);

		fix(31.5, 122.25, 5, 90);
		click(m, R.id.btnNaviMode);	// head up
		assertEquals(90, ShadowOurJni.rotation, 1e-9);
		// A single tap on the arrow in head up turns the chart to 0 degrees and switches to mode
		// 0, keeping head up (2) as the previous mode.
		singleTap(m, a[0], a[1]);
		assertEquals(0, ShadowOurJni.rotation, 1e-9);
		assertEquals(0, OurJni.n_getNaviMode());
		assertEquals(2, OurJni.n_getPrevNaviMode());
		assertEquals("航线向上", clickToast(m, R.id.btnNaviMode));	// counting goes on from head up
		assertEquals(3, OurJni.n_getNaviMode());
	}

	// ---- job 5: target point ----

	@Test
	public void longPressSetsATargetPointShownInItsWindow() {
		prefs().edit().putLong("ChartScale", Double.doubleToLongBits(10050)).commit();	// 10.05 m a pixel
		OurApp.config().load();
		MainActivity m = TestApp.login();
		ChartView v = chart(m);
		longPress(v, 100, 100);	// the engine has no drawn view yet
		assertEquals("设置目标点失败", toast());
		assertNull(OurJni.n_getTargetPoint());

		draw(m, R.id.chartview);
		fix(31, 122, 5, 0);
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// 50 px right of centre at 10.05 m a pixel is 502.5 m at bearing 90, 90 degrees to
		// starboard of heading 0; at 5 m/s that takes 100.5 s, shown as 1m 40s.
		longPress(v, x + 50, y);
		idleFor(200);
		View wnd = m.findViewById(R.id.wndTarget);
		assertEquals(View.VISIBLE, wnd.getVisibility());
		String[] lines = text(m, R.id.txtTPContent).split("\n");
		assertTrue(lines[0], lines[0].startsWith("122°0.") && lines[0].endsWith("E"));
		// The point lies on own ship's row, so the latitude stays 31°0.000N.
		assertEquals("31°0.000N", lines[1]);
		assertEquals("距离:502.5m", lines[2]);
		assertEquals("方位:90", lines[3]);
		assertEquals("右舷90", lines[4]);
		assertEquals("用时:1m 40s", lines[5]);

		// 201 px left is 2020.05 m, shown as 1.1 nautical miles (2020.05 / 1852 ≈ 1.09), at
		// bearing 270, 90 degrees to port; 2020.05 / 5 ≈ 404 s is 6m 44s.
		longPress(v, x - 201, y);
		idleFor(200);
		lines = text(m, R.id.txtTPContent).split("\n");
		assertEquals("距离:1.1M", lines[2]);
		assertEquals("方位:270", lines[3]);
		assertEquals("左舷90", lines[4]);
		assertEquals("用时:6m 44s", lines[5]);

		press(m, R.id.btnTPGoto, "定位");
		double[] tp = OurJni.n_getTargetPoint();
		// Goto centres the chart on the target point, whose first two values are longitude and
		// latitude.
		assertArrayEquals(new double[] { tp[0], tp[1] }, center(), 1e-9);
		press(m, R.id.btnTPCancel, "取消");
		assertNull(OurJni.n_getTargetPoint());
		idleFor(200);
		// The window hides only after the idle, and goto with no target shows a failure toast.
		assertEquals(View.GONE, wnd.getVisibility());
		assertEquals("目标点定位失败", clickToast(m, R.id.btnTPGoto));
	}

	// ---- job 6: notices ----

	@Test
	public void noticeButtonCentresOnEachNoticeAndATapOpensItsText() throws Exception {
		prefs().edit().putLong("ChartScale", Double.doubleToLongBits(10000)).commit();
		OurApp.config().load();
		MainActivity m = TestApp.login();
		assertEquals("没有航行通告", clickToast(m, R.id.btnNotice));
		ShadowOurJni.feedNotice(31.1, 122.1, "A");
		ShadowOurJni.feedNotice(31.2, 122.2, "B");
		// B and C share one position, so two notices sit at the same point.
		ShadowOurJni.feedNotice(31.2, 122.2, "C");
		click(m, R.id.btnNotice);
		// Each click centres on the next notice position in order: A first, then the shared point
		// of B and C.
		assertArrayEquals(new double[] { 122.1, 31.1 }, center(), 1e-9);
		click(m, R.id.btnNotice);
		assertArrayEquals(new double[] { 122.2, 31.2 }, center(), 1e-9);

		ChartView v = chart(m);
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		List<RectF> icons = draw(m, R.id.chartview).bitmaps;
		assertEquals(2, icons.size());	// A, and B over C: C is left out
		// The second icon stands on the notice point: its bottom lies on the centre row and a
		// point 5 px above falls inside it.
		assertTrue(icons.get(1).contains(x, y - 5));
		assertEquals(y, icons.get(1).bottom, 1e-3);
		// taps on the icon step through the notices under it
		for (String text : new String[] { "B", "C", "B" }) {
			singleTap(m, x, y - 5);
			// Each tap opens a dialog titled "航行通告" showing the next notice under the icon,
			// wrapping from C back to B.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text, shadowOf(d).getMessage().toString());
			assertEquals("航行通告", shadowOf(d).getTitle().toString());
			d.dismiss();
		}

		saveChart();
		// Saved centre and scale carry over to the next login; with ShowNotice off the button
		// reports the notices as hidden and no icons are drawn.
		prefs().edit().putBoolean("ShowNotice", false).commit();
		OurApp.config().load();
		m = TestApp.login();
		assertEquals("航行通告已隐藏", clickToast(m, R.id.btnNotice));
		assertArrayEquals(new double[] { 122.2, 31.2 }, center(), 1e-9);
		assertTrue(draw(m, R.id.chartview).bitmaps.isEmpty());
	}
}
