// A small replacement written for this project, standing in for the outside library Tencent
// Location SDK (com.tencent.map.geolocation:TencentLocationSdk-openplatform), which no registry here
// serves. A thin layer over Android's LocationManager; only what the app uses.
package com.tencent.map.geolocation;

/**
 * Receives fixes and provider status. Both are called on the main looper.
 */
public interface TencentLocationListener {

	/** The user switched the source off in the system settings. */
	int STATUS_DISABLED = 0;
	/** The source is switched on. */
	int STATUS_ENABLED = 1;
	/** The app may not use the source: the location permission is missing. */
	int STATUS_DENIED = 2;

	/**
	 * error is TencentLocation.ERROR_OK and reason "" for every fix delivered here.
	 */
	void onLocationChanged(TencentLocation location, int error, String reason);

	/**
	 * name is the framework provider name ("gps" or "network"); status is one of the STATUS_
	 * codes above.
	 */
	void onStatusUpdate(String name, int status, String desc);
}
