/*
 * Base for chart screens: while the screen is in the foreground it resumes either replay or the
 * live data feed and sets up the chart overlays, and when it leaves it pauses the same one.
 * Between onStart and onStop a main-thread timer polls chartView.check about every 3 ms. The
 * volume keys zoom the chart.
 */
package com.evsabex.OurPilot;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

 public class OurActChart extends OurActBase {
    ChartView chartView;

     protected void initChart() {
         // Offsets are pixel sizes converted to millimetres: at 3 px per dp, 16 dp is 48 px, so
         // with 0.1 mm per pixel x is 2.4 mm and y is 1.8 mm.
         OurJni.n_setScalebarPos(config.mmPerPixel*DensityUtil.dip2px(app, 16)/2, config.mmPerPixel*DensityUtil.dip2px(app, 6));
         OurJni.n_setNorthArrowPos(8.f, 12.f);
         OurJni.n_setNaviMode(OurJni.Navi_FreeMode, OurJni.Navi_FreeMode);
     }

     @Override
    protected void onResume() {
        super.onResume();
        // In replay mode, only replay is resumed, and only if the user did not pause it; otherwise
        // the live queue is restarted and AIS and device state are refreshed.
        if(config.replayMode) {
            if(!config.replayManualPause) {
                OurJni.n_replayResume();
            }
        } else {
            OurJni.n_hisQueueStart();
            app.removePauseMsg();//cancel 'pause'
            app.onUpdateAIS();
            app.onUpdateDevice();
        }
         // Sent on every resume, after the mode-specific work.
         initChart();
    }

    @Override
    protected void cleanUp() {
        // Pauses whichever source onResume started, before super.cleanUp pops the activity from
        // the app.
        if(config.replayMode) {
            app.replayPause(this);
        } else {
            app.postPauseMsg(this);//pause
        }
        super.cleanUp();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                OurJni.n_zoomIn(0);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                OurJni.n_zoomOut(0);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

     private Handler handler=null;
     private Runnable doUpdate=null;
     @Override
     protected void onStart() {
         super.onStart();
         startTimer();
     }

     @Override
     protected void onStop() {
         stopTimer();
         super.onStop();
     }

     public void startTimer() {
         // The null check makes repeated startTimer calls a no-op, so only one polling loop runs.
         if (handler == null) {
             handler = new Handler(Looper.getMainLooper());
             doUpdate = new Runnable() {
                 @Override
                 public void run() {
                     if(chartView!=null) {
                         chartView.check();
                     }
                     // Reposts itself, so polling runs every ~3 ms until stopTimer removes the
                     // callback.
                     handler.postDelayed(this, 3);
                 }
             };
             handler.postDelayed(doUpdate, 3);
         }
     }
     public void stopTimer() {
         if (handler != null) {
             // Removing the callback ends the loop; clearing both fields lets a later onStart
             // start a new one.
             handler.removeCallbacks(doUpdate);
             doUpdate = null;
             handler = null;
         }
     }
 }
