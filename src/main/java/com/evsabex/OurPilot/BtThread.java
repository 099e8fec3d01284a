/*
 * Worker that connects to the address and adapter copied from its BtReader over an RFCOMM socket
 * with the standard Serial Port Profile UUID, then splits the incoming bytes into CR LF lines for
 * native code. After each attempt or dropped link it closes the socket and refreshes the reader's
 * state. It then waits up to five seconds, or until notifyLock, before retrying. Other threads
 * stop it with setRunning and close.
 */
package com.evsabex.OurPilot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.util.UUID;

class BtThread extends Thread {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket sock = null;
    private BluetoothAdapter adapter;
    private BtReader reader;

    private volatile boolean running = true;
    public void setRunning(boolean running) { this.running = running; }

    private String address;

    public BtThread(BtReader reader) {
        this.reader = reader;

        this.adapter = reader.getAdapter();
        this.address = reader.getAddress();
    }

    public synchronized void close() {
        if (sock != null) {
            try {
                sock.close();
            } catch (Exception ex) {
            }
            sock = null;
        }
    }

    private Object objLock = new Object();
    private void waitLock() {
        synchronized (objLock) {
            try {
                objLock.wait(5000);
            } catch (Exception e) {
            }
        }
    }

    public void notifyLock() {
        synchronized (objLock) {
            objLock.notify();
        }
    }

    @Override
    public void run() {
        while (running) {
            reader.updateState();
            try {
                if (reader.getState() == BtReader.BT_DISCONNECT) {
                    reader.setState(BtReader.BT_CONNECTING);

                    BluetoothDevice dev = adapter.getRemoteDevice(address);

                    BluetoothSocket socket;
                    // The socket is stored under the same lock that close uses, so another thread
                    // can close it and unblock the blocking connect or read.
                    synchronized (this) {
                        socket = sock = dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    }
                    socket.connect();

                    InputStream in = sock.getInputStream();
                    // The state becomes BT_CONNECTED only after the first read succeeds, and it is
                    // reasserted after each later one.
                    while (running && read(in)) {
                        reader.setState(BtReader.BT_CONNECTED);
                    }
                }
            } catch (Exception e) {

            } finally {
                close();
                reader.updateState();
            }

            if (!running)
                break;

            waitLock();
        }
    }

    /*
     * 数据按行处理，每行以CR LF结尾
     */
    private static final int BUF_SIZE = 1024;
    private byte[] buf = new byte[BUF_SIZE];
    int oldSize = 0;

    /**
     * Returns false on end of stream, on an error or on overflow, and any of these ends the
     * connection. oldSize counts the leftover bytes of an unfinished line kept at the start of
     * buf.
     */
    private boolean read(InputStream in) {
        try {
            int size = in.read(buf, oldSize, BUF_SIZE - oldSize);
            if (size < 0)
                return false;

            size += oldSize;
            if (size < 2) {
                oldSize = size;
                return true;
            }

            int pos = 0;

            // The scan restarts one byte early so a CR left at the end of the previous chunk pairs
            // with an LF at the start of this one: leftover "AB\r" plus a new "\nCD" posts
            // "AB\r\n" and keeps "CD" with oldSize 2.
            int j = (oldSize > 0) ? (oldSize - 1) : 0;
            while (j < size - 1) {
                if (buf[j] == '\r' && buf[j + 1] == '\n') {
                    byte[] b = new byte[j + 2 - pos];
                    System.arraycopy(buf, pos, b, 0, b.length);
                    // Each posted array includes its trailing CR LF.
                    OurJni.n_postData(b);
                    pos = j + 2;
                    j = pos;
                } else {
                    j++;
                }
            }

            oldSize = size - pos;
            if (pos > 0 && oldSize > 0) {
                System.arraycopy(buf, pos, buf, 0, oldSize);
            }

            if (oldSize >= BUF_SIZE) {   // 防止判断错了行，数据读满了，要重来
                oldSize = 0;
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
