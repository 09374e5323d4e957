/*
 * Talks to NetSoftDevice in ISO 7816 APDUs. A .NET call wrapped in an 80 C2 envelope is answered
 * through 61xx and GET RESPONSE, and a PIN set that way must be accepted by a plain VERIFY. Each
 * test initializes IDGoMain and releases it in finally, so its global state doesn't outlive the
 * test.
 */
package com.welrotec.idgo800.internal.softdevice;

import static com.welrotec.idgo800.internal.CardUtils.hexToBytes;
import static org.junit.Assert.assertArrayEquals;

import com.welrotec.idgo800.IDGoMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetSoftDeviceTest {

	/** A .NET reply is handed out through 61xx: a GET RESPONSE with the wrong Le gets 6Cxx, the right one the reply and 90 00, once. */
	@Test
	public void repliesComeThroughGetResponse() throws Exception {
		IDGoMain.initialize(RuntimeEnvironment.getApplication());
		try {
			NetSoftDevice card = new NetSoftDevice();
			card.connect();
			byte[] getAdminPersonalized = { (byte) 0x80, (byte) 0xC2, 0, 0, 0x12, 0, 0, 0, 0, 0, (byte) 0xC0, 0x4B, 0x4E, 0, 0, (byte) 0xCF, (byte) 0xBE, 0, 0, 0, 0, 0, 0 };
			// 61 07 says seven reply bytes are waiting for GET RESPONSE.
			assertArrayEquals(new byte[] { 0x61, 7 }, card.transmit(getAdminPersonalized));
			// Le 16 is refused with 6C 07, which gives the correct length; the reply is still
			// there for the next call.
			assertArrayEquals(new byte[] { 0x6C, 7 }, card.transmit(new byte[] { 0, (byte) 0xC0, 0, 0, 0x10 }));
			byte[] reply = card.transmit(new byte[] { 0, (byte) 0xC0, 0, 0, 7 });
			reply[6] = 0; // the flag's value is the card module's
			assertArrayEquals(new byte[] { 0, (byte) 0xD2, 0x5D, 0x1C, 0x22, 0x27, 0, (byte) 0x90, 0 }, reply);
			// Once fetched, the reply is gone, and the same GET RESPONSE now gets 6D 00.
			assertArrayEquals(new byte[] { 0x6D, 0 }, card.transmit(new byte[] { 0, (byte) 0xC0, 0, 0, 7 }));
		} finally {
			IDGoMain.release();
		}
	}

	/** A plain VERIFY (PIN padded with FF) carries an 8-digit PIN whole. */
	@Test
	public void plainVerifyTakesAnEightDigitPin() throws Exception {
		IDGoMain.initialize(RuntimeEnvironment.getApplication());
		try {
			NetSoftDevice card = new NetSoftDevice();
			card.connect();
			// ChangeReferenceData(0, 1, "0000", "12345678", -1) in the .NET envelope
			assertArrayEquals(new byte[] { (byte) 0x90, 0 }, card.transmit(hexToBytes("80C200002C0000000000C04B4E0000E08A000000000000"
					+ "00010000000430303030000000083132333435363738FFFFFFFF")));
			// This VERIFY uses Lc 8 with no FF padding, so 90 00 here means the whole eight-digit
			// PIN set by the command above was compared.
			assertArrayEquals(new byte[] { (byte) 0x90, 0 }, card.transmit(new byte[] { 0, 0x20, 0, 1, 8, '1', '2', '3', '4', '5', '6', '7', '8' }));
		} finally {
			IDGoMain.release();
		}
	}
}
