/*
 * Tests each own-ship position source end to end: a Bluetooth GPS plug chosen in settings, a WiFi
 * plug reached over a real loopback TCP socket, the Tencent location source fed through
 * Robolectric's location shadow, and the pause of all sources after the chart has been left for
 * twenty minutes. Native results are read back through OurJni and ShadowOurJni, and the top bar's
 * text through GpsReaderTest.topBar. Waits on background reader threads go through await. The
 * Bluetooth reader's thread and socket are read from private fields by reflection. endReaderThread
 * runs after every test so tear-down never blocks on a read.
 */
package com.evsabex.OurPilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evsabex.OurUI.uiChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.evsabex.OurPilot.SettingsTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositionSourcesTest {
	/**
	 * NMEA positions are ddmm.mmm, so 3130.000 N is 31° 30', which is 31.5. Speed is 010.0 knots
	 * and course 045.0. The trailing CR LF ends the sentence, so a line reader can take it.
	 */
	static final String RMC_A = "$GPRMC,123519,A,3130.000,N,12115.000,E,010.0,045.0,230394,,\r\n";	// 31.5N 121.25E
	static final String RMC_B = "$GPRMC,123520,A,3200.000,N,12200.000,E,008.0,090.0,230394,,\r\n";	// 32N 122E
	/**
	 * The same position as RMC_A in a GGA sentence. The 08 after fix quality 1 is the satellite
	 * count the top bar shows as 星数:8.
	 */
	static final String GGA_8 = "$GPGGA,123519,3130.000,N,12115.000,E,1,08,0.9,545.4,M,46.9,M,,\r\n";
	static final String ADDR_A = "00:11:22:33:44:55", ADDR_B = "66:77:88:99:AA:BB";

	/** Time passes with the app in the background (its 10 ms loops are not run through). */
	static void later(Duration d) {
		ShadowSystemClock.advanceBy(d);
		idle();
	}

	static ShadowBluetoothAdapter bt() { return shadowOf(BluetoothAdapter.getDefaultAdapter()); }

	static BluetoothDevice device(String addr, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
		shadowOf(d).setName(name);
		return d;
	}

	/** Waits (at most ms) for ok, then asserts it. */
	static void await(String what, long ms, BooleanSupplier ok) throws InterruptedException {
		// Polls every 10 ms for up to ms, then checks once more so a timeout fails with the
		// message what. The loop ends early only on success.
		for (long t = 0; t < ms && !ok.getAsBoolean(); t += 10) Thread.sleep(10);
		assertTrue(what, ok.getAsBoolean());
	}

	static boolean ownAt(double lat, double lon) {
		int[] own = OurJni.n_getOwnShipInfo();
		// Native own-ship info holds micro-degrees, with longitude at index 1 and latitude at
		// index 2; a negative first value means no own ship. Example: latitude 31.5 must read
		// 31500000.
		return own[0] >= 0 && own[2] == Math.round(lat * 1e6) && own[1] == Math.round(lon * 1e6);
	}

	/** The reader's thread and the socket it holds (both may be null). */
	static BtThread thread(BtReader r) throws Exception {
		// thd is null until the reader has started a thread.
		Field thd = BtReader.class.getDeclaredField("thd");
		thd.setAccessible(true);
		return (BtThread) thd.get(r);
	}

	static BluetoothSocket socket(BtThread t) throws Exception {
		Field sock = BtThread.class.getDeclaredField("sock");
		sock.setAccessible(true);
		// A null thread gives a null socket so callers can poll before any thread exists. The
		// field is still looked up first, so a renamed field fails the test.
		return t == null ? null : (BluetoothSocket) sock.get(t);
	}

	/** The socket the reader's thread holds, once it is connected. */
	static BluetoothSocket btSocket(BtReader r) throws Exception {
		BluetoothSocket[] s = new BluetoothSocket[1];
		// Reflection errors are rethrown unchecked because a BooleanSupplier cannot throw checked
		// exceptions.
		await("Bluetooth connection", 8000, () -> {
			try {
				s[0] = socket(thread(r));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return s[0] != null && s[0].isConnected();
		});
		return s[0];
	}

	/** What the plug sends over the socket. */
	static void send(BluetoothSocket s, String text) throws Exception {
		// Bytes written to the shadow's feeder appear on the socket's input stream, which is what
		// the reader's thread reads.
		OutputStream out = shadowOf(s).getInputStreamFeeder();
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** The plug goes away: the reader's read ends (the shadow's close does not end it). */
	static void unplug(BluetoothSocket s) throws Exception {
		shadowOf(s).getInputStreamFeeder().close();
	}

	/** Closes the reader once its read has ended (else its thread would not end). */
	static void stop(BtReader r) throws Exception {
		// Expects unplug to have been called first, since only that ends the read.
		await("read ended", 5000, () -> r.getState() == BtReader.BT_DISCONNECT);
		r.close();
	}

	/**
	 * A test that fails with the plug's reader still reading would leave Robolectric's tear-down
	 * (OurApp.onTerminate closes the reader) waiting for ever: end its read first.
	 */
	@After
	public void endReaderThread() throws Exception {
		// Nothing to end when the app has no reader or the reader has no thread yet.
		if (!OurApp.app().hasBtReader()) return;
		BtThread t = thread(OurApp.app().getBtReader());
		if (t == null) return;
		t.setRunning(false);
		// Each round ends any current read by closing the feeder, wakes the thread in case it
		// waits on its lock, and joins for 10 ms, so 500 rounds bound the wait at about 5 s. The
		// socket is read afresh each round because the thread may have opened a new one.
		for (int i = 0; i < 500 && t.isAlive(); i++) {
			BluetoothSocket s = socket(t);
			if (s != null) unplug(s);
			t.notifyLock();
			t.join(10);
		}
	}

	static void bluetoothOn() {
		bt().setEnabled(true);
		// Enabling the shadow adapter sends no broadcast by itself. The STATE_ON broadcast is what
		// the app reacts to, and idle delivers it.
		OurApp.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		idle();
	}

	static String row(ListView lst, int i) {
		// Builds the row view fresh from the adapter and reads its first text field.
		return ((TextView) lst.getAdapter().getView(i, null, lst).findViewById(R.id.txtFirst)).getText().toString();
	}

	static boolean marked(ListView lst, int i) {
		// A non-zero background colour marks the saved device. The cast expects the row background
		// to be a ColorDrawable.
		return ((ColorDrawable) lst.getAdapter().getView(i, null, lst).getBackground()).getColor() != 0;
	}

	@Test
	public void bluetoothPlugPickedInSettingsFeedsOwnShip() throws Exception {
		bt().setEnabled(true);
		bt().setBondedDevices(new HashSet<>(Arrays.asList(device(ADDR_A, "GPS-A"))));
		MainActivity m = TestApp.login();
		SettingsActivity s = SettingsTest.open(m, R.id.btnSettings, SettingsActivity.class);
		BluetoothActivity b = SettingsTest.open(s, R.id.llBtPlug, BluetoothActivity.class);
		assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN }, GpsReaderTest.asked(b));
		ListView lst = b.findViewById(R.id.lstBt);
		assertEquals("GPS-A", row(lst, 0));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// Discovery start shows the progress bar. Found device B is added after bonded A, and
		// discovery finished hides the bar again.
		b.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		b.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDR_B, "GPS-B")));
		idle();
		assertEquals(View.VISIBLE, b.findViewById(R.id.progressBar).getVisibility());
		assertEquals(2, lst.getCount());
		b.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(View.GONE, b.findViewById(R.id.progressBar).getVisibility());

		// Tapping row 1 (GPS-B) saves its address and name and finishes the list. The cancel
		// result then makes settings show the saved name.
		lst.performItemClick(null, 1, 1);
		assertTrue(b.isFinishing());
		assertEquals(ADDR_B, SettingsTest.prefs().getString("BtPlugAddr", null));
		assertEquals("GPS-B", SettingsTest.prefs().getString("BtPlugName", null));
		shadowOf(s).receiveResult(b.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals("GPS-B", SettingsTest.text(s, R.id.txtBtPlug));

		// Resuming the chart starts the Bluetooth reader, which must connect to the saved address
		// B.
		SettingsTest.resume(m);
		BluetoothSocket sock = btSocket(OurApp.app().getBtReader());
		assertEquals(ADDR_B, sock.getRemoteDevice().getAddress());
		send(sock, RMC_A);
		// The RMC_A sentence must reach native own ship as 31.5, 121.25.
		await("own ship at the plug's fix", 5000, () -> ownAt(31.5, 121.25));
		await("已连接", 5000, () -> GpsReaderTest.topBar(m).contains("|已连接|蓝牙GPS("));	// set after the line is posted
		// Unplugging ends the read so stop can close the reader.
		unplug(sock);
		stop(OurApp.app().getBtReader());
	}

	@Test
	public void bluetoothListShowsBondedFoundAndSavedDevices() {
		// appStarted lets the list open without a login. B is saved but not bonded, and with
		// Bluetooth off the list is empty and one enable request is made.
		LoginActivity.appStarted = true;
		OurApp.config().btPlugAddr = ADDR_B;
		bt().setEnabled(false);
		bt().setBondedDevices(new HashSet<>(Arrays.asList(device(ADDR_A, "GPS-A"))));
		BluetoothActivity b = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		ListView lst = b.findViewById(R.id.lstBt);
		assertEquals(0, lst.getCount());
		assertEquals(View.VISIBLE, b.findViewById(R.id.txtEmpty).getVisibility());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(b).getNextStartedActivity().getAction());

		bluetoothOn();
		assertEquals(1, lst.getCount());
		assertEquals(View.GONE, b.findViewById(R.id.txtEmpty).getVisibility());
		// B is found with no name. A is found again under a new name and replaces its row instead
		// of adding one.
		b.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDR_B, null)));
		b.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(ADDR_A, "GPS-A2")));
		idle();
		assertEquals(2, lst.getCount());
		assertEquals("GPS-A2", row(lst, 0));	// renamed in place
		assertEquals(ADDR_B, row(lst, 1));	// no name: the address
		assertFalse(marked(lst, 0));
		assertTrue(marked(lst, 1));	// the saved device

		// Discovery is cancelled first so that the restart by refresh shows. Refresh drops found
		// devices and keeps bonded A, which stays unmarked because the saved address is B.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		b.findViewById(R.id.btnRefresh).performClick();
		assertEquals(1, lst.getCount());
		assertFalse(marked(lst, 0));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void bluetoothReaderStatesAndOneRequestToEnable() throws Exception {
		bt().setEnabled(false);
		// posDev 2 selects the Bluetooth plug at btPlugAddr.
		OurApp.config().posDev = 2;
		OurApp.config().btPlugAddr = ADDR_A;
		MainActivity m = TestApp.login();
		await("禁用", 5000, () -> GpsReaderTest.topBar(m).contains("|禁用|蓝牙设备|"));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(m).getNextStartedActivity().getAction());
		// The enable request is made only once; a later device update must not start it again.
		OurApp.app().onUpdateDevice();	// as the top bar's loop does
		assertNull(shadowOf(m).getNextStartedActivity());

		bluetoothOn();
		BluetoothSocket sock = btSocket(OurApp.app().getBtReader());
		// The bar reads 正连接 with the generic device label until data arrives. The first sentence
		// switches it to 已连接 and 蓝牙GPS, and unplugging switches it to 未连接.
		assertTrue(GpsReaderTest.topBar(m).contains("|正连接|蓝牙设备|"));
		send(sock, RMC_A);
		await("已连接", 5000, () -> GpsReaderTest.topBar(m).contains("|已连接|蓝牙GPS("));
		unplug(sock);
		await("未连接", 5000, () -> GpsReaderTest.topBar(m).contains("|未连接|蓝牙GPS("));
		stop(OurApp.app().getBtReader());
	}

	@Test
	public void wifiPlugMovesOwnShipAndRestartsWhenWifiIsLost() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) OurApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reporting network 100 as available lets the WiFi reader connect; the same callbacks
		// later receive onLost.
		for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
			cb.onAvailable(ShadowNetwork.newInstance(100));
		// Port 0 takes a free loopback port, with a backlog of 5. The 5 s timeout makes accept
		// throw instead of hanging if the app never connects.
		try (ServerSocket plug = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			plug.setSoTimeout(5000);
			MainActivity m = TestApp.login();
			SettingsActivity s = SettingsTest.open(m, R.id.btnSettings, SettingsActivity.class);
			WifiPlugActivity w = SettingsTest.open(s, R.id.llWifiPlug, WifiPlugActivity.class);
			((EditText) w.findViewById(R.id.edtHost)).setText("127.0.0.1");
			((EditText) w.findViewById(R.id.edtPort)).setText("" + plug.getLocalPort());
			w.findViewById(R.id.btnSave).performClick();
			assertTrue(w.isFinishing());
			SettingsTest.resume(m);
			try (Socket first = plug.accept()) {
				// RMC and GGA arrive in one write, so the reader must split lines. The wait needs
				// both the position and the satellite count.
				first.getOutputStream().write((RMC_A + GGA_8).getBytes(StandardCharsets.US_ASCII));
				await("own ship at the plug's fix", 5000, () -> ownAt(31.5, 121.25) && GpsReaderTest.topBar(m).contains("|星数:8|"));
				String bar = GpsReaderTest.topBar(m);
				assertTrue(bar, bar.contains("|已连接|WIFI GPS("));

				// Losing the network must make the reader drop its connection and dial again, so a
				// second accept succeeds and its fix moves own ship.
				for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
					cb.onLost(ShadowNetwork.newInstance(100));
				try (Socket again = plug.accept()) {
					again.getOutputStream().write(RMC_B.getBytes(StandardCharsets.US_ASCII));
					await("own ship at the new connection's fix", 5000, () -> ownAt(32, 122));
				}
			}
		}
	}

	@Test
	public void tencentFixesShowTheirSourceAndAccuracy() {
		GpsReaderTest.grantLocation();
		GpsReaderTest.locations().setProviderEnabled(NETWORK_PROVIDER, true);
		// posDev 4 selects Tencent location, shown as 网络和卫星 while connecting.
		OurApp.config().posDev = 4;
		MainActivity m = TestApp.login();
		assertTrue(GpsReaderTest.topBar(m).contains("|正连接|网络和卫星|"));
		// As the asserts show, 5.144 m/s appears as 10.0 knots SOG, bearing 45 as COG 045.0, and
		// accuracy 25.5 m with the network-location label.
		GpsReaderTest.locations().simulateLocation(GpsReaderTest.fix(NETWORK_PROVIDER, 31.5, 121.25, 5.144f, 45f, 25.5f));
		idle();
		assertTrue(ownAt(31.5, 121.25));
		String bar = GpsReaderTest.topBar(m);
		assertTrue(bar, bar.contains("|045.0|COG|10.0|SOG|") && bar.contains("|25.5m|网络定位("));
		// A GPS-provider fix switches the label to 卫星定位 and shows its 4 m accuracy.
		GpsReaderTest.locations().simulateLocation(GpsReaderTest.fix(GPS_PROVIDER, 32, 122, 1, 90f, 4f));
		idle();
		assertTrue(ownAt(32, 122));
		assertTrue(GpsReaderTest.topBar(m).contains("|4m|卫星定位("));
	}

	@Test
	public void tencentToastsOncePerProviderChangeAndOffersGpsSettingsOnce() {
		GpsReaderTest.grantLocation();
		GpsReaderTest.locations().setProviderEnabled(GPS_PROVIDER, false);
		OurApp.config().posDev = 4;
		MainActivity m = TestApp.login();
		int toasts = ShadowToast.shownToastCount();
		assertEquals(2, toasts);	// gps and network off
		// The dialog's OK opens the system location settings. A further device update must not
		// show a second dialog.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		SettingsTest.ok(dlg);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
		OurApp.app().onUpdateDevice();
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		TencentLoc loc = OurApp.app().getTencentLoc();
		loc.close();	// as the background pause and the return do: both providers report off again
		loc.connect();
		idle();
		// Off reports after reconnecting repeat the known state and give no toast. Turning gps on
		// gives none either; only turning it off again toasts, once.
		assertEquals(toasts, ShadowToast.shownToastCount());
		GpsReaderTest.locations().setProviderEnabled(GPS_PROVIDER, true);
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		GpsReaderTest.locations().setProviderEnabled(GPS_PROVIDER, false);
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("gps已关闭", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheChartPausesSourcesTwentyMinutesLaterUnlessItComesBack() {
		GpsReaderTest.grantLocation();
		// posDev 1 selects the phone's GPS reader.
		OurApp.config().posDev = 1;
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// Native code sends the login screen straight to the chart, without TestApp.login.
		uiChannel.N2J(login.get().getUIId(), "gotoMain");
		MainActivity m = TestApp.next(login.get(), MainActivity.class);
		login.pause().stop();	// covered by the chart
		GpsReader gps = OurApp.app().getGpsReader();
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// Opening settings covers the chart, so the chart's pause and stop are then called by hand
		// as that cover would.
		SettingsTest.open(m, R.id.btnSettings, SettingsActivity.class);
		in.callActivityOnPause(m);
		in.callActivityOnStop(m);
		later(Duration.ofMinutes(1));
		in.callActivityOnRestart(m);	// back for a moment, then away again
		in.callActivityOnStart(m);
		in.callActivityOnResume(m);
		in.callActivityOnPause(m);
		in.callActivityOnStop(m);
		later(Duration.ofSeconds(19 * 60 + 30));	// 20.5 minutes after the first leave
		// Still active at 20.5 minutes because the second leave, 1 minute in, restarted the
		// 20-minute count, so the pause is due 21 minutes after the first leave.
		assertTrue(gps.isActive());
		assertTrue(ShadowOurJni.hisQueue);

		// Now 20.5 minutes after the second leave: GPS stops and drops its listeners, AIS pauses,
		// WiFi pauses and the history queue stops.
		later(Duration.ofMinutes(1));
		assertFalse(gps.isActive());
		assertTrue(GpsReaderTest.locations().getLocationUpdateListeners().isEmpty());
		assertEquals(3, OurJni.n_getClientState(1)[0]);	// AIS paused
		assertTrue(ShadowOurJni.wifiPaused);
		assertFalse(ShadowOurJni.hisQueue);

		// Returning to the chart restarts GPS and history and puts AIS back to state 2.
		in.callActivityOnRestart(m);
		in.callActivityOnStart(m);
		in.callActivityOnResume(m);
		assertTrue(gps.isActive() && ShadowOurJni.hisQueue);
		assertEquals(2, OurJni.n_getClientState(1)[0]);
	}
}
