// A small replacement written for this project, standing in for the outside library Tencent
// Location SDK (com.tencent.map.geolocation:TencentLocationSdk-openplatform), which no registry here
// serves. A thin layer over Android's LocationManager; only what the app uses.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fixes from the framework's GPS and network providers, delivered on the main looper.
 */
public final class TencentLocationManager {

	/** requestLocationUpdates: the device has no location manager, or neither provider. */
	private static final int ERROR_NO_PROVIDER = 1;
	/** requestLocationUpdates: no provider could be used for want of the location permission. */
	private static final int ERROR_NO_PERMISSION = 4;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private static TencentLocationManager instance;
	private static boolean userAgreePrivacy = false;

	private final Context context;
	private int coordinateType = 0;
	private final Map<TencentLocationListener, List<LocationListener>> listeners =
			new LinkedHashMap<TencentLocationListener, List<LocationListener>>();

	private TencentLocationManager(Context context) {
		this.context = context;
	}

	/** Recorded only: the framework asks for no such agreement. */
	public static void setUserAgreePrivacy(boolean agree) {
		userAgreePrivacy = agree;
	}

	/** One per application: a new application (as each Robolectric test has) gets its own. */
	public static synchronized TencentLocationManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null)
			app = context;
		if (instance == null || instance.context != app)
			instance = new TencentLocationManager(app);
		return instance;
	}

	/** Recorded only: fixes are passed on in the framework's own WGS-84 coordinates. */
	public void setCoordinateType(int type) {
		coordinateType = type;
	}

	/**
	 * Registers listener with each provider the device has, at the request's interval. A provider
	 * the app may not use is reported as TencentLocationListener.STATUS_DENIED. Answers 0 when at
	 * least one provider is registered, ERROR_NO_PROVIDER (1) when there is none, and
	 * ERROR_NO_PERMISSION (4) when none could be used.
	 */
	public synchronized int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		// Only the framework's GPS and network providers are used here. The Tencent SDK works out
		// its own network positions from Wi-Fi and cell data through Tencent's servers.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return ERROR_NO_PROVIDER;
		removeUpdates(listener);

		List<String> all = lm.getAllProviders();
		List<LocationListener> registered = new ArrayList<LocationListener>();
		boolean any = false;
		for (final String provider : PROVIDERS) {
			if (!all.contains(provider))
				continue;
			any = true;
			LocationListener l = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(new TencentLocation(location), TencentLocation.ERROR_OK, "");
				}

				@Override
				public void onProviderEnabled(String name) {
					listener.onStatusUpdate(name, TencentLocationListener.STATUS_ENABLED, "enabled");
				}

				@Override
				public void onProviderDisabled(String name) {
					listener.onStatusUpdate(name, TencentLocationListener.STATUS_DISABLED, "disabled");
				}
			};
			try {
				lm.requestLocationUpdates(provider, request.getInterval(), 0f, l, Looper.getMainLooper());
				registered.add(l);
			} catch (SecurityException e) {
				listener.onStatusUpdate(provider, TencentLocationListener.STATUS_DENIED, "denied");
			}
		}
		if (!any)
			return ERROR_NO_PROVIDER;
		if (registered.isEmpty())
			return ERROR_NO_PERMISSION;
		listeners.put(listener, registered);
		return 0;
	}

	/**
	 * Stops the fixes for listener; null stops them for every listener.
	 */
	public synchronized void removeUpdates(TencentLocationListener listener) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<TencentLocationListener> keys = new ArrayList<TencentLocationListener>();
		if (listener == null)
			keys.addAll(listeners.keySet());
		else if (listeners.containsKey(listener))
			keys.add(listener);
		for (TencentLocationListener key : keys)
			for (LocationListener l : listeners.remove(key))
				if (lm != null)
					lm.removeUpdates(l);
	}
}
