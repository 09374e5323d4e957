/*
 * Provides a JCE cipher that sends symmetric work and RSA encryption to an inner Cipher, taken
 * from the provider named by ProviderManager, and sends RSA decryption to the card's PKI service.
 * The isRSA flag, set by the constructor, and the isDecrypt flag, set by each init method, choose
 * the path in most engine methods. On the RSA decryption path, update calls only add ciphertext to
 * the data buffer. doFinal then makes one PKI_PrivateKeyDecrypt call and empties the buffer. The
 * engine methods catch failures, call GPKICryptoSession.recover(), and rethrow. An init call must
 * come before any update or doFinal, and the nested subclasses each fix the transformation string.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Cipher implementation for the RSA, DES, Triple DES and AES algorithms.
 */
public abstract class GPKICipher extends CipherSpi {

	/**
	 * The private key used for RSA decryption
	 */
	protected GPKIGenericKey key = null;
	
	/**
	 * The cipher used for all operations other than RSA decryption
	 */
	protected Cipher cipher = null;
	
	// RSA specifics
	protected byte[] data = null;
	/**
	 * Padding code handed to PKI_PrivateKeyDecrypt: 2 when the transformation names PKCS1Padding,
	 * otherwise 1. It matters only when isRSA is true.
	 */
	protected byte paddingType = 2;
	/**
	 * Set again on each init from the opmode. Together with isRSA, it decides whether data goes to
	 * the card or to the inner cipher.
	 */
	protected boolean isDecrypt = false;
	/**
	 * Set once in the constructor and never cleared, so an instance built for RSA always stays on
	 * the RSA branches.
	 */
	protected boolean isRSA = false;

	/**
	 * The inner cipher is created even for RSA, because RSA encryption still goes through it. For
	 * example, "RSA/NONE/PKCS1Padding" gives isRSA true and paddingType 2, while plain "RSA" gives
	 * paddingType 1.
	 */
	protected GPKICipher(String transformation) throws NoSuchAlgorithmException,
			NoSuchPaddingException, NoSuchProviderException {
		
		GPKICryptoSession.mLog.i("IDGo800_JCE_CIPHER", "Constructor: "+transformation);
		
		try {

			cipher = Cipher.getInstance(transformation, ProviderManager.getProviderName());
			data = new byte[0];
			if (transformation.contains("RSA")) {
				isRSA = true;
				if (transformation.contains("PKCS1Padding")) {
					paddingType = 2;
				} else {
					paddingType = 1;
				}
			}
		} catch (NoSuchAlgorithmException e) {

			// The session is recovered before the original exception is rethrown unchanged.
			GPKICryptoSession.recover();
			throw e;
		} catch (NoSuchPaddingException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			// Any other checked exception, including a failed provider lookup from
			// Cipher.getInstance, is wrapped in a RuntimeException after the session is recovered.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void finalize() {
		
		try {

			// Any Throwable from the superclass finalizer is swallowed.
			super.finalize();
		} catch (Throwable e) {
		}
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
			throws IllegalBlockSizeException, BadPaddingException {

		try {

			// RSA decryption (with or without padding)
			if (isDecrypt && isRSA) {

				// engineGetOutputSize returns the held and input length for RSA decryption, so the
				// buffer is sized to the ciphertext and trimmed below to the real plaintext length.
				byte[] localData = new byte[engineGetOutputSize(inputLength)];
				// Filled by the five-argument engineDoFinal, which copies the card's plaintext
				// into localData and returns its length.
				int resultLength = 0;

				try {
					resultLength = engineDoFinal(input, inputOffset,
							inputLength, localData, 0);
				} catch (Exception e) {

					// The wrapped exception reaches the outer RuntimeException catch, which calls
					// recover again before rethrowing.
					throw new RuntimeException("Unexpected error : "
							+ e.getMessage());
				}

				// For example, a 256-byte ciphertext with PKCS#1 padding may decrypt to 32 bytes,
				// so only the first 32 bytes of the 256-byte buffer are returned.
				if (resultLength < localData.length) {

					byte[] returnData = new byte[resultLength];
					ByteUtils.arrayCopy(localData, 0, returnData, 0, resultLength);
					return returnData;
				} else
					return localData;
			}
			// Other operations through the underlying cipher
			else {

				// A null input finishes with whatever the inner cipher already buffered from
				// earlier update calls.
				if (input != null)
					return cipher.doFinal(input, inputOffset, inputLength);
				else
					return cipher.doFinal();
			}

		} catch (IllegalBlockSizeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (BadPaddingException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {

		try {

			// RSA decryption (with or without padding)
			if (isDecrypt && isRSA) {

				if (input != null) {

					// The held ciphertext grows by copying into a new array. For example, 128
					// bytes held plus 128 new bytes gives a 256-byte data buffer sent in one call.
					byte[] tmp = new byte[data.length];
					ByteUtils.arrayCopy(data, 0, tmp, 0, tmp.length);
					data = new byte[tmp.length + inputLength];
					ByteUtils.arrayCopy(tmp, 0, data, 0, tmp.length);
					ByteUtils.arrayCopy(input, inputOffset, data, tmp.length, inputLength);
				}

				byte[] decipheredData = null;
				int lastError;
				try {

					// Maps the key handle to an index and a mode. A handle below 250 subtracts 150
					// and uses mode 1, while a handle of 250 or more subtracts 250 and uses mode
					// 2. For example, handle 152 becomes index 2 in mode 1, and handle 251 becomes
					// index 1 in mode 2.
					int initialMode = 1;
					int destKey = 150;
					if (key.getKeyHandle() >= 250) {

						initialMode = 2;
						destKey = 250;
					}
					// Sends the session handle, the key index, the mode, the padding code, a zero
					// byte and all buffered ciphertext in one request. The key field must already
					// have been set by engineCipherInit.
					decipheredData = GPKICryptoSession.getPkiService()
							.PKI_PrivateKeyDecrypt(GPKICryptoSession.getHandle(),
									(byte) (key.getKeyHandle() - destKey), (byte) initialMode, paddingType,
									(byte) 0, data);
					// doFinal leaves the cipher as init left it, with no data held
					data = new byte[0];

					// The result is judged only by the service's last error code, read right after
					// the call.
					lastError = GPKICryptoSession.getPkiService().PKI_GetLastError();
				} catch (Exception e) {

					throw new RuntimeException(e.toString());
				}
				if (lastError != 0) {

					// A non-zero code is shown in hex, so error 300 becomes "Engine error 12c".
					throw new RuntimeException("Engine error " + Integer.toHexString(lastError));
				}

				// The plaintext is copied to output starting at outputOffset, and its length is
				// returned as the byte count written.
				ByteUtils.arrayCopy(decipheredData, 0, output, outputOffset, decipheredData.length);
				return decipheredData.length;
			}
			// Other operations through the underlying cipher
			else {

				if (input != null)
					return cipher.doFinal(input, inputOffset, inputLength,
							output, outputOffset);
				else {
					// With no new input, the inner cipher flushes its buffered data into output at
					// outputOffset.
					return cipher.doFinal(output, outputOffset);
				}
			}

		} catch (ShortBufferException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (IllegalBlockSizeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (BadPaddingException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineDoFinal(ByteBuffer inputBuffer, ByteBuffer outputBuffer)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {

		try {

			// RSA decryption (with or without padding)
			if (isDecrypt && isRSA) {

				// The RSA branch works on the backing arrays, so both buffers must be
				// array-backed. For other buffers, ByteBuffer.array() throws, and that exception
				// is caught, recovered and rethrown.
				byte[] input = inputBuffer.array();
				byte[] output = outputBuffer.array();
				// The start in the backing array is arrayOffset plus position. For example, offset
				// 4 and position 10 start reading at index 14.
				int inputOffset = inputBuffer.arrayOffset() + inputBuffer.position();
				int inputLength = inputBuffer.remaining();
				int outputOffset = outputBuffer.arrayOffset() + outputBuffer.position();

				try {

					int outputLength = engineDoFinal(input, inputOffset, inputLength,
							output, outputOffset);
					// Positions move forward as a ByteBuffer cipher call should: all remaining
					// input counts as consumed, and the output moves past the bytes written.
					inputBuffer.position(inputBuffer.limit());
					outputBuffer.position(outputBuffer.position() + outputLength);
					return outputLength;
				} catch (Exception e) {

					throw new RuntimeException("Unexpected error : "
							+ e.getMessage());
				}
			}
			// Other operations through the underlying cipher
			else {

				if (inputBuffer != null)
					return cipher.doFinal(inputBuffer, outputBuffer);
				else {
					return cipher.doFinal(outputBuffer.array(), 0);
				}
			}

		} catch (ShortBufferException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (IllegalBlockSizeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (BadPaddingException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineGetBlockSize() {

		try {

			if (isDecrypt && isRSA) {
				// For RSA decryption, the block size is the key size in bytes, so a 2048-bit key
				// gives 256.
				return key.keySize / 8;
			} else
				return cipher.getBlockSize();
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected byte[] engineGetIV() {
		
		try {

			return cipher.getIV();
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {

		try {

			// A key that is not a GPKIGenericKey causes a ClassCastException, which is recovered
			// and rethrown as it is.
			return ((GPKIGenericKey) key).getKeySize();
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineGetOutputSize(int inputLength) {

		try {

			if (isDecrypt && isRSA) {
				// The held ciphertext plus the new input. The buffer-allocating doFinal uses this
				// as its upper bound before trimming.
				return data.length + inputLength;
			} else
				return cipher.getOutputSize(inputLength);
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom sr)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Clearing data here means ciphertext held from an earlier, unfinished operation is
		// dropped when the cipher is initialised again.
		isDecrypt = (opmode == Cipher.DECRYPT_MODE);
		data = new byte[0];
		try {

			boolean validAlgorithmParameters = false;
			// Only an IvParameterSpec is accepted. A null spec also fails this instanceof test and
			// is rejected.
			if ((params instanceof IvParameterSpec)) {

				validAlgorithmParameters = true;
			}
			if (!validAlgorithmParameters) {

				throw new InvalidAlgorithmParameterException(
						"Algorithm parameters must be IvParameterSpec");
			}
			// RSA decryption ignores the parameters and only stores the key. Every other case
			// hands the key, the spec and the random source to the inner cipher.
			if (isDecrypt && isRSA)
				engineCipherInit(opmode, key);
			else
				cipher.init(opmode, key, params, sr);
		} catch (InvalidKeyException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (InvalidAlgorithmParameterException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom sr)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		
		// Sets the mode and then always rejects AlgorithmParameters, so this overload never
		// initialises the cipher.
		isDecrypt = (opmode == Cipher.DECRYPT_MODE);
		try {

			throw new InvalidAlgorithmParameterException(
					"Algorithm parameters must be IvParameterSpec");
		} catch (InvalidAlgorithmParameterException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom sr)
			throws InvalidKeyException {

		try {

			isDecrypt = (opmode == Cipher.DECRYPT_MODE);
			try {

				// Initialisation without parameters goes through engineCipherInit. Its
				// InvalidAlgorithmParameterException is turned into a RuntimeException.
				engineCipherInit(opmode, key);
			} catch (InvalidAlgorithmParameterException e) {

				throw new RuntimeException("Unexpected error : "
						+ e.getMessage());
			}
		} catch (InvalidKeyException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	protected void engineCipherInit(int opmode, Key key) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		isDecrypt = (opmode == Cipher.DECRYPT_MODE);
		data = new byte[0];
		try {

			// A null key is rejected before anything else, for every mode.
			if (key == null) {
				throw new InvalidKeyException("Invalid key");
			}
			// The inner cipher is initialised for every mode except RSA decryption, which never
			// uses it.
			if ((!isDecrypt)
					|| (isDecrypt && (!isRSA))) {
				cipher.init(opmode, key);
			}
			// Only RSA decryption keeps the key. A key of another type fails the cast with a
			// ClassCastException, which is recovered and rethrown.
			if (isDecrypt && isRSA)
				this.key = (GPKIGenericKey) key;
		} catch (InvalidKeyException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {

		try {

			// RSA decryption produces no output on update; the input is kept, and only
			// engineDoFinal sends data to the card.
			if (isDecrypt && isRSA) {
				// Held bytes are copied into a larger array, so 100 held plus 28 new gives 128.
				byte[] tmp = data;
				data = new byte[tmp.length + inputLength];
				ByteUtils.arrayCopy(tmp, 0, data, 0, tmp.length);
				ByteUtils.arrayCopy(input, inputOffset, data, tmp.length, inputLength);
				return null;
			} else
				return cipher.update(input, inputOffset, inputLength);
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) throws ShortBufferException {

		try {

			// RSA decryption (with or without padding)
			if ((isDecrypt && isRSA)) {
				// Buffers the input. Zero bytes are reported as written because the card produces
				// output only at doFinal.
				engineUpdate(input, inputOffset, inputLength);
				return 0;
			}
			// Other operations through the underlying cipher
			else {
				// Without an output array, the method reports only the length of the array that
				// update returns, and those bytes are not kept.
				if (output != null)
					return cipher.update(input, inputOffset, inputLength,
							output, outputOffset);
				else
					return cipher.update(input, inputOffset, inputLength).length;
			}
		} catch (ShortBufferException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int engineUpdate(ByteBuffer inputBuffer, ByteBuffer outputBuffer)
			throws ShortBufferException {

		try {

			if ((isDecrypt && isRSA)) {
				// get() drains the input buffer, which leaves its position at its limit as
				// consumed.
				byte[] input = new byte[inputBuffer.remaining()];
				inputBuffer.get(input);
				engineUpdate(input, 0, input.length);
				return 0;
			} else {

				if (outputBuffer != null)
					return cipher.update(inputBuffer, outputBuffer);
				else
					return cipher.update(inputBuffer.array()).length;
			}
		} catch (ShortBufferException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (RuntimeException e) {

			GPKICryptoSession.recover();
			throw e;
		} catch (Exception e) {

			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		
		// Mode and padding come only from the transformation given to the constructor, so changing
		// them afterwards is always refused.
		GPKICryptoSession.recover();
		throw new NoSuchAlgorithmException("engineSetMode should not be called");
	}

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		
		GPKICryptoSession.recover();
		throw new NoSuchPaddingException("engineSetPadding should not be called");
	}

	/**
	 * Key wrapping and unwrapping are not offered. Both calls recover the session and throw.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		
		GPKICryptoSession.recover();
		throw new NoSuchAlgorithmException("engineUnwrap not supported");
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		
		GPKICryptoSession.recover();
		throw new InvalidKeyException("engineWrap not supported");
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		
		// No parameters are reported, even when the inner cipher has an IV. engineGetIV gives that
		// IV instead.
		return null;
	}

	/**
	 * "RSA" alone has no PKCS1Padding in its name, so paddingType 1 is sent to the card on
	 * decryption.
	 */
	public static class RSA_NoPadding extends GPKICipher {
		public RSA_NoPadding() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("RSA");
		}
	}

	/**
	 * The PKCS1Padding name makes paddingType 2 for card decryption, and the inner cipher pads on
	 * encryption.
	 */
	public static class RSA_PKCS1Padding extends GPKICipher {
		public RSA_PKCS1Padding() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("RSA/NONE/PKCS1Padding");
		}
	}

	/**
	 * Triple DES and the classes below it never take the RSA branch. Init with a parameter spec
	 * still requires an IvParameterSpec, even in ECB mode.
	 */
	public static class DESede_CBC_P5 extends GPKICipher {
		public DESede_CBC_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DESede/CBC/PKCS5Padding");
		}
	}

	public static class DESede_ECB_P5 extends GPKICipher {
		public DESede_ECB_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DESede/ECB/PKCS5Padding");
		}
	}

	public static class DESede_CBC extends GPKICipher {
		public DESede_CBC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DESede/CBC/NoPadding");
		}
	}

	public static class DESede_ECB extends GPKICipher {
		public DESede_ECB() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DESede/ECB/NoPadding");
		}
	}

	public static class DES_CBC_P5 extends GPKICipher {
		public DES_CBC_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DES/CBC/PKCS5Padding");
		}
	}

	public static class DES_ECB_P5 extends GPKICipher {
		public DES_ECB_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DES/ECB/PKCS5Padding");
		}
	}

	public static class DES_CBC extends GPKICipher {
		public DES_CBC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DES/CBC/NoPadding");
		}
	}

	public static class DES_ECB extends GPKICipher {
		public DES_ECB() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("DES/ECB/NoPadding");
		}
	}

	/**
	 * As with every non-RSA subclass, CTR with PKCS5Padding is available only if the provider
	 * named by ProviderManager supports that transformation. Otherwise the constructor's lookup
	 * fails and is rethrown after recovery.
	 */
	public static class AES_CTR_P5 extends GPKICipher {
		public AES_CTR_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("AES/CTR/PKCS5Padding");
		}
	}
	
	public static class AES_CBC_P5 extends GPKICipher {
		public AES_CBC_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("AES/CBC/PKCS5Padding");
		}
	}
	
	public static class AES_ECB_P5 extends GPKICipher {
		public AES_ECB_P5() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("AES/ECB/PKCS5Padding");
		}
	}

	public static class AES_CTR extends GPKICipher {
		public AES_CTR() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("AES/CTR/NoPadding");
		}
	}
	
	public static class AES_CBC extends GPKICipher {
		public AES_CBC() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("AES/CBC/NoPadding");
		}
	}
	
	public static class AES_ECB extends GPKICipher {
		public AES_ECB() throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
			super("AES/ECB/NoPadding");
		}
	}
}
