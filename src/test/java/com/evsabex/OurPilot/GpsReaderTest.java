/*
 * Drives the built-in GPS path under Robolectric. Fixes and satellite status are fed through the
 * shadowed system LocationManager, and the main looper is idled so the reader's callbacks run. The
 * results are then read back from the engine through OurJni, from the drawn top bar, from the
 * saved config and from the listener list. chooseGpsAndAnswer replays the permission round trip in
 * the framework's order of pause, result, resume. The last test walks GpsReader through its states
 * by switching the provider on and off.
 */
package com.evsabex.OurPilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsReaderTest {
	/** The texts the top bar draws, "|"-joined (TopBar.onDraw, as its view would be drawn). */
	static String topBar(MainActivity m) {
		// The leading bar puts every drawn text between two bars, so the checks below match whole
		// texts: "|7|" cannot match inside "|17|".
		StringBuilder sb = new StringBuilder("|");
		// Only drawText is overridden, so the rest of the drawing lands on the 100 by 100 bitmap
		// and is thrown away.
		m.ui.topbar.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String s, float x, float y, Paint p) { sb.append(s).append('|'); }
		});
		return sb.toString();
	}

	static ShadowLocationManager locations() {
		// Wraps the app's own location service, so fixes simulated here reach whatever listener
		// the app registered on it.
		return shadowOf((LocationManager) OurApp.app().getSystemService(Context.LOCATION_SERVICE));
	}

	static Location fix(String provider, double lat, double lon, float speed, float bearing, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static void grantLocation() {
		shadowOf(OurApp.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void gpsFixesReachEngineAndTopBar() {
		grantLocation();
		// posDev 1 is the built-in GPS, the value the Settings row sets in chooseGpsAndAnswer; it
		// is set before login so the chart starts with that device.
		OurApp.config().posDev = 1;
		MainActivity m = TestApp.login();
		// 5.144 m/s is 10.0 knots (5.144 × 1.9438 ≈ 9.999) and bearing 45 shows as "045.0"; 31.5
		// and 121.25 degrees become 31°30.000N and 121°15.000E.
		locations().simulateLocation(fix(GPS_PROVIDER, 31.5, 121.25, 5.144f, 45f, 3f));
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 1; i <= 7; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i < 5, false, 0f, false, 0f);
		locations().simulateGnssStatus(sats.build());
		// Location and GNSS callbacks are posted to the main looper, so nothing reaches the engine
		// until it is idled.
		shadowOf(getMainLooper()).idle();

		// Own-ship info holds longitude at index 1 and latitude at index 2 in millionths of a
		// degree: 121.25 becomes 121250000.
		int[] own = OurJni.n_getOwnShipInfo();
		assertEquals(121250000, own[1]);
		assertEquals(31500000, own[2]);
		String bar = topBar(m);
		for (String s : new String[] { "|045.0|COG|", "|10.0|SOG|", "|31°30.000N|121°15.000E|", "|7|星数|", "|已连接|本机GPS(" })
			assertTrue(bar, bar.contains(s));
	}

	/** The permissions of the last question the activity asked the framework. */
	static String[] asked(Activity a) {
		// Peeking leaves the request queued, so the caller can still take it with
		// getNextStartedActivityForResult.
		return shadowOf(a).peekNextStartedActivityForResult().intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
	}

	/**
	 * Picks the built-in GPS in Settings and goes back to the chart, which asks for the location
	 * permission; the user answers, and the framework hands the answer to the chart before it
	 * resumes.
	 */
	static MainActivity chooseGpsAndAnswer(boolean allow) {
		MainActivity m = TestApp.login();
		SettingsActivity s = SettingsTest.open(m, R.id.btnSettings, SettingsActivity.class);
		s.findViewById(R.id.llIGps).performClick();
		s.finish();
		SettingsTest.resume(m);
		String[] asked = asked(m);
		// The permission request travels as an activity-for-result intent; it is taken here so the
		// answer can be sent back on the same intent.
		ShadowActivity.IntentForResult ask = shadowOf(m).getNextStartedActivityForResult();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, asked);
		// The choice is already stored as 1 before the user answers; only a denial changes it.
		assertEquals(1, OurApp.config().posDev);
		// The shadow's permission state is set to match the result, so checks the app makes after
		// resuming see the same answer.
		if (allow)
			grantLocation();
		else
			shadowOf(OurApp.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// Pausing before the result and resuming after it follows the framework's order, so the
		// answer arrives while the chart is paused.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(m);
		shadowOf(m).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { answer }));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(m);
		shadowOf(getMainLooper()).idle();
		return m;
	}

	@Test
	public void allowedLocationPermissionKeepsGpsAndItsFixesReachOwnShip() {
		chooseGpsAndAnswer(true);
		// -1 as the default would show the choice was never written to the CONFIG preferences.
		assertEquals(1, OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getInt("PosDev", -1));
		locations().simulateLocation(fix(GPS_PROVIDER, 31.5, 121.25, 5.144f, 45f, 3f));
		shadowOf(getMainLooper()).idle();
		assertEquals(31500000, OurJni.n_getOwnShipInfo()[2]);
	}

	@Test
	public void deniedLocationPermissionFallsBackToNoDeviceAndIsSaved() {
		chooseGpsAndAnswer(false);
		// A denial turns posDev back to 0, no device, both in memory and in the saved preferences.
		assertEquals(0, OurApp.config().posDev);
		assertEquals(0, OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getInt("PosDev", -1));
		// Either no reader exists or it has stopped, and no listener stays registered with the
		// location service.
		assertFalse(OurApp.app().hasGpsReader() && OurApp.app().getGpsReader().isActive());
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void disabledProviderShowsDisabledAndOffersLocationSettingsOnce() {
		grantLocation();
		locations().setProviderEnabled(GPS_PROVIDER, false);
		OurApp.config().posDev = 1;
		MainActivity m = TestApp.login();
		assertTrue(topBar(m).contains("|禁用|本机GPS|"));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());

		OurApp.app().onUpdateDevice();	// as the top bar's loop does, every 200 ms
		// The device check runs again with the provider still off, but no second dialog appears.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void readerStatesFollowTheProvider() {
		grantLocation();
		ShadowLocationManager lm = locations();
		GpsReader gps = new GpsReader();
		lm.setProviderEnabled(GPS_PROVIDER, false);
		// With the provider off the reader still connects and counts as active, so it picks the
		// provider up once it is turned on.
		gps.connect(true);
		assertEquals(GpsReader.GPS_DISABLED, gps.getState());
		assertTrue(gps.isActive());
		lm.setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(getMainLooper()).idle();
		// Enabled without a fix gives GPS_DISCONNECT; the first fix turns it into GPS_CONNECTED.
		assertEquals(GpsReader.GPS_DISCONNECT, gps.getState());
		lm.simulateLocation(fix(GPS_PROVIDER, 30, 120, 1, 1, 1));
		shadowOf(getMainLooper()).idle();
		assertEquals(GpsReader.GPS_CONNECTED, gps.getState());
		lm.setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(getMainLooper()).idle();
		assertEquals(GpsReader.GPS_DISABLED, gps.getState());

		// close drops the listener and resets the state whatever state came before.
		gps.close();
		assertEquals(GpsReader.GPS_NOT_AVAILABLE, gps.getState());
		assertFalse(gps.isActive());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());

		// With no GPS provider at all, connect leaves the reader at GPS_NOT_AVAILABLE.
		lm.removeProvider(GPS_PROVIDER);
		gps.connect(true);
		assertEquals(GpsReader.GPS_NOT_AVAILABLE, gps.getState());
	}
}
