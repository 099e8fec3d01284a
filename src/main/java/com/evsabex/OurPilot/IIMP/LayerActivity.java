/*
 * Hosts the native-drawn layer screen. If the app has not started yet, it sends the user to the
 * login screen instead. Otherwise it keeps the display awake. On resume it either continues a
 * replay or restarts the history queue and refreshes the pause message, AIS and device state. Back
 * presses go to native code as a "backPressed" call, and the volume keys zoom the view instead of
 * changing volume.
 */
package com.evsabex.OurPilot.IIMP;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evsabex.OurPilot.LoginActivity;
import com.evsabex.OurPilot.OurApp;
import com.evsabex.OurPilot.OurConfig;
import com.evsabex.OurPilot.OurJni;
import com.evsabex.OurUI.uiActivity;
import com.evsabex.OurUI.uiChannel;

public class LayerActivity extends uiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already registered this activity and reported its creation, so a
        // redirect still goes through the base destroy path after finish.
        if (!LoginActivity.appStarted) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OurApp app = OurApp.app();
        OurConfig cfg = OurApp.config();
        // Without the app or config nothing is resumed, neither replay nor live updates.
        if (app==null || cfg==null) return;
        if (cfg.replayMode) {
            // A replay the user paused by hand stays paused across resume.
            if (!cfg.replayManualPause) OurJni.n_replayResume();
        } else {
            OurJni.n_hisQueueStart();
            app.removePauseMsg(); app.onUpdateAIS(); app.onUpdateDevice();
        }
    }

    @Override
    public void onBackPressed() {
        uiChannel.J2N(getUIId(),"backPressed");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                OurJni.n_zoomIn(0);
                return true;
            // Returning true consumes the key so the system volume does not change; other keys
            // fall through to the default handling.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                OurJni.n_zoomOut(0);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    @Override public String getUIClass() { return "LayerActivity"; }
}
