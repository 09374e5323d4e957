package com.welrotec.idgo800;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;

import com.brasavo.netid.AppHost;
import com.galnevan.android.smartcardservice.SmartCard;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.TagActivity;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.simalliance.openmobileapi.SEService;

/** Each reader type is listed after discovery, answers an APDU through ExtendedReader, and leaves the list with an event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class AvailableReadersTest {

	static final byte[] AID = { (byte) 0xA0, 0, 0, 0, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35 };
	static final byte[] SELECT_EF_DIR = { 0, (byte) 0xA4, 0, 0, 2, 0x2F, 0 };
	static final byte[] UPDATE_BINARY = { 0, (byte) 0xD6, 0, 0, 1, 7 };
	static final byte[] OK = { (byte) 0x90, 0 };
	final List<String> events = new CopyOnWriteArrayList<>();
	final Application app = RuntimeEnvironment.getApplication();

	void start() throws Exception {
		AppHost.enableNfc();
		ReaderHost.install();
		GMMDiscoveryService service = Robolectric.setupService(GMMDiscoveryService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GMMDiscoveryService.class), service.onBind(null));
		IDGoMain.initialize(ReaderHost.context());
		assertTrue(waitFor(() -> IDGoMain.isInitialized() && IDGoMain.isReaderListAvailable()));
		IDGoMain.registerEventsListener(new EventsListener() {
			public void onReaderEvent(int type, byte[] id, ReaderEvent e) { events.add(type + " " + e); }
			public void onCardEvent(int type, byte[] id, CardEvent e) {}
			public void onErrorEvent(int type, byte[] id, ErrorEvent e) {}
			public void onIDGoStarted(int[] types) {}
		});
	}

	@After
	public void release() {
		IDGoMain.release();
		SEService.SIM.present = true;
	}

	@Test
	public void usbReader() throws Exception {
		start();
		UsbDevice device = ReaderHost.attachUsbReader("/dev/bus/usb/001/002", new SmartCard("USB".getBytes()));
		ReaderInfo r = listed(2);
		assertArrayEquals(OK, exchange(r, SELECT_EF_DIR));
		ReaderHost.detachUsbReader(device);
		assertGone(r);
	}

	@Test
	public void nfcTag() throws Exception {
		start();
		Intent tapped = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, AppHost.tag(new SmartCard("NFC".getBytes())));
		Robolectric.buildActivity(TagActivity.class, tapped).setup();
		ReaderInfo r = listed(1);
		assertArrayEquals(OK, exchange(r, SELECT_EF_DIR));
		AppPreferences.setNfcReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void microsdCard() throws Exception {
		start();
		ReaderInfo r = listed(5);
		assertArrayEquals(OK, exchange(r, UPDATE_BINARY));
		assertArrayEquals(new byte[] { 7, (byte) 0x90, 0 }, GmmUtils.getDevice().transmit(new byte[] { 0, (byte) 0xB0, 0, 0, 1 }));
		ReaderHost.removeMicrosd();
		assertGone(r);
	}

	@Test
	public void simThroughOmapi() throws Exception {
		start();
		ReaderInfo r = listed(4);
		assertEquals("SIM1", new String(r.getIdentifier()));
		assertArrayEquals(OK, exchange(r, UPDATE_BINARY));
		AppPreferences.setOmapiReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void androidIccWhenOmapiHasNoSim() throws Exception {
		SEService.SIM.present = false;
		start();
		ReaderInfo r = listed(4);
		assertEquals("Android Icc Reader", new String(r.getIdentifier()));
		assertArrayEquals(OK, exchange(r, SELECT_EF_DIR));
		AppPreferences.setOmapiReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void softwareReader() throws Exception {
		start();
		UiServiceLauncher.showConfigSoftPkiUi(null, app.getPackageName());
		Robolectric.buildActivity(UIActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderInfo r = listed(0);
		byte[] verify = { 0, 0x20, 0, 1, 8, '1', '2', '3', '4', -1, -1, -1, -1 };
		assertEquals(0x63, exchange(r, verify)[0]);
		AppPreferences.setSoftPkiMode(app, AppPreferences.SoftPkiMode.DISABLED);
		assertGone(r);
	}

	ReaderInfo listed(int type) throws Exception {
		ReaderInfo[] found = new ReaderInfo[1];
		waitFor(() -> {
			for (ReaderInfo r : IDGoMain.getAvailableReaders())
				if (r.getType() == type)
					found[0] = r;
			return found[0] != null;
		});
		assertNotNull(found[0]);
		return found[0];
	}

	byte[] exchange(ReaderInfo r, byte[] apdu) throws Exception {
		assertTrue(IDGoMain.openDefaultDevice(r.getIdentifier()));
		ExtendedReader device = GmmUtils.getDevice();
		device.setResponse(AID);
		return device.transmit(apdu);
	}

	void assertGone(ReaderInfo r) throws Exception {
		assertTrue(waitFor(() -> !Arrays.asList(IDGoMain.getAvailableReaders()).contains(r) && events.contains(r.getType() + " ReaderDetached")));
	}

	static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.call();
	}
}
