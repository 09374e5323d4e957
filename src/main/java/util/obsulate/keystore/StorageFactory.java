/*
 * Maps a SecurePropertyStorageStrength to a new instance of the PropertyStorageBase subclass that
 * handles it: STANDARD to PlainStore, CONFIDENTIAL to ProtectedStore, and SECRET to
 * DeviceBoundStore. A null or empty name, or a null strength, is rejected with a message rebuilt
 * by decodeString.
 */
package util.obsulate.keystore;

import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;

public final class StorageFactory {
    private static final byte[] encodedStrings = { 81, -71, -81, -119, -36, -11, 12, 3, -13, 82, -79, 1, 9, 69, -79, 9, 70, -89, 10, -6, 3, 82, -80, 15, -17, 17, -12, 8, -15, 15, -13, -1, 83,
            -73, -10, 83, -69, -8, -3, -4, -5, 89, -79, -3, 82, -78, -7, 9, 0 };
    public static PropertyStorageBase create(SecurePropertyStorageStrength storageStrength, String name) throws SecureStorageException {
        // The null check must come before the switch, because switching on a null enum throws
        // NullPointerException.
        if ((name == null) || (name.length() == 0) || (storageStrength == null)) {
            throw new SecureStorageException(decodeString(encodedStrings[48], encodedStrings[48], encodedStrings[48]).intern());
        }
        switch (storageStrength) {
            case STANDARD: {
                return new PlainStore(name);
            }
            case CONFIDENTIAL: {
                return new ProtectedStore(name);
            }
            case SECRET: {
                return new DeviceBoundStore(name);
            }
        }
        // Reached for any strength constant that the switch does not list.
        return null;
    }

    // Rebuilds a message from the delta-encoded table.
    private static String decodeString(int seed, int offsetSeed, byte lengthSeed) {
        // The result has 46 + 3 * lengthSeed bytes and starts at 69 + 4 * seed. position is
        // incremented before each read, so the deltas, which are subtracted here, begin at index 4
        // - 2 * offsetSeed.
        byte[] data = StorageFactory.encodedStrings;
        int position = 3 - offsetSeed * 2;
        int current = 69 + seed * 4;
        int length = 46 + lengthSeed * 3;
        byte[] out = new byte[length];
        int index = -1;
        int last = length - 1;
        while (true) {
            ++index;
            out[index] = ((byte) current);
            ++position;
            if (index == last) {
                return new String(out, 0);
            }

            current -= data[position];
        }
    }
}
