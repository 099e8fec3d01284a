/*
 * Shared base for the app's activities: it exposes the app and config singletons, sends the user
 * to LoginActivity until startup has happened, and registers the activity with the app while it is
 * in the foreground.
 */
package com.evsabex.OurPilot;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class OurActBase extends AppCompatActivity {
    OurApp app;
    OurConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = OurApp.app();
        config = OurApp.config();

        // Redirects to login and finishes until LoginActivity.appStarted is set; the early return
        // skips the window-feature request.
        if(!LoginActivity.appStarted) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Must come before the subclass calls setContentView, which is why subclasses call
        // super.onCreate first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is pushed on every resume and popped again in cleanUp.
        app.pushAct(this);
    }

    protected void cleanUp() {
        app.popAct(this);
    }

    @Override
    protected void onPause() {
        cleanUp();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        cleanUp();
        super.onDestroy();
    }
}
