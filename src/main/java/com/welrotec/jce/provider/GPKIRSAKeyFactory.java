/*
 * Bridges standard RSA key specs to the card. engineGeneratePrivate packs a CRT spec into the
 * card's import layout through importBlob and putFixed, then creates a container from it.
 * engineGeneratePublic checks a public spec in software and wraps it. The spec and translation
 * calls go straight to a software KeyFactory from the ProviderManager provider. Both generate
 * methods unwrap a GPKIKeySpec first, and for private keys its alias names the container.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA key factory: a private CRT key spec is imported into a new card container, a public key
 * spec is checked by the software factory and wrapped; key specs and translation are done in
 * software. Every failure calls GPKICryptoSession.recover() before it is rethrown.
 */
public class GPKIRSAKeyFactory extends KeyFactorySpi {
	/** software key factory */
	private KeyFactory keyFactory = null;

	/**
	 * The software factory is used by every method except engineGeneratePrivate.
	 */
	protected GPKIRSAKeyFactory(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_RSAKF", "Constructor");
		try {
			keyFactory = KeyFactory.getInstance(algorithm, ProviderManager.getProviderName());
		} catch (NoSuchAlgorithmException | NoSuchProviderException | RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		}
	}

	/**
	 * Writes value big-endian in exactly len bytes (left-padded with zeros) at off.
	 * @return the offset after the field
	 */
	static int putFixed(BigInteger value, byte[] dest, int off, int len) {
		// toByteArray is signed, so a 2048-bit modulus gives 257 bytes with a leading zero, n is
		// 256 and only the last 256 bytes are copied. A short value such as 65537, three bytes,
		// lands at off+1 in a 4-byte field. A value longer than len keeps only its low len bytes.
		byte[] b = value.toByteArray();
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, dest, off + len - n, n);
		return off + len;
	}

	/**
	 * Card import layout: P, Q, InverseQ, DP, DQ (keyBits/16 bytes each), D, Modulus
	 * (keyBits/8 bytes each), Exponent (4 bytes), all big-endian.
	 */
	static byte[] importBlob(RSAPrivateCrtKeySpec spec, int keyBits) {
		// For 2048 bits, half is 128 and full is 256, so the blob is 5*128 + 2*256 + 4 = 1156
		// bytes.
		int half = keyBits / 16, full = keyBits / 8;
		byte[] blob = new byte[half * 5 + full * 2 + 4];
		int off = putFixed(spec.getPrimeP(), blob, 0, half);
		off = putFixed(spec.getPrimeQ(), blob, off, half);
		// The CRT coefficient fills the InverseQ slot, third in the layout.
		off = putFixed(spec.getCrtCoefficient(), blob, off, half);
		off = putFixed(spec.getPrimeExponentP(), blob, off, half);
		off = putFixed(spec.getPrimeExponentQ(), blob, off, half);
		off = putFixed(spec.getPrivateExponent(), blob, off, full);
		off = putFixed(spec.getModulus(), blob, off, full);
		putFixed(spec.getPublicExponent(), blob, off, 4);
		return blob;
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec key) throws InvalidKeySpecException {
		try {
			String keyAlias = null;
			if (key instanceof GPKIKeySpec) {
				keyAlias = ((GPKIKeySpec) key).getAlias();
				key = ((GPKIKeySpec) key).getKeySpec();
			}
			if (!(key instanceof RSAPrivateCrtKeySpec)) {
				throw new InvalidKeySpecException("This KeySpec is not supported");
			}
			RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec) key;
			// The key size comes from the modulus itself, and it also sets the field widths in
			// importBlob.
			int keySize = spec.getModulus().bitLength();

			byte n;
			int err;
			try {
				n = GPKICryptoSession.getPkiService().PKI_CreateContainer(GPKICryptoSession.getHandle(), keyAlias,
						(byte) -1, true, (byte) 1, keySize, importBlob(spec, keySize));
				err = GPKICryptoSession.getPkiService().PKI_GetLastError();
			} catch (Exception ex1) {
				// Card call failures become RuntimeExceptions, so the outer handler calls recover
				// and rethrows them.
				throw new RuntimeException(ex1.toString());
			}
			// PKI_GetLastError is read right after the create call, and any non-zero code rejects
			// the key.
			if (err != 0) {
				throw new RuntimeException("Engine error " + Integer.toHexString(err));
			}
			/* Exchange key (type 1): private handle 150 + container number */
			return new GPKIRSAKey.GpkiRsaPrivateCrtKey(keySize, new RSAPrivateCrtKeySpec(spec.getModulus(),
					spec.getPublicExponent(), null, null, null, null, null, null), GPKICryptoSession.getInstance(), 150 + n);
		} catch (InvalidKeySpecException | RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec key) throws InvalidKeySpecException {
		try {
			if (key instanceof GPKIKeySpec) {
				key = ((GPKIKeySpec) key).getKeySpec();
			}
			if (!(key instanceof RSAPublicKeySpec)) {
				throw new InvalidKeySpecException("This KeySpec is not supported");
			}
			// The software factory rejects an invalid spec; its key is not kept.
			keyFactory.generatePublic(key);
			RSAPublicKeySpec spec = (RSAPublicKeySpec) key;
			// Every public key built here gets handle 100, whatever its modulus, unlike the pair
			// generator's 100 plus container number.
			return new GPKIRSAKey.GpkiRsaPublicKey(spec.getModulus().bitLength(), spec, GPKICryptoSession.getInstance(), 100);
		} catch (InvalidKeySpecException | RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		try {
			// Key specs come from the software factory alone, and the card is not asked.
			return keyFactory.getKeySpec(key, keySpec);
		} catch (InvalidKeySpecException | RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		}
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		try {
			return keyFactory.translateKey(key);
		} catch (InvalidKeyException | RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		}
	}

	/**
	 * The RSA class is the GPKIRSAKeyFactory for RSA keys.
	 */
	public static class RSA extends GPKIRSAKeyFactory {
		/**
		 * Fixes the algorithm to RSA for the software factory.
		 */
		public RSA() throws NoSuchAlgorithmException, NoSuchProviderException {
			super("RSA");
		}
	}
}
