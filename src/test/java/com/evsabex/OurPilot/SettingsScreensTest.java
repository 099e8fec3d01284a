/*
 * Exercises each settings sub-screen by tapping its rows, answering the dialogs they open and
 * checking three places a value lands. Those places are the row's text or on/off icon, the
 * argument the native shadow recorded for the matching setter, and what a freshly loaded OurConfig
 * reads from preferences. Navigation, dialog driving and reading state come from SettingsTest's
 * static helpers, and this class adds a switch-with-sync helper, a refusal check and a compact row
 * reader. Number rows are checked at the edge between accepted and refused input, list rows by
 * picked index, and the about screen through its clipboard, web view and debug toggle.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.evsabex.OurPilot.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings' sub-screens: own ship, other ships, alarm, display, chart and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/** Taps a switch row and answers the sync question that follows it. */
	static void toggle(android.app.Activity a, int row, boolean sync) {
		// Switch rows open a follow-up dialog; the positive button also applies the change to the
		// other kind of ship, and the negative button keeps it local.
		AlertDialog d = tap(a, row);
		d.getButton(sync ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Enters a value the screen refuses: its toast shows and the saved value stays. */
	static void refused(android.app.Activity a, int row, String text, String toast, String key) {
		// The raw stored object is compared, so a refusal must leave both the value and its
		// presence unchanged: a missing key must stay missing.
		Object before = prefs().getAll().get(key);
		// Resetting first makes sure the toast compared below comes from this entry and not from
		// an earlier one.
		ShadowToast.reset();
		enter(a, row, text);
		assertEquals(text, toast, toast());
		assertEquals(text, before, prefs().getAll().get(key));
	}

	/** What the rows show: switches as on/off, the other rows' text. */
	static String shown(android.app.Activity a, int... ids) {
		StringBuilder b = new StringBuilder();
		// ImageView rows are read through on(), which also asserts the icon is one of the two
		// switch drawables; other rows are read as text, joined by single spaces.
		for (int id : ids)
			b.append(b.length() > 0 ? " " : "").append(a.findViewById(id) instanceof android.widget.ImageView ? on(a, id) ? "on" : "off" : text(a, id));
		return b.toString();
	}

	static String list(Object... values) { return java.util.Arrays.toString(values); }

	@Test
	public void ownShipScreenSavesSendsShowsAndRestoresEverySetting() {
		// Length is stored in tenths of a metre, so 3000 shows as 300 metres once the config is
		// reloaded.
		prefs().edit().putInt("Length", 3000).commit();
		OurApp.config().load();
		OwnShipActivity o = screen(R.id.llOwnShip, OwnShipActivity.class);
		assertEquals("300米", text(o, R.id.txtLength));
		o.findViewById(R.id.llManual).performClick();
		assertTrue(on(o, R.id.imgManual));
		assertEquals(true, sent("n_setOwnManual")[0]);
		enter(o, R.id.llLength, "120.5");
		enter(o, R.id.llWidth, "20");
		enter(o, R.id.llLeft, "10");
		enter(o, R.id.llTrail, "100.2");
		enter(o, R.id.llDraught, "8.5");
		// Entered metres reach the engine in tenths: 120.5 becomes 1205, 20 becomes 200, 10
		// becomes 100, 100.2 becomes 1002, and a draught of 8.5 becomes 85.
		assertArrayEquals(new int[] { 1205, 200, 100, 1002 }, OurJni.n_getOwnDim());
		assertEquals(85, OurJni.n_getOwnDraught());
		assertEquals("120.5米 20米 10米 100.2米 8.5厘米",
				shown(o, R.id.txtLength, R.id.txtWidth, R.id.txtLeft, R.id.txtTrail, R.id.txtDraught));

		toggle(o, R.id.llHeadLine, true);
		o.findViewById(R.id.llBeamLine).performClick();
		toggle(o, R.id.llVecLine, false);
		// List picks raise the same sync question as switches; accepting it here copies the vector
		// period to other ships, while declining after the record-time pick below leaves their
		// record time at 360.
		pick(o, R.id.llVECPER, 7);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		pick(o, R.id.llVECMRK, 2);
		toggle(o, R.id.llPastTrack, false);
		pick(o, R.id.llRecordTime, 8);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		o.findViewById(R.id.llFRM).performClick();
		pick(o, R.id.llFRMRadius, 4);
		o.findViewById(R.id.llOwnDockMode).performClick();
		o.findViewById(R.id.llSoundingAlert).performClick();
		enter(o, R.id.llSoundingDepth, "120");
		pick(o, R.id.llSoundingRange, 3);

		// Each row here was changed once from its default, so the expected string is the opposite
		// of the start state for switches and the picked entry for lists.
		assertEquals("off off off 60分钟 仅显示6分钟 off 3小时 on 1.5海里 off on 120厘米 500米",
				shown(o, R.id.imgHeadLine, R.id.imgBeamLine, R.id.imgVecLine, R.id.txtVECPER, R.id.txtVECMRK,
						R.id.imgPastTrack, R.id.txtRecordTime, R.id.imgFRM, R.id.txtFRMRadius, R.id.imgOwnDockMode,
						R.id.imgSoundingAlert, R.id.txtSoundingDepth, R.id.txtSoundingRange));

		// Times are sent in seconds: the 60-minute period goes as 3600 and 3 hours as 10800.
		assertArrayEquals(new Object[] { false, false, 3600, false, 10800 }, sent("n_setOwnShipDraw"));
		// head line and vector length were synced to other ships, vector line and track were not
		assertArrayEquals(new Object[] { false, true, 3600, true, 360 }, sent("n_setOtherShipDraw"));
		// The FRM radius picked at index 4 shows 1.5 but is sent as 15, in tenths; the sounding
		// depth and range are sent as floats.
		assertEquals(list(false, 2, true, 15, false, true, 120f, 500f), list(sent("n_setBeamLine")[0], sent("n_setVECMRK")[0],
				sent("n_setFRM")[0], sent("n_setFRM")[1], sent("n_setOwnDockMode")[0], sent("n_setOwnSoundingAlert")[0],
				sent("n_setOwnSoundingAlert")[1], sent("n_setOwnSoundingAlert")[2]));

		// The reloaded config must hold every value set above, including the other-ship values
		// that changed only through sync.
		OurConfig c = restart();
		ShipDraw w = c.ownShipDraw;
		assertEquals(list(true, 1205, 200, 100, 1002, 85, false, false, false, 3600, 2, false, 10800, true, 15, false, true, 120f, 500f),
				list(c.manual, c.length, c.width, c.left, c.trail, c.draught, w.headLine, c.beamLine, w.vecLine, w.VECPER, c.VECMRK,
						w.pastTrack, w.trackRecordTime, c.showFRM, c.frmRadius, c.ownDockMode, c.ownSoundingAlert,
						c.ownSoundingDepth, c.ownSoundingRange));
		assertEquals(list(false, 3600, 360), list(c.otherShipDraw.headLine, c.otherShipDraw.VECPER, c.otherShipDraw.trackRecordTime));
	}

	@Test
	public void ownShipNumbersNeedManualModeAndStayWithinTheirBounds() {
		// Without manual mode, the dimension rows open no dialog and only toast; tap returns null
		// because no dialog has been shown yet in this test.
		OwnShipActivity o = screen(R.id.llOwnShip, OwnShipActivity.class);
		for (int row : new int[] { R.id.llLength, R.id.llWidth, R.id.llLeft, R.id.llTrail, R.id.llDraught }) {
			ShadowToast.reset();
			assertNull(tap(o, row));
			assertEquals("请先启用手动设置", toast());
		}
		o.findViewById(R.id.llManual).performClick();
		// The last item of each rule is the stored value of the highest accepted entry in tenths;
		// for example 1021.9 metres is saved as 10219.
		Object[][] rules = { // row, highest accepted, lowest refused, toast, key
				{ R.id.llLength, "1021.9", "1022", "输入船长非法", "Length", 10219 },
				{ R.id.llWidth, "125.9", "126", "输入船宽非法", "Width", 1259 },
				{ R.id.llLeft, "62.9", "63", "输入左舷距非法", "Left", 629 },
				{ R.id.llTrail, "510.9", "511", "输入船尾距非法", "Trail", 5109 },
				{ R.id.llDraught, "2549", "2550", "输入吃水非法", "Draught", 25490 } };
		for (Object[] r : rules) {
			int row = (Integer)r[0];
			enter(o, row, (String)r[1]);
			assertEquals((String)r[4], (int)(Integer)r[5], prefs().getInt((String)r[4], -1));
			refused(o, row, (String)r[2], (String)r[3], (String)r[4]);
			// An entry with two dots is refused with the same toast as one out of range.
			refused(o, row, "1..2", (String)r[3], (String)r[4]);
		}
		assertArrayEquals(new int[] { 10219, 1259, 629, 5109 }, OurJni.n_getOwnDim());
		assertEquals(25490, OurJni.n_getOwnDraught());
		// The draught is stored as 25490 tenths but shown as the entered 2549.
		assertEquals("2549厘米", text(o, R.id.txtDraught));
		// an empty field clears the value
		enter(o, R.id.llLength, "");
		assertEquals(0, OurJni.n_getOwnDim()[0]);
		assertEquals("0米", text(o, R.id.txtLength));
		assertEquals(0, restart().length);
		// the sounding depth has no bounds: empty stores 0
		enter(o, R.id.llSoundingDepth, "");
		assertEquals(0f, (Float)sent("n_setOwnSoundingAlert")[1], 0);
		assertEquals(0f, restart().ownSoundingDepth, 0);
	}

	@Test
	public void otherShipScreenSavesSendsShowsAndRestoresEverySetting() {
		OtherShipActivity s = screen(R.id.llOtherShip, OtherShipActivity.class);
		// With nothing stored, the lost-target time starts at 20 minutes.
		assertEquals("20分钟", text(s, R.id.txtLostTime));
		toggle(s, R.id.llHeadLine, true);
		s.findViewById(R.id.llShowLabel).performClick();
		toggle(s, R.id.llVecLine, false);
		pick(s, R.id.llVECPER, 4);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		toggle(s, R.id.llPastTrack, false);
		pick(s, R.id.llRecordTime, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pick(s, R.id.llLostTime, 3);
		s.findViewById(R.id.llAisDockMode).performClick();
		s.findViewById(R.id.llSoundingAlert).performClick();
		enter(s, R.id.llSoundingDepth, "150.5");
		pick(s, R.id.llSoundingRange, 0);

		assertEquals("off off off 10分钟 off 20分钟 60分钟 off on 150.5厘米 50米",
				shown(s, R.id.imgHeadLine, R.id.imgShowLabel, R.id.imgVecLine, R.id.txtVECPER, R.id.imgPastTrack,
						R.id.txtRecordTime, R.id.txtLostTime, R.id.imgAisDockMode, R.id.imgSoundingAlert,
						R.id.txtSoundingDepth, R.id.txtSoundingRange));

		// The other-ship times go out in seconds: 10 minutes as 600 and 20 minutes as 1200. The
		// synced period reaches the own ship as 600, and the declined record time leaves the own
		// ship at 360.
		assertArrayEquals(new Object[] { false, false, 600, false, 1200 }, sent("n_setOtherShipDraw"));
		assertArrayEquals(new Object[] { false, true, 600, true, 360 }, sent("n_setOwnShipDraw"));
		// Turning the label switch off sends label type 0, and lost time index 3 is sent as 3600
		// seconds.
		assertEquals(list(0, 3600, false, true, 150.5f, 50f), list(sent("n_setLabelType")[0], sent("n_setDeleteTime")[0],
				sent("n_setAisDockMode")[0], sent("n_setAisSoundingAlert")[0], sent("n_setAisSoundingAlert")[1], sent("n_setAisSoundingAlert")[2]));

		OurConfig c = restart();
		ShipDraw w = c.otherShipDraw;
		assertEquals(list(false, 0, false, 600, false, 1200, 3600, false, true, 150.5f, 50f),
				list(w.headLine, c.labelType, w.vecLine, w.VECPER, w.pastTrack, w.trackRecordTime, c.deleteTime,
						c.aisDockMode, c.aisSoundingAlert, c.aisSoundingDepth, c.aisSoundingRange));
		assertEquals(list(false, 600, 360), list(c.ownShipDraw.headLine, c.ownShipDraw.VECPER, c.ownShipDraw.trackRecordTime));
	}

	@Test
	public void otherShipDepthTakesAnyNumberAndListsKeepAnUnlistedValue() {
		// 300 seconds is not an entry of the list; confirming the dialog without a pick keeps it,
		// so it shows as 5 minutes and stays stored as 300.
		prefs().edit().putInt("DeleteTime", 300).commit();
		OurApp.config().load();
		OtherShipActivity s = screen(R.id.llOtherShip, OtherShipActivity.class);
		assertEquals("5分钟", text(s, R.id.txtLostTime));
		ok(tap(s, R.id.llLostTime));
		assertEquals("5分钟", text(s, R.id.txtLostTime));
		assertEquals(300, restart().deleteTime);
		// Each pass first sets 12 so that the drop to 0 is visible; an empty entry and a lone dot
		// both count as 0 for this depth.
		for (String in : new String[] { "", "." }) {
			enter(s, R.id.llSoundingDepth, "12");
			enter(s, R.id.llSoundingDepth, in);
			assertEquals(in, "0厘米", text(s, R.id.txtSoundingDepth));
			assertEquals(0f, (Float)sent("n_setAisSoundingAlert")[1], 0);
			assertEquals(0f, restart().aisSoundingDepth, 0);
		}
	}

	@Test
	public void alarmScreenSavesSendsShowsAndRestoresSwitchesAndLimits() {
		AlarmActivity a = screen(R.id.llAlarm, AlarmActivity.class);
		a.findViewById(R.id.llCheckDeviation).performClick();
		a.findViewById(R.id.llCheckCollision).performClick();
		enter(a, R.id.llXTD, "250.5");
		enter(a, R.id.llDCPA, "1000");
		enter(a, R.id.llTCPA, "12");
		assertEquals("off off 250.5米 1000米 12分钟",
				shown(a, R.id.imgCheckDeviation, R.id.imgCheckCollision, R.id.txtXTD, R.id.txtDCPA, R.id.txtTCPA));
		// TCPA is typed in minutes but sent and stored in seconds, so 12 becomes 720.
		assertArrayEquals(new Object[] { false, false, 250.5f, 1000f, 720 }, sent("n_setAlarm"));
		OurConfig c = restart();
		assertEquals(list(false, false, 250.5f, 1000f, 720), list(c.checkDeviation, c.checkCollision, c.maxXTD, c.DCPA, c.TCPA));
	}

	@Test
	public void alarmLimitsMustBePositiveAndTcpaHasTwoDigits() {
		AlarmActivity a = screen(R.id.llAlarm, AlarmActivity.class);
		String[][] rules = { { "" + R.id.llXTD, "输入偏航距非法", "MaxXTD" }, { "" + R.id.llDCPA, "输入DCPA非法", "DCPA" },
				{ "" + R.id.llTCPA, "输入TCPA非法", "TCPA" } };
		// Empty, zero and a lone dot are refused for all three limits, so the defaults of 100, 800
		// and 600 seconds remain.
		for (String[] r : rules)
			for (String in : new String[] { "", "0", "." })
				refused(a, Integer.parseInt(r[0]), in, r[1], r[2]);
		assertArrayEquals(new Object[] { true, true, 100f, 800f, 600 }, sent("n_setAlarm"));
		assertEquals("100米 800米 10分钟", shown(a, R.id.txtXTD, R.id.txtDCPA, R.id.txtTCPA));
		enter(a, R.id.llXTD, "0.1");
		// One minute saves as 60 seconds; the TCPA field takes only two characters, so typing 100
		// leaves 10, which is shown as 10 minutes and sent as 600.
		enter(a, R.id.llTCPA, "1");
		assertEquals(60, restart().TCPA);
		enter(a, R.id.llTCPA, "100");
		assertEquals("10分钟", text(a, R.id.txtTCPA));
		assertArrayEquals(new Object[] { true, true, 0.1f, 800f, 600 }, sent("n_setAlarm"));
	}

	/**
	 * Converts a diagonal in inches to millimetres per pixel over the display's pixel diagonal; 5
	 * inches is 127 mm divided by hypot(width, height).
	 */
	static float mmPerPixel(float inches) {
		DisplayMetrics dm = OurApp.app().getResources().getDisplayMetrics();
		return inches * 25.4f / (float)Math.hypot(dm.widthPixels, dm.heightPixels);
	}

	@Test
	public void displayScreenSetsScalesAndScreenSizeForTheEngine() {
		// a size saved before this start is shown
		prefs().edit().putFloat("ScreenSize", 7f).commit();
		OurApp.config().load();
		DisplaySettingsActivity d = screen(R.id.llDisplaySetting, DisplaySettingsActivity.class);
		assertEquals("7英寸", text(d, R.id.txtScreenSize));
		enter(d, R.id.llSymbolScale, "1.25");
		enter(d, R.id.llFontScale, "0.8");
		enter(d, R.id.llScreenSize, "5");
		assertEquals("1.25 0.8 5英寸", shown(d, R.id.txtSymbolScale, R.id.txtFontScale, R.id.txtScreenSize));
		assertEquals(list(1.25f, 0.8f), list(sent("n_setSymbolScale")[0], sent("n_setFontScale")[0]));
		// The screen size reaches the engine only as millimetres per pixel, computed as in
		// mmPerPixel here, and the live config caches the same figure.
		assertEquals(mmPerPixel(5), ShadowOurJni.mmpp, 1e-6);
		assertEquals(mmPerPixel(5), OurApp.config().mmPerPixel, 1e-6);
		OurConfig c = restart();
		assertEquals(list(1.25f, 0.8f), list(c.symbolScale, c.fontScale));
		assertEquals(5f, c.screenSize, 1e-4);
		assertEquals(mmPerPixel(5), c.mmPerPixel, 1e-6);
	}

	@Test
	public void displayValuesOutsideTheirRangesAreRefused() {
		DisplaySettingsActivity d = screen(R.id.llDisplaySetting, DisplaySettingsActivity.class);
		// Each rule holds the row, toast and key, then values just below and just above the range,
		// then the lower and upper bounds, which are both accepted.
		Object[][] rules = { { R.id.llSymbolScale, "输入符号比例非法", "SymbolScale", "0.09", "5.01", "0.1", "5" },
				{ R.id.llFontScale, "输入文字比例非法", "FontScale", "0.09", "5.01", "0.1", "5" },
				{ R.id.llScreenSize, "输入屏幕尺寸非法", "ScreenSize", "0.99", "101", "1", "100" } };
		for (Object[] r : rules) {
			int row = (Integer)r[0];
			for (String in : new String[] { "", ".", (String)r[3], (String)r[4] })
				refused(d, row, in, (String)r[1], (String)r[2]);
			enter(d, row, (String)r[5]);
			// The lower bound is checked in preferences before the upper bound overwrites it, so
			// each row ends at its maximum.
			assertEquals(Float.parseFloat((String)r[5]), prefs().getFloat((String)r[2], 0), 1e-4);
			enter(d, row, (String)r[6]);
		}
		assertEquals(5f, (Float)sent("n_setSymbolScale")[0], 0);
		assertEquals(5f, restart().fontScale, 0);
		// 100 inches is accepted, but a size the engine cannot use falls back to the display's own
		OurConfig c = OurApp.config();
		// The check only requires the engine and the config to agree within 0.01 to 0.8, since the
		// fallback figure depends on the display's metrics; the typed size is still the one stored
		// and shown.
		assertTrue(ShadowOurJni.mmpp == c.mmPerPixel && c.mmPerPixel >= 0.01f && c.mmPerPixel <= 0.8f);
		assertEquals(OurUtils.formatDblDot1(prefs().getFloat("ScreenSize", 0)) + "英寸", text(d, R.id.txtScreenSize));
	}

	@Test
	public void chartScreenSavesSendsShowsAndRestoresEverySetting() {
		ChartSettingsActivity s = screen(R.id.llChartSetting, ChartSettingsActivity.class);
		pick(s, R.id.llMapType, 2);
		s.findViewById(R.id.llTwoShades).performClick();
		enter(s, R.id.llShallowContour, "3");
		enter(s, R.id.llSafetyContour, "10.5");
		enter(s, R.id.llDeepContour, "30");
		for (int row : new int[] { R.id.llSimplified, R.id.llSymbolized, R.id.llImportantText, R.id.llOtherText,
				R.id.llLightDescs, R.id.llBorder, R.id.llNotice, R.id.llDepthUseRed })
			s.findViewById(row).performClick();

		assertEquals("卫星影像 on 3米 10.5米 30米 off off off off off off off on",
				shown(s, R.id.txtMapType, R.id.imgTwoShades, R.id.txtShallowContour, R.id.txtSafetyContour, R.id.txtDeepContour,
						R.id.imgSimplified, R.id.imgSymbolized, R.id.imgImportantText, R.id.imgOtherText, R.id.imgLightDescs,
						R.id.imgBorder, R.id.imgNotice, R.id.imgDepthUseRed));

		assertArrayEquals(new Object[] { 2, true }, sent("n_setMapType"));
		// The depths are sent as the two-shades flag, then safety, shallow, safety and deep, so
		// the safety contour appears twice.
		assertArrayEquals(new Object[] { true, 10.5f, 3f, 10.5f, 30f }, sent("n_setChartDepth"));
		// The text switches are sent as they are stored, while border and notice are sent as hide
		// flags, so switching them off gives true.
		assertEquals(list(false, false, false, false, false, true, true, true), list(sent("n_setChartSimple")[0], sent("n_setChartSimple")[1],
				sent("n_setChartText")[0], sent("n_setChartText")[1], sent("n_setChartText")[2], sent("n_setBorderHide")[0],
				OurJni.n_isNoticeHide(), sent("n_setDepthUseRed")[0]));

		OurConfig c = restart();
		assertEquals(2, c.mapType);
		// Loading the config resends the stored map type with false as its second argument,
		// whereas a pick on the screen sent true.
		assertArrayEquals(new Object[] { 2, false }, sent("n_setMapType"));
		assertEquals(list(true, 3f, 10.5f, 30f, true), list(c.twoShades, c.shallowContour, c.safetyContour, c.deepContour, c.depthUseRed));
		// All these switches start on, since one tap each leaves every one of them off.
		assertFalse(c.simplified || c.symbolized || c.importantText || c.otherText || c.lightDescs || c.showBorder || c.showNotice);
	}

	@Test
	public void chartContoursMustBePositive() {
		ChartSettingsActivity s = screen(R.id.llChartSetting, ChartSettingsActivity.class);
		Object[][] rules = { { R.id.llShallowContour, "输入浅水等深线非法", "ShallowContour" },
				{ R.id.llSafetyContour, "输入安全等深线非法", "SafetyContour" }, { R.id.llDeepContour, "输入深水等深线非法", "DeepContour" } };
		for (Object[] r : rules)
			for (String in : new String[] { "", "0", "." })
				refused(s, (Integer)r[0], in, (String)r[1], (String)r[2]);
		// After every refusal the defaults remain: two shades off, shallow 5, safety 8 and deep
		// 20.
		assertArrayEquals(new Object[] { false, 8f, 5f, 8f, 20f }, sent("n_setChartDepth"));
		assertEquals("5米 8米 20米", shown(s, R.id.txtShallowContour, R.id.txtSafetyContour, R.id.txtDeepContour));
		// Any positive contour is accepted, however small.
		enter(s, R.id.llShallowContour, "0.01");
		assertEquals(0.01f, restart().shallowContour, 0);
		assertArrayEquals(new Object[] { false, 8f, 0.01f, 8f, 20f }, sent("n_setChartDepth"));
	}

	@Test
	public void aboutScreenShowsVersionPermitAgreementAndDebugText() throws Exception {
		AboutActivity a = screen(R.id.llAbout, AboutActivity.class);
		// The version row joins the build's version name and the native SDK version with a dot.
		assertEquals(BuildConfig.VERSION_NAME + "." + OurJni.n_getSDKVersion(), text(a, R.id.txtVersion));
		assertEquals("S-63用户许可：\n" + OurJni.n_getS63UserPermit(), text(a, R.id.txtS63));
		// Tapping the permit copies it to the clipboard and toasts a notice followed by the cell
		// info.
		a.findViewById(R.id.txtS63).performClick();
		assertEquals("S-63用户许可已复制到剪贴板\n" + OurJni.n_getS63CellsInfo(), toast());
		ClipboardManager cb = (ClipboardManager)a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals(OurJni.n_getS63UserPermit(), cb.getPrimaryClip().getItemAt(0).getText().toString());

		String url = "file:///android_asset/agreement.html";
		ShadowWebView web = shadowOf((WebView)a.findViewById(R.id.webView));
		// The agreement loads from the app's assets, and the asset itself must exist and begin as
		// an HTML document.
		assertEquals(url, web.getLastLoadedUrl());
		try (java.io.InputStream in = a.getAssets().open("agreement.html")) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("<!DOCTYPE html>"));
		}

		OurButton debug = a.findViewById(R.id.btnDebug);
		assertEquals("调试", debug.getText());
		// Each tap flips the label and switches between the plain-text debug output, loaded
		// through loadDataWithBaseURL, and the agreement URL.
		debug.performClick();
		assertEquals("协议", debug.getText());
		assertEquals(OurJni.n_getLuaDebug(), web.getLastLoadDataWithBaseURL().data);
		assertEquals("text/plain", web.getLastLoadDataWithBaseURL().mimeType);
		((WebView)a.findViewById(R.id.webView)).loadUrl("about:blank");
		debug.performClick();
		assertEquals("调试", debug.getText());
		assertEquals(url, web.getLastLoadedUrl());

		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
	}
}
