// A small replacement written for this project, standing in for the outside library Tencent
// Location SDK (com.tencent.map.geolocation:TencentLocationSdk-openplatform), which no registry here
// serves. A thin layer over Android's LocationManager; only what the app uses.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.LocationManager;

public final class TencentLocationUtils {

	private TencentLocationUtils() {
	}

	/** True when the device has a GPS provider, whether or not it is switched on. */
	public static boolean isSupportGps(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean isFromGps(TencentLocation location) {
		return location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider());
	}

	public static boolean isFromNetwork(TencentLocation location) {
		return location != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
	}
}
