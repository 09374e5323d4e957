package com.welrotec.idgo800.internal;

import static com.welrotec.idgo800.ble.BleHost.ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.internal.impl.a;
import com.welrotec.idgo800.ble.BleHost;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.codec.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceUtilsTest {
	static final String OTHER = "AA:BB:CC:DD:EE:05";

	@Before
	public void up() throws Exception {
		BleHost.start();
	}

	@After
	public void down() {
		BleHost.stop(ID, OTHER);
	}

	/** Paired entries are "type_id_name"; shorter ones are not kept; lookups, renaming and removal go by id. */
	@Test
	public void pairedList() {
		BleDeviceUtils.addBlePairedDevicesList("1_" + ID + "_Reader one");
		BleDeviceUtils.addBlePairedDevicesList("2_" + OTHER + "_");
		BleDeviceUtils.addBlePairedDevicesList("1_AA:BB_x");
		assertEquals(2, BleDeviceUtils.getBlePairedDevicesList().length);
		assertEquals("Reader one", BleDeviceUtils.getBlePairedDeviceName(ID));
		assertEquals(2, BleDeviceUtils.getBlePairedDeviceType(OTHER));
		assertEquals(0, BleDeviceUtils.getBlePairedDeviceType("AA:BB:CC:DD:EE:99"));
		BleDeviceUtils.changeBlePairedDevicesList(ID, "Desk");
		BleDeviceUtils.removeBlePairedDevicesList(OTHER);
		assertArrayEquals(new String[] { "1_" + ID + "_Desk" }, BleDeviceUtils.getBlePairedDevicesList());
		assertFalse(BleDeviceUtils.isExistBlePairedDevice(OTHER));
	}

	/** Removing an id stored twice drops both copies and keeps the other entries. */
	@Test
	public void removingAnIdStoredTwiceKeepsTheOthers() {
		BleDeviceUtils.addBlePairedDevicesList("1_" + ID + "_Reader one");
		BleDeviceUtils.addBlePairedDevicesList("2_" + OTHER + "_Other");
		BleDeviceUtils.addBlePairedDevicesList("1_" + ID + "_Reader again");
		BleDeviceUtils.removeBlePairedDevicesList(ID);
		assertArrayEquals(new String[] { "2_" + OTHER + "_Other" }, BleDeviceUtils.getBlePairedDevicesList());
		assertFalse(BleDeviceUtils.isExistBlePairedDevice(ID));
	}

	/** A connected reader whose RSSI can't be read is passed over; the pairing scan goes on to the reader in pairing mode. */
	@Test
	public void unreadableReaderIsPassedOver() throws Exception {
		a.Device d = BleHost.pair(OTHER, "Reader two");
		a.addDevice(ID, "Reader one", -50, true);
		BleScanManager m = BleScanManager.getsInstance();
		m.startReaderScan(s -> {}, -1);
		assertTrue(BleHost.waitFor(() -> m.getProvider().getCards().length == 2));
		m.getReaderWithID(OTHER.getBytes()).activate();
		d.params.remove(BccidParameters.RSSI);
		assertEquals(ID, HexUtil.readString(BleDeviceUtils.getPreferredNextDevice(m.getProvider(), true, true).readFile("READER_IDENTIFIER")));
	}

	/** The disconnect timeout is set in ms; a connected reader left idle that long (at least 30 s) is disconnected. */
	@Test
	public void idleReaderIsDisconnected() throws Exception {
		BleHost.pair(ID, "Reader one");
		GmmUtils.bleReader = BleScanManager.getsInstance().scanForBleReader(ID, false, 3000);
		GmmUtils.bleReader.activate();
		BleDeviceUtils.setDisconnectTimeout(240000);
		assertEquals(240000, BleDeviceUtils.getDisconnectTimeout());
		BleDeviceUtils.setDisconnectTimeout(30000);
		Thread.sleep(28000);
		assertFalse(BleHost.events.contains("ReaderDisconnected 8 " + ID));
		assertTrue(BleHost.waitFor(() -> BleHost.events.contains("ReaderDisconnected 8 " + ID)));
		GmmUtils.bleReader = null;
	}
}
