/*
 * Keeps one Bluetooth connection to a device address alive by running a BtThread, and publishes
 * its progress through the BT_ state codes. connect closes any previous session, takes the default
 * adapter, registers a receiver for adapter state changes and starts the thread; close undoes all
 * of this. The thread writes the state through the synchronized setters and updateState. The
 * receiver wakes the thread as soon as Bluetooth turns on, instead of letting it wait out its
 * retry pause.
 */
package com.evsabex.OurPilot;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.hjq.permissions.XXPermissions;

public class BtReader {
    private BluetoothAdapter adapter;

    public static final int BT_NOT_AVAILABLE    = 0;    // 无蓝牙适配器
    public static final int BT_DISABLED         = 1;    // 没有打开蓝牙
    public static final int BT_DISCONNECT       = 2;    // 有蓝牙但没连接
    public static final int BT_CONNECTING       = 3;    // 正在连接
    public static final int BT_CONNECTED        = 4;    // 已连接

    private int state = BT_NOT_AVAILABLE;
    public synchronized int getState()            { return state; }
    public synchronized void setState(int state)  { this.state = state; }

    /**
     * The thread calls this before each attempt; an enabled adapter always maps to BT_DISCONNECT,
     * which starts a new connection, while a null adapter or any error gives BT_NOT_AVAILABLE.
     */
    public synchronized void updateState() {
        try {
            if (adapter.isEnabled()) {
                state = BT_DISCONNECT;
            } else {
                state = BT_DISABLED;
            }
        } catch (Exception e) {
            state = BT_NOT_AVAILABLE;
        }
    }

    private boolean active = false;
    public boolean isActive() { return active; }

    BroadcastReceiver btStateRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int n_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // 蓝牙打开后唤醒连接线程，立即尝试连接
                if (n_state == BluetoothAdapter.STATE_ON) {
                    if (thd != null)
                        thd.notifyLock();
                }
            } catch (Exception e) {

            }
        }
    };

    private BtThread thd;

    private String address;
    public String getAddress() { return address; }

    public BluetoothAdapter getAdapter() { return adapter; }

    /**
     * requestOpenBt lets the enable prompt be shown only once, until resetOpenBt clears it.
     */
    private boolean requestOpenBt = false;
    public void resetOpenBt() { requestOpenBt = false; }
    public void openBt() {
        boolean bGranted = false;
        try {
            bGranted = XXPermissions.isGranted(OurApp.app(), Manifest.permission.BLUETOOTH_CONNECT);
        } catch (Exception e) {
        }

        if (!bGranted) {
            try {
                XXPermissions.with(OurApp.app()).permission(Manifest.permission.BLUETOOTH_CONNECT).request(null);
            } catch (Exception e) {
            }
        }

        // isActive is checked before adapter is used, because adapter is only set between connect
        // and close.
        if (!requestOpenBt && isActive() && !adapter.isEnabled()) {
            OurApp app = OurApp.app();
            if (app == null) return;

            Activity act = app.getAct();
            if (act == null) return;

            requestOpenBt = true;
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            act.startActivity(intent);
        }
    }

    public boolean connect(String new_address) {
        if (TextUtils.isEmpty(new_address))
            return false;

        // Reconnecting to the address already in use keeps the running session and reports
        // success.
        if (active) {
            if (address.equals(new_address)) {
                return true;
            }
        }

        // 先关闭旧连接
        close();

        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ex) {
        }
        if (adapter == null) {
            return false;
        }

        // Both address and adapter must be set before BtThread is constructed, since its
        // constructor copies them.
        address = new_address;

        try {
            OurApp app = OurApp.app();
            if (app != null) {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                app.registerReceiver(btStateRecv, filter);
            }

            thd = new BtThread(this);
            thd.start();

            active = true;
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public void close() {
        if (active) {
            try {
                OurApp app = OurApp.app();
                if (app != null) {
                    app.unregisterReceiver(btStateRecv);
                }
            } catch (Exception e) {

            }

            // The order matters: clearing running stops the loop, closing the socket unblocks a
            // pending connect or read, and the notify ends a retry wait, so join can return.
            if (thd != null) {
                thd.setRunning(false);
                thd.close();
                thd.notifyLock();

                try {
                    thd.join();
                } catch (Exception e) {
                }

                thd = null;
            }
        }

        state = BT_NOT_AVAILABLE;
        active = false;
        address = null;
        adapter = null;
    }
}
