/*
 * Builds every cipher operation through run, which turns a transformation string into a Spongy
 * Castle block cipher, and layers the secure messaging steps on top of it. For a protected
 * command, encryptPayload encrypts the data, and its result goes to wrapCommand, which MACs the
 * counter, the padded header and the padded objects; responses go through decryptResponse.
 * Encryption and decryption both use the IV that ivOf derives from the counter, so both ends must
 * hold the same counter value; these methods only read it. Failures inside the secure messaging
 * methods surface as SecureMessagingException.
 */
package com.welrotec.idgo800.internal.codec;

import java.util.Arrays;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * One-shot block cipher helpers, and the AES secure messaging of MD cards: a 16-byte send
 * sequence counter, data encrypted in CBC mode under an IV that is the counter encrypted with the
 * key, ISO 7816-4 padding, and a 16-byte AES CMAC in the data object '8E'.
 */
public final class CipherUtil {

	/**
	 * transformation is "ALG/MODE/PADDING": ALG AES or DESede, MODE ECB or CBC (zero IV), PADDING
	 * NoPadding or a PKCS padding.
	 */
	public static byte[] encrypt(String transformation, byte[] key, byte[] data) {
		// A null IV makes run start CBC from a zero IV.
		return run(true, transformation, key, null, data);
	}

	public static byte[] transform(String transformation, byte[] key, byte[] data) {
		return encrypt(transformation, key, data);
	}

	public static byte[] encryptPadded(String transformation, byte[] key, byte[] data) {
		return encrypt(transformation, key, data);
	}

	/** AES in CBC mode with a zero IV and no padding. */
	public static byte[] encrypt(byte[] data, byte[] key) {
		return run(true, "AES/CBC/NoPadding", key, null, data);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return run(false, "AES/CBC/NoPadding", key, null, data);
	}

	/** AES CMAC over the counter followed by the data. */
	public static byte[] cryptogram(byte[] counter, byte[] data, byte[] key) {
		return mac(key, concat(counter, data));
	}

	/**
	 * The encrypted command data as a data object: '87' with the padding indicator 01 for an even
	 * instruction, '85' for an odd one.
	 */
	public static byte[] encryptPayload(byte[] counter, byte[] data, byte[] encKey, boolean evenIns)
			throws SecureMessagingException {
		try {
			// 20 bytes of data pad to 32 and encrypt to 32; the indicator makes 33 and the header
			// 87 21, for 35 bytes in all.
			byte[] c = run(true, "AES/CBC/NoPadding", encKey, ivOf(counter, encKey), pad(data));
			if (evenIns) c = concat(new byte[] {1}, c);
			// The length follows the BER forms: below 128 one byte, up to 255 as 81 nn, beyond as
			// 82 hh ll. The first header byte is a placeholder that the next line sets to the tag.
			byte[] header = c.length < 0x80 ? new byte[] {0, (byte) c.length}
					: c.length < 0x100 ? new byte[] {0, (byte) 0x81, (byte) c.length}
					: new byte[] {0, (byte) 0x82, (byte) (c.length >> 8), (byte) c.length};
			header[0] = (byte) (evenIns ? 0x87 : 0x85);
			return concat(header, c);
		} catch (RuntimeException e) {
			// Runtime failures, such as an invalid AES key length or a counter that is not one
			// block, are wrapped into the checked exception.
			throw new SecureMessagingException(e);
		}
	}

	/**
	 * The MAC object '8E' 10 (18 bytes) over the counter, the padded header (CLA INS P1 P2 of
	 * apdu) and the padded data objects: the encrypted data and, with hasLe, '97' 01 le.
	 */
	public static byte[] wrapCommand(byte[] counter, byte[] apdu, byte[] encryptedData, byte le, byte[] macKey,
			boolean hasLe) throws SecureMessagingException {
		try {
			// Objects are MACed in order: the encrypted data, then 97 01 le. With neither, only
			// the counter and the padded header go into the MAC.
			byte[] objects = encryptedData == null ? new byte[0] : encryptedData;
			if (hasLe) objects = concat(objects, new byte[] {(byte) 0x97, 1, le});
			// Only CLA INS P1 P2 are used, and they pad to 16 bytes.
			byte[] input = concat(counter, pad(Arrays.copyOf(apdu, 4)));
			if (objects.length > 0) input = concat(input, pad(objects));
			// The result is 18 bytes: 8E, the length 16, then the 16-byte CMAC.
			return concat(new byte[] {(byte) 0x8E, 16}, mac(macKey, input));
		} catch (RuntimeException e) {
			throw new SecureMessagingException(e);
		}
	}

	/**
	 * Decrypts the data object '87' or '85' of a protected response and removes the padding. A
	 * response without one gives an empty array, a null response null.
	 */
	public static byte[] decryptResponse(byte[] counter, byte[] rapdu, byte[] encKey) throws SecureMessagingException {
		if (rapdu == null) return null;
		try {
			int i = 0;
			// For 99 02 90 00 87 11 01 followed by 16 bytes, the 99 object is skipped and the 16
			// bytes after the indicator of 87 are decrypted.
			while (i < rapdu.length) {
				int tag = rapdu[i++] & 0xFF;
				int len = rapdu[i++] & 0xFF;
				// A length byte above 80 gives the count of length bytes that follow: 81 90 means
				// 0x90, which is 144.
				if (len > 0x80) {
					int n = len - 0x80;
					len = 0;
					while (n-- > 0) len = len << 8 | rapdu[i++] & 0xFF;
				}
				if (tag == 0x87 || tag == 0x85) {
					// '87' starts with the padding indicator byte
					byte[] c = Arrays.copyOfRange(rapdu, tag == 0x87 ? i + 1 : i, i + len);
					return unpad(run(false, "AES/CBC/NoPadding", encKey, ivOf(counter, encKey), c));
				}
				i += len;
			}
			// A truncated object reads past the array end; the index exception is wrapped below.
			return new byte[0];
		} catch (RuntimeException e) {
			throw new SecureMessagingException(e);
		}
	}

	private static byte[] ivOf(byte[] counter, byte[] key) {
		// The counter must be exactly one 16-byte block, since no padding is applied.
		return run(true, "AES/ECB/NoPadding", key, null, counter);
	}

	private static byte[] mac(byte[] key, byte[] data) {
		// CMac over AES gives a 16-byte tag by default.
		CMac cmac = new CMac(new AESEngine());
		cmac.init(new KeyParameter(key));
		cmac.update(data, 0, data.length);
		byte[] out = new byte[cmac.getMacSize()];
		cmac.doFinal(out, 0);
		return out;
	}

	/** ISO 7816-4 padding: 80, then zeros up to a multiple of 16 bytes. */
	private static byte[] pad(byte[] data) {
		// At least one byte is always added: 5 bytes become 16 with 80 at index 5, and 16 bytes
		// become 32.
		byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private static byte[] unpad(byte[] data) {
		// Scans back over trailing zeros to the 80 marker and cuts there; any other last nonzero
		// byte is rejected.
		int i = data.length - 1;
		while (i > 0 && data[i] == 0) i--;
		if (i < 0 || data[i] != (byte) 0x80) throw new IllegalArgumentException("bad padding");
		return Arrays.copyOf(data, i);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	private static byte[] run(boolean encrypt, String transformation, byte[] key, byte[] iv, byte[] data) {
		String[] parts = transformation.split("/");
		// Any algorithm name but AES selects DESede, and any mode but CBC runs the bare engine,
		// which is ECB.
		BlockCipher engine = parts[0].equals("AES") ? new AESEngine() : new DESedeEngine();
		CipherParameters params = new KeyParameter(key);
		if (parts[1].equals("CBC")) {
			params = new ParametersWithIV(params, iv != null ? iv : new byte[engine.getBlockSize()]);
			engine = new CBCBlockCipher(engine);
		}
		// Any padding name but NoPadding selects PaddedBufferedBlockCipher, whose default padding
		// is PKCS7.
		BufferedBlockCipher cipher = parts[2].equals("NoPadding") ? new BufferedBlockCipher(engine)
				: new PaddedBufferedBlockCipher(engine);
		cipher.init(encrypt, params);
		// getOutputSize is an upper bound; when decryption strips padding fewer bytes come out,
		// and the array is trimmed to n.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		try {
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			n += cipher.doFinal(out, n);
			return n == out.length ? out : Arrays.copyOf(out, n);
		} catch (InvalidCipherTextException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
