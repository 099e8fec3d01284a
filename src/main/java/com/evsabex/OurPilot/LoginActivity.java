/*
 * Activity whose public methods either return MessagePack-encoded answers or navigate. They read
 * the display scale and the privacy consent, record consent in the CONFIG preferences, open the
 * agreement and privacy pages in a browser, and move on to AuthActivity or MainActivity.
 * appStarted is set only by gotoMain and cleared only by gotoFinish. The byte[] methods ignore
 * their argument and return null on failure.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsabex.OurUI.uiActMgr;
import com.evsabex.OurUI.uiActivity;

import java.util.HashMap;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class LoginActivity extends uiActivity {
	/**
	 * Process-wide flag: true after gotoMain has set up styles and configuration, false again
	 * after gotoFinish closes all activities.
	 */
	static public boolean appStarted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Encodes a one-entry map {"mmpx": mmPerPixel} as MessagePack.
	 */
	public byte[] getMMPX(byte[] data) {
		try {
		    ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("mmpx", OurApp.config().mmPerPixel);	
			return objectMapper.writeValueAsBytes(m);
		} 
		catch (Exception e) {
		}		
		
		return null;
	}
	
	/**
	 * Reads the consent flag, which defaults to false when never stored, and returns
	 * {"privacyAggrement": flag}. The preference key is shared with setAggrePrivacy and must be
	 * spelled the same in both.
	 */
	public byte[] isPrivacyAggrement(byte[] data) {
		try {
			SharedPreferences prefs = OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			boolean aggrement = prefs.getBoolean("PrivacyAggrement" , false);
			
		    ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("privacyAggrement", aggrement);	
			return objectMapper.writeValueAsBytes(m);
		} 
		catch (Exception e) {
		}		
		
		return null;
	}
	
	public void setAggrePrivacy()
	{
		try {
			SharedPreferences prefs = OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			// apply writes to disk in the background, but a read right after sees the new value in
			// memory.
			prefs.edit().putBoolean("PrivacyAggrement", true).apply();
		} 
		catch (Exception e) {}		
	}
	
	public void gotoFinish() {
		uiActMgr.getInstance().finishAllActivity();
		LoginActivity.appStarted = false;
	}
	
	public void gotoAgreement() {
		try {
			Intent intent = new Intent(); 
			intent.setAction(Intent.ACTION_VIEW); 
			Uri content_url = Uri.parse("http://www.chartvendor.example/permit.html"); 
			intent.setData(content_url); 
			startActivity(intent); 
		} 
		catch (Exception e) {}
	}
	
	public void gotoPrivacy() {
		try {
			Intent intent = new Intent(); 
			intent.setAction(Intent.ACTION_VIEW); 
			Uri content_url = Uri.parse("http://www.chartvendor.example/privacy.html"); 
			intent.setData(content_url); 
			startActivity(intent); 
		} 
		catch (Exception e) {}
	}
	
	public void gotoAuth() {
		try {
			Intent myIntent = new Intent(this, AuthActivity.class);        	    		
			this.startActivity(myIntent);
			// finish removes this screen from the back stack, so Back does not return to it.
			this.finish();
		}
		catch (Exception e) {			
		}
	}
	
	/**
	 * Style sheets from three asset files go to native code, then the configuration is loaded,
	 * before MainActivity starts. If a step throws, the later steps are skipped and this screen
	 * stays open.
	 */
	public void gotoMain() {
		try {			
			OurJni.n_initStyleSheet(
					OurUtils.readAssertResource(this, "ps.txt"),				
					OurUtils.readAssertResource(this, "ls.txt"),				
					OurUtils.readAssertResource(this, "as.txt")				
				);
			
			OurApp.config().init();
			
			LoginActivity.appStarted = true;
			
			Intent myIntent = new Intent(this, MainActivity.class);        	    		
			this.startActivity(myIntent);
			this.finish();
		}
		catch (Exception e) {			
		}
   	}
	
	@Override
	public String getUIClass() {
		return "LoginActivity";
	}

}
