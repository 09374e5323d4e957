/*
 * Checks Generator's RSA and random output against a 7-byte info block. The first two bytes give
 * the modulus size in bits, low byte first. The output buffer size sets how much may be returned.
 */
package com.brasavo.netid.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.util.Arrays;

public class GeneratorTest {

	private static byte[] info(int bits) {
		// The size is split into a low byte and a high byte: 1024 gives 0x00, 0x04.
		return new byte[] { (byte) bits, (byte) (bits >> 8), 0, 0, 1, 0, 1 };
	}

	@Test
	public void rsaGivesTwoPrimesOfHalfTheModulus() {
		byte[] pq = Generator.generateKeyRSA(info(1024), new byte[0], 128);
		assertEquals(128, pq.length);
		// p and q each fill half of the 128 bytes, 512 bits apiece.
		assertTrue(new BigInteger(1, Arrays.copyOf(pq, 64)).isProbablePrime(40));
		assertTrue(new BigInteger(1, Arrays.copyOfRange(pq, 64, 128)).isProbablePrime(40));
	}

	@Test
	public void rsaRefusesOutOfRangeSizeShortInfoAndSmallBuffer() {
		// 1000 and 4352 bits are refused. So are a 6-byte info block and a buffer one byte short
		// of 128.
		assertNull(Generator.generateKeyRSA(info(1000), new byte[0], 512));
		assertNull(Generator.generateKeyRSA(info(4352), new byte[0], 1024));
		assertNull(Generator.generateKeyRSA(Arrays.copyOf(info(1024), 6), new byte[0], 128));
		assertNull(Generator.generateKeyRSA(info(1024), new byte[0], 127));
	}

	@Test
	public void rsaReadsSizeBytesUnsigned() {
		// 1200 is 0xB0, 0x04, and 0xB0 is negative as a signed byte, so the 150-byte result shows
		// the bytes are read unsigned. 4224 is 0x80, 0x10, which must be refused.
		assertEquals(150, Generator.generateKeyRSA(info(1200), new byte[0], 150).length);
		assertNull(Generator.generateKeyRSA(info(4224), new byte[0], 1024));
	}

	@Test
	public void randomHasRequestedLength() {
		// null info is accepted here, and the output simply has the requested length.
		assertEquals(24, Generator.generateRandom(null, new byte[0], 24).length);
		assertEquals(7, Generator.generateKeyEC(null, new byte[0], 7).length);
	}
}
