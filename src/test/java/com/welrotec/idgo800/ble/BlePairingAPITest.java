/*
 * Exercises BlePairingAPI with no licence installed. Each test starts the SDK with BLE through
 * BleHost and stops it afterwards, dropping ID. One test shows init failing with the caller
 * check's codes and the pairing start reporting failure to its listener; the other shows which
 * paired-reader calls still work.
 */
package com.welrotec.idgo800.ble;

import static com.welrotec.idgo800.ble.BleHost.ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.internal.impl.a;
import com.welrotec.idgo800.internal.BleDeviceUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlePairingAPITest {

	@Before
	public void up() throws Exception {
		BleHost.start();
	}

	@After
	public void down() {
		BleHost.stop(ID);
	}

	/** An unlicensed caller is refused at init; the pairing flow then fails at its scan. */
	@Test
	public void initRefusesAnUnlicensedCaller() {
		BlePairingAPI api = new BlePairingAPI();
		// With no signature, init fails with 2, the code validateCaller gives a null signature in
		// LicenceTest.
		assertFalse(api.BLE_Init());
		assertEquals(2, api.BLE_GetLastError());
		// A 32-byte signature with no licence gives 300, as validateCaller does.
		assertFalse(api.BLE_Init(null, new byte[32]));
		assertEquals(300, api.BLE_GetLastError());
		assertEquals(BlePairingAPI.PairingStep.Stopped, api.BLE_GetPairingStep());
		List<String> calls = new ArrayList<>();
		// The proxy implements the listener and logs every interface call as its name and
		// arguments; Object methods are not logged, and every call returns null.
		BlePairingListener l = (BlePairingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BlePairingListener.class }, (p, m, args) -> m.getDeclaringClass() == Object.class || calls.add(m.getName() + Arrays.toString(args)) ? null : null);
		assertFalse(api.BLE_Start(l));
		// Start fails at the Scanning step with code 15; onError is the only callback, and it
		// comes once.
		assertEquals("[onError[Scanning, 15]]", calls.toString());
	}

	/** What the licence does not gate: the paired list, renaming, the reader's details, forgetting it. */
	@Test
	public void pairedReadersWithoutLicence() throws Exception {
		a.Device d = BleHost.pair(ID, "Reader one");
		BlePairingAPI api = new BlePairingAPI();
		assertArrayEquals(new String[] { ID }, api.BLE_GetPairedDevices());
		assertTrue(api.BLE_ChangePairedDeviceName(ID, "Desk"));
		BleDeviceInfo info = api.BLE_GetPairedDeviceInfo(ID);
		// The name is the renamed one, the model is the name given at pairing, and the serial
		// number is ID without its colons.
		assertEquals("Desk 100 Reader one AABBCCDDEE01 1.0", info.getName() + " " + info.getBatteryLevel() + " " + info.getModel() + " " + info.getSerialNumber() + " " + info.getFirmwareVersion());
		assertTrue(api.BLE_ForgetPairedDevice(ID));
		assertEquals(0, BleDeviceUtils.getBlePairedDevicesList().length);
		// Forgetting the reader also empties the WHITE_LIST parameter held by d.
		assertEquals(0, d.params.get(BccidParameters.WHITE_LIST).length);
	}
}
