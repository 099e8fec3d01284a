/*
 * Tests the route list, the route navigation cells of the chart's top bar and the distance ruler
 * against native route and chart state. routes feeds two named routes into the shadow native
 * library. The route screen and the ruler are opened from the chart through SettingsTest.open, and
 * the adapter's rows, colours and selection are read directly. drawn captures the texts a view
 * paints by overriding drawText on a throwaway canvas, which is how the top bar's numbers and
 * colours are checked.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RouteRulerTest {
	static void routes() {
		// Points follow the name as latitude, longitude pairs. The first route is one eastbound
		// leg along 30N from 122E to 122.1E; the second has three points.
		ShadowOurJni.feedRoute("吴淞口-外高桥", 30, 122, 30, 122.1);
		ShadowOurJni.feedRoute("洋山进港", 30.5, 122.5, 30.6, 122.6, 30.7, 122.6);
	}

	static RouteActivity routeScreen(MainActivity m) { return SettingsTest.open(m, R.id.btnRoute, RouteActivity.class); }

	static GridView list(RouteActivity a) { return a.findViewById(R.id.lstRoute); }

	static List<String> rows(RouteActivity a) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < a.rtsAdapter.getCount(); i++)
			r.add(((TextView)a.rtsAdapter.getView(i, null, list(a))).getText().toString());
		return r;
	}

	static void pick(RouteActivity a, int row) {
		list(a).performItemClick(null, row, row);
		SettingsTest.idle();
	}

	static String title(Activity a) { return SettingsTest.text(a, R.id.txtTitle); }

	/** Texts the view draws, each with its paint colour. */
	static Map<String, Integer> drawn(View v) {
		Map<String, Integer> out = new LinkedHashMap<>();
		// Sizes are floored at 1 because a bitmap cannot be 0 wide before layout. A text drawn
		// twice keeps its last colour, and LinkedHashMap keeps draw order, which the DTG lookup
		// relies on.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint p) { out.put(text, p.getColor()); }
		});
		return out;
	}

	@Test
	public void routeListMarksTheNativeSelectionAndSavesIt() {
		routes();
		// The saved route is restored at login. The library then switches to 洋山进港, and the route
		// screen must follow native state rather than the preference, and save it back.
		SettingsTest.prefs().edit().putString("RouteName", "吴淞口-外高桥").commit();
		OurApp.config().load();
		MainActivity m = TestApp.login();
		assertEquals("吴淞口-外高桥", OurJni.n_getRouteSelected());
		OurJni.n_selectRoute("洋山进港");	// the library changed it
		RouteActivity a = routeScreen(m);
		assertEquals(Arrays.asList("无航线", "吴淞口-外高桥", "洋山进港"), rows(a));
		assertEquals(2, a.rtsAdapter.selected);
		assertEquals("洋山进港", title(a));
		assertEquals("洋山进港", SettingsTest.prefs().getString("RouteName", null));
		assertEquals(View.GONE, a.findViewById(R.id.txtEmpty).getVisibility());
	}

	@Test
	public void noRoutesShowsTheEmptyView() {
		RouteActivity a = routeScreen(TestApp.login());
		// With no routes the adapter is empty, without even the 无航线 row.
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtEmpty).getVisibility());
		assertEquals("无航线", title(a));
		assertEquals(0, a.rtsAdapter.selected);
	}

	@Test
	public void choosingCancellingAndRestoringARoute() {
		routes();
		MainActivity m = TestApp.login();
		RouteActivity a = routeScreen(m);
		assertEquals(0, a.rtsAdapter.selected);
		// Row 2 selects 洋山进港 and centres the chart on its bounding box, returned longitude first:
		// 122.55 is midway between 122.5 and 122.6, and 30.6 is midway between 30.5 and 30.7.
		pick(a, 2);
		assertEquals("洋山进港", OurJni.n_getRouteSelected());
		assertEquals(2, a.rtsAdapter.selected);
		assertEquals("洋山进港", title(a));
		assertArrayEquals(new double[] { 122.55, 30.6 }, OurJni.n_getCenter(), 1e-9);
		assertEquals("洋山进港", SettingsTest.prefs().getString("RouteName", null));
		assertFalse(SettingsTest.prefs().getBoolean("RouteReverse", true));

		a.findViewById(R.id.btnReverse).performClick();
		assertEquals("航线已经反转", SettingsTest.toast());
		assertTrue(OurJni.n_isRouteReversed());
		assertTrue(SettingsTest.prefs().getBoolean("RouteReverse", false));

		// a new login restores the route and its direction
		OurJni.n_cancelRoute();
		OurApp.config().load();
		TestApp.login();
		assertEquals("洋山进港", OurJni.n_getRouteSelected());
		assertTrue(OurJni.n_isRouteReversed());

		a.findViewById(R.id.btnReverse).performClick();
		assertFalse(OurJni.n_isRouteReversed());
		assertFalse(SettingsTest.prefs().getBoolean("RouteReverse", true));

		// Row 0 cancels the route and saves an empty name; reversing with nothing selected is then
		// refused.
		pick(a, 0);
		assertEquals("当前航线已取消", SettingsTest.toast());
		assertEquals("", OurJni.n_getRouteSelected());
		assertEquals("无航线", title(a));
		assertEquals(0, a.rtsAdapter.selected);
		assertEquals("", SettingsTest.prefs().getString("RouteName", null));
		a.findViewById(R.id.btnReverse).performClick();
		assertEquals("还没有选择航线", SettingsTest.toast());
		assertFalse(OurJni.n_isRouteReversed());

		// the route service withdrew a listed route: the choice is refused
		ShadowOurJni.dropRoute("吴淞口-外高桥");
		// The native selection fails, so the marker and the saved name stay at no route.
		pick(a, 1);
		assertEquals("选择航线失败", SettingsTest.toast());
		assertEquals(0, a.rtsAdapter.selected);
		assertEquals("", SettingsTest.prefs().getString("RouteName", null));
	}

	@Test
	public void topBarShowsNavigationAlongTheRouteInTheDeviationColourPastTheLimit() {
		routes();
		MainActivity m = TestApp.login();
		pick(routeScreen(m), 1);
		View bar = m.findViewById(R.id.topbar);
		assertFalse("no fix", drawn(bar).containsKey("XTE"));
		// 55.7 m port of the eastbound leg, 4.82 km to go at 5 m/s
		OurJni.n_postLocation(30.0005, 122.05, false, 0, true, 5, true, 90, false, 0);
		// 0.0005° of latitude is about 55.7 m, shown as 56 in red for port. 0.05° of longitude at
		// 30N is about 4.82 km, shown as 2.6 nautical miles, and at 5 m/s it takes about 964 s,
		// the 16m 3s or 4s TTG after the ETA clock time.
		Map<String, Integer> t = drawn(bar);
		assertEquals(Color.rgb(255, 56, 56), (int)t.get("56"));
		assertTrue(t.containsKey("XTE"));
		assertTrue(t.containsKey("DTG"));
		assertEquals(Color.WHITE, (int)t.get("2.6"));
		List<String> k = new ArrayList<>(t.keySet());
		int i = k.indexOf("DTG");
		assertTrue(k.get(i + 1), k.get(i + 1).matches("\\d\\d:\\d\\d"));
		assertTrue(k.get(i + 2), k.get(i + 2).matches("16m [34]s"));
		// starboard: green; past the 100 m limit: the deviation colour
		OurJni.n_postLocation(29.9995, 122.05, false, 0, true, 5, true, 90, false, 0);
		assertEquals(Color.rgb(56, 255, 56), (int)drawn(bar).get("56"));
		// 0.002° is about 223 m, past the 100 m limit, so the deviation colour replaces the side
		// colour.
		OurJni.n_postLocation(30.002, 122.05, false, 0, true, 5, true, 90, false, 0);
		assertEquals(Color.argb(255, 255, 242, 0), (int)drawn(bar).get("223"));
		// far off and slow: ">999" and no time past a day; hours and minutes below it
		OurJni.n_postLocation(30.02, 121.5, false, 0, true, 0.1f, true, 90, false, 0);
		t = drawn(bar);
		assertEquals(Color.argb(255, 255, 242, 0), (int)t.get(">999"));
		assertTrue(t.containsKey("ETA:---") && t.containsKey("TTG:---"));
		// At 0.5 m/s the 4.82 km takes about 9640 s, which shows as 2h 40m.
		OurJni.n_postLocation(30.0005, 122.05, false, 0, true, 0.5f, true, 90, false, 0);
		assertTrue(drawn(bar).keySet().stream().anyMatch(x -> x.matches("2h 40m")));
		// no speed: no navigation cells
		OurJni.n_postLocation(30.0005, 122.05, false, 0, false, 0, true, 90, false, 0);
		assertFalse(drawn(bar).containsKey("XTE"));
	}

	static RulerActivity zoomedRuler(Activity from, int zoomIns) {
		RulerActivity r = SettingsTest.open(from, R.id.btnRuler, RulerActivity.class);
		// Each volume-up zooms in once; the chart view is then drawn once before any tap.
		for (int i = 0; i < zoomIns; i++)
			r.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		ShipActivityTest.drawn(r.findViewById(R.id.chartview));
		return r;
	}

	@Test
	public void rulerMeasuresEachTapUndoClearAndLeavingClearIt() {
		routes();
		RulerActivity r = zoomedRuler(TestApp.login(), 9);	// 3e7 / 512: 58.59375 m a pixel
		assertEquals(58593.75, OurJni.n_getScale(), 1e-6);
		ChartView cv = r.findViewById(R.id.chartview);
		int y = cv.getHeight() / 2;
		// All taps share one row at mid-height. The title reads leg length, total length and
		// bearing; the first point gives zeros.
		ShipActivityTest.tapAt(cv, 100, y);
		assertEquals("0, 0, 0", title(r));
		ShipActivityTest.tapAt(cv, 110, y);
		// 10 px × 58.59375 m is 585.9 m eastward, bearing 90.
		assertEquals("585.9m, 585.9m, 90", title(r));
		ShipActivityTest.tapAt(cv, 140, y);
		// 30 more px is 1757.8 m, shown as 0.9 nautical miles for the leg; 40 px, 2343.75 m, is
		// 1.3 in total.
		assertEquals("0.9M, 1.3M, 90", title(r));
		ShipActivityTest.tapAt(cv, 140, y + 10);
		// 10 px down is southward, bearing 180: a 585.9 m leg, and 50 px (2929.7 m) is 1.6M in
		// total.
		assertEquals("585.9m, 1.6M, 180", title(r));
		// Undo drops only the last point. Clear drops all of them and leaves no native ruler info,
		// and undo on an empty ruler changes nothing.
		r.findViewById(R.id.btnUndo).performClick();
		assertEquals("0.9M, 1.3M, 90", title(r));
		r.findViewById(R.id.btnClear).performClick();
		assertEquals("0, 0, 0", title(r));
		assertNull(OurJni.n_getRulerInfo());
		r.findViewById(R.id.btnUndo).performClick();
		assertEquals("0, 0, 0", title(r));

		ShipActivityTest.tapAt(cv, 100, y);
		// Leaving through the back button clears the ruler too.
		r.findViewById(R.id.btnBack).performClick();
		assertTrue(r.isFinishing());
		assertNull(OurJni.n_getRulerInfo());

		// from the route screen; the Back key clears too
		r = zoomedRuler(routeScreen(TestApp.login()), 0);
		cv = r.findViewById(R.id.chartview);
		ShipActivityTest.tapAt(cv, 100, y);
		ShipActivityTest.tapAt(cv, 100, y - 17);
		// 17 px at 58.59375 m a pixel is 996.1 m northward, bearing 0, so the earlier zoom is
		// still in force. The next 18 px (1054.7 m) is 0.6M, and 35 px (2050.8 m) is 1.1M in
		// total.
		assertEquals("996.1m, 996.1m, 0", title(r));
		ShipActivityTest.tapAt(cv, 100, y - 35);
		assertEquals("0.6M, 1.1M, 0", title(r));
		r.onBackPressed();
		assertTrue(r.isFinishing());
		assertNull(OurJni.n_getRulerInfo());
	}

	@Test
	public void routeRowsAndColoursFollowTheSelectionAndScheme() {
		routes();
		// Scheme 1, set natively, reaches the adapter's cs. The loop then sets cs by hand to check
		// all three schemes.
		OurJni.n_setColorScheme(1);
		RouteActivity a = routeScreen(TestApp.login());
		assertEquals(1, a.rtsAdapter.cs);
		pick(a, 1);
		int[][] back = { { Color.argb(221, 51, 153, 255), Color.WHITE, Color.BLACK }, { Color.argb(221, 25, 70, 128), Color.GRAY, Color.GRAY },
				{ Color.argb(221, 10, 30, 60), Color.DKGRAY, Color.GRAY } };
		for (int cs = 0; cs < 3; cs++) {
			a.rtsAdapter.cs = cs;
			TextView sel = (TextView)a.rtsAdapter.getView(1, null, list(a));
			assertEquals(back[cs][0], ((android.graphics.drawable.ColorDrawable)sel.getBackground()).getColor());
			assertEquals(back[cs][1], sel.getCurrentTextColor());
			// Row 0 (无航线) keeps the same translucent grey back and orange text in every scheme.
			// Only the selected row and the other rows take the scheme's colours.
			assertEquals(Color.argb(48, 128, 128, 128), a.rtsAdapter.getBackColor(0));
			assertEquals(Color.rgb(255, 97, 3), a.rtsAdapter.getTextColor(0));
			assertEquals(back[cs][2], a.rtsAdapter.getTextColor(2));
		}
		// Positions out of range give null items, and a null routes list counts as zero rows.
		assertNull(a.rtsAdapter.getItem(3));
		assertNull(a.rtsAdapter.getItem(-1));
		a.rtsAdapter.routes = null;
		assertEquals(0, a.rtsAdapter.getCount());
	}
}
