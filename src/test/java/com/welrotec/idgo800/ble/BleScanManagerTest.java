/*
 * Tests BleScanManager's two scan modes over the shadowed Bluetooth stack. The always-on scan adds
 * paired readers to ReaderManager's reader list. Reader scans are shared between listeners, each
 * with its own timeout. Three addresses are used (ID, WEAK and PAIRED), and the After step removes
 * all three.
 */
package com.welrotec.idgo800.ble;

import static com.welrotec.idgo800.ble.BleHost.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.welrotec.bccid.internal.impl.a;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.ReaderManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleScanManagerTest {
	static final String WEAK = "AA:BB:CC:DD:EE:02", PAIRED = "AA:BB:CC:DD:EE:03";
	/**
	 * A singleton, so every test works on the same manager.
	 */
	final BleScanManager m = BleScanManager.getsInstance();

	@Before
	public void up() throws Exception {
		BleHost.start();
	}

	@After
	public void down() {
		BleHost.stop(ID, WEAK, PAIRED);
	}

	/** Always-scan: the advertisement of a paired reader enters the reader list once, with ReaderAttached; others are ignored. */
	@Test
	public void alwaysScanTracksPairedReaders() throws Exception {
		// Only ID is in the paired list, so the advertisement from WEAK must be ignored.
		BleDeviceUtils.addBlePairedDevicesList("1_" + ID + "_Reader one");
		m.startAlwaysScan();
		BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
		// The always-on scan registers its callback with the shadowed LE scanner, and the test
		// feeds scan results straight to it.
		ScanCallback cb = shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		// ID is reported twice; the second result must add neither a second list entry nor a
		// second ReaderAttached.
		for (String address : new String[] { ID, WEAK, ID })
			cb.onScanResult(1, new ScanResult(ad.getRemoteDevice(address), null, -60, 0));
		m.stopAlwaysScan();
		// Polling is stopped so later polls cannot change the reader list during the asserts.
		ReaderManager.getInstance().stopPolling();
		assertTrue(ReaderManager.getInstance().readers.containsKey(ID));
		assertFalse(ReaderManager.getInstance().readers.containsKey(WEAK));
		BleHost.waitFor(() -> !BleHost.events.isEmpty());
		// After the first event, a short pause lets any duplicate arrive before the exact list
		// check.
		Thread.sleep(100);
		assertEquals("[ReaderAttached 8 " + ID + "]", BleHost.events.toString());
	}

	/**
	 * Shared scans: a second listener joins the running scan and its timeout drops only it; the
	 * scan ends with the last listener. Readers in pairing mode are those above the RSSI threshold.
	 */
	@Test
	public void listenersShareOneScan() throws Exception {
		// Only ID is expected in pairing mode: WEAK differs from it only in its -75 signal, and
		// PAIRED only in its last argument.
		a.addDevice(ID, "Reader one", -50, true);
		a.addDevice(WEAK, "Reader two", -75, true);
		a.addDevice(PAIRED, "Reader three", -50, false);
		List<String> removed = new CopyOnWriteArrayList<>();
		BleScanManager.OnScanEventListener l1 = s -> removed.add("l1 " + s), l2 = s -> removed.add("l2 " + s);
		// l1 has no timeout (-1); l2 has 300.
		m.startReaderScan(l1, -1);
		// The second call joins the scan already running instead of starting another.
		m.startReaderScan(l2, 300);
		// The provider lists all three readers; the pairing-mode filter applies only in
		// getReadersInPairingMode.
		assertTrue(BleHost.waitFor(() -> m.getProvider().getCards().length == 3));
		assertEquals(Collections.singleton(new ReaderInfo(8, ID.getBytes(), "Reader one")), m.getReadersInPairingMode());
		assertTrue(BleHost.waitFor(() -> !removed.isEmpty()));
		// When l2's timeout ends it, l2 is called once with true, and l1 is not called.
		assertEquals("[l2 true]", removed.toString());
		assertNotNull(m.getProvider());
		m.stopScan(l1);
		// Stopping the last listener ends the scan and clears the provider, and stopScan does not
		// call l1.
		assertNull(m.getProvider());
		assertEquals("[l2 true]", removed.toString());
	}
}
