/*
 * Wraps the Tencent location SDK: connect() gets the SDK manager singleton and registers this
 * object for updates every 1000 ms, and close() unregisters it and clears the cached fix data.
 * Each successful fix sets provider to 1 (network), 2 (GPS) or 3 (other), stores the accuracy, and
 * passes position, altitude, speed and bearing to native code through OurJni. Status callbacks
 * show a toast when a named source becomes denied or disabled, and mapStatus keeps the last status
 * for each name. openGPS() may ask the user once to open location settings when GPS hardware
 * exists but is off, and resetOpenGPS() lets it ask again. A non-null mLocationManager is the
 * shared sign that updates are registered.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentLocationUtils;

import java.util.HashMap;

public class TencentLoc  implements TencentLocationListener {

    /**
     * Non-null only from a successful connect() until the next stopLocation(); isActive, connect
     * and openGPS all check it.
     */
    private TencentLocationManager mLocationManager = null;

    private float accuracy = 0f;
    private int provider = 0;
    /**
     * Set by the first openGPS call that passes its null checks, so the dialog shows at most once
     * until resetOpenGPS clears this flag.
     */
    private boolean requestOpenGPS = false;

    /**
     * Holds the last status reported for each source name, so a status that repeats does not show
     * the same toast again.
     */
    private HashMap<String, Integer> mapStatus = new HashMap<>();

    public boolean isActive()
    {
        return (mLocationManager != null);
    }

    public float getAccuracy() {
        return accuracy;
    }

    public int getProvider()
    {
        return provider;
    }

    /**
     * Any exception from the SDK is swallowed, and the reference is cleared in every case so a
     * later connect() starts over.
     */
    private void stopLocation() {

        if (mLocationManager != null)
        {
            try {
                mLocationManager.removeUpdates(this);
            }
            catch (Exception ignored){

            }

        }

            mLocationManager = null;
    }

    public void connect() {


        // This guard makes connect idempotent: calling it while already active does nothing.
        if (mLocationManager != null) return;


        try
        {
            TencentLocationManager.setUserAgreePrivacy(true);
            mLocationManager = TencentLocationManager.getInstance(OurApp.app());
            mLocationManager.removeUpdates(null);

            mLocationManager.setCoordinateType(0);

            TencentLocationRequest request = TencentLocationRequest.create();

            request.setInterval(1000);   // 1sec
            request.setRequestLevel(0);

            // A nonzero return means registration failed. The manager is dropped so isActive
            // reports false, and codes 1 to 3 also show a toast; any other nonzero code fails
            // without a message.
            int error = mLocationManager.requestLocationUpdates(request, this);

            if (error != 0) {

                stopLocation();
                if (error == 1) {
                    OurApp.postShowToast("设备缺少使用定位服务需要的基本条件");
                }
                else if (error == 2) {
                    OurApp.postShowToast("配置的密钥不正确");
                }
                else if (error == 3) {
                    OurApp.postShowToast("自动加载动态库失败");
                }
            }
        }
        catch (Exception e)
        {
            // An exception during setup also leaves the object inactive.
            stopLocation();
        }

    }

    public void close() {
        stopLocation();

        // After close, the getters return 0 until a new fix arrives.
        accuracy = 0f;
        provider = 0;
    }

    public void resetOpenGPS()
    {
        requestOpenGPS = false;
    }

    private boolean isGpsEnabled(final OurApp app) {
        try {
            LocationManager lm = ((LocationManager) OurApp.app().getSystemService(Context.LOCATION_SERVICE));
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }


    public void openGPS() {

        if (requestOpenGPS) return;
        if (mLocationManager == null) return;

        final OurApp app = OurApp.app();
        if (app == null)
        {
            return;
        }

        final Activity ctx = app.getAct();
        if (ctx == null)
        {
            return;
        }

        // The flag is set before the support and enabled checks. If GPS is unsupported or already
        // on, later calls also return early until resetOpenGPS.
        requestOpenGPS = true;

        if (!TencentLocationUtils.isSupportGps(app)) return;

        if (isGpsEnabled(app)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.open_gps);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        //启用GPS
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            ctx.startActivity(intent);
                        }catch (ActivityNotFoundException e1)
                        {
                            // If no activity handles the location settings screen, the same intent
                            // is retargeted to the general settings screen; a second failure is
                            // ignored.
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                ctx.startActivity(intent);
                            } catch (Exception e) {

                            }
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

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {

        // Fixes that come with an error are dropped, so provider and accuracy keep their previous
        // values.
        if (error == TencentLocation.ERROR_OK) {

            // 1 = network, 2 = GPS, 3 = other
            if (TencentLocationUtils.isFromNetwork(location)) {

                provider = 1;
            }
            else if (TencentLocationUtils.isFromGps(location)) {

                provider = 2;
            }
            else
            {
                provider = 3;
            }


            accuracy = location.getAccuracy();

            // The GPS flag is provider == 2. Altitude, speed and bearing are each followed by a
            // true argument.
            OurJni.n_postLocation(location.getLatitude(), location.getLongitude(), provider == 2,
                    location.getAltitude(), true, location.getSpeed(), true,
                    location.getBearing(), true, accuracy);
        }
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {

        if (name == null) return;

        if (OurApp.app() == null) return;

        // only notify when the status of this source actually changes
        if (status == STATUS_DENIED) {
            // For example, the first DENIED for "gps" shows a toast, and a repeated DENIED is
            // silent. Once another status is stored for that name, the next DENIED shows a toast
            // again.
            Integer last = mapStatus.get(name);
            if (last == null || last.intValue() != status) {
                OurApp.postShowToast(name + "已禁用");
            }
        }
        else if (status == STATUS_DISABLED) {
            Integer last = mapStatus.get(name);
            if (last == null || last.intValue() != status) {
                OurApp.postShowToast(name + "已关闭");
            }
        }

        // Every status is recorded, including those that show no toast, so the next change is
        // compared against it.
        mapStatus.put(name, status);
    }
}
