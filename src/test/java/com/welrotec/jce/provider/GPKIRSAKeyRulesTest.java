/*
 * Checks, without a card, the byte layouts that the RSA classes build and parse: the private-key
 * import blob, the public key read from a container record, and that the provider's RSA and DES
 * factories resolve. Fields are compared as unsigned big-endian numbers, so left padding with zero
 * bytes never changes a value.
 */
package com.welrotec.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPKIRSAKeyRulesTest {

	/**
	 * Reads len bytes starting at off as an unsigned big-endian number.
	 */
	private static BigInteger field(byte[] b, int off, int len) {
		return new BigInteger(1, Arrays.copyOfRange(b, off, off + len));
	}

	/** The import blob is read by the card module at fixed offsets: P, Q, InverseQ, DP, DQ, D, N, E. */
	@Test
	public void importBlobPutsLeftPaddedFieldsAtCardOffsets() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		RSAPrivateCrtKeySpec s = new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
				k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), BigInteger.ONE);
		byte[] b = GPKIRSAKeyFactory.importBlob(s, 1024);
		// For 1024 bits there are five half-length fields of 64 bytes, D and N of 128 bytes each,
		// and E in 4 bytes: 320 + 256 + 4 = 580.
		assertEquals(64 * 5 + 128 * 2 + 4, b.length);
		BigInteger[] want = { k.getPrimeP(), k.getPrimeQ(), BigInteger.ONE, k.getPrimeExponentP(), k.getPrimeExponentQ() };
		for (int i = 0; i < 5; i++)
			assertEquals(want[i], field(b, i * 64, 64));
		// The offsets follow from those lengths: P 0, Q 64, InverseQ 128, DP 192, DQ 256, D 320, N
		// 448, E 576.
		assertEquals(k.getPrivateExponent(), field(b, 320, 128));
		assertEquals(k.getModulus(), field(b, 448, 128));
		// 65537 is written big-endian in four bytes.
		assertArrayEquals(new byte[] { 0, 1, 0, 1 }, Arrays.copyOfRange(b, 576, 580));
	}

	/** Container records: tag 3 key type, tag 1 exponent (bytes), tag 2 modulus (16-byte units); EC records are skipped. */
	@Test
	public void readPublicKeyTakesTheRsaRecordOfTheContainer() {
		byte[] n = new byte[128];
		Arrays.fill(n, (byte) 0x9A);
		// Records are tag, length, value. The first group, key type 3 with tags 4 and 5, is passed
		// over. The group with key type 1 gives exponent bytes 1, 0, 1 (65537) and a modulus
		// length of 8, so 8 × 16 = 128 bytes follow the head.
		byte[] head = { 3, 1, 3, 4, 2, 7, 7, 5, 2, 8, 8, 3, 1, 1, 1, 3, 1, 0, 1, 2, 8 };
		byte[] c = Arrays.copyOf(head, head.length + 128);
		System.arraycopy(n, 0, c, head.length, 128);
		BigInteger[] k = GPKIRSAKeyPairGenerator.readPublicKey(c);
		assertEquals(new BigInteger(1, n), k[0]);
		assertEquals(BigInteger.valueOf(65537), k[1]);
		// The first 11 bytes hold only the skipped group, so no RSA record is found and null is
		// returned.
		assertNull(GPKIRSAKeyPairGenerator.readPublicKey(Arrays.copyOf(head, 11)));
	}

	/** The provider's RSA and DES/DESede entries resolve to working services. */
	@Test
	public void providerResolvesRsaAndSecretKeyFactories() throws Exception {
		GPKIProvider p = SoftToken.kept(new GPKIProvider());
		KeyPairGenerator.getInstance("RSA", p);
		SecretKeyFactory.getInstance("DES", p);
		byte[] k = new byte[24];
		Arrays.fill(k, (byte) 0x15);
		// The DESede key bytes pass through the factory unchanged.
		assertArrayEquals(k, SecretKeyFactory.getInstance("DESede", p).generateSecret(new DESedeKeySpec(k)).getEncoded());
		// 2^1023 plus a small value has exactly 1024 bits, which is the key size checked below.
		BigInteger m = BigInteger.ONE.shiftLeft(1023).add(BigInteger.valueOf(0x1234567));
		RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA", p)
				.generatePublic(new RSAPublicKeySpec(m, BigInteger.valueOf(65537)));
		assertTrue(pub instanceof GPKIRSAKey);
		assertEquals("RSA", pub.getAlgorithm());
		assertEquals(m, pub.getModulus());
		assertEquals(1024, ((GPKIRSAKey) pub).getKeySize());
	}
}
