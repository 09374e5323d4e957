/*
 * Reads secret keys out of a password-protected Java KeyStore that is kept as a private app file,
 * named at construction and opened through the SDK's Android context. containsAlias and getKey
 * each open that file and pass the stream to loadKeyStore. loadKeyStore unlocks the store with a
 * password made by XOR-ing key parts one and three, and getKey then unlocks the entry with a
 * password made from parts one and two. Exception messages are rebuilt at run time by decodeString
 * from encodedStrings.
 */
package util.obsulate.keystore;

import android.content.Context;

import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import util.obsulate.bytes.ByteArrays;

public final class KeyStoreFile {
    /**
     * Stays null until the constructor fetches it from the SecureStorageManager singleton; both
     * file-reading methods dereference it.
     */
    Context context = null;
    String fileName;
    /**
     * Signed running deltas read by decodeString; each message starts at the index its caller
     * passes.
     */
    static final byte[] encodedStrings = { 118, 116, -41, -1, 35, 3, -7, -69, 78, 1, 5, -84, 69, 19, -15, 10, 1, -69, 23, 35, 3, -7, -69, 41, 6, -47, 37, 51, -21, 2, 11, 4, -11, 6, -1, 4, 14,
            36, 11, -12, -3, 13, -82, 79, -1, -9, -69, 79, -9, -70, 89, -10, 6, -3, -82, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 73, 10, -83, 69, 8, 3, 4, 5, -89, 79, 3, -82, 78, 7,
            -9, 0, 26, 20, -89, 65, 11, -3, -8, 18, -83, 78, 1, 5, -84, 69, 19, -15, 10, 1, 45, 0, -3, 3, -82, 79, -1, -78, 82, -13, -4, 3, 5, 5, -7, -56, 52, 15, -13, -4, 19, -11, 5, -7,
            -71, 84, -12, -3, -69, 75, -6, 20, -6, 1, -5, 3, -13, -68, -1, 38, 35, 3, -7, -69, 67, -2, 13, 0, 1, 5, -84, 66, 3, -69, 67, 15, -13, -4, 19, -15, -1, -68, 79, 3, -82, 82, -13,
            -4, 3, 9, 8 };

    /**
     * The pairing of parts matters: one with three unlocks the store file, and one with two
     * unlocks each entry.
     */
    private static final byte[] keyPartOne = KeyConstants.keyBytesA;

    private static final byte[] keyPartTwo = KeyConstants.keyBytesB;

    private static final byte[] keyPartThree = KeyConstants.keyBytesC;

    static char[] getStorePassword() {
        byte[] passwordBytes = ByteArrays.xor(keyPartOne, keyPartThree);
        char[] passwordChars = new char[passwordBytes.length];
        for (int index = 0; index < passwordChars.length; index++) {
            passwordChars[index] = (char) passwordBytes[index];
        }

        // Filling the intermediate bytes with 0xFF leaves the returned chars as the only copy of
        // the password.
        for (int index = 0; index < passwordBytes.length; index++) {
            passwordBytes[index] = (byte) 0xFF;
        }
        return passwordChars;
    }

    /**
     * A null or empty file name is refused before any context lookup.
     */
    KeyStoreFile(String aName) throws SecureStorageException {
        if ((aName == null) || (aName.length() == 0)) {
            throw new SecureStorageException(decodeString((byte) encodedStrings[24], (byte) (encodedStrings[24] << 2), (short) (33 & 0xFF)));
        }
        context = SecureStorageManager.getInstance().getAndroidContext();
        fileName = aName;
    }

    /**
     * Any failure here is rethrown as the same generic SecureStorageException, whether the store
     * type is unknown, the password is wrong or the stream is corrupt. The stream stays open; the
     * caller closes it.
     */
    static KeyStore loadKeyStore(FileInputStream fileInputStream) throws SecureStorageException {
        char[] storePassword = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(decodeString((byte) encodedStrings[169], (byte) encodedStrings[144], (short) (165 & 0xFF)));
            storePassword = getStorePassword();
            keyStore.load(fileInputStream, storePassword);
            return keyStore;
        } catch (Exception e) {
            throw new SecureStorageException(decodeString((byte) encodedStrings[24], (byte) encodedStrings[81], (short) (0x60 | encodedStrings[81])));
        } finally {
            // Runs on both success and failure, so the store password never outlives the call.
            ByteArrays.wipeChars(new char[][]{storePassword});
        }
    }

    /**
     * KeyStore.PasswordProtection keeps its own clone of the password. Wiping passwordChars
     * afterwards therefore leaves the returned object usable.
     */
    static KeyStore.PasswordProtection getPasswordProtection() {
        byte[] passwordBytes = ByteArrays.xor(keyPartOne, keyPartTwo);
        char[] passwordChars = new char[passwordBytes.length];
        for (int index = 0; index < passwordChars.length; index++) {
            passwordChars[index] = (char) passwordBytes[index];
        }

        for (int index = 0; index < passwordBytes.length; index++) {
            passwordBytes[index] = (byte) 0xFF;
        }
        KeyStore.PasswordProtection protectionParam = new KeyStore.PasswordProtection(passwordChars);
        ByteArrays.wipeChars(new char[][]{passwordChars});
        return protectionParam;
    }

    /**
     * An empty alias is accepted; only null is rejected.
     */
    public final boolean containsAlias(String alias) throws SecureStorageException {
        if (alias == null) {
            throw new SecureStorageException(decodeString((byte) encodedStrings[24], (byte) (encodedStrings[24] << 2), (short) (33 & 0xFF)));
        }
        FileInputStream inputStream = null;
        // If opening or loading the file throws, result keeps this false value.
        boolean result = false;
        try {
            inputStream = context.openFileInput(fileName);
            KeyStore keyStore = loadKeyStore(inputStream);
            result = keyStore.containsAlias(alias);
        } catch (Exception e) {
            SecureStorageException securityException = new SecureStorageException(decodeString((byte) encodedStrings[24], (byte) encodedStrings[81], (short) (0x60 | encodedStrings[81])));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException io) {
                    SecureStorageException securityException = new SecureStorageException(decodeString((byte) encodedStrings[24], (byte) encodedStrings[81], (short) (0x60 | encodedStrings[81])));
                }
            }
        }
        return result;
    }

    public final byte[] getKey(String alias) throws SecureStorageException {
        char[] passwordChars = null;
        FileInputStream keyStoreStream = null;
        try {
            // This opens and loads the file once, and the lines below load it a second time.
            if (!containsAlias(alias)) {
                throw new SecureStorageException(decodeString((byte) encodedStrings[81], (byte) encodedStrings[27], (short) (encodedStrings[8] & 0xFF)));
            }

            // The file is opened a second time after the alias check, and this stream is closed
            // in the finally block.
            keyStoreStream = context.openFileInput(fileName);
            KeyStore keystore = loadKeyStore(keyStoreStream);

            // Derives the same entry password as getPasswordProtection, but keeps it as char[]
            // because KeyStore.getKey takes one.
            byte[] passwordBytes = ByteArrays.xor(keyPartOne, keyPartTwo);
            passwordChars = new char[passwordBytes.length];
            for (int index = 0; index < passwordChars.length; index++) {
                passwordChars[index] = (char) passwordBytes[index];
            }
            for (int index = 0; index < passwordBytes.length; index++) {
                passwordBytes[index] = (byte) 0xFF;
            }

            // The entry must come back as a SecretKeySpec; any other key type fails the cast and
            // reaches the generic catch.
            return ((SecretKeySpec) keystore.getKey(alias, passwordChars)).getEncoded();
        } catch (Exception exception) {
            // Every failure, including a missing alias, is reported with the generic message
            throw new SecureStorageException(decodeString((byte) encodedStrings[24], (byte) encodedStrings[81], (short) (0x60 | encodedStrings[81])));
        } finally {
            // passwordChars is still null if the failure came before the password was built.
            ByteArrays.wipeChars(new char[][]{passwordChars});
            if (keyStoreStream != null) {
                try {
                    keyStoreStream.close();
                } catch (IOException io) {
                    // Closing failures do not change the result.
                }
            }
        }
    }

    // Rebuilds a message from the delta-encoded table.
    static String decodeString(byte base, int lengthSeed, int start) {
        // The result has 70 - lengthSeed bytes. The first byte is 75 - base, and each later byte
        // adds the next table entry, starting at start + 4. For example, lengthSeed 67 gives 3
        // bytes: 75 - base, then plus data[start+4], then plus data[start+5]. String(byte[], 0)
        // maps each byte to a char with high byte 0.
        byte[] data;
        int length = 70 - lengthSeed;
        byte[] out = new byte[length];
        int last = length - 1;
        int position = start + 4;
        int current = 75 - base;
        int index = 0;
        while (true) {
            out[index] = ((byte) current);
            // The loop stops right after the last byte is written, so n bytes consume n - 1
            // deltas.
            if (index == last) {
                return new String(out, 0).intern();
            }

            data = KeyStoreFile.encodedStrings;
            byte delta = data[position];
            current += delta;
            ++index;
            ++position;
        }
    }
}
