/*
 * Tests the ship-details screen end to end. ship() logs in, feeds one AIS target, finds it through
 * the chart toolbar's search and opens ShipActivity, and each test then drives that screen. Views
 * are checked by recording the strings they pass to Canvas.drawText, not by their pixels. Taps are
 * real touch events followed by a wait on the main looper. Own ship, AIS list, selection and
 * boarding state all live behind OurJni static calls, so the order of feeds, clears and draws
 * inside a test decides what each assertion sees.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShipActivityTest {
	/** The texts a view draws. */
	static List<String> drawn(View v) {
		List<String> out = new ArrayList<>();
		// The canvas subclass records every drawText(String, float, float, Paint) call in drawing
		// order, and text sent through other drawText overloads is not recorded. The bitmap is at
		// least 1×1 because createBitmap rejects a zero size, which a view not yet laid out would
		// give.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint p) { out.add(text); }
		});
		return out;
	}

	/** A finger tap at (x, y) in the view, then the double-tap timeout passes. */
	static void tapAt(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up land on the same point 50 ms apart, so the pair reads as a tap and not as a
		// drag or a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 350 ms is past the platform's default double-tap timeout of 300 ms, so a pending
		// single-tap confirmation fires before the caller asserts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(350));
	}

	/** Logs in, feeds a target and opens its details as a user does: chart toolbar search, pick. */
	static ShipActivity ship() {
		MainActivity m = TestApp.login();
		SearchTest.feed(412000001, "HAI XING");
		SearchActivity s = SettingsTest.open(m, R.id.btnAIS, SearchActivity.class);
		s.edtName.setText("hai");
		// Index 0 picks the first row the search lists; next() throws if anything other than
		// ShipActivity starts.
		SearchTest.click(s, 0);
		return TestApp.next(s, ShipActivity.class);
	}

	static AlertDialog boardButton(ShipActivity a) {
		// The latest dialog is taken before the click so that a dialog left from an earlier click
		// is not mistaken for a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.btnOnboard.performClick();
		SettingsTest.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null means the click showed no dialog, as when boarding is refused with a toast instead.
		return d == before ? null : d;
	}

	/**
	 * Both helpers find the field by id inside the dialog and cast it to EditText, so an id of
	 * another view type throws ClassCastException.
	 */
	static void set(AlertDialog d, int id, String v) { ((EditText)d.findViewById(id)).setText(v); }
	static String get(AlertDialog d, int id) { return ((EditText)d.findViewById(id)).getText().toString(); }

	@Test
	public void bottomBarShowsTheSelectedTargetsDetails() {
		// The own ship is posted first so the bottom bar has a reference for distance, bearing and
		// CPA. It sits 0.1° of longitude west of the target on the 30° parallel: 0.1 × 60 nm × cos
		// 30° ≈ 5.196, drawn as 5.2 at bearing 90.
		OurJni.n_postLocation(30, 121.9, false, 0, true, 10, true, 90, false, 0);
		ShipActivity a = ship();
		// Adds IMO, ship type, call sign and destination to the target already fed under the same
		// MMSI.
		assertTrue(ShadowOurJni.feedAISStatic(412000001, 9123456, "货船", "BXYZ", "SHANGHAI"));
		List<String> t = drawn(a.bottomBar);
		for (String s : new String[] { "045.0", "HDG", "090.0", "COG", "10", "SOG", "---", "ROT", "距离:5.2", "方位:90",
				"DCPA", "TCPA", "100×20/6.5", "未知状态", "更新", "货船", "类型", "30°0.000N", "122°0.000E", "HAI XING", "SHANGHAI",
				"BXYZ", "呼号", "9123456", "IMO", "412000001", "MMSI" })
			assertTrue(s + " in " + t, t.contains(s));
		// The MMSI label is drawn last, which checks the drawing order as well as the content.
		assertEquals("MMSI", t.get(t.size() - 1));
		// the AIS service's rate of turn (ROT indicator -30: turning left) and navigation status
		assertTrue(ShadowOurJni.feedAIS(412000001, "HAI XING", 30, 122, 10, 90, 45, 100, 20, 6.5, System.currentTimeMillis(), -30, 1));
		t = drawn(a.bottomBar);
		assertTrue(t.toString(), t.contains("-40.18") && t.contains("锚泊"));
		// no own ship: no distance nor CPA
		OurJni.n_resetOwnShip();
		t = drawn(a.bottomBar);
		// Only the fields that need the own ship drop out; the target's own data still draws.
		assertFalse(t.toString(), t.stream().anyMatch(s -> s.startsWith("距离") || s.equals("DCPA") || s.equals("TCPA")));
		OurJni.n_clearAIS();
		// With no targets at all, the bar draws one placeholder string and nothing else.
		assertEquals(Arrays.asList("没有船舶"), drawn(a.bottomBar));
	}

	@Test
	public void taskBarShowsItemsAndATapLocatesTheTargetOrOpensLua() {
		ShipActivity a = ship();
		// With no pilot task fed, the bar draws only the "---" placeholder.
		assertEquals(Arrays.asList("---"), drawn(a.taskBar));
		// in the day scheme the bar is the top bar's see-through grey, so its white text reads
		int[] back = { 0 };
		a.taskBar.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			// Keeps the colour of the last drawRect call, which is the bar's background.
			@Override public void drawRect(float l, float t, float r, float b, Paint p) { back[0] = p.getColor(); }
		});
		assertEquals(Color.argb(221, 81, 89, 91), back[0]);
		ShadowOurJni.feedPilotTask(false, "起：吴淞口", "08:00", "止：外高桥", "10:30");
		assertEquals(Arrays.asList("起：吴淞口", "08:00", "止：外高桥", "10:30"), drawn(a.taskBar));
		// The centre is moved away first so the tap's effect is visible. n_getCenter answers
		// {longitude, latitude}, so {122, 30} is the selected target.
		OurJni.n_setCenter(121, 29);
		tapAt(a.taskBar, 50, 20);
		assertArrayEquals(new double[] { 122, 30 }, OurJni.n_getCenter(), 1e-9);
		// A non-Lua task only recentres the chart and starts no screen.
		assertNull(shadowOf(a).getNextStartedActivity());

		// With the first flag set, a tap opens the Lua screen for the selected target instead of
		// locating it.
		ShadowOurJni.feedPilotTask(true, "引航任务");
		assertEquals(Arrays.asList("引航任务"), drawn(a.taskBar));
		tapAt(a.taskBar, 50, 20);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LuaActivity.class.getName(), i.getComponent().getClassName());
		// The MMSI travels as a string extra, not as a number.
		assertEquals("412000001", i.getStringExtra("mmsi"));

		ShadowOurJni.feedPilotTask(false, "A", "B");
		OurJni.n_clearAIS();
		tapAt(a.taskBar, 50, 20);
		// With the target gone there is nothing to locate, so the tap only shows a toast.
		assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chartTapsRefreshOrCloseButtonsOpenScreensReplayShowsItsClock() throws Exception {
		ShipActivity a = ship();
		a.findViewById(R.id.btnSearch).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
		// SearchActivity is told where it was opened from through the fromActivity extra.
		assertEquals("ShipActivity", i.getStringExtra("fromActivity"));
		a.findViewById(R.id.btnRuler).performClick();
		assertEquals(RulerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// A second target 2° north of the first, so a tap on it can be told apart from one on the
		// first.
		assertTrue(ShadowOurJni.feedAIS(412000002, "DONG FANG", 32, 122, 8, 0, 0, 50, 10, 3, System.currentTimeMillis()));
		// The chart is drawn once before toScreen and the tap, so the tap works on a rendered
		// frame that holds the new target.
		drawn(a.chartView);
		float[] p = ShadowOurJni.toScreen(32, 122);
		tapAt(a.chartView, p[0], p[1]);
		assertEquals(412000002L, OurJni.n_getAISSelected());
		assertFalse(a.isFinishing());
		// A tap on a target selects it, keeps the screen open and shows that target in the bottom
		// bar.
		assertTrue(drawn(a.bottomBar).contains("DONG FANG"));

		// replay: the clock shows on the one-second tick
		TextView clock = a.findViewById(R.id.txtHisNow);
		assertEquals(View.GONE, clock.getVisibility());
		java.io.File dir = new java.io.File(OurApp.app().getFilesDir(), "EvsaBex.Pilot/hisdb");
		dir.mkdirs();
		// The day's local midnight in epoch seconds; the single record below is stamped 60 s after
		// it, in a file named for the same day.
		long day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse("20240305").getTime() / 1000;
		java.nio.file.Files.write(new java.io.File(dir, "20240305").toPath(), (day + 60 + ",30,122,5,90,90,0,\n").getBytes());
		OurApp.app().replayBegin();
		OurApp.app().replayStart();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, clock.getVisibility());
		// Either 00:00:00 or 00:00:01 passes, so the check does not depend on whether one tick has
		// already advanced the clock.
		assertTrue(clock.getText().toString(), clock.getText().toString().matches("00:00:0[01]\n2024-03-05"));
		OurApp.app().replayEnd();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Ending the replay hides the clock again on the next tick.
		assertEquals(View.GONE, clock.getVisibility());

		drawn(a.chartView);
		// A tap in the corner, away from any target, closes the screen.
		tapAt(a.chartView, 5, 5);
		assertTrue(a.isFinishing());
	}

	@Test
	public void boardingFromTheShipScreenThenLeaving() {
		ShipActivity a = ship();
		AlertDialog d = boardButton(a);
		// The dialog is prefilled with the target's length, width and draught as fed.
		assertEquals("100", get(d, R.id.lengthVal));
		assertEquals("20", get(d, R.id.widthVal));
		assertEquals("6.5", get(d, R.id.draughtVal));
		// The merge option stays hidden while no position source is configured.
		assertEquals(View.GONE, d.findViewById(R.id.chkMerge).getVisibility());
		set(d, R.id.lengthVal, "120.5");
		SettingsTest.ok(d);
		assertEquals("虚拟登船成功", SettingsTest.toast());
		assertTrue(OurJni.n_isOnBoard());
		assertTrue(a.isFinishing());
		// 120.5 m is stored as 1205, so lengths are kept in tenths of a metre.
		assertEquals(1205, SettingsTest.prefs().getInt("Length", 0));
		// Boarding from this screen sets the Manual preference.
		assertTrue(SettingsTest.prefs().getBoolean("Manual", false));

		// back on the ship screen: on board, the button leaves
		a = shipAgain();
		// Once on board, the same button shows the leave icon and a second click offers to leave.
		assertEquals(R.drawable.offboard, SettingsTest.icon(a, R.id.btnOnBoard));
		d = boardButton(a);
		((CheckBox)d.findViewById(R.id.chkSave)).setChecked(false);
		SettingsTest.ok(d);
		assertEquals("已退出虚拟登船", SettingsTest.toast());
		assertFalse(OurJni.n_isOnBoard());
		assertFalse(OurApp.config().manual);
		assertFalse(SettingsTest.prefs().getBoolean("Manual", true));
		assertEquals(R.drawable.onboard, SettingsTest.icon(a, R.id.btnOnBoard));
	}

	/** The ship screen opened again, the target still selected. */
	static ShipActivity shipAgain() {
		// A fresh ShipActivity built with no intent; it relies on the native selection still
		// holding the target.
		return org.robolectric.Robolectric.buildActivity(ShipActivity.class).setup().get();
	}

	@Test
	public void boardingRefusesBadInputStaleOrGoneTargets() {
		ShipActivity a = ship();
		AlertDialog d = boardButton(a);
		// Ids are kept as strings so a single String[][] can hold id, bad value and expected
		// toast. Each row breaks one field only.
		String[][] bad = { { "" + R.id.lengthVal, "1022", "输入船长非法" }, { "" + R.id.widthVal, "126", "输入船宽非法" },
				{ "" + R.id.leftVal, "63", "输入左舷距非法" }, { "" + R.id.trailVal, "511", "输入船尾距非法" },
				{ "" + R.id.draughtVal, "2550", "输入吃水非法" }, { "" + R.id.lengthVal, "-1", "输入船长非法" } };
		for (String[] b : bad) {
			int id = Integer.parseInt(b[0]);
			String old = get(d, id);
			set(d, id, b[1]);
			SettingsTest.ok(d);
			assertEquals(b[2], SettingsTest.toast());
			// A rejected value keeps the dialog open so the user can correct it.
			assertTrue(d.isShowing());
			set(d, id, old);
		}
		int shown = ShadowToast.shownToastCount();
		set(d, R.id.widthVal, ".");
		// A value that cannot be parsed is refused silently: no toast is shown, the dialog stays
		// open and nothing boards.
		SettingsTest.ok(d);
		assertEquals("unparsable: no toast", shown, ShadowToast.shownToastCount());
		assertTrue(d.isShowing());
		assertFalse(OurJni.n_isOnBoard());
		assertFalse(OurApp.config().manual);
		set(d, R.id.widthVal, "");
		set(d, R.id.lengthVal, "1021");
		// An empty width is accepted as 0, and 1021 passes where 1022 failed; 1021 m is stored as
		// 10210.
		SettingsTest.ok(d);
		assertEquals(10210, OurApp.config().length);
		assertEquals(0, OurApp.config().width);
		// Leaves the ship again so the next boarding starts from the same state.
		OurJni.n_setBoardShip(false, false);

		// with a position source the merge option shows and boards in merge mode
		OurApp.config().posDev = 4;
		d = boardButton(a);
		CheckBox merge = (CheckBox)d.findViewById(R.id.chkMerge);
		assertEquals(View.VISIBLE, merge.getVisibility());
		merge.setChecked(true);
		SettingsTest.ok(d);
		assertTrue(OurJni.n_isMergeMode());
		OurJni.n_setBoardShip(false, false);

		// cancel
		a = shipAgain();
		d = boardButton(a);
		// The negative button cancels, shows a toast and leaves the boarding state unchanged.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("取消虚拟登船", SettingsTest.toast());
		assertFalse(OurJni.n_isOnBoard());

		// a target not updated for over a minute, then one gone
		SearchTest.feed(412000001, "HAI XING");
		// Stamped 61000 ms in the past, just over the one-minute limit the refusal toast names.
		assertTrue(ShadowOurJni.feedAIS(412000001, "HAI XING", 30, 122, 10, 90, 45, 100, 20, 6.5, System.currentTimeMillis() - 61000));
		assertNull(boardButton(a));
		assertEquals("该船超过1分钟未更新，无法虚拟登船", SettingsTest.toast());
		OurJni.n_clearAIS();
		// After the AIS list is cleared, the selected target no longer exists and boarding is
		// refused with a different toast.
		assertNull(boardButton(a));
		assertEquals("该船已删除，无法虚拟登船", SettingsTest.toast());
	}
}
