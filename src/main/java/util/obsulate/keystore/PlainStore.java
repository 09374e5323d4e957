/*
 * Provides the unencrypted property store: keys and values pass through unchanged, opening only
 * marks the store open, and changePassword returns false. Its exception messages are built on
 * demand from a local byte table.
 */
package util.obsulate.keystore;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

final class PlainStore extends PropertyStorageBase {

	private static final byte[] messageBytes = {
        100, -13, 90, -101, -32, -9, 14, -7, 5, 69, -86, 3, 77, -81, -3, 9, -11, 76, -67,
        -13, -8, 11, 2, -5, -23, 87, -81, -3, 9, -11, 7, -1, 66, -70, 1, -21, 17, -3, -1,
        -20, 12, 53, 12, -50, -30, 5, 2, -20, 12, 67, -69, -11, -5, -6, 12, 67, -72, -5, -11,
        -3, -3, 82, -86, 10, 1, 67, -85, -3, 3, -5, 15, -8, 0, -22, -3, -12, 81, -79, 6,
        -17, 10, -9, 9, 66, -75, -12, 81, -80, -3, -7, 82, -75, -6, -5, 2, 5, -10, 6, -11,
        -8, 13, -1, 66, -72, -11, -5, 80, -86, 10, -3, -12, 81, -77, 0, -7, 8, 66, -81, 7,
        68, -53, -35, 3, -5, 15, -8, 0, 53,
    };
	private static final byte[] nameBytes = {
		's', 't', 'a', 'n', 'd', 'a', 'r', 'd',
	};
	private static final String storeName = new String(nameBytes);
	
	PlainStore(String name) {
		super(name);
	}

	@Override
	public final void open(CryptoSettings arg0) throws SecureStorageException {
		// Settings are not inspected; the only check is against opening twice.
		if (this.isOpen()) {
			throw new SecureStorageException(decodeMessage((byte)0x00, (byte)0x01, (byte)-1).intern());
		}
		super.opened = true;
	}

	@Override
	public final void open() throws SecureStorageException {
		// Opens with a null password, which this store never reads.
		this.open(CryptoSettings.createBuilder(null).build());
	}

	@Override
	public final void open(byte[] arg0) throws SecureStorageException {
		this.open(CryptoSettings.createBuilder(arg0).build());
	}

	@Override
	public final void open(byte[] arg0, DeviceFingerPrintManager arg1, SecureSecretSeedManager arg2) throws SecureStorageException {
		// This store takes no device or seed providers, so this form always throws.
		throw new SecureStorageException(decodeMessage((byte)0x00, (byte)0x00, (byte)0x44).intern());
	}

	@Override
	public final boolean changePassword(byte[] arg0, byte[] arg1) throws SecureStorageException {
		// Returns false without checking state or arguments, and the store stays open.
		return false;
	}

	@Override
	protected final String getSuffix() {
		return storeName;
	}

	@Override
	protected final byte[] encryptKey(byte[] arg0) throws SecureStorageException {
		// Keys and values are stored exactly as passed, the same array reference included.
		return arg0;
	}

	@Override
	protected final byte[] decryptKey(byte[] arg0) throws SecureStorageException {
		return arg0;
	}

	@Override
	protected final byte[] encryptValue(byte[] arg0) throws SecureStorageException {
		return arg0;
	}

	@Override
	protected final byte[] decryptValue(byte[] arg0) throws SecureStorageException {
		return arg0;
	}

	@Override
	protected final void onReset() {
		// Nothing to do here.
	}

	@Override
	protected final void onClose() {
		// Nothing to do here.
	}

	@Override
	protected final int maxValueLength() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Output length is lengthKey * 14 + 56 and the first byte shift * 3 + 84; each later byte
	 * subtracts the next messageBytes entry plus 2, starting at index start + 5. Example: open's
	 * (0, 1, -1) gives 70 bytes beginning with 84 and reads from index 4, while the provider error
	 * (0, 0, 0x44) gives 56 bytes reading from index 73.
	 */
	private static String decodeMessage(byte shift, byte lengthKey, byte start) {
		byte[] msg = messageBytes;
		int iStart = start + 4;
		int len = lengthKey * 14 + 56;
		byte b = (byte)(shift * 3 + 84);
		byte[] out = new byte[len];
		int idx = 0;
		while (true) {
			out[idx] = b;
			iStart++;
			if (idx == len - 1) break;
			b = (byte)(b - msg[iStart] - 2);
			idx++;
		}
		return new String(out, 0);
	}
}
