/*
 * Keeps properties in a container encrypted by a SecureFileStore engine, with no device or seed
 * binding: opening records the protection level and hands the settings to the engine's
 * saveWithSettings under the inherited lock. Keys and values go through the engine's encrypt and
 * decrypt with one flag, false for keys and true for values. changePassword rotates the key and
 * then closes the store. Exception messages are decoded from a local byte table.
 */
package util.obsulate.keystore;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

final class ProtectedStore extends PropertyStorageBase {

	private static final byte[] messageBytes = {
        6, -118, -58, 119, 39, 10, -19, 13, -1, -3, -66, 81, 5, -80, 80, 9, -7, 2, -74, 69,
        17, 9, -7, 6, -3, -77, 85, -12, 17, 2, -9, 7, -5, 14, -67, -12, 2, 55, 32, -12, -67,
        37, 49, 9, -7, 6, -3, -26, 20, 17, 2, -9, 7, -5, 14, -67, 22, 53, -10, 5, -6, 3, 15,
        -80, 86, -3, -77, 68, 21, -10, 5, -6, -66, 75, 13, -81, 32, 9, -14, 7, -5, -69, 86,
        -3, -77, 81, 3, -9, 11, -76, 67, 13, 8, -11, -2, 5, 23, -87, 81, 3, -9, 11, -7, 1,
        -66, 70, -1, 21, -17, 3, 1, 20, -12, -53, -12, 50, 30, -5, -2, 20, -12, -67, 69,
        11, 5, 6, -12, -67, 72, 5, 11, 3, 3, -82, 86, -10, -1, -67, 85, 3, -3, 5, -15, 8, 0,
        35, -3, 5, -15, 8, 0, -67, 75, 12, -81, 69, 20, -1, 2, -11, 11, 8, -6, 15, -87, 69,
        11, 5, 6, -12, -53, 36, 30, -5, -2, 20, -12, -67, 69, 0, 13, 2, -74, 86, -10, -1,
        -67, 81, 3, -9, 11, -76, 79, -6, 17, -10, 9, -9, 22, 3, 12, -81, 79, -6, 17, -10, 9,
        -9, -66, 75, 12, -81, 80, 3, 7, -82, 75, 6, 5, -2, -5, 10, -6, 11, 8, -13, 1, -66,
        72, 11, 5, -80, 86, -10, 3, 12, -81, 77, 0, 7, -8, -66, 81, -7, -68, 53, 35, -3, 5,
        -15, 8, 0, -53, 39, 4, 7, 1, -82, 82, -13, 20, 2, -14, 14, -9, 3, -67, 86, -10, -5,
        21, -82, 75, 12, -81, 71, 10, 5, 6, 7, -87, 81, 5, -80, 80, 9, -7, 2, -74, 75, 12,
        -81, 75, 7, 10, -19, 13, -1, -3
    };
	private static final byte[] nameBytes = {
		'L', 'e', 'v', 'e', 'l', '1',
	};
	private static final String storeName = new String(nameBytes);
	
	private SecureFileStore engine;
	private KeyProtectionLevel protectionLevel;
	
	ProtectedStore(String name) {
		super(name);
		this.engine = new SecureFileStore(this.containerName());
	}

	@Override
	public final void open(CryptoSettings settings) throws SecureStorageException {
		if (this.isOpen()) {
			// A second open is refused before the settings type is looked at.
			throw new SecureStorageException(decodeMessage((byte)0x00, (short)0xb1, (byte)0x03));
		}
		if (!(settings instanceof StorageSettings)) {
			// Only StorageSettings provides protectionLevel; anything else is rejected.
			throw new SecureStorageException(decodeMessage((byte)0x0b, (short)0xf9, (byte)0x00));
		}
		synchronized (lock) {
			KeyProtectionLevel clevel = ((StorageSettings) settings).protectionLevel;
			// A null level defaults to MEDIUM and is kept for changePassword.
			if (clevel == null) clevel = KeyProtectionLevel.MEDIUM;
			this.protectionLevel = clevel;
			this.engine.saveWithSettings(this.containerName(), settings);
			// Set only after saveWithSettings returns, so a failure there leaves the store closed.
			super.opened = true;
		}
	}

	@Override
	public final void open() throws SecureStorageException {
		// This form and the provider form throw with identical arguments, so only settings or a
		// password can open this store.
		throw new SecureStorageException(decodeMessage((byte)0x00, (short)0x37, (byte)0x11));
	}

	@Override
	public final void open(byte[] arg0) throws SecureStorageException {
		this.open(CryptoSettings.createBuilder(arg0).build());
	}

	@Override
	public final void open(byte[] arg0, DeviceFingerPrintManager arg1, SecureSecretSeedManager arg2) throws SecureStorageException {
		throw new SecureStorageException(decodeMessage((byte)0x00, (short)0x37, (byte)0x11));
	}

	@Override
	public final boolean changePassword(byte[] arg0, byte[] arg1) throws SecureStorageException {
		if (!this.isOpen()) {
			throw new SecureStorageException(decodeMessage((byte)0x01, (short)0x6c, (byte)0x13));
		}
		if (arg0 == null || arg0.length == 0 || arg1 == null || arg1.length == 0) {
			// Both the old and new password must be non-null and non-empty.
			throw new SecureStorageException(decodeMessage((byte)0x0b, (short)0x00, (byte)0x1a));
		}
		// rotateKey gets the level recorded at open; the store is then closed whatever the result,
		// but stays open if rotateKey throws.
		boolean result = engine.rotateKey(arg0, arg1, protectionLevel);
		this.close();
		return result;
	}

	@Override
	protected final String getSuffix() {
		return storeName;
	}

	@Override
	protected final byte[] encryptKey(byte[] arg0) throws SecureStorageException {
		// Keys use flag false and values flag true on the same engine calls.
		return engine.encrypt(arg0, false);
	}

	@Override
	protected final byte[] decryptKey(byte[] arg0) throws SecureStorageException {
		return engine.decrypt(arg0, false);
	}

	@Override
	protected final byte[] encryptValue(byte[] arg0) throws SecureStorageException {
		return engine.encrypt(arg0, true);
	}

	@Override
	protected final byte[] decryptValue(byte[] arg0) throws SecureStorageException {
		return engine.decrypt(arg0, true);
	}

	@Override
	protected final void onReset() {
		SecureFileStore eng = engine;
		containerName();
		// Destroys the engine's state, whereas onClose below only clears it.
		eng.destroy();
	}

	@Override
	protected final void onClose() {
		engine.clear();
	}

	@Override
	protected final int maxValueLength() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Unlike the other stores' decoders, this one adds each table entry: the length is 73 -
	 * lengthKey, the first byte 84 - shift, and each next byte is the previous plus the entry
	 * minus 2, reading from index 253 - start. Example: the already-open error passes shift 0,
	 * start 0xb1 and lengthKey 3, giving 70 bytes that begin with 84 and read from index 76.
	 */
	private static String decodeMessage(short shift, int start, byte lengthKey) {
		byte[] msg = messageBytes;
		int iStart = 252 - start;
		int len = 73 - lengthKey;
		byte b = (byte) (84 - shift);
		byte[] out = new byte[len];
		int idx = 0;
		while (true) {
			iStart++;
			out[idx] = b;
			idx++;
			if (idx == len) break;
			b = (byte) (b + msg[iStart] - 2);
		}
		return new String(out, 0).intern();
	}
}
