/*
 * Lets the user switch the route-deviation and collision alarms on or off and edit the cross-track
 * distance, DCPA and TCPA limits held in the shared config. A tap on a switch row flips its flag
 * at once. A tap on a value row opens a numeric input through getNumberValue, and the result comes
 * back in onNumberValue keyed by that row's view id. After any accepted change the value is saved
 * to config, the full alarm set is pushed to native code with n_setAlarm, and updateAlarm redraws
 * every row.
 */
package com.evsabex.OurPilot;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AlarmActivity extends OurActSts implements View.OnClickListener{

	ImageView imgCheckDeviation;
	ImageView imgCheckCollision;
	TextView txtTCPA;
	TextView txtDCPA;
	TextView txtXTD;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		
		{
			OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
			btnBack.setText("＜");
            btnBack.setBorder(false);
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		{
			findViewById(R.id.llCheckDeviation).setOnClickListener(this);
			imgCheckDeviation = (ImageView) findViewById(R.id.imgCheckDeviation);
		}
		
		{
			findViewById(R.id.llXTD).setOnClickListener(this);
			txtXTD = (TextView) findViewById(R.id.txtXTD);
		}
	
		{
			findViewById(R.id.llCheckCollision).setOnClickListener(this);
			imgCheckCollision = (ImageView) findViewById(R.id.imgCheckCollision);
		}
	
		{
			findViewById(R.id.llDCPA).setOnClickListener(this);
			txtDCPA = (TextView) findViewById(R.id.txtDCPA);
		}
		
		{
			findViewById(R.id.llTCPA).setOnClickListener(this);
			txtTCPA = (TextView) findViewById(R.id.txtTCPA);
		}
		
		updateAlarm();
	}
	
	/**
	 * Redraws all rows from config. TCPA is stored in seconds and shown in whole minutes by
	 * integer division, so 150 seconds shows as 2.
	 */
	void updateAlarm()
	{
		if(config.checkDeviation){
			imgCheckDeviation.setImageResource(R.drawable.setting_btn_on);
		} else {
			imgCheckDeviation.setImageResource(R.drawable.setting_btn_off);
		}
		txtXTD.setText(OurUtils.formatDblDot1(config.maxXTD)+"米");
		
		if(config.checkCollision){
			imgCheckCollision.setImageResource(R.drawable.setting_btn_on);
		} else {
			imgCheckCollision.setImageResource(R.drawable.setting_btn_off);
		}
		txtDCPA.setText(OurUtils.formatDblDot1(config.DCPA)+"米");
		
		txtTCPA.setText(""+config.TCPA/60+"分钟");
	}
	
	/**
	 * flag is the row id that was passed to getNumberValue, and it picks which setting the input
	 * belongs to. Empty, unparsable, zero or negative input shows a toast and returns before
	 * anything is saved or sent to native code. A parse failure leaves the value at 0, so it falls
	 * into the same rejection.
	 */
	@Override
	void onNumberValue(String value,int flag){
		if(flag == R.id.llXTD)
		{
			if(TextUtils.isEmpty(value))
			{
				app.showToast("输入偏航距非法");
				return;
			}
			float xtd = 0;
			try{
				xtd = Float.parseFloat(value);
			}catch(Exception e){
			}
			if(xtd<=0)
			{
				app.showToast("输入偏航距非法");
				return;
			}
			config.maxXTD = xtd;
			config.SaveFloat("MaxXTD", config.maxXTD);
		}
		else if(flag == R.id.llDCPA)
		{
			if(TextUtils.isEmpty(value))
			{
				app.showToast("输入DCPA非法");
				return;
			}
			float DCPA = 0;
			try{
				DCPA = Float.parseFloat(value);
			}catch(Exception e){
			}
			if(DCPA<=0)
			{
				app.showToast("输入DCPA非法");
				return;
			}
			config.DCPA = DCPA;
			config.SaveFloat("DCPA", config.DCPA);
		}
		else if(flag == R.id.llTCPA)
		{
			if(TextUtils.isEmpty(value))
			{
				app.showToast("输入TCPA非法");
				return;
			}
			int TCPA = 0;
			try{
				TCPA = Integer.parseInt(value);
			}catch(Exception e){
			}
			if(TCPA<=0)
			{
				app.showToast("输入TCPA非法");
				return;
			}
			// Input is in minutes but stored in seconds, so 5 becomes 300.
			config.TCPA = TCPA*60;
			config.SaveInt("TCPA", config.TCPA);
		}

		// Sends all five settings together, so native code always gets the full current set rather
		// than just the changed field.
		OurJni.n_setAlarm(config.checkDeviation, config.checkCollision, config.maxXTD, config.DCPA, config.TCPA);
		updateAlarm();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llCheckDeviation:
			// Switch rows persist immediately and notify native code without any input dialog.
			config.checkDeviation=!config.checkDeviation;
			config.SaveBoolean("CheckDeviation", config.checkDeviation);
			OurJni.n_setAlarm(config.checkDeviation, config.checkCollision, config.maxXTD, config.DCPA, config.TCPA);
			updateAlarm();
			break;
		case R.id.llXTD:
			getNumberValue("偏离航线(米)",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 6, OurUtils.formatDblDot1(config.maxXTD), R.id.llXTD);
			break;
			
		case R.id.llCheckCollision:
			config.checkCollision=!config.checkCollision;
			config.SaveBoolean("CheckCollision", config.checkCollision);
			OurJni.n_setAlarm(config.checkDeviation, config.checkCollision, config.maxXTD, config.DCPA, config.TCPA);
			updateAlarm();
			break;
		case R.id.llDCPA:
			getNumberValue("DCPA(米)",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL, 6, OurUtils.formatDblDot1(config.DCPA), R.id.llDCPA);
			break;	
		case R.id.llTCPA:
			// Integer-only input, prefilled with the stored seconds converted back to minutes.
			getNumberValue("TCPA(分钟)",InputType.TYPE_CLASS_NUMBER, 2, ""+config.TCPA/60, R.id.llTCPA);
			break;	
		}
	}
}
