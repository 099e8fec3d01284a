/*
 * Robolectric tests of the chart screen's tools: AIS target taps, meeting mode and its resizable
 * deputy panel, virtual boarding, the replay bar and the toolbar buttons. The helpers act like a
 * user: press sends a touch down and up on a drawn button and idles, started drains the screens
 * launched since the last call, sent searches ShadowUiJni's call log for messages the screen sent,
 * and target feeds one AIS target at the chart view's centre through ShadowOurJni. uiChannel.N2J
 * plays the native side's requests to the screen. The idle, toast, ok, tap, open, restart, prefs
 * and icon helpers come from SettingsTest.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evsabex.OurUI.ShadowUiJni;
import com.evsabex.OurUI.UiActivityTest;
import com.evsabex.OurUI.uiChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evsabex.OurPilot.MainActivityTest.idleFor;
import static com.evsabex.OurPilot.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chart screen's tools: AIS tap, meeting mode, virtual boarding, replay bar, navigation buttons. */
@RunWith(RobolectricTestRunner.class)
public class ChartToolsTest {
	/**
	 * The one AIS target used in every test.
	 */
	static final long MMSI = 412000001L;

	/** One turn of the top bar's 200 ms loop, which refreshes the chart screen's bars. */
	static void tick() { idleFor(200); }

	/**
	 * Static, so the spacing between presses holds across tests in the same process too.
	 */
	static long lastPress;

	/** A finger press on one of the bar's drawn buttons, timed well after the last (not a double tap). */
	static void press(MainActivity m, int id) {
		View v = m.findViewById(id);
		// Example: with uptime at 100 and lastPress at 500, t becomes 1500.
		long t = lastPress = Math.max(SystemClock.uptimeMillis(), lastPress + 1000);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	static AlertDialog pressFor(MainActivity m, int id) {
		press(m, id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Class names of every screen started since the last call. */
	static List<String> started(Activity a) {
		List<String> names = new ArrayList<>();
		// Pops started intents until none are left, so the next call sees only newer ones.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			names.add(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		return names;
	}

	/** Whether the screen said this to the native side (J2N). */
	static boolean sent(MainActivity m, String name) {
		// Log entries read "<UI id> <name>".
		return ShadowUiJni.getCalls().contains(m.getUIId() + " " + name);
	}

	/** An AIS target at the chart view's middle, as the AIS service reports it ageMs ago; its {lat, lon}. */
	static double[] target(MainActivity m, long ageMs) {
		View c = m.findViewById(R.id.chartview);
		// toGeo gives {lat, lon} for the centre pixel of the chart view.
		double[] g = ShadowOurJni.toGeo(c.getWidth() / 2f, c.getHeight() / 2f);
		// The report time is now minus ageMs, which makes the target look ageMs old.
		assertTrue(ShadowOurJni.feedAIS(MMSI, "HAI XUN", g[0], g[1], 8, 90, 90, 100, 20, 6.5, System.currentTimeMillis() - ageMs));
		return g;
	}

	static List<String> fields(AlertDialog d) {
		List<String> out = new ArrayList<>();
		// Field order: length, width, left, trail, draught.
		for (int id : new int[] { R.id.lengthVal, R.id.widthVal, R.id.leftVal, R.id.trailVal, R.id.draughtVal })
			out.add(ShipActivityTest.get(d, id));
		return out;
	}

	static byte[] delta(int n) throws Exception { return UiActivityTest.pack("delta", n); }

	static void back(Activity a) {
		// A complete down and up pair, as a real key press sends.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The deputy panel's size: its height in portrait, its width in landscape. */
	static int panel(MainActivity m) {
		ViewGroup.LayoutParams p = m.m_hostRoot.getLayoutParams();
		// Portrait sizes the panel by height and landscape by width.
		return MainActivity.isPortrait(m) ? p.height : p.width;
	}

	// ---- 7: AIS target tap ----

	@Test
	public void tapOnATargetOpensItsShipScreenOrInMeetingModeTheDeputyPanel() {
		MainActivity m = TestApp.login();
		View chart = m.findViewById(R.id.chartview);
		double[] g = target(m, 0);
		float[] p = ShadowOurJni.toScreen(g[0], g[1]);
		started(m);
		// 20 / mmPerPixel turns 20 mm into pixels; a tap that far off selects nothing, which reads
		// as Integer.MAX_VALUE.
		ShipActivityTest.tapAt(chart, p[0] + 20 / OurApp.config().mmPerPixel, p[1]);
		assertEquals(Integer.MAX_VALUE, OurJni.n_getAISSelected());
		assertFalse(started(m).contains("ShipActivity"));
		assertFalse(sent(m, "locateAISSelected"));

		// A tap one pixel off the target selects it and opens its ship screen.
		ShipActivityTest.tapAt(chart, p[0] + 1, p[1] - 1);
		assertEquals(MMSI, OurJni.n_getAISSelected());
		assertTrue(started(m).contains("ShipActivity"));

		m = TestApp.login();
		m.findViewById(R.id.btnMetting).performClick();
		started(m);
		g = target(m, 0);
		double[] away = ShadowOurJni.toGeo(p[0] + 12, p[1] + 6);
		// n_setCenter takes lon before lat, hence away[1], away[0].
		OurJni.n_setCenter(away[1], away[0]);	// the chart moved a little off the target
		p = ShadowOurJni.toScreen(g[0], g[1]);
		ShipActivityTest.tapAt(m.findViewById(R.id.chartview), p[0], p[1]);
		assertFalse(started(m).contains("ShipActivity"));
		assertTrue(sent(m, "locateAISSelected"));
		// In meeting mode the tap centres the chart on the target instead, and n_getCenter returns
		// {lon, lat}.
		assertArrayEquals(new double[] { g[1], g[0] }, OurJni.n_getCenter(), 1e-9);
	}

	// ---- 8: meeting mode ----

	@Test
	public void meetingButtonOpensTheDeputyPanelCappedByTheScreenAndBackClosesIt() throws Exception {
		MainActivity m = TestApp.login();
		View btn = m.findViewById(R.id.btnMetting);
		btn.performClick();
		assertTrue(OurApp.config().meetingEnabled);
		// The panel opens at (int)(470 * 0.43) = 202.
		assertEquals((int)(470 * 0.43), panel(m));
		assertTrue(sent(m, "showDeputyScreen"));
		assertEquals(true, LoginScreenTest.unpack(uiChannel.N2J(m.getUIId(), "isPortrait", null)).get("portrait"));
		assertEquals(63, LoginScreenTest.unpack(uiChannel.N2J(m.getUIId(), "getBottomBarHeight", null)).get("h"));

		// Resizes are clamped: +1000 stops at (int)(470 * 0.7), -1000 at (int)(470 * 0.3) = 141,
		// and +10 from there gives 151.
		uiChannel.N2J(m.getUIId(), "resizeHostRoot", delta(1000));
		assertEquals((int)(470 * 0.7), panel(m));
		uiChannel.N2J(m.getUIId(), "resizeHostRoot", delta(-1000));
		assertEquals((int)(470 * 0.3), panel(m));
		uiChannel.N2J(m.getUIId(), "resizeHostRoot", delta(10));
		assertEquals((int)(470 * 0.3) + 10, panel(m));
		// The resized size is saved in the config as portraitDeputyScreenSize.
		assertEquals((int)(470 * 0.3) + 10, restart().portraitDeputyScreenSize);

		// While meeting mode is on, back closes it instead of finishing the screen, and resizes
		// are then ignored.
		back(m);
		assertFalse(OurApp.config().meetingEnabled);
		assertFalse(m.isFinishing());
		assertEquals(0, panel(m));
		assertTrue(sent(m, "hideDeputyScreen"));
		uiChannel.N2J(m.getUIId(), "resizeHostRoot", delta(10));
		assertEquals(0, panel(m));

		btn.performClick();
		// Reopening restores the saved 151, not the default.
		assertEquals((int)(470 * 0.3) + 10, panel(m));	// the saved size
		uiChannel.N2J(m.getUIId(), "closeMeeting");	// the panel's own close
		assertFalse(OurApp.config().meetingEnabled);
		assertEquals(0, panel(m));
		btn.performClick();
		// Two clicks switch meeting mode on and off again.
		btn.performClick();
		assertFalse(OurApp.config().meetingEnabled);
		assertEquals(0, panel(m));
		back(m);
		// With meeting mode off, back finishes the screen.
		assertTrue(m.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1200dp")
	public void deputyPanelDefaultsToSixtyMillimetres() {
		MainActivity m = TestApp.login();
		m.findViewById(R.id.btnMetting).performClick();
		// Here the 60 mm size, converted with mmPerPixel, is what sets the panel.
		assertEquals((int)(60 / OurApp.config().mmPerPixel), panel(m));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePanelIsAWidthCappedAtHalfTheScreen() throws Exception {
		MainActivity m = TestApp.login();
		m.findViewById(R.id.btnMetting).performClick();
		// Landscape opens at 470 / 2 = 235.
		assertEquals(470 / 2, panel(m));
		assertEquals(false, LoginScreenTest.unpack(uiChannel.N2J(m.getUIId(), "isPortrait", null)).get("portrait"));
		uiChannel.N2J(m.getUIId(), "resizeHostRoot", delta(1000));
		assertEquals((int)(470 * 0.7), panel(m));
		assertEquals((int)(470 * 0.7), restart().landscapeDeputyScreenSize);
		// Sizes are saved per orientation, so the portrait size stays 0.
		assertEquals(0, restart().portraitDeputyScreenSize);
	}

	@Test
	public void bottomBarShowsInMeetingModeOnlyWithASelectedTarget() {
		MainActivity m = TestApp.login();
		View bar = m.findViewById(R.id.bottomBar);
		target(m, 0);
		OurJni.n_selectAISByMMSI(MMSI);
		tick();
		// A selected target alone does not show the bar; meeting mode is also needed.
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		m.findViewById(R.id.btnMetting).performClick();
		tick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(sent(m, "addOthLst"));
		OurJni.n_selectAISByMMSI(0);
		tick();
		assertNotEquals(View.VISIBLE, bar.getVisibility());
		// Clearing the selection hides the bar and sends removeOthLst.
		assertTrue(sent(m, "removeOthLst"));
	}

	// ---- 9: virtual boarding ----


	@Test
	public void boardingDialogIsPrefilledChecksEachFieldSavesAndBoards() {
		MainActivity m = TestApp.login();
		View btn = m.findViewById(R.id.btnOffboard);
		target(m, 0);
		tick();
		// The boarding button stays hidden until a target is selected.
		assertNotEquals(View.VISIBLE, btn.getVisibility());
		OurJni.n_selectAISByMMSI(MMSI);
		tick();
		assertEquals(View.VISIBLE, btn.getVisibility());
		assertEquals(R.drawable.onboard, icon(m, R.id.btnOffboard));

		AlertDialog d = tap(m, R.id.btnOffboard);
		// The dialog opens filled from the target's sizes.
		assertEquals(Arrays.asList("100", "20", "10", "50", "6.5"), fields(d));
		Object[][] bad = { { R.id.lengthVal, "1022", "输入船长非法" }, { R.id.widthVal, "126", "输入船宽非法" },
				{ R.id.leftVal, "63", "输入左舷距非法" }, { R.id.trailVal, "511", "输入船尾距非法" },
				{ R.id.draughtVal, "2550", "输入吃水非法" } };
		// Each value just out of range gives its own toast, keeps the dialog open and does not
		// board; the field is then restored.
		for (Object[] b : bad) {
			String was = ShipActivityTest.get(d, (int)b[0]);
			ShipActivityTest.set(d, (int)b[0], (String)b[1]);
			ok(d);
			assertEquals(b[2], toast());
			assertTrue(d.isShowing());
			assertFalse(OurJni.n_isOnBoard());
			ShipActivityTest.set(d, (int)b[0], was);
		}
		// 1021 passes where 1022 failed, so the length bound is inclusive.
		ShipActivityTest.set(d, R.id.lengthVal, "1021");
		ShipActivityTest.set(d, R.id.draughtVal, "12.3");
		ok(d);
		assertEquals("虚拟登船成功", toast());
		assertFalse(d.isShowing());
		assertTrue(OurJni.n_isOnBoard());
		assertEquals(R.drawable.offboard, icon(m, R.id.btnOffboard));
		OurConfig c = restart();
		// The config stores tenths: 1021 is kept as 10210 and 12.3 as 123, and manual is set.
		assertEquals(Arrays.asList(10210, 200, 100, 500, 123, 1), Arrays.asList(c.length, c.width, c.left, c.trail, c.draught, c.manual ? 1 : 0));
	}

	@Test
	public void boardingRefusedKeepsTheDialogZeroSizesComeFromOwnShipAndBoardingAgainOffersToLeave() {
		// Saved in tenths: 123 reads back as 12.3 and 20 as 2; load makes the config take them
		// before login.
		prefs().edit().putInt("Length", 123).putInt("Width", 45).putInt("Left", 20).putInt("Trail", 60).putInt("Draught", 38).commit();
		OurApp.config().load();
		MainActivity m = TestApp.login();
		View btn = m.findViewById(R.id.btnOffboard);
		double[] g = target(m, 0);
		OurJni.n_selectAISByMMSI(MMSI);
		tick();
		target(m, 120000);	// its last report is now two minutes old
		btn.performClick();
		// A target whose last report is over a minute old is refused at the click, and no dialog
		// opens.
		assertEquals("该船超过1分钟未更新，无法虚拟登船", toast());
		OurJni.n_selectAISByMMSI(0);
		btn.performClick();
		assertEquals("该船不存在或已是本船，无法虚拟登船", toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tick();
		// With nothing selected the button hides at the next refresh.
		assertNotEquals(View.VISIBLE, btn.getVisibility());

		// A target with zero sizes makes the dialog take the own ship's saved sizes instead.
		assertTrue(ShadowOurJni.feedAIS(MMSI, "HAI XUN", g[0], g[1], 8, 90, 90, 0, 0, 0, System.currentTimeMillis()));
		OurJni.n_selectAISByMMSI(MMSI);
		tick();
		AlertDialog d = tap(m, R.id.btnOffboard);
		assertEquals(Arrays.asList("12.3", "4.5", "2", "6", "3.8"), fields(d));
		// Refusals at confirm time keep the dialog open.
		target(m, 120000);	// no report for two minutes
		ok(d);
		assertEquals("虚拟登船失败，该船已超过1分钟未更新", toast());
		assertTrue(d.isShowing());
		OurJni.n_selectAISByMMSI(0);	// the target is gone
		ok(d);
		assertEquals("虚拟登船失败，该船已删除", toast());
		assertTrue(d.isShowing());
		assertFalse(OurJni.n_isOnBoard());

		target(m, 0);
		OurJni.n_selectAISByMMSI(MMSI);
		ok(d);
		assertTrue(OurJni.n_isOnBoard());
		for (boolean keep : new boolean[] { false, true }) {
			// On the second round the ship is boarded again first; n_setBoardShip must return 0.
			if (!OurJni.n_isOnBoard()) assertEquals(0, OurJni.n_setBoardShip(true, false));
			AlertDialog leave = tap(m, R.id.btnOffboard);
			assertEquals("退出虚拟登船", shadowOf(leave).getTitle().toString());
			((CheckBox)leave.findViewById(R.id.chkSave)).setChecked(keep);
			ok(leave);
			assertEquals("已退出虚拟登船", toast());
			assertFalse(OurJni.n_isOnBoard());
			// The checkbox decides whether the manual setting survives leaving.
			assertEquals(keep, restart().manual);
		}
	}

	// ---- 10: replay bar ----

	static void history(String day, String ship, long firstSec) throws Exception {
		File dir = ShadowOurJni.hisDbDir();
		dir.mkdirs();
		// Two rows 60 s apart, each starting with its time in seconds and ending with the ship
		// name.
		String rows = firstSec + ",30,122,8,90,90,0," + ship + "\n" + (firstSec + 60) + ",30.01,122,8,90,90,0," + ship + "\n";
		// The file's name is the day it holds.
		Files.write(new File(dir, day).toPath(), rows.getBytes());
	}

	static MainActivity replay() {
		MainActivity m = TestApp.login();
		// Replay mode is switched on from settings, then the chart screen is resumed.
		SettingsActivity s = open(m, R.id.btnSettings, SettingsActivity.class);
		s.findViewById(R.id.llReplay).performClick();
		assertTrue(OurApp.config().replayMode);
		resume(m);
		return m;
	}

	static String bar(MainActivity m, int id) { return ((OurButton)m.findViewById(id)).getText(); }

	@Test
	public void replayBarPlaysPausesPicksTimeDateAndSpeedAndCloses() throws Exception {
		// day is that date's local midnight in seconds; the first file starts 64 days earlier, the
		// second seven hours after midnight.
		long day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT).parse("20240305").getTime() / 1000;
		history("20240101", "", day - 64 * 86400);
		history("20240305", "HAI XUN", day + 7 * 3600);
		MainActivity m = replay();
		tick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.wndReplay).getVisibility());
		assertEquals("2024-03-05", bar(m, R.id.btnRPDate));
		assertEquals("00:00", bar(m, R.id.btnRPTime));

		AlertDialog d = pressFor(m, R.id.btnRPDate);
		// The newest day is checked at first.
		assertEquals(1, d.getListView().getCheckedItemPosition());
		List<String> items = new ArrayList<>();
		for (CharSequence i : shadowOf(d).getItems()) items.add(i.toString());
		// A day's label adds its ship name when there is one.
		assertEquals(Arrays.asList("2024-01-01", "2024-03-05 HAI XUN"), items);
		shadowOf(d).clickOnItem(0);
		ok(d);
		// replayDb holds the chosen file's name.
		assertEquals("20240101", OurApp.config().replayDb);
		d = pressFor(m, R.id.btnRPDate);
		shadowOf(d).clickOnItem(1);
		ok(d);

		TimePickerDialog t = (TimePickerDialog)pressFor(m, R.id.btnRPTime);
		t.updateTime(7, 5);
		ok(t);
		tick();
		// The bar shows the picked time as hours and minutes.
		assertEquals("07:05", bar(m, R.id.btnRPTime));

		d = pressFor(m, R.id.btnRPSpeed);
		assertEquals(0, d.getListView().getCheckedItemPosition());
		assertEquals(8, shadowOf(d).getItems().length);
		// Eight speeds; index 3 sets speed 8 and index 7 is labelled 128x.
		assertEquals("128x", shadowOf(d).getItems()[7].toString());
		shadowOf(d).clickOnItem(3);
		ok(d);
		assertEquals(8, OurJni.n_getReplaySpeed());

		press(m, R.id.btnRPStart);
		assertTrue(OurJni.n_isReplayRunning());
		assertFalse(OurJni.n_isReplayPaused());
		tick();
		assertEquals("8x", bar(m, R.id.btnRPSpeed));
		assertEquals("2024-03-05", bar(m, R.id.btnRPDate));
		// While playing, the bar adds seconds to the time.
		assertTrue(bar(m, R.id.btnRPTime), bar(m, R.id.btnRPTime).matches("07:05:0\\d"));
		// Type 1 while playing, 0 while paused.
		assertEquals(1, ((OurReplayButton)m.findViewById(R.id.btnRPStart)).getType());
		press(m, R.id.btnRPStart);
		assertTrue(OurJni.n_isReplayPaused());
		tick();
		assertEquals(0, ((OurReplayButton)m.findViewById(R.id.btnRPStart)).getType());
		d = pressFor(m, R.id.btnRPSpeed);
		assertEquals(3, d.getListView().getCheckedItemPosition());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(OurJni.n_isReplayPaused());	// paused by hand, it stays paused
		press(m, R.id.btnRPStart);
		assertFalse(OurJni.n_isReplayPaused());

		t = (TimePickerDialog)pressFor(m, R.id.btnRPTime);
		t.updateTime(23, 59);
		ok(t);
		// Picking a new time stops the replay.
		assertFalse(OurJni.n_isReplayRunning());
		d = pressFor(m, R.id.btnRPSpeed);
		shadowOf(d).clickOnItem(7);
		ok(d);
		press(m, R.id.btnRPStart);
		// At the fastest speed from 23:59, 600 ms of idling reaches the end.
		idleFor(600);
		assertTrue(OurJni.n_isReplayFinished());
		press(m, R.id.btnRPStart);
		// Play after the end only toasts.
		assertEquals("回放已完毕", toast());

		press(m, R.id.btnRPClose);
		assertFalse(OurApp.config().replayMode);
		tick();
		// Close leaves replay mode and hides the bar at the next refresh.
		assertEquals(View.GONE, m.findViewById(R.id.wndReplay).getVisibility());
	}

	@Test
	public void playWithoutADateOrWithABadFileToastsAndDateListToastsWithNoHistory() throws Exception {
		ShadowOurJni.hisDbDir().mkdirs();
		MainActivity m = replay();
		press(m, R.id.btnRPStart);
		// Play with no day chosen toasts instead of starting.
		assertEquals("请选择日期", toast());
		press(m, R.id.btnRPDate);
		// An empty history folder gives a toast instead of a list.
		assertEquals("还没有历史轨迹", toast());
		press(m, R.id.btnRPClose);
		Files.write(new File(ShadowOurJni.hisDbDir(), "20240102").toPath(), "no fix\n".getBytes());
		m = replay();
		press(m, R.id.btnRPStart);
		// A file with no usable row fails to open and nothing runs.
		assertEquals("打开历史轨迹文件失败", toast());
		assertFalse(OurJni.n_isReplayRunning());
	}

	// ---- 11: navigation buttons ----

	@Test
	public void toolbarButtonsOpenTheirScreens() {
		MainActivity m = TestApp.login();
		started(m);
		Object[][] rows = { { R.id.btnAIS, SearchActivity.class }, { R.id.btnLayers, com.evsabex.OurPilot.IIMP.LayerActivity.class },
				{ R.id.btnRuler, RulerActivity.class }, { R.id.btnSettings, SettingsActivity.class },
				{ R.id.btnLua, LuaActivity.class }, { R.id.btnRoute, RouteActivity.class } };
		for (Object[] r : rows) {
			@SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>)r[1];
			// open presses the button and must yield the expected screen.
			assertNotNull(open(m, (int)r[0], cls));
		}
	}
}
