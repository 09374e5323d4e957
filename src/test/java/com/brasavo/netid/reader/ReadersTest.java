/*
 * Runs cards through the whole path to MainActivity's page bridge. Each test attaches a card with
 * attachTactivo or taps it over NFC, then starts the activity and waits for Readers to list a
 * slot. It then sends APDUs as hex with Invoke("send ...") and reads Response, ATR and Protocol
 * back. Invoke returns 0 on success and 1 when there is no card. After a tag is lost, the first
 * send returns 3.
 */
package com.brasavo.netid.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.brasavo.netid.AppHost;
import com.brasavo.netid.MainActivity;
import com.galnevan.android.smartcardservice.SmartCard;
import com.galnevan.android.smartcardservice.SmartCardService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class ReadersTest {

	/**
	 * A SELECT command in hex, after the send verb. Each card here answers it with 9000.
	 */
	private static final String SELECT = "send 00A4040C0CA000000063504B43532D3135";

	private final SmartCard card = new SmartCard("CARD".getBytes());
	private ActivityController<MainActivity> c;
	private MainActivity.JavaScriptInterface js;

	@After
	public void close() {
		c.pause().stop().destroy();
	}

	private void start() {
		c = AppHost.start("iid://start");
		js = AppHost.js(c.get());
	}

	private static String hex(byte[] b) {
		// Uppercase hex with leading zeros kept, at a width of two digits per byte. {0x0A, 0x01}
		// formats as 0A01, where the BigInteger value alone would lose the zero.
		return String.format("%0" + (2 * b.length) + "X", new BigInteger(1, b));
	}

	private boolean readers() throws Exception {
		// Readers are discovered asynchronously, so this polls until a slot is listed.
		return AppHost.waitFor(() -> !js.GetProperty("Readers").isEmpty());
	}

	@Test
	public void tactivoCardAnswersInvoke() throws Exception {
		AppHost.attachTactivo(card);
		start();
		assertTrue(readers());
		assertEquals(0, js.Invoke(SELECT));
		assertEquals("9000", js.GetProperty("Response"));
		// A card on this reader reports its full ATR and T=1, while an NFC card reports its
		// historical bytes and T=0.
		assertEquals(hex(card.atr()), js.GetProperty("ATR"));
		assertEquals("T=1", js.GetProperty("Protocol"));
		assertEquals(0, js.Invoke("send 0084000008"));
		// Asking for 8 bytes yields 16 hex digits of data followed by 9000.
		assertTrue(js.GetProperty("Response").matches("[0-9A-F]{16}9000"));
		// The first "Device insert" log line names the attached reader.
		assertEquals("Device insert: Precise Biometrics Tactivo Mini 26.3 (255)", ShadowLog.getLogsForTag("Connector").stream()
			.filter(l -> l.msg.startsWith("Device insert")).findFirst().get().msg);
	}

	@Test
	public void tactivoCardRemovedThenReaderDetached() throws Exception {
		SmartCardService service = AppHost.attachTactivo(card);
		start();
		assertTrue(readers());
		// insert(null) takes the card out, so sends return 1 until a card is inserted again.
		service.insert(null);
		assertEquals(1, js.Invoke(SELECT));
		service.insert(card);
		assertEquals(0, js.Invoke(SELECT));
		// attach(false) detaches the reader, and its slot leaves Readers.
		service.attach(false);
		assertTrue(AppHost.waitFor(() -> js.GetProperty("Readers").isEmpty()));
	}

	@Test
	public void nfcTagAnswersInvoke() throws Exception {
		AppHost.enableNfc();
		start();
		AppHost.tap(c, card);
		assertEquals(0, js.Invoke("send 00A40000022F00"));
		assertEquals(0, js.Invoke("send 00B0000004"));
		// The 4-byte read returns four data bytes followed by 9000.
		assertEquals("61144F0C9000", js.GetProperty("Response"));
		assertEquals(hex(card.historicalBytes()), js.GetProperty("ATR"));
		assertEquals("T=0", js.GetProperty("Protocol"));
	}

	@Test
	public void newTagReplacesOldAndLostTagFails() throws Exception {
		AppHost.enableNfc();
		start();
		AppHost.tap(c, card);
		String first = js.GetProperty("Readers");
		// Tapping a second card gives a new slot that replaces the first.
		Tag tag = AppHost.tap(c, new SmartCard("OTHER".getBytes()));
		String second = js.GetProperty("Readers");
		assertFalse(second.isEmpty() || second.contains(first));
		// Removing the tag from CARDS makes it unreachable. The next send returns 3, and later
		// sends return 1.
		AppHost.TagShadow.CARDS.remove(tag);
		assertEquals(3, js.Invoke(SELECT));
		assertEquals(1, js.Invoke(SELECT));
	}

	@Test
	public void nfcPermissionResult() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		start();
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		// While the permission result for request 4 is denied, taps publish no reader. Once it is
		// granted, the next tap goes through.
		c.get().onRequestPermissionsResult(4, new String[0], new int[] { PackageManager.PERMISSION_DENIED });
		AppHost.tap(c, card);
		assertEquals("", js.GetProperty("Readers"));
		c.get().onRequestPermissionsResult(4, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
		AppHost.tap(c, card);
		assertEquals(0, js.Invoke(SELECT));
	}

	@Test
	public void tactivoPermissionResult() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With ConnectorMode 4, the test grants request 1 before waiting for the reader.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("ConnectorMode", 4);
		AppHost.attachTactivo(card);
		start();
		c.get().onRequestPermissionsResult(1, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(readers());
		assertEquals(0, js.Invoke(SELECT));
	}
}
