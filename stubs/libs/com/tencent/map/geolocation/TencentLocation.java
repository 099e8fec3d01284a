// A small replacement written for this project, standing in for the outside library Tencent
// Location SDK (com.tencent.map.geolocation:TencentLocationSdk-openplatform), which no registry here
// serves. A thin layer over Android's LocationManager; only what the app uses.
package com.tencent.map.geolocation;

import android.location.Location;

/**
 * One fix, read from the framework's Location as it was delivered.
 */
public final class TencentLocation {

	/** The error code given with every fix delivered here. */
	public static final int ERROR_OK = 0;

	private final Location location;

	TencentLocation(Location location) {
		this.location = location;
	}

	/**
	 * This is the framework's WGS-84 value as it was delivered. The Tencent SDK gives GCJ-02
	 * coordinates unless setCoordinateType asks it for WGS-84.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** Metres; 0 when the fix has none. */
	public double getAltitude() {
		return location.getAltitude();
	}

	/** Degrees from true north; 0 when the fix has none. */
	public float getBearing() {
		return location.getBearing();
	}

	/** Metres per second; 0 when the fix has none. */
	public float getSpeed() {
		return location.getSpeed();
	}

	/** Metres; 0 when the fix has none. */
	public float getAccuracy() {
		return location.getAccuracy();
	}

	/** The framework provider name, such as LocationManager.GPS_PROVIDER. */
	public String getProvider() {
		return location.getProvider();
	}
}
