package com.evsabex.OurPilot;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		StringBuilder sb = new StringBuilder("|");
		m.ui.topbar.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String s, float x, float y, Paint p) { sb.append(s).append('|'); }
		});
		return sb.toString();
	}

	static ShadowLocationManager locations() {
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
		OurApp.config().posDev = 1;
		MainActivity m = TestApp.login();
		locations().simulateLocation(fix(GPS_PROVIDER, 31.5, 121.25, 5.144f, 45f, 3f));
		GnssStatus.Builder sats = new GnssStatus.Builder();
		for (int i = 1; i <= 7; i++)
			sats.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i < 5, false, 0f, false, 0f);
		locations().simulateGnssStatus(sats.build());
		shadowOf(getMainLooper()).idle();

		int[] own = OurJni.n_getOwnShipInfo();
		assertEquals(121250000, own[1]);
		assertEquals(31500000, own[2]);
		String bar = topBar(m);
		for (String s : new String[] { "|045.0|COG|", "|10.0|SOG|", "|31°30.000N|121°15.000E|", "|7|星数|", "|已连接|本机GPS(" })
			assertTrue(bar, bar.contains(s));
	}

	@Test
	public void deniedLocationPermissionFallsBackToNoDeviceAndIsSaved() {
		OurApp.config().posDev = 1;
		MainActivity m = TestApp.login();
		assertTrue(shadowOf(m).getLastRequestedPermission().requestedPermissions[0].contains("ACCESS_FINE_LOCATION"));
		assertEquals(0, OurApp.config().posDev);
		assertEquals(0, OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getInt("PosDev", -1));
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
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void readerStatesFollowTheProvider() {
		grantLocation();
		ShadowLocationManager lm = locations();
		GpsReader gps = new GpsReader();
		lm.setProviderEnabled(GPS_PROVIDER, false);
		gps.connect(true);
		assertEquals(GpsReader.GPS_DISABLED, gps.getState());
		assertTrue(gps.isActive());
		lm.setProviderEnabled(GPS_PROVIDER, true);
		shadowOf(getMainLooper()).idle();
		assertEquals(GpsReader.GPS_DISCONNECT, gps.getState());
		lm.simulateLocation(fix(GPS_PROVIDER, 30, 120, 1, 1, 1));
		shadowOf(getMainLooper()).idle();
		assertEquals(GpsReader.GPS_CONNECTED, gps.getState());
		lm.setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(getMainLooper()).idle();
		assertEquals(GpsReader.GPS_DISABLED, gps.getState());

		gps.close();
		assertEquals(GpsReader.GPS_NOT_AVAILABLE, gps.getState());
		assertFalse(gps.isActive());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());

		lm.removeProvider(GPS_PROVIDER);
		gps.connect(true);
		assertEquals(GpsReader.GPS_NOT_AVAILABLE, gps.getState());
	}
}
