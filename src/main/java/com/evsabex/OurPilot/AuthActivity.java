/*
 * Auth screen run by the uiActivity base under the class name it reports. It has two exits, each
 * of which sets LoginActivity.appStarted to match and closes this screen.
 */
package com.evsabex.OurPilot;

import android.content.Intent;
import android.os.Bundle;

import com.evsabex.OurUI.uiActivity;

public class AuthActivity extends uiActivity {

	@Override
	public String getUIClass(){
		return "AuthActivity";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void gotoLogin() {
		try{
			LoginActivity.appStarted = false;
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}catch(Exception ignored){
			
		}
	}
	public void gotoMain() {
		try{
			// The three asset style sheets must reach native code, and config must be initialised,
			// before the main screen starts. Any failure here aborts silently and leaves this
			// screen open.
			String ps = OurUtils.readAssertResource(this, "ps.txt");
			String ls = OurUtils.readAssertResource(this, "ls.txt");
			String as = OurUtils.readAssertResource(this, "as.txt");
			OurJni.n_initStyleSheet(ps, ls, as);
			OurApp.config().init();

			LoginActivity.appStarted = true;
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		catch(Exception ignored){
		}
	}
}
