/*
 * Generates an RSA key pair inside a new card container and returns card-backed key objects for
 * it. The container is created with no import blob and then read back with PKI_GetContainer.
 * readPublicKey pulls the modulus and exponent out of the returned tag-length-value data. The size
 * and container name come from initialize, or stay at 2048 bits and the card's default name.
 */
package com.welrotec.jce.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * This class generates RSA key pairs in a new card container; the key size is checked by the card.
 */
public class GPKIRSAKeyPairGenerator extends KeyPairGeneratorSpi {
	/** Key size */
	private int keySize = 2048;
	/** Container name, null for the card's default */
	private String alias = null;

	public GPKIRSAKeyPairGenerator() {
		GPKICryptoSession.mLog.i("IDGo800_JCE_RSAKPG", "Constructor");
	}

	/**
	 * Reads the first RSA public key of a container: tag 3 (key type), tag 1 (exponent, length
	 * in bytes), tag 2 (modulus, length in 16-byte units).
	 * @return {modulus, exponent}, or null when the container holds none
	 */
	static BigInteger[] readPublicKey(byte[] data) {
		BigInteger exponent = null;
		// Each entry is a tag byte, a length byte and the value, and the loop stops when fewer
		// than two bytes remain.
		for (int o = 0; data != null && o + 1 < data.length;) {
			int len = data[o + 1] & 0xFF;
			if (data[o] == 2) {
				// A modulus length byte of 0x10 means 16*16 = 256 bytes, a 2048-bit modulus.
				len <<= 4;
				// A modulus counts only after an exponent entry. One seen earlier is skipped and
				// the search goes on.
				if (exponent != null)
					return new BigInteger[] { new BigInteger(1, Arrays.copyOfRange(data, o + 2, o + 2 + len)), exponent };
			} else if (data[o] == 1) {
				// A later exponent entry replaces an earlier one.
				exponent = new BigInteger(1, Arrays.copyOfRange(data, o + 2, o + 2 + len));
			}
			// For the modulus, len already holds the shifted byte count, so the step skips the
			// whole value.
			o += len + 2;
		}
		return null;
	}

	@Override
	public KeyPair generateKeyPair() {
		try {
			GPKICryptoSession sess = GPKICryptoSession.getInstance();
			byte n;
			int err;
			byte[] data = null;
			try {
				n = GPKICryptoSession.getPkiService().PKI_CreateContainer(GPKICryptoSession.getHandle(), this.alias,
						(byte) -1, false, (byte) 1, this.keySize, null);
				err = GPKICryptoSession.getPkiService().PKI_GetLastError();
				// The container is read only when creation reported no error, and the single err
				// check below covers both calls.
				if (err == 0) {
					data = GPKICryptoSession.getPkiService().PKI_GetContainer(GPKICryptoSession.getHandle(), n);
					err = GPKICryptoSession.getPkiService().PKI_GetLastError();
				}
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
			if (err != 0) {
				throw new RuntimeException("Engine error " + Integer.toHexString(err));
			}
			BigInteger[] pub = readPublicKey(data);
			if (pub == null) {
				throw new RuntimeException("No RSA public key in container " + n);
			}
			/* Exchange key (type 1): public handle 100 + n, private handle 150 + n */
			return new KeyPair(
					new GPKIRSAKey.GpkiRsaPublicKey(this.keySize, new RSAPublicKeySpec(pub[0], pub[1]), sess, 100 + n),
					new GPKIRSAKey.GpkiRsaPrivateCrtKey(this.keySize, new RSAPrivateCrtKeySpec(pub[0], pub[1], null, null,
							null, null, null, null), sess, 150 + n));
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param params RSAKeyGenParameterSpec, or GPKIAlgorithmParameterSpec(RSAKeyGenParameterSpec, alias)
	 * @param random not used
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (params instanceof GPKIAlgorithmParameterSpec) {
			this.alias = ((GPKIAlgorithmParameterSpec) params).getAlias();
			params = ((GPKIAlgorithmParameterSpec) params).getAlgorithmParameterSpec();
		}
		if (!(params instanceof RSAKeyGenParameterSpec)) {
			GPKICryptoSession.recover();
			throw new InvalidAlgorithmParameterException("This AlgorithmParameterSpec is not supported");
		}
		// Only the key size is taken, and the spec's public exponent is not passed to the card.
		// Without a GPKIAlgorithmParameterSpec, the alias from any earlier call stays in effect.
		this.keySize = ((RSAKeyGenParameterSpec) params).getKeysize();
	}

	/**
	 * @param keysize Key size
	 * @param random not used
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		// The alias set by an earlier call stays in effect.
		this.keySize = keysize;
	}
}
