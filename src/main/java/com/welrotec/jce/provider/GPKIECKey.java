package com.welrotec.jce.provider;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Class implementing raw EC keys
 */
public abstract class GPKIECKey extends GPKIGenericKey implements Key {

	/*** Java requirement */
	private static final long serialVersionUID = -1991367735976382246L;

	/* Cryptographic session */
	protected GPKICryptoSession cryptoSession;

	/* Curve parameters. */
	protected ECParameterSpec params;
	/* Point in ECC public key, w = (wx,wy), then x is wx and y is wy. */
	protected ECPoint w;

	/**
	 * The session handle is read from the shared session when the key is built, so a key made
	 * before openSession holds -1 and one made after a later reopen holds the new handle.
	 */
	protected GPKIECKey(final int keySize, final ECParameterSpec params, final ECPoint w, GPKICryptoSession cryptoSession, int keyHandle) {
		super("EC", null);
		this.keySize = keySize;
		this.keyHandle = keyHandle;
		sessionHandle = GPKICryptoSession.getHandle();
		GPKICryptoSession.mLog.i("IDGo800_JCE_ECK", "Constructor");
		try {
			this.cryptoSession = cryptoSession;
			this.params = params;
			this.w = w;
		} catch (RuntimeException e) {
			// Any failure while building the key ends the open card transaction through recover()
			// before the exception propagates.
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Key destructor
	 */
	@Override
	protected void finalize() {
		// Clearing the handle on finalization means a collected key no longer refers to a card key
		// slot.
		keyHandle = 0;
		try {
			super.finalize();
		} catch (Throwable t) {
		}
	}

	/**
	 * Returns security session handle which is used to open current key.
	 * @return security session handle
	 * */
	@Override
	public int getSessionHandle() {
		// This returns the session's current handle, not the one stored at construction, so it
		// changes whenever the shared session is reopened or closed.
		try {
			return GPKICryptoSession.getHandle();
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get EC parameters
	 */
	public ECParameterSpec getParams() {
		return this.params;
	}

	public ECPoint getW() {
		return this.w;
	}

	/**
	 * Class implementing raw EC public keys
	 */
	public static class GpkiEcPublicKey extends GPKIECKey implements ECPublicKey {
		/*** Java requirement */
		private static final long serialVersionUID = 7471125887682871503L;

		GpkiEcPublicKey(final int keySize, ECParameterSpec params, final ECPoint w, GPKICryptoSession cryptoSession, int keyHandle) {
			super(keySize, params, w, cryptoSession, keyHandle);
		}
	}

	/**
	 * Class implementing raw EC private keys
	 */
	public static class GpkiEcPrivateKey extends GPKIECKey implements ECPrivateKey, ECPublicKey {
		/*** Java requirement */
		private static final long serialVersionUID = 8167514482395354608L;

		GpkiEcPrivateKey(final int keySize, ECParameterSpec params, final ECPoint w, GPKICryptoSession cryptoSession, int keyHandle) {
			super(keySize, params, w, cryptoSession, keyHandle);
		}

		/**
		 * The private value stays on the card and is not exposed.
		 */
		@Override
		public BigInteger getS() {
			// There is no software copy of the private scalar, so callers must not expect a value
			// here.
			return null;
		}
	}
}
