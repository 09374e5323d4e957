/*
 * Keeps a symmetric master key for a storage layer and encrypts and decrypts data with it,
 * persisting only a wrapped secret in a password-protected KeyStore file reached through
 * KeyStoreFile. loadOrCreateKey either creates that file, storing 64 random session bytes followed
 * by a random 16-byte secret encrypted under a key derived from the caller's salt, or reads the
 * entry back and returns the decrypted secret. saveWithSettings feeds that secret to
 * encryptWithKey, which derives masterKey and keeps it XOR-masked with shuffleIndex. encrypt and
 * decrypt use an unmasked copy from getMasterKey, while the layered variants add two more layers
 * keyed from encKeyBase/encSalt and macKeyBase/macSalt, which must be assigned first. rotateKey
 * re-encrypts the stored secret under a new secret, and clear and destroy wipe the in-memory state
 * and the file.
 */
package util.obsulate.keystore;

import android.content.Context;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import util.obsulate.crypto.IvSource;
import util.obsulate.crypto.KeyDerivation;
import util.obsulate.bytes.ByteArrays;

/**
 * SecureFileStore - Key material storage backed by a password-protected key store file.
 * <p>
 * The stored entry is encrypted under a key derived from the caller's secret; the
 * master key is only kept in memory, masked with a random index.
 * </p>
 */
final class SecureFileStore {

    /* -------------------------------------------------------------- */
    /*  State                                                          */
    /* -------------------------------------------------------------- */
    private KeyStoreFile keyFileStore;

    // Byte masks used for key mixing
    private static final byte[] xorMaskA = new byte[32];
    /**
     * XORed byte by byte with xorMaskA in mixKeys to fill the first 32 bytes of the salt that
     * encryptWithKey passes to the key derivation.
     */
    private static final byte[] xorMaskB = new byte[32];

    // Session material
    byte[] sessionKey;
    /**
     * Combined with encSalt by ByteArrays.scatter in middleKey to give the middle layer key of
     * encryptLayered and decryptLayered.
     */
    byte[] encKeyBase;
    /**
     * Combined with macSalt in outerKey to give the outermost layer key; clear wipes it together
     * with encKeyBase.
     */
    byte[] macKeyBase;
    byte[] encSalt;
    byte[] macSalt;

    // Obfuscated string blob
    static final byte[] stringTable = new byte[]{
            73, -40, 48, -13, 33, 17, -13, -6, 2, -69, 70, 3, 5, -7, -2, 13, -2, 2, -9, 5, 6, -84, 68, -3, 19, -19, -65, 67, -2, 13,
            0, 1, 5, -84, 66, 3, -69, 78, 7, -9, 0, -62, 37, 8, -21, 11, -3, -5, -68, 80, -15, 18, 0, -16, 12, -11, 1, 36, 11, -12, -3,
            13, -82, 79, -1, -9, -69, 79, -9, -70, 89, -10, 6, -3, -82, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 73, 10, -83, 69,
            8, 3, 4, 5, -89, 79, 3, -82, 78, 7, -9, 0, 28, -7, -4, 18, -14, -69, 82, -13, 8, 2, 7, -17, -69, 84, -12, -3, -69, 68, 1,
            -3, 19, -14, 0, -2, 13, 37, 6, -15, 13, -4, -13, 11, -76, 69, 13, 0, -3, 3, -82, 79, -12, 0, 18, -3, 0, -13, -1, -54, 37, 8,
            -21, 11, -3, -5, -68, 79, 3, -82, 78, 7, -9, 0, -76, 67, 15, 7, -9, 4, -5, -79, 83, -14, 15, 0, -11, 5, -7, 12, -69, -14, 0,
            53, 30, -14, -69, 35, 47, 7, -9, 4, -5, -28, 18, 15, 0, -11, 5, -7, 12, -69, 20, 51, -12, 3, -8, 1, 13, -82, 84, -5, -79, 66,
            19, -12, 3, -8, -68, 73, 11, -83, 37, 8, -21, 11, -3, -5, -68, 83, -14, -2, 15, -13, 15, -84, 83, -14, 0, -1, -68, 68, -3, 19,
            -19, 18, -2, 18, -3, -13, -69, 83, -14, -2, 15, -13, 15, -84, 83, -14, 0, -1, -68, 68, -3, 19, -19, -65, 67, -2, 13, 0, 1, 5,
            -84, 66, 3, -69, 78, 7, -9, 0, -62, 37, 8, -21, 11, -3, -5, -68, 68, 1, 17, -13, -6, 2, -69, 70, 3, 5, -7, -2, 13, -2, 2, -9,
            5, 6, -84, 68, -3, 19, -19, 37, 2, 5, -1, -84, 80, -15, 18, 0, -16, 12, -11, 1, -69, 84, -12, -7, 19, -84, 73, 10, -83, 69, 8,
            3, 4, 5, -89, 79, 3, -82, 78, 7, -9, 0, -76, 73, 10, -83, 73, 5, 8, -21, 11, -3, -5
    };

    /**
     * Not final, so changing it shifts every decodeString call that derives its index from it,
     * such as offset + 3 in the entry length checks.
     */
    static int offset = 119;

    static final byte[] defaultMaskA = new byte[32];
    static final byte[] defaultMaskB = new byte[32];

    static final byte[] altMaskA = new byte[32];
    static final byte[] altMaskB = new byte[32];

    /**
     * Raw bytes of the entry alias inside the key store; each method turns them into a String with
     * the platform default charset, so rotateKey and loadOrCreateKey always address the same
     * entry.
     */
    private static final byte[] aliasBytes = new byte[]{72, 97, 122, 101, 108, 71, 114, 111, 117, 115, 101};

    /**
     * Held only in masked form, the derived key XORed with shuffleIndex, so the plain key exists
     * only in the short-lived copies getMasterKey returns.
     */
    private byte[] masterKey;
    /**
     * Same length as masterKey: random bytes normally, or a shuffled 0..n-1 sequence when random
     * bytes cannot be obtained; when null, getMasterKey returns masterKey unchanged.
     */
    private byte[] shuffleIndex;

    /* -------------------------------------------------------------- */
    /*  Fallback keys from constants                                    */
    /* -------------------------------------------------------------- */
    static final byte[] fallbackKey = KeyConstants.keyBytesA;
    static final byte[] fallbackSalt = KeyConstants.keyBytesB;
    static final byte[] fallbackPepper = KeyConstants.keyBytesC;

    /* -------------------------------------------------------------- */
    /*  Public-ish methods                                              */
    /* -------------------------------------------------------------- */

    final boolean rotateKey(byte[] password, byte[] salt, KeyProtectionLevel protection)
            throws SecureStorageException {

        // password is the current secret and salt the new one; both must be non-empty, and this
        // check sits before the try so its error reaches the caller unchanged instead of being
        // replaced by the generic failure below.
        String alias = new String(aliasBytes);
        if (password == null || password.length == 0 || salt == null || salt.length == 0) {
            throw new SecureStorageException(
                    decodeString(308, stringTable[12], (byte) (stringTable[12] | 26)));
        }

        // No entry under the alias means there is nothing to rotate, which is reported as false
        // rather than as an exception.
        if (!keyFileStore.containsAlias(alias)) {
            return false;
        }

        byte[] oldHalf = null;
        byte[] oldKeyData = null;
        byte[] ivPart = null;
        byte[] encryptedHalf = null;
        byte[] newKeyData = null;
        byte[] combined = null;

        try {
            // Uses the in-memory sessionKey, not the first 64 bytes of the stored entry, so
            // loadOrCreateKey must have run on this instance; otherwise deriveKey fails on a null
            // seed and the caller sees the generic error.
            oldHalf = deriveKey(password, sessionKey, protection);
            oldKeyData = keyFileStore.getKey(alias);

            // The entry is 64 session bytes followed by the encrypted secret, so shorter data
            // cannot hold the prefix; because this throw is inside the try, the outer catch
            // replaces its message with the generic one.
            if (oldKeyData.length < 64) {
                throw new SecureStorageException(
                        decodeString((short) (offset + 3), stringTable[12], stringTable[43]));
            }

            // Everything after offset 64 is the ciphertext; a 96-byte entry, for example, leaves
            // 32 bytes here.
            ivPart = new byte[oldKeyData.length - 64];
            System.arraycopy(oldKeyData, 64, ivPart, 0, ivPart.length);

            // Decrypted without a MAC, matching how loadOrCreateKey wrote the entry; a null result
            // is treated as a failed decryption.
            byte[] masterHalf = decryptBlock(oldHalf, ivPart, false);
            if (masterHalf == null) {
                throw new SecureStorageException(
                        decodeString(stringTable[42], stringTable[12], stringTable[30]));
            }

            // The new key is derived from the new secret with the same sessionKey as salt, so only
            // the secret changes and the 64-byte prefix written below stays identical.
            newKeyData = deriveKey(salt, sessionKey, protection);
            encryptedHalf = encryptBlock(newKeyData, masterHalf, false);

            combined = new byte[sessionKey.length + encryptedHalf.length];
            // Copies exactly 64 bytes, relying on sessionKey being the 64-byte array set by
            // loadOrCreateKey.
            System.arraycopy(sessionKey, 0, combined, 0, 64);
            System.arraycopy(encryptedHalf, 0, combined, 64, encryptedHalf.length);

            // Replace the entry in the existing key store file
            KeyStoreFile fileStore = keyFileStore;
            FileInputStream in = null;
            FileOutputStream out = null;
            char[] storePassword = null;
            try {
                if (!fileStore.containsAlias(alias)) {
                    throw new SecureStorageException(KeyStoreFile.decodeString(
                            (byte) KeyStoreFile.encodedStrings[81], (byte) KeyStoreFile.encodedStrings[27],
                            (short) KeyStoreFile.encodedStrings[8]));
                }
                in = fileStore.context.openFileInput(fileStore.fileName);
                KeyStore keyStore = KeyStoreFile.loadKeyStore(in);
                keyStore.deleteEntry(alias);
                // Opened only after the key store has been loaded and the old entry deleted,
                // because opening with mode 0 (Context.MODE_PRIVATE) truncates the file, and
                // loading afterwards would read empty input.
                out = fileStore.context.openFileOutput(fileStore.fileName, 0);
                SecretKeySpec spec = new SecretKeySpec(combined, KeyStoreFile.decodeString(
                        (byte) KeyStoreFile.encodedStrings[15], (byte) KeyStoreFile.encodedStrings[144], 31));
                // Uses the same algorithm name and password protection as loadOrCreateKey, so
                // KeyStoreFile.getKey reads the entry back the same way.
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(spec), KeyStoreFile.getPasswordProtection());
                storePassword = KeyStoreFile.getStorePassword();
                keyStore.store(out, storePassword);
            } catch (Exception e) {
                // Any failure while loading, editing or storing is wrapped as one storage error,
                // which the outer catch then replaces again.
                throw new SecureStorageException(KeyStoreFile.decodeString(
                        (byte) KeyStoreFile.encodedStrings[24], (byte) KeyStoreFile.encodedStrings[81],
                        (short) ((byte) KeyStoreFile.encodedStrings[81] | 0x60)));
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        throw new SecureStorageException(KeyStoreFile.decodeString(
                                (byte) KeyStoreFile.encodedStrings[10], (byte) KeyStoreFile.encodedStrings[139],
                                (short) KeyStoreFile.encodedStrings[81]));
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        throw new SecureStorageException(KeyStoreFile.decodeString(
                                (byte) KeyStoreFile.encodedStrings[10], (byte) KeyStoreFile.encodedStrings[139],
                                (short) KeyStoreFile.encodedStrings[81]));
                    }
                }
                // Wipes the store password chars obtained from KeyStoreFile once both streams are
                // closed.
                ByteArrays.wipeChars(new char[][]{storePassword});
            }
            return true;

        } catch (Exception e) {
            // Every failure while re-encrypting is reported as the same error
            throw new SecureStorageException(
                    decodeString(stringTable[42], stringTable[12], stringTable[30]));
        } finally {
            // Wipes every intermediate buffer, including combined after it was handed to the key
            // store, on success and on failure alike.
            ByteArrays.wipeAll(oldHalf, oldKeyData, ivPart, encryptedHalf, newKeyData, combined);
        }
    }

    /**
     * Derives a key from the given secret, salted with the first 16 bytes of the seed key.
     * HIGH protection uses more iterations.
     */
    private static byte[] deriveKey(byte[] salt, byte[] seedKey, KeyProtectionLevel level)
            throws SecureStorageException {

        // seedKey must hold at least 16 bytes; its first 16 serve as the derivation salt, so the
        // same secret with different session bytes gives a different key.
        byte[] iv = new byte[16];
        System.arraycopy(seedKey, 0, iv, 0, 16);

        // null, LOW and MEDIUM all use 2000 rounds and HIGH uses 8000; the same level must be used
        // on every call for an entry, or its stored secret no longer decrypts.
        int iterations = 2000;
        if (level != null) {
            switch (level) {
                case HIGH:
                    iterations = 8000;
                    break;
                case LOW:
                case MEDIUM:
                    break;
                // Reached only for an enum constant not handled above, which is rejected rather
                // than given the default count.
                default:
                    throw new SecureStorageException(
                            decodeString(145, stringTable[12], (byte) 57));
            }
        }

        // The parameter named salt is the secret input and iv is the derivation salt; 128 is
        // passed as the requested output length.
        return KeyDerivation.derive(salt, iv, iterations, 128);
    }

    final void saveWithSettings(String alias, CryptoSettings settings) throws SecureStorageException {
        // Returns the 16-byte secret, or an empty array when no Context or file path exists;
        // encryptWithKey reads sessionKey, which loadOrCreateKey assigns only on its file paths.
        byte[] derived = loadOrCreateKey(alias, settings);
        int i = 0;
        try {
            // Mixes the secret with fallbackKey, so the master key depends on both.
            encryptWithKey(derived, fallbackKey);
        } finally {
            // The secret is overwritten with -1 bytes whether or not derivation succeeded.
            if (derived != null) {
                while (i < derived.length) {
                    derived[i] = -1;
                    i++;
                }
            }
        }
    }

    final void encryptWithKey(byte[] password, byte[] salt) throws SecureStorageException {
        // Derivation input is password followed by salt; a 16-byte password and a 32-byte salt,
        // for example, give 48 bytes.
        byte[] combined = new byte[password.length + salt.length];
        System.arraycopy(password, 0, combined, 0, password.length);
        System.arraycopy(salt, 0, combined, password.length, salt.length);

        byte[] sessionSlice = new byte[16];
        // Bytes 16 to 31 of sessionKey, a different slice from the first 16 that deriveKey uses;
        // sessionKey must be at least 32 bytes long.
        System.arraycopy(sessionKey, 16, sessionSlice, 0, 16);

        // sessionSlice goes into mixKeys' salt parameter and salt into its key parameter, giving
        // the mask XOR (32 bytes), then the slice (16), then salt; a 32-byte salt yields 80 bytes.
        byte[] mixed = mixKeys(sessionSlice, salt, xorMaskA, xorMaskB);
        try {
            // 100 rounds with 256 as the length argument; the three buffers are wiped in finally
            // even if derivation throws.
            masterKey = KeyDerivation.derive(combined, mixed, 100, 256);
        } finally {
            byte[][] wipeList = new byte[][]{sessionSlice, combined, mixed};
            for (byte[] b : wipeList) {
                if (b != null) {
                    for (int i = 0; i < b.length; i++) {
                        b[i] = -1;
                    }
                }
            }
        }

        try {
            // The mask is as long as the key so that the XOR at the end covers every byte.
            shuffleIndex = IvSource.randomBytes(masterKey.length);
        } catch (SecureStorageException ignored) {
            // Fallback when no random bytes can be obtained: the sequence 0, 1, 2, ... shuffled;
            // for keys longer than 256 bytes the (byte) cast makes values repeat.
            shuffleIndex = new byte[masterKey.length];
            int i;
            for (i = 0; i < shuffleIndex.length; i++) {
                shuffleIndex[i] = (byte) i;
            }
            shuffleIndex = ByteArrays.shuffle(shuffleIndex);
        }

        // From here on masterKey holds only the masked value; getMasterKey applies the same XOR to
        // undo it.
        masterKey = ByteArrays.xor(masterKey, shuffleIndex);
    }

    static byte[] mixKeys(byte[] salt, byte[] key, byte[] maskA, byte[] maskB) {
        // Layout is maskA XOR maskB, then the first 16 bytes of salt, then all of key; salt needs
        // at least 16 bytes and maskB at least maskA.length. 32-byte masks and a 20-byte key give
        // 68 bytes.
        byte[] result = new byte[key.length + maskA.length + 16];

        for (int i = 0; i < maskA.length; i++) {
            result[i] = (byte) (maskA[i] ^ maskB[i]);
        }

        System.arraycopy(salt, 0, result, maskA.length, 16);
        System.arraycopy(key, 0, result, maskA.length + 16, key.length);
        return result;
    }

    final byte[] loadOrCreateKey(String alias, CryptoSettings settings)
            throws SecureStorageException {

        // settings must be a StorageSettings or the cast throws ClassCastException; its salt is
        // the caller's secret for deriveKey.
        byte[] salt = ((StorageSettings) settings).salt;
        if (salt == null || salt.length == 0) {
            throw new SecureStorageException(
                    decodeString(offset & 0xBC, stringTable[31], stringTable[184]));
        }

        String keyAlias = new String(aliasBytes);
        // Without a Context or a file path an empty array is returned instead of failing, and
        // sessionKey is left as it was.
        Context ctx = SecureStorageManager.getInstance().getAndroidContext();
        if (ctx == null) {
            return new byte[0];
        }

        // Existence is judged by the file named by the alias argument; when it is missing, a new
        // key store is written through keyFileStore.
        File file = ctx.getFileStreamPath(alias);
        if (file == null) {
            return new byte[0];
        }

        if (!file.exists()) {
            byte[] encKeyBytes = null;
            byte[] encData = null;
            byte[] combined = null;
            byte[] fullKey = null;

            try {
                // Fresh session bytes, kept in the field for rotateKey and encryptWithKey and
                // written as the first 64 bytes of the entry.
                sessionKey = IvSource.randomBytes(64);
                encKeyBytes = deriveKey(salt, sessionKey, ((StorageSettings) settings).protectionLevel);

                byte[] ivSquare = new byte[16];
                // These 16 random bytes are the secret the method returns; ivSquare holds a
                // separate copy because encData is wiped in the finally below.
                encData = IvSource.randomBytes(16);
                System.arraycopy(encData, 0, ivSquare, 0, encData.length);

                // Encrypted without a MAC under the key derived from the caller's salt and the
                // session bytes.
                combined = encryptBlock(encKeyBytes, encData, false);
                fullKey = new byte[sessionKey.length + combined.length];
                System.arraycopy(sessionKey, 0, fullKey, 0, sessionKey.length);
                System.arraycopy(combined, 0, fullKey, sessionKey.length, combined.length);

                // Write a new key store file holding this entry
                KeyStoreFile fileStore = keyFileStore;
                char[] storePassword = null;
                try {
                    // load with a null stream creates an empty key store, which replaces any
                    // earlier file content when stored.
                    KeyStore keyStore = KeyStore.getInstance(KeyStoreFile.decodeString(
                            (byte) KeyStoreFile.encodedStrings[169], (byte) KeyStoreFile.encodedStrings[144], 165));
                    storePassword = KeyStoreFile.getStorePassword();
                    keyStore.load(null, storePassword);
                    if (fullKey.length != 0) {
                        SecretKeySpec spec = new SecretKeySpec(fullKey, KeyStoreFile.decodeString(
                                (byte) KeyStoreFile.encodedStrings[15], (byte) KeyStoreFile.encodedStrings[144], 31));
                        keyStore.setEntry(keyAlias, new KeyStore.SecretKeyEntry(spec),
                                KeyStoreFile.getPasswordProtection());
                    }
                    // Mode 0 is Context.MODE_PRIVATE, which creates or truncates the file.
                    FileOutputStream out = fileStore.context.openFileOutput(fileStore.fileName, 0);
                    try {
                        keyStore.store(out, storePassword);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    // Any key store or file error becomes one storage error; the store password
                    // chars are wiped in the finally either way.
                    throw new SecureStorageException(KeyStoreFile.decodeString(
                            (byte) KeyStoreFile.encodedStrings[24], (byte) KeyStoreFile.encodedStrings[81],
                            (short) ((byte) KeyStoreFile.encodedStrings[81] | 0x60)));
                } finally {
                    ByteArrays.wipeChars(new char[][]{storePassword});
                }

                // The returned copy survives the wipe of encKeyBytes, encData, combined and
                // fullKey in the finally.
                return ivSquare;
            } finally {
                ByteArrays.wipeAll(encKeyBytes, encData, combined, fullKey);
            }
        }

        // Existing entry: at least 80 bytes are required, 64 session bytes plus at least 16 bytes
        // of ciphertext.
        byte[] stored = keyFileStore.getKey(keyAlias);
        if (stored.length < 80) {
            throw new SecureStorageException(
                    decodeString((short) (offset + 3), stringTable[12], stringTable[43]));
        }

        // Restores sessionKey from the entry so later derivations use the same salt; a 96-byte
        // entry gives a 64-byte sessionKey and 32 bytes of ciphertext.
        sessionKey = new byte[64];
        System.arraycopy(stored, 0, sessionKey, 0, 64);

        byte[] keyMaterial = null;
        try {
            keyMaterial = deriveKey(salt, sessionKey, ((StorageSettings) settings).protectionLevel);

            byte[] encryptedData = new byte[stored.length - 64];
            System.arraycopy(stored, 64, encryptedData, 0, encryptedData.length);

            byte[] result;
            try {
                // A thrown decryption error and a null result both give the same message, so
                // callers cannot tell them apart.
                result = decryptBlock(keyMaterial, encryptedData, false);
            } catch (Exception e) {
                throw new SecureStorageException(
                        decodeString(stringTable[42], stringTable[12], stringTable[30]));
            }

            if (result == null) {
                throw new SecureStorageException(
                        decodeString(stringTable[42], stringTable[12], stringTable[30]));
            }

            return result;
        } finally {
            // Wipes the derived key and the raw entry on every exit, after the return value has
            // been computed.
            ByteArrays.wipeAll(keyMaterial, stored);
        }
    }

    final byte[] encrypt(byte[] data, boolean withMac) throws SecureStorageException {
        // Works on a fresh unmasked copy of the master key and overwrites it with -1 afterwards;
        // throws NullPointerException if no master key has been derived yet.
        byte[] key = getMasterKey();
        int i = 0;
        try {
            return encryptBlock(key, data, withMac);
        } finally {
            if (key != null) {
                while (i < key.length) {
                    key[i] = -1;
                    i++;
                }
            }
        }
    }

    /**
     * Encrypts data with the key; with a MAC, a 32-byte tag over the ciphertext is appended.
     */
    private static byte[] encryptBlock(byte[] key, byte[] data, boolean withMac) throws SecureStorageException {
        int i = 0;
        // Null or empty key or data is rejected with an exception here, while decryptBlock returns
        // null for the same inputs.
        if (key == null || key.length == 0 || data == null || data.length == 0) {
            throw new SecureStorageException(
                    decodeString(offset & 0xBC, stringTable[31], stringTable[184]));
        }
        // IvSource.fixedIv is used on every call; the array it returns is overwritten once
        // encryption is done.
        byte[] iv = IvSource.fixedIv();
        byte[] encrypted;
        try {
            if (withMac) {
                // With a MAC the key is split: the first half encrypts and the second half, from
                // offset key.length / 2, keys the MAC, so a 32-byte key gives two 16-byte halves;
                // without a MAC the whole key encrypts.
                encrypted = IvSource.encryptWithKeyPart(key, key.length / 2, data, iv);
            } else {
                encrypted = IvSource.encryptWithKeyPart(key, key.length, data, iv);
            }
        } finally {
            for (int k = 0; k < 16; k++) {
                iv[k] = -1;
            }
        }
        if (encrypted.length > 0) {
            if (withMac) {
                // The tag covers the ciphertext, not the plaintext, so decryptBlock can recompute
                // it from the body it receives.
                byte[] mac = KeyDerivation.mac(key, key.length / 2, key.length / 2, encrypted);
                byte[] withTag = new byte[encrypted.length + mac.length];
                System.arraycopy(encrypted, 0, withTag, 0, encrypted.length);
                System.arraycopy(mac, 0, withTag, encrypted.length, mac.length);
                if (mac != null) {
                    for (; i < mac.length; i++) {
                        mac[i] = -1;
                    }
                }
                encrypted = withTag;
            }
            return encrypted;
        }
        // Empty ciphertext is reported as null rather than as an empty array.
        return null;
    }

    private static byte[] encryptTwice(byte[] outerKey, byte[] innerKey, byte[] data, boolean withMac)
            throws SecureStorageException {
        // The innermost step uses innerKey with the optional MAC; the outer step adds one
        // encryption under outerKey with the fixed IV and no MAC, and a null or empty inner result
        // gives null.
        byte[] inner = encryptBlock(innerKey, data, withMac);
        if (inner != null && inner.length != 0) {
            byte[] iv = IvSource.fixedIv();
            int i = 0;
            try {
                return IvSource.encrypt(outerKey, inner, iv);
            } finally {
                for (; i < 16; i++) {
                    iv[i] = -1;
                }
            }
        }
        return null;
    }

    final byte[] encryptLayered(byte[] data, boolean withMac, boolean randomIv) throws SecureStorageException {
        // Order is the master key innermost, then middleKey, then outerKey outermost;
        // decryptLayered must be given the same withMac and randomIv flags.
        byte[] outer = outerKey();
        byte[] middle = middleKey();
        byte[] master = getMasterKey();
        try {
            return encryptThrice(outer, middle, master, data, withMac, randomIv);
        } finally {
            // All three key arrays received from the helpers are overwritten with -1 on every
            // exit.
            byte[][] wipeList = {outer, middle, master};
            for (int i = 0; i < 3; i++) {
                byte[] array = wipeList[i];
                if (array != null) {
                    for (int k = 0; k < array.length; k++) {
                        array[k] = -1;
                    }
                }
            }
        }
    }

    private static byte[] encryptThrice(byte[] outerKey, byte[] middleKey, byte[] innerKey, byte[] data,
            boolean withMac, boolean randomIv) throws SecureStorageException {
        // With randomIv the output is 16 IV bytes followed by the ciphertext, and decryptThrice
        // strips exactly those 16 bytes.
        byte[] inner = encryptTwice(middleKey, innerKey, data, withMac);
        if (inner != null && inner.length != 0) {
            int i = 0;
            if (randomIv) {
                // The random IV is stored in front of the ciphertext
                byte[] iv = IvSource.randomIv();
                byte[] result;
                try {
                    byte[] encrypted = IvSource.encrypt(outerKey, inner, iv);
                    result = new byte[iv.length + encrypted.length];
                    System.arraycopy(iv, 0, result, 0, 16);
                    System.arraycopy(encrypted, 0, result, 16, encrypted.length);
                } finally {
                    if (iv != null) {
                        for (; i < iv.length; i++) {
                            iv[i] = -1;
                        }
                    }
                }
                return result;
            }
            // Without randomIv the outer layer also uses the fixed IV and no prefix is added.
            byte[] iv = IvSource.fixedIv();
            try {
                return IvSource.encrypt(outerKey, inner, iv);
            } finally {
                for (; i < 16; i++) {
                    iv[i] = -1;
                }
            }
        }
        return null;
    }

    final byte[] decrypt(byte[] data, boolean withMac) throws SecureStorageException {
        // Mirror of encrypt: a fresh unmasked copy of the master key, overwritten with -1 after
        // decryptBlock returns.
        byte[] key = getMasterKey();
        int i = 0;
        try {
            return decryptBlock(key, data, withMac);
        } finally {
            if (key != null) {
                for (; i < key.length; i++) {
                    key[i] = -1;
                }
            }
        }
    }

    final byte[] decryptLayered(byte[] data, boolean withMac, boolean randomIv) throws SecureStorageException {
        // Rebuilds the same three keys as encryptLayered, so macKeyBase, macSalt, encKeyBase and
        // encSalt must be unchanged since encryption.
        byte[] outer = outerKey();
        byte[] middle = middleKey();
        byte[] master = getMasterKey();
        try {
            return decryptThrice(outer, middle, master, data, withMac, randomIv);
        } finally {
            byte[][] wipeList = {outer, middle, master};
            for (int i = 0; i < 3; i++) {
                byte[] array = wipeList[i];
                if (array != null) {
                    for (int k = 0; k < array.length; k++) {
                        array[k] = -1;
                    }
                }
            }
        }
    }

    /**
     * Decrypts data with the key; with a MAC, the trailing 32-byte tag must match or null is returned.
     */
    private static byte[] decryptBlock(byte[] key, byte[] data, boolean withMac) throws SecureStorageException {
        // Null or empty key or data gives null instead of an exception.
        if (data != null && data.length != 0 && key != null && key.length != 0) {
            // With a MAC, input shorter than the 32-byte tag cannot be split and gives null; 48
            // bytes, for example, split into a 16-byte body and a 32-byte tag.
            if (data.length < 32 && withMac) {
                return null;
            }
            int i = 0;
            if (withMac) {
                byte[] body = new byte[data.length - 32];
                System.arraycopy(data, 0, body, 0, body.length);
                byte[] tag = new byte[32];
                System.arraycopy(data, body.length, tag, 0, 32);
                byte[] iv = IvSource.fixedIv();
                byte[] plain;
                try {
                    // Decrypts with the first half of the key, the same half encryptBlock
                    // encrypted with.
                    plain = IvSource.decryptWithKeyPart(key, key.length / 2, body, iv);
                } finally {
                    for (; i < 16; i++) {
                        iv[i] = -1;
                    }
                }
                // Recomputes the tag over the ciphertext body with the second key half; on a
                // mismatch the decrypted bytes are discarded and null is returned.
                if (Arrays.equals(tag, KeyDerivation.mac(key, key.length / 2, key.length / 2, body))) {
                    return plain;
                }
                return null;
            }
            byte[] iv = IvSource.fixedIv();
            try {
                // Without a MAC the whole key and the fixed IV go to IvSource.decrypt.
                return IvSource.decrypt(key, data, iv);
            } finally {
                for (; i < 16; i++) {
                    iv[i] = -1;
                }
            }
        }
        return null;
    }

    private static byte[] decryptTwice(byte[] outerKey, byte[] innerKey, byte[] data, boolean withMac)
            throws SecureStorageException {
        byte[] iv = IvSource.fixedIv();
        int i = 0;
        try {
            // Removes the layer under outerKey first, then passes the result to decryptBlock with
            // innerKey, which also checks the MAC when withMac is set.
            return decryptBlock(innerKey, IvSource.decrypt(outerKey, data, iv), withMac);
        } finally {
            for (; i < 16; i++) {
                iv[i] = -1;
            }
        }
    }

    private static byte[] decryptThrice(byte[] outerKey, byte[] middleKey, byte[] innerKey, byte[] data,
            boolean withMac, boolean randomIv) throws SecureStorageException {
        if (data != null && data.length != 0) {
            byte[] iv;
            // With randomIv the IV comes from the first 16 bytes of data; data shorter than 16
            // bytes makes the copy throw IndexOutOfBoundsException.
            if (randomIv) {
                iv = new byte[16];
            } else {
                iv = IvSource.fixedIv();
            }
            int i = 0;
            if (randomIv) {
                // The IV was stored in front of the ciphertext
                System.arraycopy(data, 0, iv, 0, 16);
                byte[] body = new byte[data.length - 16];
                System.arraycopy(data, 16, body, 0, data.length - 16);
                data = body;
            }
            try {
                // Unwraps in reverse order of encryptThrice: outer key, then middle key, then the
                // master key with the optional MAC check.
                return decryptTwice(middleKey, innerKey, IvSource.decrypt(outerKey, data, iv), withMac);
            } finally {
                for (; i < 16; i++) {
                    iv[i] = -1;
                }
            }
        }
        return null;
    }

    final void destroy() {
        // In-memory key material is wiped first; any error while deleting the file is swallowed,
        // including when keyFileStore is null.
        clear();
        try {
            KeyStoreFile fileStore = keyFileStore;
            fileStore.context.deleteFile(fileStore.fileName);
        } catch (Exception ignored) {
        }
    }

    final void clear() {
        // Arrays are overwritten with -1 before references are dropped, so other holders of the
        // same arrays also see wiped bytes; afterwards getMasterKey throws NullPointerException
        // until encryptWithKey runs again.
        byte[][] wipeList = new byte[][]{macSalt, masterKey, macSalt, sessionKey, macKeyBase, encKeyBase,
                shuffleIndex};
        for (int i = 0; i < 7; i++) {
            byte[] array = wipeList[i];
            if (array != null) {
                for (int k = 0; k < array.length; k++) {
                    array[k] = -1;
                }
            }
        }
        macSalt = null;
        masterKey = null;
        macSalt = null;
        macKeyBase = null;
        encKeyBase = null;
        shuffleIndex = null;
    }

    /**
     * Returns an unmasked copy of the master key.
     */
    final byte[] getMasterKey() {
        byte[] key = masterKey;
        byte[] copy = new byte[key.length];
        System.arraycopy(key, 0, copy, 0, key.length);
        byte[] index = shuffleIndex;
        // XOR with shuffleIndex undoes the masking from encryptWithKey: a key byte 0x5A masked
        // with 0x0F is held as 0x55, and 0x55 XOR 0x0F gives 0x5A back.
        return index != null ? ByteArrays.xor(copy, index) : copy;
    }

    private byte[] middleKey() {
        byte[] salt = encSalt;
        System.arraycopy(salt, 0, new byte[salt.length], 0, salt.length);
        // The result depends on encKeyBase and encSalt; a null encSalt makes this method throw
        // NullPointerException.
        return ByteArrays.scatter(encKeyBase, encSalt);
    }

    private byte[] outerKey() {
        byte[] salt = macSalt;
        System.arraycopy(salt, 0, new byte[salt.length], 0, salt.length);
        // The result depends on macKeyBase and macSalt; a null macSalt makes this method throw
        // NullPointerException.
        return ByteArrays.scatter(macKeyBase, macSalt);
    }

    /**
     * Decodes a string stored in stringTable as a start value followed by byte deltas.
     */
    static String decodeString(int index, byte start, byte length) {
        byte[] table = stringTable;
        // The first character is start + 68 and each next one adds the next table byte to the
        // running value, so characters follow a running sum.
        int value = start + 68;
        // The string has length + 16 characters, so length must be at least -15; length -14 gives
        // 2 characters.
        int size = length + 16;
        byte[] chars = new byte[size];
        int last = size - 1;
        // position is incremented before each read, so the first delta read is table[index + 5];
        // with start 1 and length -14 the bytes are 69 and then 69 + table[index + 5], each cut to
        // its low eight bits.
        int position = index + 4;
        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            position++;
            if (pos == last) {
                // The hibyte constructor with 0 maps each byte to a char from 0 to 255, and intern
                // returns the shared instance for equal strings.
                return new String(chars, 0).intern();
            }
            value += table[position];
            pos++;
        }
    }

    SecureFileStore(String username) {
        try {
            // A failure to open the key store file is swallowed, leaving keyFileStore null.
            this.keyFileStore = new KeyStoreFile(username);
        } catch (SecureStorageException ignored) {
        }
    }

}
