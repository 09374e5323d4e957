/*
 * Runs the BLE reader path end to end under Robolectric: BleHost pairs devices by id, a scan
 * through the BleScanManager singleton makes them visible, and the tests then reach them through
 * IDGoMain, GmmUtils or the scanned BleReader. The checks cover the listed identifier and name,
 * ATRs, APDU answers and the event log in BleHost.events. up and down bracket every test so host
 * state does not carry over.
 */
package com.welrotec.idgo800.internal.ble;

import static com.welrotec.idgo800.ble.BleHost.ID;
import static com.welrotec.idgo800.internal.CardUtils.hexToBytes;
import static com.welrotec.idgo800.internal.codec.HexUtil.toHex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.internal.impl.a;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.ble.BleHost;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleReaderProviderTest {
	/**
	 * Second device address for tests that need two readers; down stops it along with ID even when
	 * a test never pairs it.
	 */
	static final String OTHER = "AA:BB:CC:DD:EE:04";

	@Before
	public void up() throws Exception {
		BleHost.start();
	}

	@After
	public void down() {
		BleHost.stop(ID, OTHER);
	}

	/** A paired reader a scan finds is listed by the SDK, opened as the default device, connected, and its card answers. */
	@Test
	public void pairedReaderIsListedConnectedAndAnswers() throws Exception {
		a.Device d = BleHost.pair(ID, "Reader one");
		BleScanManager.getsInstance().scanForBleReader(null, false, 3000);
		ReaderInfo ble = null;
		for (ReaderInfo r : IDGoMain.getAvailableReaders())
			ble = r.getType() == 8 ? r : ble;
		assertEquals(ID + " Reader one", new String(ble.getIdentifier()) + " " + ble.getName());
		assertTrue(IDGoMain.openDefaultDevice(ble.getIdentifier()));
		ExtendedReader dev = GmmUtils.getDevice();
		dev.connect();
		assertArrayEquals(d.atr, dev.getAtr());
		assertEquals("9000", toHex(dev.transmit(hexToBytes("00DA0101030A0B0C"))));
		// GET DATA returns the three bytes 0A 0B 0C that the PUT DATA above stored, then 90 00, so
		// both commands reached the same card.
		assertEquals("0A0B0C9000", toHex(dev.transmit(hexToBytes("00CA010100"))));
		IDGoMain.closeDefaultDevice();
	}

	/** Of two paired readers in range, the weaker one opened by its id is the one connected. */
	@Test
	public void readerOpenedByIdIsTheOneAskedFor() throws Exception {
		BleHost.pair(ID, "Reader one");
		a.Device weak = BleHost.pair(OTHER, "Reader two");
		// Gives the second reader the lower signal and a distinct ATR. A connection chosen by
		// strength instead of by id would pick the first reader and fail the ATR check.
		weak.params.put(BccidParameters.RSSI, new byte[] { -80, -1, -1, -1 });
		weak.atr = new byte[] { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x02 };
		BleScanManager.getsInstance().scanForBleReader(null, false, 3000);
		assertTrue(IDGoMain.openDefaultDevice(OTHER.getBytes()));
		GmmUtils.getDevice().connect();
		assertArrayEquals(weak.atr, GmmUtils.getDevice().getAtr());
		IDGoMain.closeDefaultDevice();
	}

	/** PIN-pad blocks are packed into PC/SC part 10 verify (06) and modify (07) frames the reader fills with the typed PINs. */
	@Test
	public void pinPadFramesCarryTheTypedPins() throws Exception {
		BleHost.pair(ID, "Reader one");
		BleReader r = BleScanManager.getsInstance().scanForBleReader(ID, false, 3000);
		r.activate();
		r.connect();
		byte[] verify = hexToBytes("001E820600080402010409000000000020000108FFFFFFFFFFFFFFFF");
		byte[] modify = hexToBytes("011E8206000008080403020304090001020000000024000110FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		// The six strings line up with the four commands below: 1234 passes the first verify, 0000
		// fails the second with 63C2, 1234 as the old PIN and 5678 twice satisfy the modify, and
		// 5678 then passes the last verify.
		a.keys("1234", "0000", "1234", "5678", "5678", "5678");
		assertEquals("9000", toHex(r.sendCommand(verify, 30)));
		assertEquals("63C2", toHex(r.sendCommand(verify, 30)));
		assertEquals("9000", toHex(r.sendCommand(modify, 30)));
		assertEquals("9000", toHex(r.sendCommand(verify, 30)));
		r.deactivate();
	}

	/** A paired reader's card and range changes become SDK events; an unpaired reader's do not. */
	@Test
	public void pairedReaderEvents() throws Exception {
		BleHost.pair(ID, "Reader one");
		BleScanManager.OnScanEventListener l = s -> {};
		BleScanManager m = BleScanManager.getsInstance();
		m.startReaderScan(l, -1);
		a.addDevice(OTHER, "Reader two", -50, false);
		BleHost.waitFor(() -> m.getProvider().getCards().length == 2);
		for (String id : new String[] { ID, OTHER }) {
			a.insertCard(id, false);
			a.insertCard(id, true);
			a.removeDevice(id);
		}
		BleHost.waitFor(() -> BleHost.events.size() >= 5);
		// waitFor returns as soon as five events exist. The pause lets any stray event for the
		// unpaired OTHER arrive, so the exact comparison below would catch it.
		Thread.sleep(100);
		m.stopScan(l);
		// Each event is logged as its name, the type 8 and the reader id. The expected log holds
		// only ID entries: attach, then the three card changes, then detach.
		String e = " 8 " + ID;
		assertEquals("[ReaderAttached" + e + ", CardRemoved" + e + ", CardInserted" + e + ", CardRemoved" + e + ", ReaderDetached" + e + "]", BleHost.events.toString());
	}
}
