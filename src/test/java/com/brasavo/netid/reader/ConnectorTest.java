/*
 * Exercises Connector and Monitor without the main activity. Permission results count only when
 * every one is granted. An NFC connector on a bare activity publishes a slot in the plugin's
 * Readers property only after a tag is discovered. The static cardOpen and cardSend calls reach
 * that card through the slot until an NFC update with no technologies drops it.
 */
package com.brasavo.netid.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import com.brasavo.netid.AppHost;
import com.brasavo.netid.sdk.Plugin;
import com.galnevan.android.smartcardservice.SmartCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class ConnectorTest {

	@Test
	public void sufficientPermissionsNeedsEveryResultGranted() {
		// Null and empty result arrays count as insufficient, not as all granted.
		assertFalse(Monitor.sufficientPermissions(null));
		assertFalse(Monitor.sufficientPermissions(new int[0]));
		assertFalse(Monitor.sufficientPermissions(new int[] { PERMISSION_GRANTED, PERMISSION_DENIED }));
		assertTrue(Monitor.sufficientPermissions(new int[] { PERMISSION_GRANTED, PERMISSION_GRANTED }));
	}

	@Test
	public void deviceUpdateAndSlotLookup() {
		AppHost.enableNfc();
		Connector con = new Connector(Robolectric.buildActivity(Activity.class).setup().get(), Connector.READER_NFC, false);
		con.start();
		Plugin plugin = new Plugin();
		String[] nfc = { IsoDep.class.getName() };
		// Announcing NFC with IsoDep support publishes no slot until a tag arrives.
		con.deviceUpdate(Connector.READER_NFC, nfc);
		assertEquals("", plugin.getProperty("Readers"));
		SmartCard card = new SmartCard("CARD".getBytes());
		con.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, AppHost.tag(card)));
		String slots = plugin.getProperty("Readers");
		// Repeating the same NFC update, or sending another reader type's update with null, leaves
		// the slot as it was.
		con.deviceUpdate(Connector.READER_NFC, nfc);
		con.deviceUpdate(Connector.READER_TACTIVO, null);
		assertEquals(slots, plugin.getProperty("Readers"));
		int slot = Integer.parseInt(slots);
		// proto starts at 9 so that the test can see cardOpen overwrite it. An NFC card reports
		// protocol 0 and answers with its historical bytes.
		int[] proto = { 9 };
		assertArrayEquals(card.historicalBytes(), Connector.cardOpen(slot, proto));
		assertEquals(0, proto[0]);
		// A SELECT the card rejects returns just its two status bytes.
		assertArrayEquals(new byte[] { 0x6A, (byte) 0x82 }, Connector.cardSend(slot, new byte[] { 0, (byte) 0xA4, 4, 0, 1, 1 }));
		// A slot with no card behind it gives null instead of a response.
		assertNull(Connector.cardSend(slot + 1, new byte[] { 0, (byte) 0x84, 0, 0, 8 }));
		assertFalse(Connector.cardPresent(0));
		// An NFC update with null technologies removes the slot and its card.
		con.deviceUpdate(Connector.READER_NFC, null);
		assertEquals("", plugin.getProperty("Readers"));
		assertFalse(Connector.cardPresent(slot));
		con.stop();
	}
}
