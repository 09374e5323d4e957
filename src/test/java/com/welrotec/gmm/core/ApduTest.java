/*
 * Builds command APDUs, or parses them from bytes, in the four ISO 7816 cases, and splits
 * responses into data and status word. Lengths that do not add up are refused with
 * IllegalArgumentException.
 */
package com.welrotec.gmm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ApduTest {

	/** The readers' SELECT (header, AID, Le 00) and the four ISO cases as parsed and sent again. */
	@Test
	public void buildsAndParsesTheFourCases() {
		Apdu select = new Apdu(new byte[] { 0, (byte) 0xA4, 4, 0 });
		select.setData(new byte[] { (byte) 0xA0, 1, 2 });
		// Le 0 is written as a trailing 00 and stands for 256, so the response buffer holds 256
		// bytes.
		select.setExpectedLength(0);
		assertArrayEquals(new byte[] { 0, (byte) 0xA4, 4, 0, 3, (byte) 0xA0, 1, 2, 0 }, select.toBytes());
		assertEquals(256, select.response.length);

		// In order: a bare header, Le only, Lc with data, and Lc with data plus Le. Each survives
		// parsing and rebuilding unchanged.
		byte[][] cases = { { 0, 0x70, 0, 0 }, { 0, (byte) 0xB0, 0, 0, 0x10 }, { 0, (byte) 0xD6, 0, 0, 1, 7 }, { 0, (byte) 0xA4, 4, 0, 1, 7, 0 } };
		for (byte[] c : cases)
			assertArrayEquals(c, new Apdu(c).toBytes());
		// Two zero bytes after the header come back as the five-byte form with a single trailing
		// 00.
		assertArrayEquals(new byte[] { 0, (byte) 0xB0, 0, 0, 0 }, new Apdu(new byte[] { 0, (byte) 0xB0, 0, 0, 0, 0 }).toBytes());

		Apdu read = new Apdu(cases[1]);
		// The last two bytes form the status word, and everything before them is data.
		read.setResponse(new byte[] { 1, 2, 3, (byte) 0x90, 0 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.response);
		assertEquals((short) 0x9000, read.statusWord);
		// A response that is only a status word leaves the data empty.
		read.setResponse(new byte[] { 0x6C, 0x03 });
		assertEquals(0x6C03, read.statusWord);
		assertEquals(0, read.response.length);
	}

	/** Lengths that do not add up, and answers without a status word, are refused. */
	@Test
	public void refusesInconsistentLengths() {
		// In order: too short for a header, Lc 5 with only two data bytes, and Lc 0 followed by a
		// byte.
		byte[][] bad = { { 0, (byte) 0xA4, 4 }, { 0, (byte) 0xA4, 4, 0, 5, 1, 2 }, { 0, (byte) 0xA4, 4, 0, 0, 1 } };
		for (byte[] b : bad) {
			try {
				new Apdu(b);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// One byte cannot hold a status word.
			new Apdu(new byte[] { 0, 0x70, 0, 0 }).setResponse(new byte[] { (byte) 0x90 });
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
