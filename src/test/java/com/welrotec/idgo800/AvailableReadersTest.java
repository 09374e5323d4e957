/*
 * Drives the IDGoMain reader list. start() initializes the SDK with the example host, waits until
 * the list is available and records each reader event as "type event". Each test makes one kind of
 * reader appear, then finds it with listed and exchanges one APDU through exchange. It then makes
 * the reader leave, which assertGone confirms both in the list and in the events. release in
 * @After undoes the static changes the tests make, so they do not leak into the next test.
 */
package com.welrotec.idgo800;

import static com.welrotec.idgo800.SdkExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.brasavo.netid.AppHost;
import com.galnevan.android.smartcardservice.SmartCard;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.TagActivity;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simalliance.openmobileapi.SEService;

/** Each reader type is listed after discovery, answers an APDU through ExtendedReader, and leaves the list with an event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class AvailableReadersTest {

	/**
	 * exchange hands this to the device through setResponse before every transmit.
	 */
	static final byte[] AID = { (byte) 0xA0, 0, 0, 0, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35 };
	/**
	 * SELECT with Lc 2 and a two-byte file identifier.
	 */
	static final byte[] SELECT_EF_DIR = { 0, (byte) 0xA4, 0, 0, 2, 0x2F, 0 };
	/**
	 * UPDATE BINARY writing one byte, 7, at offset 0. microsdCard reads it back.
	 */
	static final byte[] UPDATE_BINARY = { 0, (byte) 0xD6, 0, 0, 1, 7 };
	static final byte[] OK = { (byte) 0x90, 0 };
	/**
	 * Copy-on-write, so the listener can append events while waitFor iterates over the list.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	final Application app = RuntimeEnvironment.getApplication();

	void start() throws Exception {
		AppHost.enableNfc();
		IDGoMain.initialize(SdkExample.host());
		// Initialization is asynchronous, and the listener is registered only after the list is
		// ready.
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
		// Resets the system property and makes the SIM present again for the next test.
		System.clearProperty("robolectric.bindRealServices");
		SEService.SIM.present = true;
	}

	@Test
	public void usbReader() throws Exception {
		start();
		// USB readers are listed as type 2 under their device name.
		UsbDevice device = ReaderHost.attachUsbReader("/dev/bus/usb/001/002", new SmartCard("USB".getBytes()));
		ReaderInfo r = listed(2, device.getDeviceName());
		assertArrayEquals(OK, exchange(r, SELECT_EF_DIR));
		ReaderHost.detachUsbReader(device);
		assertGone(r);
	}

	@Test
	public void nfcTag() throws Exception {
		start();
		Tag tag = AppHost.tag(new SmartCard("NFC".getBytes()));
		// Handing the tag to TagActivity is how the SDK learns of it. The reader is listed as type
		// 1 under the tag id in hex.
		Robolectric.buildActivity(TagActivity.class, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).setup();
		ReaderInfo r = listed(1, HexUtils.toHex(tag.getId()));
		assertArrayEquals(OK, exchange(r, SELECT_EF_DIR));
		// Switching NFC off in the preferences removes the reader.
		AppPreferences.setNfcReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void microsdCard() throws Exception {
		start();
		ReaderInfo r = listed(5, "MICROSD-Swissbit");
		assertArrayEquals(OK, exchange(r, UPDATE_BINARY));
		// transmit returns data followed by the status word. Reading one byte gives back the 7
		// that exchange wrote.
		assertArrayEquals(new byte[] { 7, (byte) 0x90, 0 }, GmmUtils.getDevice().transmit(new byte[] { 0, (byte) 0xB0, 0, 0, 1 }));
		ReaderHost.removeMicrosd();
		assertGone(r);
	}

	@Test
	public void microsdCardPutBackIsListedAgain() throws Exception {
		start();
		ReaderHost.removeMicrosd();
		assertGone(listed(5, "MICROSD-Swissbit"));
		// Recreating the sfccard directory and broadcasting a media mount brings the microSD
		// reader back.
		new File(ReaderHost.MICROSD, "sfccard").mkdirs();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(ReaderHost.MICROSD)));
		assertArrayEquals(OK, exchange(listed(5, "MICROSD-Swissbit"), UPDATE_BINARY));
	}

	@Test
	public void simThroughOmapi() throws Exception {
		start();
		ReaderInfo r = listed(4, "SIM1");
		assertArrayEquals(OK, exchange(r, UPDATE_BINARY));
		AppPreferences.setOmapiReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void simThatWentAwayIsRemovedWhenOmapiIsTurnedOff() throws Exception {
		start();
		ReaderInfo r = listed(4, "SIM1");
		// The SIM is gone before OMAPI is switched off, yet its reader must still leave with a
		// ReaderDetached event.
		SEService.SIM.present = false;
		AppPreferences.setOmapiReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void simEventsCarryTheListedType() throws Exception {
		start();
		ReaderInfo r = listed(4, "SIM1");
		exchange(r, UPDATE_BINARY);
		// Closing the default device and then opening it again produces Disconnected and Connected
		// events, both with the listed type 4.
		IDGoMain.closeDefaultDevice();
		exchange(r, UPDATE_BINARY);
		// Comparing the whole list means no other reader event may have been recorded.
		assertTrue(waitFor(() -> events.equals(Arrays.asList("4 ReaderDisconnected", "4 ReaderConnected"))));
	}

	@Test
	public void androidIccWhenOmapiHasNoSim() throws Exception {
		// With no SIM over OMAPI, type 4 lists the Android Icc Reader instead.
		SEService.SIM.present = false;
		start();
		ReaderInfo r = listed(4, "Android Icc Reader");
		assertArrayEquals(OK, exchange(r, SELECT_EF_DIR));
		AppPreferences.setOmapiReaderEnabled(app, false);
		assertGone(r);
	}

	@Test
	public void androidIccReadBinaryCarriesLe() throws Exception {
		SEService.SIM.present = false;
		start();
		exchange(listed(4, "Android Icc Reader"), SELECT_EF_DIR);
		// READ BINARY with Le 2 returns two data bytes then 9000, which shows that Le reaches the
		// card.
		assertArrayEquals(new byte[] { 0x61, 0x14, (byte) 0x90, 0 }, GmmUtils.getDevice().transmit(new byte[] { 0, (byte) 0xB0, 0, 0, 2 }));
	}

	@Test
	public void softwareReader() throws Exception {
		start();
		// Soft PKI is switched on after start for the software reader to appear.
		SdkExample.softPkiOn(app);
		ReaderInfo r = listed(0, GMMDiscoveryService.SOFT_READER);
		// VERIFY with the PIN "1234" padded with 0xFF bytes to 8.
		byte[] verify = { 0, 0x20, 0, 1, 8, '1', '2', '3', '4', -1, -1, -1, -1 };
		// Only the first response byte is checked, and 0x63 is the warning class of ISO 7816
		// status words.
		assertEquals(0x63, exchange(r, verify)[0]);
		AppPreferences.setSoftPkiMode(app, AppPreferences.SoftPkiMode.DISABLED);
		assertGone(r);
	}

	/**
	 * Polls the list until a reader with this type and identifier appears. The one-slot array
	 * carries it out of the lambda, which may capture only effectively final locals.
	 */
	ReaderInfo listed(int type, String id) throws Exception {
		ReaderInfo[] found = new ReaderInfo[1];
		assertTrue(waitFor(() -> {
			for (ReaderInfo r : IDGoMain.getAvailableReaders())
				if (r.getType() == type && new String(r.getIdentifier()).equals(id))
					found[0] = r;
			return found[0] != null;
		}));
		return found[0];
	}

	byte[] exchange(ReaderInfo r, byte[] apdu) throws Exception {
		// Every exchange first opens the reader as the default device, so it still works after
		// closeDefaultDevice.
		assertTrue(IDGoMain.openDefaultDevice(r.getIdentifier()));
		ExtendedReader device = GmmUtils.getDevice();
		device.setResponse(AID);
		// Returns the raw response, ending in its status word.
		return device.transmit(apdu);
	}

	void assertGone(ReaderInfo r) throws Exception {
		// Both conditions must hold: the reader has left the list, and a ReaderDetached event with
		// its type has arrived.
		assertTrue(waitFor(() -> !Arrays.asList(IDGoMain.getAvailableReaders()).contains(r) && events.contains(r.getType() + " ReaderDetached")));
	}
}
