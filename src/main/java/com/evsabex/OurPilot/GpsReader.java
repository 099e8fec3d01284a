/*
 * Feeds GPS fixes from the Android location service into native code, and tracks a coarse
 * connection state and a satellite count. connect registers this object for GPS updates and, on
 * API 24 and later, a GNSS status callback, then posts the last known fix. From then on the
 * listener callbacks move the state between the four constants and forward each fix through
 * updateLocation. connect throttles itself and skips re-registering while fixes are recent, so it
 * can be called repeatedly. close and onError undo the registrations and reset state, active and
 * satNum. openGPS shows a one-time dialog that leads to location settings while GPS is switched
 * off, and resetOpenGPS re-arms it.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class GpsReader implements LocationListener {
    /**
     * Values returned by getState: connect, close and onError set NOT_AVAILABLE, DISABLED or
     * DISCONNECT, and only onLocationChanged sets CONNECTED.
     */
    public static final int GPS_NOT_AVAILABLE = 0;
    public static final int GPS_DISABLED = 1;
    public static final int GPS_DISCONNECT = 2;
    public static final int GPS_CONNECTED = 3;
    
    private LocationManager locationManager = null;
    private int state = GpsReader.GPS_NOT_AVAILABLE;
    private boolean active = false;
    /**
     * Wall-clock time of the last fix posted by updateLocation; connect uses it to decide whether
     * an active reader is still receiving fixes.
     */
    private long lastMS = 0;
    /**
     * Satellite count from the latest GNSS status callback; it is zeroed when the provider is
     * disabled or the reader is closed or fails.
     */
    private int satNum = 0;
    
    /**
     * Set once the enable-GPS dialog has been shown, so openGPS asks only once until resetOpenGPS
     * clears it.
     */
    private boolean requestOpenGPS = false;
 

    public GpsReader() {
    }
    
    public int getState() {
    	return this.state;
    }
    
    public boolean isActive() {
    	return this.active;
    }
    
    public int getSatNum() {
    	return this.satNum;
    }
    
    /**
     * GNSS status callback, created once and kept so it can be unregistered; null while not
     * registered.
     */
    public GnssStatus.Callback gnssCB = null;
    /**
     * Time of the last unforced connect call that got past the 3-second throttle.
     */
    private long prevCheckMS = 0;
    /**
     * Without force, a call within 3 s of the last accepted call returns at once: calls at 0 s, 2
     * s and 4 s run only at 0 s and 4 s. An active reader that posted a fix within the last 30 s
     * also returns. Otherwise it (re)registers and posts the last known fix, and any exception,
     * including a missing location permission, goes to onError.
     */
    public void connect(boolean force) {    
    	if (!force) {
    		long ms = System.currentTimeMillis();
	    	if ((ms - prevCheckMS) < 3000) return;
	    	prevCheckMS = ms;
    	}
    	
    	// already active
    	if (this.active && !force && ((System.currentTimeMillis() - this.lastMS) < 1000*30)) {
    		return;
    	}
    	
    	try {
	    	// Get a reference to the LocationManager object.
	    	if (this.locationManager == null)
	    		this.locationManager = (LocationManager) OurApp.app().getSystemService(Context.LOCATION_SERVICE);	    		
	    	
	    	if (this.locationManager == null) {
	    		this.state = GpsReader.GPS_NOT_AVAILABLE;
	    		return;
	    	}
	
	    	// Only the GPS provider is used; if the device has none, state becomes NOT_AVAILABLE
	    	// and nothing is registered.
	    	String provider = LocationManager.GPS_PROVIDER;
	    
	    	// check not exist
	    	if (this.locationManager.getProvider(provider) == null) {
	    		this.state = GpsReader.GPS_NOT_AVAILABLE;
	    		return;
	    	}
	    	
	    	// Enabled means waiting for a first fix (DISCONNECT) until onLocationChanged reports
	    	// one.
	    	if (this.locationManager.isProviderEnabled(provider)) {
	    		this.state = GpsReader.GPS_DISCONNECT;
	    	}
	    	else {
	    		this.state = GpsReader.GPS_DISABLED;
	    	}
	    
	    	// A minimum time and distance of zero ask for every update the provider delivers;
	    	// registration happens whether or not the provider is enabled.
	    	locationManager.requestLocationUpdates(provider, 0, 0, this);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    		// Reusing the callback keeps repeat connects from registering a second one.
	    		if (this.gnssCB == null) {
	    		this.gnssCB = new GnssStatus.Callback() {
	    				@Override public void onStarted() {
				    		super.onStarted();
				    	}
				    	@Override public void onStopped() {
				    		super.onStopped();
				    	}
				    	@Override public void onFirstFix(int ttffMillis) {
				    		super.onFirstFix(ttffMillis);
				    	}
				    	@Override public void onSatelliteStatusChanged(GnssStatus status) {
				    		super.onSatelliteStatusChanged(status);
				    		satNum = 0;
				    		try {    			    			
				    			// getSatelliteCount counts every satellite listed in the status,
				    			// whether or not it is used in a fix.
				    			satNum = status.getSatelliteCount();
	    					}
	    					catch (Exception e) {
	    						satNum = 0;
	    					}	    							    				
				    	}
				    };
		    		this.locationManager.registerGnssStatusCallback(this.gnssCB);
	    		}
	    			    		
	    	}
	    	       
	    	// get last location
	    	Location location = locationManager.getLastKnownLocation(provider);
	    	// Seeds native code with the cached fix, if there is one, before live updates arrive;
	    	// updateLocation ignores null.
	    	this.updateLocation(location);
	    	
	    	// active is set only when every step above has succeeded.
	    	this.active = true;
	    }
    	catch (SecurityException e) {
			onError();
		}
		catch (Exception e) {
			onError();
		}    	
    }
    
    /**
     * Tears down after a failure; unlike close it unregisters even when active was never set, and
     * it drops the LocationManager so the next connect fetches it again.
     */
    void onError() {
    	if (this.locationManager != null) {
    		try {
    			this.locationManager.removeUpdates(this);
    		}
    		catch (Exception e) {}
    		
    		try {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    				if (this.gnssCB != null) {
	    				this.locationManager.unregisterGnssStatusCallback(this.gnssCB);
	    				this.gnssCB = null;
    	    		}
	    		} 
    		}
    		catch (Exception e1) {}
    	}
		this.locationManager = null;
		
	    this.state = GpsReader.GPS_NOT_AVAILABLE;
	    this.active = false;   
	    this.satNum = 0;    	
    }
    
    public void close() {
    	// Unregistering is skipped when connect never completed, but the fields are reset in every
    	// case.
    	if (this.active && this.locationManager != null) {    		
			try {
    			this.locationManager.removeUpdates(this);
    		}
    		catch (Exception e) {}
    		
    		try {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    				if (this.gnssCB != null) {
	    				this.locationManager.unregisterGnssStatusCallback(this.gnssCB);
	    				this.gnssCB = null;
    	    		}
	    		} 
    		}
    		catch (Exception e1) {}    		
    	}   	
    	
     	this.locationManager = null;

	    this.state = GpsReader.GPS_NOT_AVAILABLE;
	    this.active = false;  
	    this.satNum = 0;
    }
    
    public void resetOpenGPS() {
    	this.requestOpenGPS = false;
    }
    
    /**
     * Asks only when the state is DISABLED and no request is pending, and needs the app's current
     * activity to host the dialog.
     */
    public void openGPS() {
    	if (!this.requestOpenGPS && this.state == GpsReader.GPS_DISABLED) {
    		final OurApp app = OurApp.app();
    		if (app == null) return;
    		final Activity ctx = app.getAct();
    		if (ctx == null) return;

    		this.requestOpenGPS = true;
    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    		builder.setMessage(R.string.open_gps);
			builder.setPositiveButton(R.string.ok, 
					new android.content.DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		// Opens the location-source settings screen, with
				    		// FLAG_ACTIVITY_NEW_TASK set on the intent. If that screen is missing,
				    		// the general settings screen is tried, and a second failure is
				    		// ignored.
				    		Intent GPSIntent = new Intent();
				    		GPSIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    		GPSIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    		try {
				    			ctx.startActivity(GPSIntent);
				    		}
				    		catch (ActivityNotFoundException ex) {
				    			GPSIntent.setAction(Settings.ACTION_SETTINGS);
				    			try {
				    				ctx.startActivity(GPSIntent);
				    			}
				    			catch (Exception e) {}
				    		}
				    		}
			    		});
			builder.setNeutralButton(R.string.cancel, 
					new android.content.DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    		}
			    		});
			builder.show();   		
    	}
    }
    
    /**
     * Each optional value is passed beside its has- flag, because getAltitude, getSpeed,
     * getBearing and getAccuracy return 0 when the value is absent.
     */
    private void updateLocation(Location location) {
        if (location == null) return;
        
        this.lastMS = System.currentTimeMillis();
        OurJni.n_postLocation(
        		location.getLatitude(), 
                location.getLongitude(),                
                location.hasAltitude(),
                location.getAltitude(),                
                location.hasSpeed(), 
                location.getSpeed(), 
                location.hasBearing(), 
                location.getBearing(),
                location.hasAccuracy(), 
                location.getAccuracy());
    }
 
    @Override
    public void onLocationChanged(Location location) {
       // Any delivered fix marks the reader CONNECTED; only a provider change, close or onError
       // moves it away again.
       this.state = GpsReader.GPS_CONNECTED;
       this.updateLocation(location);
    }
 
    @Override
    public void onProviderDisabled(String provider) {
       this.state = GpsReader.GPS_DISABLED;
       this.satNum = 0;
    }
 
    @Override
    public void onProviderEnabled(String provider) {
       this.state = GpsReader.GPS_DISCONNECT;
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      
    }
}
