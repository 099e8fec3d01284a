/*
 * Settings screen for a Wi-Fi device's host and port. It fills two text fields from the shared
 * config. On save it clamps the port, writes both values into config, passes them to config's save
 * methods, hides the keyboard and closes.
 */
package com.evsabex.OurPilot;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class WifiPlugActivity extends OurActBase {
	EditText edtHost;
	EditText edtPort;
	
	/**
	 * Copies config into the fields: an empty or null host shows as blank, and the port shows as
	 * its decimal text.
	 */
	void update(){
		if(!TextUtils.isEmpty(config.wifiHost)){
			edtHost.setText(config.wifiHost);
		}else{
			edtHost.setText("");
		}
		edtPort.setText(config.wifiPort+"");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiplug);
        
        TextView txtTitle=(TextView) findViewById(R.id.txtTitle);
        edtHost=(EditText) findViewById(R.id.edtHost);
        edtPort=(EditText) findViewById(R.id.edtPort);

		txtTitle.setText("WIFI设备");
        
        OurButton btnBack=(OurButton) findViewById(R.id.btnBack);
        btnBack.setText("＜");
        btnBack.setBorder(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WifiPlugActivity.this.finish();
			}
		});
        
        update();
        // The prefilled host is fully selected, so typing replaces it.
        String host=edtHost.getText().toString();
        if(!TextUtils.isEmpty(host)){
        	edtHost.setSelection(0, host.length());
        }
        OurButton btnSave=(OurButton) findViewById(R.id.btnSave);
        btnSave.setText("保存");
        btnSave.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View arg0) {
				String host=edtHost.getText().toString();
				// Unparsable or empty port text leaves 0. The value is then clamped to 0..65535,
				// so 70000 becomes 65535 and -5 becomes 0, and the clamped number is written back
				// to the field.
				int port=0;
				try{
					port=Integer.parseInt(edtPort.getText().toString());
				}catch(Exception e){}
				if(port<0){
					port=0;
				}
				if(port>65535){
					port=65535;
				}
				edtPort.setText(port+"");
				
				// The in-memory config is updated first, then each value is saved under its own
				// key.
				config.wifiHost=host;
				config.wifiPort=port;
				
				config.SaveString("WifiHost", config.wifiHost);
				config.SaveInt("WifiPort", config.wifiPort);
				
				OurUtils.hideSoftInput(WifiPlugActivity.this);
				
				finish();
			}
		});
	}

	
}
