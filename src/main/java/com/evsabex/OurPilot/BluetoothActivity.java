/*
 * Lists bonded and newly discovered Bluetooth devices and stores the one the user taps as the plug
 * device in config. onCreate requests the connect and scan permissions, registers a discovery
 * receiver and an adapter-state receiver, builds the list, and then calls refresh. refresh clears
 * the list, adds bonded devices and restarts discovery, while found devices arrive through the
 * receiver. The progress bar follows the discovery start and finish broadcasts, and turning
 * Bluetooth on triggers another refresh.
 */
package com.evsabex.OurPilot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.Set;

public class BluetoothActivity extends OurActBase {
	BluetoothAdapter btAdapter;
	View progressBar;
	BtListAdapter lstAdapter;
	
	/**
	 * One receiver handles the found, started and finished broadcasts. A found device causes a
	 * redraw only when the list adapter's add returns true.
	 */
	private final BroadcastReceiver mBluetoothDiscoveryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					progressBar.setVisibility(View.VISIBLE);
				} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
					if(device != null)
					{
						if(lstAdapter.add(device.getName(),device.getAddress()))
						{
							lstAdapter.notifyDataSetChanged();
						}
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					progressBar.setVisibility(View.GONE);
				}
			} catch (Exception ignored) {
			}
		}
	};
	
	/**
	 * Only the change to STATE_ON matters here. A missing extra reads as -1 and is ignored.
	 */
	private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if(state == BluetoothAdapter.STATE_ON) {
				refresh();
			}
		}
	};

	/**
	 * Has three outcomes. With no adapter it empties the list and shows a toast. With a disabled
	 * adapter it empties the list and asks the system to enable Bluetooth, and the state receiver
	 * refreshes once Bluetooth turns on. Otherwise it lists bonded devices and then starts
	 * discovery.
	 */
	void refresh() {
		try {
			lstAdapter.clear();
			if (btAdapter == null) {
				lstAdapter.notifyDataSetChanged();
				OurApp.postShowToast("蓝牙不可用");
				return;

			} else if (!btAdapter.isEnabled()) {
				lstAdapter.notifyDataSetChanged();
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(intent);
			} else {
				// A scan that is already running is cancelled, so each refresh starts a new one.
				if (btAdapter.isDiscovering()) {
					btAdapter.cancelDiscovery();
				}

				Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
				for (BluetoothDevice device : devices) {
					if (device != null) {
						lstAdapter.add(device.getName(), device.getAddress());
					}
				}
				lstAdapter.notifyDataSetChanged();
				btAdapter.startDiscovery();
			}
		} catch (Exception ignored) {
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Each permission check and request is guarded, so a failure leaves the flag false and the
		// screen still opens. Only the scan request's callback refreshes the list, and it does so
		// whatever was granted.
		boolean hasBtConnectPermission = false;
		try{
			hasBtConnectPermission = XXPermissions.isGranted(this, Permission.BLUETOOTH_CONNECT);
		}catch(Exception ignored){
		}
		boolean hasBtScanPermission = false;
		try{
			hasBtScanPermission = XXPermissions.isGranted(this, Permission.BLUETOOTH_SCAN);
		}catch(Exception ignored){
		}
		if(!hasBtConnectPermission){
			try{
				XXPermissions.with(this).permission(Permission.BLUETOOTH_CONNECT).request(null);
			}catch(Exception ignored){
			}
		}
		if(!hasBtScanPermission){
			try{
				XXPermissions.with(this).permission(Permission.BLUETOOTH_SCAN).request((permissions, allGranted) -> refresh());
			}catch(Exception ignored){
			}
		}
		
		setContentView(R.layout.activity_bluetooth);
		
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
		btnBack.setText("＜");
        btnBack.setBorder(false);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		OurButton btnRefresh = (OurButton) findViewById(R.id.btnRefresh);
		btnRefresh.setText("刷新");
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		// Receivers are registered only when an adapter exists, and onDestroy unregisters them
		// under the same condition.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter != null)
		{
			IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mBluetoothDiscoveryReceiver, intentFilter);
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			registerReceiver(mBluetoothDiscoveryReceiver, intentFilter);
			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mBluetoothDiscoveryReceiver, intentFilter);

			intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mBluetoothStateReceiver, intentFilter);
		}
		
		{
			final ListView lstBt = (ListView) findViewById(R.id.lstBt);
			
			lstAdapter = new BtListAdapter(this);
			// 12 dp of padding, converted to pixels for the screen density.
			int margin = DensityUtil.dip2px(this, 12);
			lstAdapter.setPadding(margin, margin, margin, margin);
			
			lstBt.setAdapter(lstAdapter);
			lstBt.setEmptyView(findViewById(R.id.txtEmpty));
			
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText("蓝牙设备");

			// Marks the previously chosen plug by its address.
			lstAdapter.setSelected(config.btPlugAddr);
			
			lstBt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Choosing a device saves its name and address, updates the selection mark and
					// closes the screen.
					BtItem item = (BtItem) lstAdapter.getItem(position);
					if(item != null)
					{
						config.btPlugName = item.name;
						config.btPlugAddr = item.addr;
						config.SaveString("BtPlugName", config.btPlugName);
						config.SaveString("BtPlugAddr", config.btPlugAddr);
						lstAdapter.setSelected(item.addr);
						lstAdapter.notifyDataSetChanged();
						finish();
					}
				}
			});
		}
		
		refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(btAdapter != null)
        {
        	try {
        		if (btAdapter.isDiscovering()) {
                    btAdapter.cancelDiscovery();
                }
				// The adapter reference is cleared before the receivers are unregistered. Any
				// exception ends the block silently.
				btAdapter = null;
        		unregisterReceiver(mBluetoothDiscoveryReceiver);
        		unregisterReceiver(mBluetoothStateReceiver);
			} catch (Exception ignored) {
			}
        }
    }
}
