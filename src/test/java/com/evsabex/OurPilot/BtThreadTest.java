/*
 * Robolectric tests of how BtReader turns the text arriving on its Bluetooth socket into NMEA
 * lines, checked through the own ship position the native side reports. chunk sends text and waits
 * until the socket's input has been drained, so every chunk lands in a read of its own and a test
 * can split lines at chosen points. The socket and Bluetooth helpers and the RMC_A and RMC_B
 * sentences come from PositionSourcesTest.
 */
package com.evsabex.OurPilot;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;

import static com.evsabex.OurPilot.PositionSourcesTest.*;
import static org.junit.Assert.*;

/** How the Bluetooth reader cuts what the plug sends into NMEA lines. */
@RunWith(RobolectricTestRunner.class)
public class BtThreadTest {
	/** Sends one chunk and waits until the reader has taken it in a read of its own. */
	static void chunk(BluetoothSocket s, String text) throws Exception {
		send(s, text);
		InputStream in = s.getInputStream();
		await("chunk read", 5000, () -> {
			try {
				// A drained input means the reader has taken the whole chunk.
				return in.available() == 0;
			} catch (Exception e) {
				return false;
			}
		});
		Thread.sleep(50);	// time to post what it took
	}

	static BtReader reader() {
		// The adapter is switched on before connect, and connect must succeed to ADDR_A.
		bt().setEnabled(true);
		BtReader r = new BtReader();
		assertTrue(r.connect(ADDR_A));
		return r;
	}

	@Test
	public void linesSplitAcrossReadsArePostedAtTheirCrLf() throws Exception {
		BtReader r = reader();
		BluetoothSocket s = btSocket(r);
		chunk(s, "$");	// too short for a line end: kept
		chunk(s, RMC_A.substring(1, RMC_A.length() - 1));	// up to the CR
		// Still -1, because no complete line has been posted yet.
		assertEquals(-1, OurJni.n_getOwnShipInfo()[0]);
		// The first 20 characters of RMC_B start the next line, which the following chunk
		// completes.
		chunk(s, "\n" + RMC_B.substring(0, 20));	// the LF ends the line begun two reads ago
		await("the first line", 5000, () -> ownAt(31.5, 121.25));
		chunk(s, RMC_B.substring(20));
		await("the second line", 5000, () -> ownAt(32, 122));
		unplug(s);
		stop(r);
	}

	@Test
	public void aFullBufferWithoutLineEndDropsTheConnectionAndStartsEmpty() throws Exception {
		BtReader r = reader();
		BluetoothSocket s = btSocket(r);
		// 1024 bytes with no line end, enough to fill the reader's buffer.
		char[] noise = new char[1024];
		Arrays.fill(noise, 'x');
		send(s, new String(noise));
		await("connection dropped", 5000, () -> !s.isConnected());
		bluetoothOn();	// wakes the reader's retry at once
		BluetoothSocket again = btSocket(r);
		send(again, RMC_A);
		// A full line right after the reconnect parses, so none of the earlier noise was kept.
		await("a line after the reconnect", 5000, () -> ownAt(31.5, 121.25));
		unplug(again);
		stop(r);
	}
}
