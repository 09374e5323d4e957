/*
 * Keeps properties in a container whose keys and values pass through a SecureFileStore engine,
 * with encryption and MAC key bases bound to a device fingerprint and a secret seed. Opening loads
 * or creates the container key, then fills the engine's encKeyBase and encSalt from the
 * fingerprint and its macKeyBase and macSalt from the seed, overwriting each temporary buffer with
 * 0xFF bytes once used. This runs under the inherited lock, and opened is set only after both key
 * bases exist, so a thrown error leaves the store closed. changePassword closes the store
 * afterwards.
 */
package util.obsulate.keystore;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

import util.obsulate.bytes.ByteArrays;
import util.obsulate.crypto.KeyDerivation;
import util.obsulate.storage.DeviceFingerprint;
import util.obsulate.storage.SecretSeedProvider;

final class DeviceBoundStore extends PropertyStorageBase {

	private static final byte[] messageBytes = {
        33, 120, 18, -119, -39, -10, 19, -13, 1, 3, 66, -81, -5, 80,
        -80, -9, 7, -2, 74, -69, -17, -9, 7, -6, 3, 77, -85,
        12, -17, -2, 9, -7, 5, -14, 67, 12, -2, -55, -32, 12, 67, -37, -49,
        -9, 7, -6, 3, 26, -20, -17, -2, 9, -7, 5, -14, 67, -22, -53,
        10, -5, 6, -3, -15, 80, -86, 3, 77, -68, -21, 10, -5, 6, 66, -75,
        -13, 81, -32, -9, 14, -7, 5, 69, -86, 3, 77, -81, -3, 9, -11, 76,
        -67, -13, -8, 11, 2, -5, -23, 87, -81, -3, 9, -11, 7, -1, 66, -70,
        1, -21, 17, -3, -1, -20, 12, 53, 12, -50, -30, 5, 2, -20, 12, 67,
        -69, -11, -5, -6, 12, 67, -72, -5, -11, -3, -3, 82, -86, 10, 1, 67,
        -85, -3, 3, -5, 15, -8, 0, -35, 3, -5, 15, -8, 0, 67, -75, -12,
        81, -69, -20, 1, -2, 11, -11, -8, 6, -15, 87, -69, -11, -5, -6, 12,
        53, -36, -30, 5, 2, -20, 12, 67, -69, 0, -13, -2, 74, -86, 10, 1,
        67, -81, -3, 9, -11, 76, -79, 6, -17, 10, -9, 9, -22, -3, -12, 81,
        -79, 6, -17, 10, -9, 9, 66, -75, -12, 81, -80, -3, -7, 82, -75, -6,
        -5, 2, 5, -10, 6, -11, -8, 13, -1, 66, -72, -11, -5, 80, -86, 10,
        -3, -12, 81, -77, 0, -7, 8, 66, -81, 7, 68, -53, -35, 3, -5, 15, -8,
        0, 53, -39, -4, -7, -1, 82, -82, 13, -20, -2, 14, -14, 9, -3, 67,
        -86, 10, 5, -21, 82, -75, -12, 81, -71, -10, -5, -6, -7, 87, -81, -5,
        80, -80, -9, 7, -2, 74, -75, -12, 81, -75, -7, -10, 19, -13, 1, 3,
    };
	private static final byte[] nameBytes = {
		'L', 'e', 'v', 'e', 'l', '3',
	};
	/**
	 * Read only by changePassword, where 173 & 0x3de gives the table start 140.
	 */
	private static int seedOffset = 173;
	private static final String storeName = new String(nameBytes);
	
	/**
	 * Built once in the constructor for this container and never reassigned; onClose clears it and
	 * onReset destroys it.
	 */
	private SecureFileStore engine;
	private KeyProtectionLevel protectionLevel;
	
	DeviceBoundStore(String name) {
		super(name);
		this.engine = new SecureFileStore(this.containerName());
	}

	@Override
	public final void open(CryptoSettings settings) throws SecureStorageException {
		// A second open is refused before the settings type is checked.
		if (this.isOpen()) {
			throw new SecureStorageException(decodeMessage((byte)0x03, (short)0x47, (byte)0x00));
		}
		// Only StorageSettings carries protectionLevel and the extras read below, so any other
		// CryptoSettings is rejected before the engine is touched.
		if (!(settings instanceof StorageSettings)) {
			throw new SecureStorageException(decodeMessage((byte)0x00, (short)-1, (byte)0x0b));
		}
		synchronized (lock) {
			KeyProtectionLevel level = ((StorageSettings) settings).protectionLevel;
			// A null level falls back to MEDIUM; the field is updated even if a later step throws.
			if (level == null) level = KeyProtectionLevel.MEDIUM;
			protectionLevel = level;
			SecureFileStore eng = engine;
			// The outer finally overwrites loadedKey whatever happens below, so any reference to
			// it kept past open would see only 0xFF bytes.
			byte[] loadedKey = eng.loadOrCreateKey(containerName(), settings);
			try {
				eng.encryptWithKey(loadedKey, SecureFileStore.fallbackKey);
				byte[] saltFx = SecureFileStore.fallbackSalt;
				// Key material bound to the device fingerprint
				byte[] fingerprintData = null;
				{
					DeviceFingerPrintManager fprintMgr = (DeviceFingerPrintManager)
							((StorageSettings) settings).getExtra("PropertyStorage.DeviceFingerPrintManager");
					// A provider in the settings extras takes precedence over the
					// DeviceFingerprint singleton; only the provider branch has its own empty-data
					// error, and the check after the block covers the singleton result.
					if (fprintMgr != null) {
						fingerprintData = fprintMgr.getDeviceFingerprintData();
						if (fingerprintData == null || fingerprintData.length == 0) {
							throw new SecureStorageException(SecureFileStore.decodeString(278, (byte) SecureFileStore.stringTable[12], (byte) SecureFileStore.stringTable[81]));
						}
					} else {
						fingerprintData = DeviceFingerprint.getInstance().getDeviceFingerprintData();
					}
					if (fingerprintData == null || fingerprintData.length == 0) {
						throw new SecureStorageException(SecureFileStore.decodeString((short) SecureFileStore.stringTable[64], (byte) SecureFileStore.stringTable[30], (byte) ((byte) SecureFileStore.stringTable[30] | 0x17)));
					}
				}
				byte[] sessionLayerA = new byte[16];
				// Bytes 32 to 47 of sessionKey form the fingerprint layer and bytes 48 to 63 the
				// seed layer, so sessionKey must hold at least 64 bytes or arraycopy throws
				// IndexOutOfBoundsException.
				System.arraycopy(eng.sessionKey, 32, sessionLayerA, 0, 16);
				byte[] sessionCombined = SecureFileStore.mixKeys(sessionLayerA, saltFx, SecureFileStore.defaultMaskA, SecureFileStore.defaultMaskB);
				try {
					byte[] fpDigest = KeyDerivation.hash(fingerprintData);
					// The fingerprint is hashed first and the digest passed to derive with the
					// mixed session bytes and the arguments 100 and 128.
					eng.encKeyBase = KeyDerivation.derive(fpDigest, sessionCombined, 100, 128);
				} finally {
					// Runs even if hashing or derivation throws; the array returned by
					// getDeviceFingerprintData is overwritten in place too.
					byte[][] toWipe = {sessionCombined, sessionLayerA, fingerprintData};
					for (int n = 0; n < toWipe.length; n++) {
						byte[] buf = toWipe[n];
						if (buf != null) {
							for (int idx = 0; idx < buf.length; idx++) {
								buf[idx] = (byte) -1;
							}
						}
					}
				}
				// Builds an index table 0 to n-1 sized to the derived key, so a 16-byte key gives
				// 0 to 15, shuffles it, and passes it with the key to ByteArrays.lookup; the
				// shuffled table is kept in encSalt.
				eng.encSalt = new byte[eng.encKeyBase.length];
				byte[] encSaltBuf = eng.encSalt;
				for (int idx = 0; idx < encSaltBuf.length; idx++) {
					encSaltBuf[idx] = (byte) idx;
				}
				eng.encSalt = encSaltBuf;
				eng.encSalt = ByteArrays.shuffle(eng.encSalt);
				eng.encKeyBase = ByteArrays.lookup(eng.encKeyBase, eng.encSalt);
				// Key material bound to the secure secret seed
				byte[] pepperPh = SecureFileStore.fallbackPepper;
				byte[] macSeedData = null;
				{
					SecureSecretSeedManager seedMgr = (SecureSecretSeedManager)
							((StorageSettings) settings).getExtra("PropertyStorage.SecureSecretSeedManager");
					// Same precedence as the fingerprint: extras provider first,
					// SecretSeedProvider singleton otherwise, with the shared empty check after.
					if (seedMgr != null) {
						macSeedData = seedMgr.getSecureSecretSeedData();
						if (macSeedData == null || macSeedData.length == 0) {
							throw new SecureStorageException(SecureFileStore.decodeString(217, (byte) SecureFileStore.stringTable[12], (byte) SecureFileStore.stringTable[43]));
						}
					} else {
						macSeedData = SecretSeedProvider.getInstance().getSecureSecretSeedData();
					}
					if (macSeedData == null || macSeedData.length == 0) {
						throw new SecureStorageException(SecureFileStore.decodeString(240, (byte) SecureFileStore.stringTable[81], (byte) (SecureFileStore.offset & 0x1f)));
					}
				}
				byte[] macSessionLayerA = new byte[16];
				byte[] macMixed = null;
				byte[] macSessionCombined = null;
				try {
					// The seed layer is mixed with fallbackPepper and the alternate masks, the
					// seed data is appended after the mixed bytes, and the whole buffer is hashed
					// into macKeyBase.
					System.arraycopy(eng.sessionKey, 48, macSessionLayerA, 0, 16);
					macMixed = SecureFileStore.mixKeys(macSessionLayerA, pepperPh, SecureFileStore.altMaskA, SecureFileStore.altMaskB);
					macSessionCombined = new byte[macMixed.length + macSeedData.length];
					System.arraycopy(macMixed, 0, macSessionCombined, 0, macMixed.length);
					System.arraycopy(macSeedData, 0, macSessionCombined, macMixed.length, macSeedData.length);
					eng.macKeyBase = KeyDerivation.hash(macSessionCombined);
				} finally {
					// macMixed and macSessionCombined can still be null here if mixKeys or the
					// allocation threw, hence the null test.
					byte[][] toWipe = {macMixed, macSessionCombined, macSessionLayerA, macSeedData};
					for (int n = 0; n < toWipe.length; n++) {
						byte[] buf = toWipe[n];
						if (buf != null) {
							for (int idx = 0; idx < buf.length; idx++) {
								buf[idx] = (byte) -1;
							}
						}
					}
				}
				// Same shuffled index table scheme as encSalt, sized to the hashed MAC key.
				eng.macSalt = new byte[eng.macKeyBase.length];
				byte[] macSaltBuf = eng.macSalt;
				for (int idx = 0; idx < macSaltBuf.length; idx++) {
					macSaltBuf[idx] = (byte) idx;
				}
				eng.macSalt = macSaltBuf;
				eng.macSalt = ByteArrays.shuffle(eng.macSalt);
				eng.macKeyBase = ByteArrays.lookup(eng.macKeyBase, eng.macSalt);
			} finally {
				if (loadedKey != null) {
					for (int idx = 0; idx < loadedKey.length; idx++) {
						loadedKey[idx] = (byte) -1;
					}
				}
			}
			opened = true;
		}
	}

	@Override
	public final void open() throws SecureStorageException {
		// This store cannot open without settings.
		throw new SecureStorageException(decodeMessage((byte)0x11, (short)0xc1, (byte)0x00));
	}

	@Override
	public final void open(byte[] arg0) throws SecureStorageException {
		// Opens only if the built settings are StorageSettings, since open(CryptoSettings) rejects
		// other types.
		this.open(CryptoSettings.createBuilder(arg0).build());
	}

	@Override
	public final void open(byte[] arg0, DeviceFingerPrintManager arg1, SecureSecretSeedManager arg2) throws SecureStorageException {
		// The providers go in under the same extras keys that open(CryptoSettings) looks up.
		this.open(CryptoSettings.createBuilder(arg0).withExtra("PropertyStorage.DeviceFingerPrintManager", arg1).withExtra("PropertyStorage.SecureSecretSeedManager", arg2).build());
	}

	@Override
	public final boolean changePassword(byte[] arg0, byte[] arg1) throws SecureStorageException {
		// protectionLevel, passed to rotateKey below, is set only by open.
		if (!this.isOpen()) {
			throw new SecureStorageException(decodeMessage((byte)0x13, (short)(seedOffset & 0x3de), (byte)0x01));
		}
		if (arg0 == null || arg0.length == 0 || arg1 == null || arg1.length == 0) {
			throw new SecureStorageException(decodeMessage((byte)0x1a, (short)0xf8, (byte)0x0b));
		}
		boolean result = engine.rotateKey(arg0, arg1, protectionLevel);
		// Closed whether rotateKey returns true or false, so the caller must open again; if
		// rotateKey throws, the store stays open.
		this.close();
		return result;
	}

	@Override
	protected final String getSuffix() {
		return storeName;
	}

	@Override
	protected final byte[] encryptKey(byte[] arg0) throws SecureStorageException {
		// Keys and values use the same layered engine calls, keys with both flags false and values
		// with both true.
		return engine.encryptLayered(arg0, false, false);
	}

	@Override
	protected final byte[] decryptKey(byte[] arg0) throws SecureStorageException {
		return engine.decryptLayered(arg0, false, false);
	}

	@Override
	protected final byte[] encryptValue(byte[] arg0) throws SecureStorageException {
		return engine.encryptLayered(arg0, true, true);
	}

	@Override
	protected final byte[] decryptValue(byte[] arg0) throws SecureStorageException {
		return engine.decryptLayered(arg0, true, true);
	}

	@Override
	protected final void onReset() {
		SecureFileStore eng = engine;
		containerName();
		// Destroys the engine's state, whereas onClose only clears it.
		eng.destroy();
	}

	@Override
	protected final void onClose() {
		engine.clear();
	}

	@Override
	protected final int maxValueLength() {
		// Values are capped at 524288 bytes, that is 512 KiB.
		return 524288;
	}

	/**
	 * Builds an interned exception message from messageBytes: the output has 73 - lengthKey bytes,
	 * starts with 84 - shift, and each later byte is the previous one minus the next table entry
	 * minus 2, reading from index start + 5. For example lengthKey 0x03 gives 70 bytes. The break
	 * sits before the index advance, so exactly len - 1 entries are read. String(byte[], int)
	 * turns each byte, as 0 to 255, into one char with a zero high byte.
	 */
	private static String decodeMessage(int lengthKey, short start, short shift) {
		byte[] msg = messageBytes;
		int iStart = start + 4;
		int len = 73 - lengthKey;
		byte b = (byte)(84 - shift);
		byte[] out = new byte[len];
		int idx = 0;
		while (true) {
			out[idx] = b;
			if (idx == len - 1) break;
			iStart++;
			idx++;
			b = (byte)(b - msg[iStart] - 2);
		}
		return new String(out, 0).intern();
	}
}
