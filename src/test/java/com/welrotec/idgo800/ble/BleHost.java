/*
 * Shared setup for the BLE tests. start() switches Bluetooth and BLE on in the shadowed device,
 * starts the SDK and waits for the BLE provider; only then does it clear events and register the
 * recorder, so a test sees only its own BLE events. pair() takes a reader through scan, host-data
 * exchange and the paired list. stop() passes the test's ids to a.removeDevice and releases the
 * SDK. Tests call start and stop from Before and After, because events and the recorder are
 * static.
 */
package com.welrotec.idgo800.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.welrotec.bccid.internal.impl.a;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.SdkExample;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.reader.BleReader;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Host part of the BLE tests: a device with Bluetooth LE switched on, the SDK started by
 * IDGoMain.initialize on SdkExample's host, readers from the BCCID stand-in, and the
 * SDK's events of BLE readers recorded as "Event 8 id".
 */
public final class BleHost {
	public static final String ID = "AA:BB:CC:DD:EE:01";
	/**
	 * Static and concurrent, since SDK callbacks fill it while tests poll it.
	 */
	public static final List<String> events = new CopyOnWriteArrayList<>();
	private static final EventsListener recorder = new EventsListener() {
		public void onReaderEvent(int type, byte[] id, ReaderEvent e) { add(type, e + " 8 " + new String(id)); }
		public void onCardEvent(int type, byte[] id, CardEvent e) { add(type, e + " 8 " + new String(id)); }
		public void onErrorEvent(int type, byte[] id, ErrorEvent e) { add(type, e + " 8"); }
		// Only reader type 8 is recorded; error events are recorded without the id.
		void add(int type, String e) { if (type == 8) events.add(e); }
		public void onIDGoStarted(int[] types) {}
	};

	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The features and adapter are set before initialize, so BLE is already present when the
		// SDK starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		IDGoMain.initialize(SdkExample.host());
		waitFor(() -> IDGoMain.isInitialized() && GmmUtils.getProvider(ReaderType.BLE) != null);
		// Cleared after the wait, so events raised during start-up are dropped.
		events.clear();
		IDGoMain.registerEventsListener(recorder);
	}

	public static void stop(String... ids) {
		for (String id : ids)
			a.removeDevice(id);
		IDGoMain.release();
		// Clears the robolectric.bindRealServices property, so whatever value it holds does not
		// outlive the test.
		System.clearProperty("robolectric.bindRealServices");
	}

	/** A reader in pairing mode comes in range and the user pairs it as the SDK's pairing screen does. */
	public static a.Device pair(String id, String name) throws Exception {
		// -50 and true are the values listenersShareOneScan gives a reader it expects in pairing
		// mode.
		a.Device d = a.addDevice(id, name, -50, true);
		BleScanManager m = BleScanManager.getsInstance();
		// A no-op listener that only holds the scan open; stopScan with the same object ends it.
		BleScanManager.OnScanEventListener l = s -> {};
		// -1 is the timeout value that listenersShareOneScan shows is never dropped.
		m.startReaderScan(l, -1);
		waitFor(() -> m.getReaderWithID(id.getBytes()) != null);
		BleReader r = m.getReaderWithID(id.getBytes());
		m.stopScan(l);
		// The reader is reset before the six-digit code is sent.
		r.reset();
		r.sendHostData("123456".getBytes());
		// Stored in the "type_id_name" form with type 1, as BleDeviceUtilsTest expects.
		BleDeviceUtils.addBlePairedDevicesList("1_" + id + "_" + name);
		return d;
	}

	/**
	 * Forwards to SdkExample.waitFor, so BLE tests reach it through BleHost.
	 */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		return SdkExample.waitFor(done);
	}
}
