/*
 * Public and private RSA key objects that stand for keys held on the card. They carry the key
 * size, the card key handle and the session, and they answer the standard RSA interfaces from a
 * stored key spec. GPKIRSAKeyFactory and GPKIRSAKeyPairGenerator build them. Operations go through
 * the handle, not through the spec.
 */
package com.welrotec.jce.provider;

import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Class implementing raw RSA keys kept on the card: only the modulus and public exponent are
 * known, the key handle names the card container (public = keyType*100+idx, private = +50).
 */
public abstract class GPKIRSAKey extends GPKIGenericKey {

	private static final long serialVersionUID = 3528421753436372107L;

	/* Cryptographic session */
	protected GPKICryptoSession cryptoSession;

	/**
	 * Fills the inherited keySize and keyHandle fields. The size is taken as given and is not
	 * compared with the spec's modulus.
	 */
	protected GPKIRSAKey(int keySize, GPKICryptoSession cryptoSession, int keyHandle) throws KeyStoreException {
		super("RSA", null);
		this.keySize = keySize;
		this.keyHandle = keyHandle;
		this.cryptoSession = cryptoSession;
	}

	/**
	 * Class implementing raw RSA public keys
	 */
	public static class GpkiRsaPublicKey extends GPKIRSAKey implements RSAPublicKey {
		private static final long serialVersionUID = -4715243867204618133L;

		/**
		 * Supplies the modulus and the public exponent, the only values this key can answer.
		 */
		private final RSAPublicKeySpec spec;

		GpkiRsaPublicKey(int keySize, RSAPublicKeySpec spec, GPKICryptoSession cryptoSession, int keyHandle) throws KeyStoreException {
			super(keySize, cryptoSession, keyHandle);
			this.spec = spec;
		}

		@Override
		public BigInteger getModulus() {
			return spec.getModulus();
		}

		@Override
		public BigInteger getPublicExponent() {
			return spec.getPublicExponent();
		}
	}

	/**
	 * Class implementing raw RSA private keys: the private parts stay on the card, so the spec
	 * holds null for them.
	 */
	public static class GpkiRsaPrivateCrtKey extends GPKIRSAKey implements RSAPrivateCrtKey {
		private static final long serialVersionUID = 6094417925781522260L;

		/**
		 * Every spec built for these keys holds only the modulus and the public exponent, so the
		 * six getters from getPrivateExponent down return null.
		 */
		private final RSAPrivateCrtKeySpec spec;

		GpkiRsaPrivateCrtKey(int keySize, RSAPrivateCrtKeySpec spec, GPKICryptoSession cryptoSession, int keyHandle) throws KeyStoreException {
			super(keySize, cryptoSession, keyHandle);
			this.spec = spec;
		}

		@Override
		public BigInteger getModulus() {
			return spec.getModulus();
		}

		@Override
		public BigInteger getPublicExponent() {
			return spec.getPublicExponent();
		}

		@Override
		public BigInteger getPrivateExponent() {
			return spec.getPrivateExponent();
		}

		@Override
		public BigInteger getPrimeP() {
			return spec.getPrimeP();
		}

		@Override
		public BigInteger getPrimeQ() {
			return spec.getPrimeQ();
		}

		@Override
		public BigInteger getPrimeExponentP() {
			return spec.getPrimeExponentP();
		}

		@Override
		public BigInteger getPrimeExponentQ() {
			return spec.getPrimeExponentQ();
		}

		@Override
		public BigInteger getCrtCoefficient() {
			return spec.getCrtCoefficient();
		}
	}
}
