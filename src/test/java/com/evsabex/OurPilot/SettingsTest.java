/*
 * Tests the main settings screen and holds the helpers that the sub-screen tests import
 * statically. The helpers log in, open screens by clicking rows and building the started activity,
 * drive Robolectric alert dialogs, and read row text and switch icons. They also read back
 * preferences, a freshly loaded OurConfig and the native shadow's last recorded arguments. Every
 * click or dialog answer that posts work is followed by draining the main looper, so assertions
 * see settled state. The tests cover the position device rows, the Wi-Fi screen, refusals while
 * boarded, switches, chart download and data actions, leaving the workspace, replay, and history
 * file import and export.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	// ---- helpers shared by the settings screens' tests ----
	static void idle() { shadowOf(getMainLooper()).idle(); }

	/**
	 * Clicks the row, then TestApp.next builds the activity that the click started and checks its
	 * class.
	 */
	static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
		from.findViewById(row).performClick();
		return TestApp.next(from, cls);
	}

	/** Logs in and opens Settings from the chart toolbar. */
	static SettingsActivity settings() { return open(TestApp.login(), R.id.btnSettings, SettingsActivity.class); }

	static <T extends Activity> T screen(int row, Class<T> cls) { return open(settings(), row, cls); }

	/**
	 * If the tap opens no dialog, this returns whatever was latest before, which is null when no
	 * dialog has been shown in the test.
	 */
	static AlertDialog tap(Activity a, int row) {
		a.findViewById(row).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps a row, types into its number dialog and confirms. */
	static void enter(Activity a, int row, String text) {
		AlertDialog d = tap(a, row);
		((EditText)d.findViewById(R.id.edtVal)).setText(text);
		ok(d);
	}

	/** Taps a row, picks an entry of its list dialog and confirms. */
	static void pick(Activity a, int row, int index) {
		AlertDialog d = tap(a, row);
		// clickOnItem only selects the entry; the choice applies once the positive button is
		// pressed.
		shadowOf(d).clickOnItem(index);
		ok(d);
	}

	/**
	 * Idling first lets posted toasts appear; the result is null when no toast has been shown
	 * since the last reset.
	 */
	static String toast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity a, int id) { return ((TextView)a.findViewById(id)).getText().toString(); }

	/**
	 * Identifies a drawable by the resource it was created from, which is how selected/unselected
	 * and on/off icons are told apart.
	 */
	static int icon(Activity a, int id) {
		return shadowOf(((ImageView)a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static boolean on(Activity a, int id) {
		int r = icon(a, id);
		assertTrue(r == R.drawable.setting_btn_on || r == R.drawable.setting_btn_off);
		return r == R.drawable.setting_btn_on;
	}

	static SharedPreferences prefs() { return OurApp.app().getSharedPreferences("CONFIG", 0); }

	/** What the next start reads back. */
	static OurConfig restart() {
		// A separate config loaded from preferences, apart from the app's live one, so it shows
		// only what was actually saved.
		OurConfig c = new OurConfig();
		c.load();
		return c;
	}

	static Object[] sent(String nativeName) { return ShadowOurJni.getSetting(nativeName); }

	/** Boards an AIS target, as the ship screen does. */
	static void board() {
		assertTrue(ShadowOurJni.feedAIS(412000001L, "HAI XUN", 31, 122, 8, 90, 90, 100, 20, 6, System.currentTimeMillis()));
		OurJni.n_selectAISByMMSI(412000001L);
		// Boarding returns 0 here; after it, device, replay and manual-mode changes are refused.
		assertEquals(0, OurJni.n_setBoardShip(true, false));
	}

	/** The chart screen comes to the front again. */
	static void resume(Activity chart) {
		// Pausing and then resuming the chart screen runs its resume-time updates, which is when
		// Wi-Fi and AIS changes reach the engine in the tests below.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(chart);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(chart);
		idle();
	}

	// ---- tests ----

	@Test
	public void showsDeviceSwitchesDownModeAndSpaceAfterARestart() {
		// Device 4 is the one ticked at imgTLoc, the empty Bluetooth name makes the row show the
		// stored address instead, and DownMode 2 shows the all entry.
		prefs().edit().putInt("PosDev", 4).putString("WifiHost", "127.0.0.1").putInt("WifiPort", 10110)
				.putString("BtPlugAddr", "00:11:22:33:44:55").putString("BtPlugName", "")
				.putBoolean("CurveVecLine", true).putBoolean("AisEnabled", false).putInt("DownMode", 2).commit();
		OurApp.config().load();
		ShadowOurJni.feedSpaceName("东海引航");
		shadowOf(OurApp.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		SettingsActivity s = settings();
		assertEquals(R.drawable.selected, icon(s, R.id.imgTLoc));
		for (int id : new int[] { R.id.imgDeviceNone, R.id.imgIGps, R.id.imgBtPlug, R.id.imgWifiPlug })
			assertEquals(R.drawable.unselected, icon(s, id));
		assertEquals("127.0.0.1 : 10110", text(s, R.id.txtWifiPlug));
		assertEquals("00:11:22:33:44:55", text(s, R.id.txtBtPlug));
		assertTrue(on(s, R.id.imgCurveVecLine));
		assertFalse(on(s, R.id.imgDeadReckoning));
		assertFalse(on(s, R.id.imgAISEnabled));
		assertEquals("全部", text(s, R.id.txtDownMode));
		assertEquals("东海引航", text(s, R.id.txtSpaceName));
		assertEquals(View.VISIBLE, s.findViewById(R.id.llOwnDevice).getVisibility());
	}

	@Test
	public void deviceRowsClearOwnShipSaveTheDeviceAndMoveTheTick() {
		SettingsActivity s = settings();
		// Each entry holds the row, its tick icon and the device number saved: 1, 4 and 0.
		int[][] rows = { { R.id.llIGps, R.id.imgIGps, 1 }, { R.id.llTLoc, R.id.imgTLoc, 4 }, { R.id.llDeviceNone, R.id.imgDeviceNone, 0 } };
		for (int[] r : rows) {
			// A position is posted before each click so the clearing of own ship can be seen, with
			// the first info field dropping to -1.
			OurJni.n_postLocation(31, 122, false, 0, true, 5, true, 90, false, 0);
			assertNotEquals(-1, OurJni.n_getOwnShipInfo()[0]);
			s.findViewById(r[0]).performClick();
			assertEquals(-1, OurJni.n_getOwnShipInfo()[0]);
			assertEquals(R.drawable.selected, icon(s, r[1]));
			assertEquals(r[2], prefs().getInt("PosDev", -1));
			assertEquals(r[2], restart().posDev);
		}
		s.findViewById(R.id.llBtPlug).performClick();
		ShadowActivity.IntentForResult bt = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(BluetoothActivity.class.getName(), bt.intent.getComponent().getClassName());
		// The Bluetooth row starts its picker for a result and already saves device 2 before any
		// answer; even a cancelled result leaves the Bluetooth tick on.
		assertEquals(2, prefs().getInt("PosDev", -1));
		shadowOf(s).receiveResult(bt.intent, Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.selected, icon(s, R.id.imgBtPlug));
		assertEquals(R.drawable.unselected, icon(s, R.id.imgDeviceNone));
	}

	@Test
	public void wifiRowOpensItsScreenWhichSavesHostAndClampedPort() {
		MainActivity m = TestApp.login();
		SettingsActivity s = open(m, R.id.btnSettings, SettingsActivity.class);
		s.findViewById(R.id.llWifiPlug).performClick();
		// Peeking keeps the intent queued so TestApp.next can still build the Wi-Fi screen, while
		// req is kept for returning the result.
		Intent req = shadowOf(s).peekNextStartedActivityForResult().intent;
		WifiPlugActivity w = TestApp.next(s, WifiPlugActivity.class);
		assertEquals("192.168.2.1", ((EditText)w.findViewById(R.id.edtHost)).getText().toString());
		assertEquals("8888", ((EditText)w.findViewById(R.id.edtPort)).getText().toString());
		((EditText)w.findViewById(R.id.edtHost)).setText("127.0.0.1");
		((EditText)w.findViewById(R.id.edtPort)).setText("70000");
		w.findViewById(R.id.btnSave).performClick();
		// A port above 65535 is clamped, so 70000 is saved and redisplayed as 65535.
		assertEquals("65535", ((EditText)w.findViewById(R.id.edtPort)).getText().toString());
		assertTrue(w.isFinishing());
		shadowOf(s).receiveResult(req, Activity.RESULT_CANCELED, null);
		assertEquals("127.0.0.1 : 65535", text(s, R.id.txtWifiPlug));
		assertEquals(R.drawable.selected, icon(s, R.id.imgWifiPlug));
		OurConfig c = restart();
		// Saving the Wi-Fi screen also selects device 3.
		assertEquals(3, c.posDev);
		assertEquals("127.0.0.1", c.wifiHost);
		assertEquals(65535, c.wifiPort);
		s.finish();
		resume(m);
		// The engine gets the host and port only once the chart screen resumes, not when the Wi-Fi
		// screen saves.
		assertEquals("127.0.0.1", ShadowOurJni.wifi.host);
		assertEquals(65535, ShadowOurJni.wifi.port);

		w = open(settings(), R.id.llWifiPlug, WifiPlugActivity.class);
		((EditText)w.findViewById(R.id.edtPort)).setText("x1");
		w.findViewById(R.id.btnSave).performClick();
		// A non-numeric port is saved as 0.
		assertEquals(0, prefs().getInt("WifiPort", -1));
	}

	@Test
	public void boardedShipRefusesDeviceChangeManualModeAndReplay() {
		SettingsActivity s = settings();
		board();
		s.findViewById(R.id.llIGps).performClick();
		// While boarded, a device change only toasts: the tick stays on none and no screen opens,
		// and replay and manual mode are refused with the same toast.
		assertEquals("请先退出虚拟登船", toast());
		assertEquals(R.drawable.selected, icon(s, R.id.imgDeviceNone));
		ShadowToast.reset();
		s.findViewById(R.id.llWifiPlug).performClick();
		assertEquals("请先退出虚拟登船", toast());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertEquals(0, restart().posDev);
		ShadowToast.reset();
		s.findViewById(R.id.llReplay).performClick();
		assertEquals("请先退出虚拟登船", toast());
		assertFalse(OurApp.config().replayMode);
		assertFalse(s.isFinishing());
		OwnShipActivity o = open(s, R.id.llOwnShip, OwnShipActivity.class);
		ShadowToast.reset();
		o.findViewById(R.id.llManual).performClick();
		assertEquals("请先退出虚拟登船", toast());
		assertFalse(restart().manual);
		// The engine's last manual flag stays false because the refused tap sends nothing new.
		assertEquals(false, sent("n_setOwnManual")[0]);
	}

	@Test
	public void switchesSaveReachTheEngineAndClearAisDropsTargets() {
		MainActivity m = TestApp.login();
		SettingsActivity s = open(m, R.id.btnSettings, SettingsActivity.class);
		s.findViewById(R.id.llCurveVecLine).performClick();
		s.findViewById(R.id.llDeadReckoning).performClick();
		assertTrue(on(s, R.id.imgCurveVecLine));
		assertTrue(on(s, R.id.imgDeadReckoning));
		assertEquals(true, sent("n_setCurveVecLine")[0]);
		assertEquals(true, sent("n_setDeadReckoning")[0]);
		assertTrue(restart().curveVecLine);
		assertTrue(restart().deadReckoning);

		assertTrue(ShadowOurJni.feedAIS(412000002L, "A", 31, 122, 0, 0, 0, 50, 10, 3, System.currentTimeMillis()));
		s.findViewById(R.id.llClearAis).performClick();
		// Clear AIS drops the fed target, so the second field of client state 1 goes to 0.
		assertEquals(0, OurJni.n_getClientState(1)[1]);

		s.findViewById(R.id.llAisEnabled).performClick();
		assertFalse(on(s, R.id.imgAISEnabled));
		assertFalse(restart().aisEnabled);
		s.finish();
		resume(m);
		// After AIS is switched off and the chart screen resumes, the first field of client state
		// 1 reads -1.
		assertEquals(-1, OurJni.n_getClientState(1)[0]);
	}

	@Test
	public void chartDownloadModeIsChosenFromAList() {
		SettingsActivity s = settings();
		// Index 1 of the download list shows the region entry and is sent and stored as 1.
		pick(s, R.id.llChartDown, 1);
		assertEquals("区域", text(s, R.id.txtDownMode));
		assertEquals(1, sent("n_setDownMode")[0]);
		assertEquals(1, restart().downMode);
	}

	@Test
	public void dataUpdateAndChartDownloadAnswersToast() {
		SettingsActivity s = settings();
		s.findViewById(R.id.llDataUpdate).performClick();
		assertEquals("已经是最新数据", toast());
		ShadowOurJni.feedRoute("R1", 31, 122, 31.1, 122.1);
		// The already-latest toast shows when nothing changed; once a route is fed, the same row
		// reports changes to download.
		s.findViewById(R.id.llDataUpdate).performClick();
		assertEquals("数据有变动，会根据需要自动下载", toast());
		// Progress toasts show done/total, and equal counts report completion instead.
		JniCB.onChartDownload(3, 10);
		assertEquals("正在下载海图：3/10", toast());
		JniCB.onChartDownload(10, 10);
		assertEquals("海图下载完成", toast());
	}

	@Test
	public void resetDataAsksFirstThenDropsDataButKeepsSettings() {
		SettingsActivity s = settings();
		ShadowOurJni.feedRoute("R1", 31, 122, 31.1, 122.1);
		AlertDialog d = tap(s, R.id.llDataReset);
		// Declining keeps the route; accepting drops all routes but keeps settings, since the
		// alarm setting is still recorded, and the screen stays open.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, OurJni.n_getRoutes().length);
		ok(tap(s, R.id.llDataReset));
		assertEquals(0, OurJni.n_getRoutes().length);
		assertNotNull(sent("n_setAlarm"));
		assertFalse(s.isFinishing());
	}

	@Test
	public void changeWorkspaceAndLogoutCloseEveryScreenAndOpenLogin() {
		MainActivity m = TestApp.login();
		SettingsActivity s = open(m, R.id.btnSettings, SettingsActivity.class);
		ok(tap(s, R.id.llChangeWksp));
		// Changing workspace leaves no recorded alarm setting in the shadow, finishes both
		// screens, clears LoginActivity.appStarted and starts the login screen.
		assertNull(sent("n_setAlarm"));
		assertTrue(m.isFinishing());
		assertTrue(s.isFinishing());
		assertFalse(LoginActivity.appStarted);
		TestApp.next(s, LoginActivity.class);

		prefs().edit().putBoolean("PrivacyAggrement", true).commit();
		ShadowOurJni.feedSpaceName("东海引航");
		m = TestApp.login();
		s = open(m, R.id.btnSettings, SettingsActivity.class);
		ok(tap(s, R.id.llExitLogin));
		// Logging out also sets the stored privacy flag to false and empties the space name.
		assertFalse(prefs().getBoolean("PrivacyAggrement", true));
		assertEquals("", OurJni.n_getSpaceName());
		assertTrue(m.isFinishing());
		assertTrue(s.isFinishing());
		assertFalse(LoginActivity.appStarted);
		TestApp.next(s, LoginActivity.class);
	}

	/**
	 * Writes a one-line file under EvsaBex.Pilot/hisdb of the given root, creating folders as
	 * needed; the content is its own name plus a newline, so copies can be checked.
	 */
	static java.io.File hisFile(java.io.File root, String name) throws Exception {
		java.io.File dir = new java.io.File(root, "EvsaBex.Pilot/hisdb");
		dir.mkdirs();
		java.io.File f = new java.io.File(dir, name);
		java.nio.file.Files.write(f.toPath(), (name + "\n").getBytes());
		return f;
	}

	@Test
	public void replayStartsOnTheNewestHistoryClosesSettingsAndHidesSections() throws Exception {
		java.io.File app = OurApp.app().getFilesDir();
		hisFile(app, "20240101");
		hisFile(app, "20240305");
		MainActivity m = TestApp.login();
		SettingsActivity s = open(m, R.id.btnSettings, SettingsActivity.class);
		s.findViewById(R.id.llReplay).performClick();
		assertTrue(OurApp.config().replayMode);
		// Replay opens the file whose name sorts last of the two, and starting replay closes the
		// settings screen.
		assertEquals("20240305", OurApp.config().replayDb);
		assertTrue(s.isFinishing());

		s = open(m, R.id.btnSettings, SettingsActivity.class);
		// In replay mode the device, AIS and replay sections are hidden, and import and export do
		// nothing: no toast, and no file is copied in either direction.
		for (int id : new int[] { R.id.llOwnDevice, R.id.llAisData, R.id.llReplayUI })
			assertEquals(View.GONE, s.findViewById(id).getVisibility());
		java.io.File ext = android.os.Environment.getExternalStorageDirectory();
		hisFile(ext, "20231111");
		shadowOf(OurApp.app()).grantPermissions(com.hjq.permissions.Permission.MANAGE_EXTERNAL_STORAGE);
		s.findViewById(R.id.llImportHisDb).performClick();
		s.findViewById(R.id.llExportHisDb).performClick();
		assertNull(toast());
		assertFalse(new java.io.File(app, "EvsaBex.Pilot/hisdb/20231111").exists());
		assertFalse(new java.io.File(ext, "EvsaBex.Pilot/hisdb/20240101").exists());
	}

	@Test
	public void historyImportAndExportCopyTheOtherFilesAndCountDuplicates() throws Exception {
		java.io.File app = OurApp.app().getFilesDir(), ext = android.os.Environment.getExternalStorageDirectory();
		hisFile(ext, "20240101");
		hisFile(ext, "20240102");
		shadowOf(OurApp.app()).grantPermissions(com.hjq.permissions.Permission.MANAGE_EXTERNAL_STORAGE);
		SettingsActivity s = settings();
		// a fresh install has no EvsaBex.Pilot folder yet: the import makes it
		assertFalse(new java.io.File(app, "EvsaBex.Pilot").exists());
		s.findViewById(R.id.llImportHisDb).performClick();
		// Import copies both external files into app storage, creating the folder; repeating it
		// copies nothing and counts both as duplicates, and export copies only the app-only file
		// while counting two duplicates.
		assertEquals("共计导入2个文件", toast());
		assertEquals("20240101\n", new String(java.nio.file.Files.readAllBytes(new java.io.File(app, "EvsaBex.Pilot/hisdb/20240101").toPath())));
		hisFile(app, "20240103");
		s.findViewById(R.id.llImportHisDb).performClick();
		assertEquals("共计导入0个文件\n重名文件有2个", toast());
		s.findViewById(R.id.llExportHisDb).performClick();
		assertEquals("共计导出1个文件\n重名文件有2个", toast());
		assertTrue(new java.io.File(ext, "EvsaBex.Pilot/hisdb/20240103").isFile());
	}

	@Test
	public void historyFilesWithoutStoragePermissionToastAndOpenThePermissionScreen() {
		// With the all-files app-op set to errored, import and export each toast and open the
		// all-files-access settings screen.
		OurApp.app().getSystemService(android.app.AppOpsManager.class).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				android.os.Process.myUid(), OurApp.app().getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
		SettingsActivity s = settings();
		s.findViewById(R.id.llImportHisDb).performClick();
		assertEquals("当前没有外部存储权限，请开启权限后重新导入", toast());
		assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(s).getNextStartedActivity().getAction());
		s.findViewById(R.id.llExportHisDb).performClick();
		assertEquals("当前没有外部存储权限，请开启权限后重新导出", toast());
		assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(s).getNextStartedActivity().getAction());
	}
}
