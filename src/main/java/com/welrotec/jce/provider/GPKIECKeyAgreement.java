package com.welrotec.jce.provider;

import com.welrotec.idgo800.internal.codec.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Class implementing ECKeyAgreement for ECCDH
 * Note: this implementation is not fully compliant with ECKeyAgreement specification because
 * only an agreement between two parties can be done.
 */
public class GPKIECKeyAgreement extends KeyAgreementSpi {

	/**
	 * Private key to be used for computing secret binary string
	 */
	protected GPKIGenericKey privKey = null;

	/**
	 * Algorithm ID
	 */
	protected String    algo;

	/**
	 * Computed result
	 */
	protected byte[]    result;

	/**
	 * Key agreement constructor
	 * @throws NoSuchProviderException 
	 */
	protected GPKIECKeyAgreement(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_ECKA", "Constructor");
		try {
			algo = algorithm;
			result = null;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable t) {
		}
	}

	//
	// Methods for ECDH implementation
	//

	/**
	 * Only called for the last phase of the computation.
	 * Apply the secret exponent to some buffer which is assumed 
	 * to contains a public key.
	 * @param key public key 
	 * @param lastPhase only true is supported 
	 * @return null
	 * @throws InvalidKeyException in case of invalid key type (only ECPublicKey supported)
	 * @throws IllegalStateException in case of wrong usage of this method
	 */
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		// engineInit must run first; it is the only place privKey is set.
		if (this.privKey == null) {
			throw new IllegalStateException(this.algo + " not initialised.");
		}
		// Only a single final phase is accepted, so agreement is limited to two parties.
		if (!lastPhase) {
			throw new IllegalStateException(this.algo + " can only be between two parties.");
		}
		if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException("Key must be an instance of ECPublicKey");
		}
		int err;
		try {
			byte keyType = 0;
            byte keyIndex = 0;
			/* Work out private key parameters and key length */
			int formatSize = 0;
			// The thresholds are tested from highest to lowest, so each branch covers its own
			// block of 100 handles. For example, handle 652 falls in the 650 block and gives
			// keyIndex 2, keyType 6 and formatSize 32. Reordering these tests would send higher
			// handles into a lower block.
			if (this.privKey.getKeyHandle() >= 850) { // 521
                // keyIndex is cast to byte, so a handle of 850 + 128 or more wraps to a negative
                // index.
                keyIndex = (byte) (this.privKey.getKeyHandle() - 850);
                formatSize = 66; /* (521 + 7) / 8 */
                keyType = 8;
			} else if (this.privKey.getKeyHandle() >= 750) { // 384
                formatSize = 48; /* (384 + 7) / 8 */
                keyIndex = (byte) (this.privKey.getKeyHandle() - 750);
                keyType = 7;
			} else if (this.privKey.getKeyHandle() >= 650) { // 256
                formatSize = 32; /* (256 + 7) / 8 */
                keyIndex = (byte) (this.privKey.getKeyHandle() - 650);
                keyType = 6;
			} else if (this.privKey.getKeyHandle() >= 550) { // 521
				formatSize = 66; /* (521 + 7) / 8 */
                keyIndex = (byte) (this.privKey.getKeyHandle() - 550);
                keyType = 5;
			} else if (this.privKey.getKeyHandle() >= 450) { // 384
				formatSize = 48; /* (384 + 7) / 8 */
                keyIndex = (byte) (this.privKey.getKeyHandle() - 450);
                keyType = 4;
			} else if (this.privKey.getKeyHandle() >= 350) { // 256
				formatSize = 32; /* (256 + 7) / 8 */
                keyIndex = (byte) (this.privKey.getKeyHandle() - 350);
                keyType = 3;
			} else {
				// Handles below 350 always use key index 0 with key type 1 and 32-byte
				// coordinates, whatever the handle value.
				formatSize = 32;
                keyIndex = 0;
                keyType = 1;
			}
			
			/* Get ECPublicKey parameters x & y */
			byte[] x = ((ECPublicKey)key).getW().getAffineX().toByteArray();
			// BigInteger.toByteArray is a signed big-endian encoding. A 256-bit coordinate whose
			// top bit is set comes out as 33 bytes with a leading zero sign byte, and a smaller
			// value can come out shorter than formatSize.
			byte[] y = ((ECPublicKey)key).getW().getAffineY().toByteArray();

          	// The payload is the uncompressed point without a format prefix: X in the first
          	// formatSize bytes, then Y. For P-256 that is 32 + 32 = 64 bytes. The array starts
          	// zeroed, which supplies any leading padding.
          	byte[] ecPublic = new byte[formatSize * 2];
          	int ecPublicOffsetX = 0; //Destination position to write X in ecPublic byte array
          	int ecPublicOffsetY = 0; //Destination position to write Y in ecPublic byte array, relative to formatSize
          	int xOffset = 0;         //Offset where to start copying raw data from source to destination
          	int yOffset = 0;         //Offset where to start copying raw data from source to destination
          	int numberToCopyX = 0;   // Number of bytes to copy from source
          	int numberToCopyY = 0;   // Number of bytes to copy from source
          	
          	//Check X length against formatSize: a longer X carries a leading sign byte
          	if (x.length > formatSize) {
          		//Skip the leading sign byte
          		numberToCopyX = formatSize; 
          		// Starting the copy at source offset 1 drops the sign byte, so exactly formatSize
          		// bytes are copied. For example, 33 source bytes yield 32.
          		ecPublicOffsetX = 0;
          		xOffset = 1;
          	} else if (x.length < formatSize) {
          		// A short coordinate is written right-aligned with all of its bytes, leaving the
          		// leading bytes at zero.
          		numberToCopyX = x.length;
          		ecPublicOffsetX = formatSize - x.length;
          		xOffset = 0;
          	} else {
          		// If the size of the x-coord is formatSize we copy the entire array
          		numberToCopyX = formatSize;
          		ecPublicOffsetX = 0;
          		xOffset = 0;
          	}
          //Do the same for Y
          	if (y.length > formatSize) {
          		numberToCopyY = formatSize;
          		ecPublicOffsetY = 0;
          		yOffset = 1;
          	} else if (y.length < formatSize) {
          		numberToCopyY = y.length;
          		ecPublicOffsetY = formatSize - y.length;
          		yOffset = 0;
          	} else {
          		numberToCopyY = formatSize;
          		ecPublicOffsetY = 0;
          		yOffset = 0;
          	}
          	
          	ByteUtils.arrayCopy(x, xOffset, ecPublic, ecPublicOffsetX, numberToCopyX);
          	// Y is written at formatSize plus its own padding offset, so it always lands in the
          	// second half of ecPublic.
          	ByteUtils.arrayCopy(y, yOffset, ecPublic, (formatSize + ecPublicOffsetY), numberToCopyY);

			/* Perform the private key operation using payload */
			this.result = GPKICryptoSession.getPkiService().PKI_PrivateKeyDecrypt(GPKICryptoSession.getHandle(), keyIndex, keyType, (byte) 0, (byte) 0, ecPublic);
			// The card's last error is read immediately after the operation, before any other
			// service call can overwrite it.
			err = GPKICryptoSession.getPkiService().PKI_GetLastError();
		} catch (Exception e) {
			// Checked exceptions, including the IOException when no service is connected, are
			// rethrown unchecked. Only their text is kept, not the cause.
			throw new RuntimeException(e.toString());
		}

		/* Check result of the EC operation */
		if (err != 0) {
			// A non-zero card status discards the call as failed, even though result may already
			// have been assigned.
			throw new RuntimeException("Engine error " + Integer.toHexString(err));
		}
		// No intermediate key is produced because only the last phase is supported.
		return null;
	}

	/**
	 * Generates the shared secret, and returns it in a new byte array.
	 * @return shared secret
	 * @throws IllegalStateException in case of wrong usage of this method
	 */
	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		// result stays null until a successful engineDoPhase. The same array is returned on every
		// call, not a copy.
		if (this.result == null) {
			throw new IllegalStateException(this.algo + " doFinal not used.");
		}
		return this.result;
	}

	/**
	 * Generates the shared secret, and places it into the buffer "sharedSecret", starting at offset.
	 * @param sharedSecret shared secret buffer
	 * @param offset offset in input buffer (relative to the beginning of the buffer)
	 * @return the number of bytes placed into sharedSecret
	 * @throws IllegalStateException in case of wrong usage of this method
	 * @throws ShortBufferException in case of the input buffer is smaller than required
	 */
	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		if (this.result == null) {
			throw new IllegalStateException(this.algo + " doFinal not used.");
		}
		// The destination length is not checked here, so a buffer too small for result.length
		// fails inside the copy rather than with ShortBufferException.
		ByteUtils.arrayCopy(this.result, 0, sharedSecret, offset, this.result.length);
		return this.result.length;
	}

	/**
	 * Generates the shared secret, and returns it as a SecretKey object.
	 * @param algorithm name of algorithm in which the shared secret material is to be used
	 * (NOT IMPLEMENTED !)
	 * @return Secret Key
	 */
	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
		// Deriving a SecretKey is not supported; callers must take the raw bytes instead.
		throw new NoSuchAlgorithmException(algorithm + " not implemented.");
	}
	
	//
	// The following are shared methods
	//

	/**
	 * Initialise this key agreement with a Key and a source of randomness.
	 * The given key is required to initialize the key agreement.
	 * Parameters and random (un-used).
	 * @param key private key
	 * @param random random number generator
	 * @throws InvalidKeyException in case of invalid key type (only GPKIGenericKey accepted)
	 * @throws InvalidAlgorithmParameterException in case of invalid parameters
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// params are ignored; only the key matters.
		this.engineInit(key, random);
	}

	/**
	 * Initialise this key agreement with a Key and a source of randomness.
	 * The given key is required to initialize the key agreement.
	 * Random (un-used).
	 * @param key private key
	 * @param random random number generator
	 * @throws InvalidKeyException in case of invalid key type (only GPKIGenericKey accepted)
	 */
	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// A key that is not a GPKIGenericKey fails this cast with ClassCastException. That
			// exception is caught as a RuntimeException, ends the transaction through recover(),
			// and is rethrown instead of InvalidKeyException. A null key is accepted, and
			// engineDoPhase then reports the agreement as not initialised.
			this.privKey = (GPKIGenericKey) key;
		} catch (RuntimeException e) {
			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Class ECDH
	 */
	public static class ECDH extends GPKIECKeyAgreement {

		/**
		 * ECDH Class constructor
		 * @throws NoSuchProviderException 
		 */
		public ECDH() throws NoSuchAlgorithmException, NoSuchProviderException {
			// The algorithm name is used only in error messages.
			super("ECDH");
		}
	}
}
