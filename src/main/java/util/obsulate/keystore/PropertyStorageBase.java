/*
 * Implements the SDK's PropertyStorage contract once for every strength level. Subclasses supply
 * the table suffix, the value size limit, the key and value ciphers, and the reset and close
 * hooks. Each operation checks that the storage is open and that its arguments are valid, and
 * encrypts the caller's key (and value) outside the lock. It then takes the class-wide lock, opens
 * the SecureBlobStore, does one operation and closes the store in a finally block, so no table
 * stays open between calls. The opened flag is cleared here but never set to true in this class.
 */
package util.obsulate.keystore;

import android.content.Context;

import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.util.ArrayList;

import util.obsulate.sql.SecureBlobStore;

public abstract class PropertyStorageBase implements PropertyStorage {
    /**
     * Signed running deltas read by decodeString; callers pass start offsets and seeds, some of
     * them taken from entries of this same table.
     */
    private static final byte[] encodedStrings = { 65, -126, 40, -41, 11, 11, 9, -16, -69, 76, -7, 9, -7, 13, -12, -72, 69, 19, -21, 2, 0, -1, 15, -83, 84, -12, -3, -69, 77, -12, 23, -15,
            4, 8, -8, -77, 76, -7, 9, -7, 13, -12, -72, 79, -9, -70, 21, -4, 1, 25, -9, -34, 66, 23, -5, -15, 14, -82, 36, 11, -12, -3, 13, -82, 79, -1, -9, -69, 79, -9, -70, 89, -10, 6,
            -3, -82, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 73, 10, -83, 69, 8, 3, 4, 5, -89, 79, 3, -82, 78, 7, -9, 0, 26, 20, -89, 76, -7, 9, -7, 13, -12, -72, 69, 19, -21, 2,
            0, -1, 15, -83, 84, -12, -3, -69, 77, -12, 23, -15, 4, 8, -8, -77, 76, -7, 9, -7, 13, -12, -72, 79, -9, -70, 22, -2, -20, 66, 23, -5, -15, 14, -82, 49, 0, -17, 24, -89, 73, 5,
            -10, 1, 19, -88, 79, 6, -1, -84, 79, -9, -70, 66, 13, 6, -7, -10, -68, 69, 19, -21, 2, 11, 4, -11, 6, -1, 33, -5, 3, -17, 6, -2, -69, 73, 10, -83, 67, 18, -3, 0, -13, 9, 6,
            -8, 13, -89, 67, 9, 3, 4, -14, -55, 34, 28, -7, -4, 18, -14, -69, 67, -2, 11, 0, -76, 84, -12, -3, -69, 79, 1, -11, 9, -78, 77, -8, 15, -12, 7, -11 };
    /**
     * Static, so a single monitor serializes table access across every instance of every subclass
     * in the process.
     */
    protected static final Object lock = new Object();

    protected boolean opened;
    private String name;
    /**
     * Built in the constructor, which calls getSuffix before any subclass fields are initialized.
     * An override of getSuffix must therefore not rely on the subclass's own instance fields.
     */
    private SecureBlobStore table;

    PropertyStorageBase(String name) {
        this.name = name;
        table = new SecureBlobStore(getSuffix(), name);
    }

    protected abstract String getSuffix();

    protected abstract int maxValueLength();

    protected abstract byte[] encryptKey(byte[] paramArrayOfByte) throws SecureStorageException;

    protected abstract byte[] encryptValue(byte[] paramArrayOfByte) throws SecureStorageException;

    protected abstract byte[] decryptKey(byte[] paramArrayOfByte) throws SecureStorageException;

    protected abstract byte[] decryptValue(byte[] paramArrayOfByte) throws SecureStorageException;

    protected abstract void onReset();

    protected abstract void onClose();

    @Override
    public final boolean isOpen() {
        return opened;
    }

    /**
     * Joins the name and suffix with an underscore, for example "prefs" and "std" give
     * "prefs_std".
     */
    protected final String containerName() {
        return name + "_" + getSuffix();
    }

    @Override
    public final void store(byte[] key, byte[] value) throws SecureStorageException {
        if (!isOpen()) {
            throw new SecureStorageException(decodeString(180, encodedStrings[48], encodedStrings[196]));
        }
        if ((key == null) || (key.length == 0) || (value == null) || (value.length == 0)) {
            throw new SecureStorageException(decodeString(53, encodedStrings[6], encodedStrings[32]));
        }
        checkKeyLength(key);
        if (value.length > maxValueLength()) {
            throw new SecureStorageException(decodeString(encodedStrings[21], encodedStrings[20], encodedStrings[46]));
        }
        byte[] encryptedKey = encryptKey(key);
        byte[] encryptedValue = encryptValue(value);
        synchronized (lock) {
            // Writers use openWritable, while read and readAllItemIdentifiers use open.
            table.openWritable();
            try {
                table.put(encryptedKey, encryptedValue);
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final byte[] read(byte[] key) throws SecureStorageException {
        if (!isOpen()) {
            throw new SecureStorageException(decodeString(180, encodedStrings[48], encodedStrings[196]));
        }
        if ((key == null) || (key.length == 0)) {
            throw new SecureStorageException(decodeString(53, encodedStrings[6], encodedStrings[32]));
        }
        checkKeyLength(key);
        // Lookup works by matching ciphertext. encryptKey must therefore return the same bytes for
        // the same key, or read, store and clearItem would not meet on one row.
        byte[] encryptedKey = encryptKey(key);
        synchronized (lock) {
            table.open();
            try {
                return decryptValue(table.get(encryptedKey));
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final ArrayList<byte[]> readAllItemIdentifiers() throws SecureStorageException {
        if (!isOpen()) {
            throw new SecureStorageException(decodeString(180, encodedStrings[48], encodedStrings[196]));
        }
        ArrayList<byte[]> listOfEncryptedKeys;
        ArrayList<byte[]> identifiers = new ArrayList<byte[]>();
        synchronized (lock) {
            table.open();
            try {
                listOfEncryptedKeys = table.listAll();
                if (listOfEncryptedKeys != null) {
                    for (byte[] encryptedKey : listOfEncryptedKeys) {
                        identifiers.add(decryptKey(encryptedKey));
                    }
                }
            } finally {
                table.close();
            }
        }
        return identifiers;
    }

    @Override
    public final void clearAll() throws SecureStorageException {
        if (!isOpen()) {
            throw new SecureStorageException(decodeString(180, encodedStrings[48], encodedStrings[196]));
        }
        synchronized (lock) {
            this.table.openWritable();
            try {
                SecureBlobStore store = this.table;
                // Also holds the store's own monitor while it touches store.database and
                // store.tableName directly, bypassing the store's methods.
                synchronized (store) {
                    if (store.isDatabaseOpen()) {
                        // The store's secure-delete statement is issued before the DELETE.
                        store.database.rawQuery(SecureBlobStore.secureDeleteStatement().toString(), null);
                        store.database.execSQL("DELETE FROM " + store.tableName + ";");
                    }
                }
            } finally {
                this.table.close();
            }
        }
    }

    @Override
    public final void clearItem(byte[] key) throws SecureStorageException {
        if (!isOpen()) {
            throw new SecureStorageException(decodeString(180, encodedStrings[48], encodedStrings[196]));
        }
        if ((key == null) || (key.length == 0)) {
            throw new SecureStorageException(decodeString(53, encodedStrings[6], encodedStrings[32]));
        }
        checkKeyLength(key);
        byte[] encryptedKey = encryptKey(key);
        synchronized (lock) {
            table.openWritable();
            try {
                table.remove(encryptedKey);
            } finally {
                table.close();
            }
        }
    }

    @Override
    public final void reset() throws SecureStorageException {
        synchronized (lock) {
            new StringBuilder().append(name).append("_").append(getSuffix());
            onReset();
            this.table.openWritable();
            try {
                SecureBlobStore store = this.table;
                synchronized (store) {
                    if (store.isDatabaseOpen()) {
                        store.database.rawQuery(SecureBlobStore.secureDeleteStatement().toString(), null);
                        store.database.execSQL("DROP TABLE IF EXISTS " + store.tableName + ";");
                    }
                }
            } finally {
                this.table.close();
            }
            // close() takes the same lock again; Java monitors are reentrant, so this nested
            // acquisition does not block.
            close();
        }
    }

    @Override
    public final void close() throws SecureStorageException {
        synchronized (lock) {
            opened = false;
            onClose();
        }
    }

    @Override
    public final void store(byte[] key, byte[] in, int offset, int length) throws SecureStorageException {
        if (offset + length > in.length || offset < 0 || length < 0) {
            throw new SecureStorageException(decodeString(147, encodedStrings[46], encodedStrings[20]));
        }
        if (key == null || key.length == 0 || in == null || in.length == 0) {
            throw new SecureStorageException(decodeString(53, encodedStrings[6], encodedStrings[32]));
        }
        byte[] out = new byte[length];
        System.arraycopy(in, offset, out, 0, length);
        store(key, out);
    }

    @Override
    public final boolean exists() {
        Context context = SecureStorageManager.getInstance().getAndroidContext();
        return table.databaseExists(context);
    }
    /**
     * Applies to the caller's plain key before encryption: 64 bytes pass, 65 are rejected.
     */
    private static void checkKeyLength(byte[] key) throws SecureStorageException {
        int keyLengthLimit = 64;
        if (key.length > keyLengthLimit) {
            throw new SecureStorageException(decodeString(98, encodedStrings[94], encodedStrings[88]));
        }
    }
    // Rebuilds a message from the delta-encoded table.
    private static String decodeString(int start, byte lengthSeed, int seed) {
        // The result has 55 - lengthSeed bytes. The first byte is seed + 65, and byte i + 1 adds
        // data[start + 5 + i], because next runs one ahead of position.
        int position = start + 4;
        byte[] data = PropertyStorageBase.encodedStrings;
        int length = 55 - lengthSeed;
        byte[] out = new byte[length];
        seed += 65;
        int index = 0;
        while (true) {
            int next = position + 1;
            out[index] = ((byte) seed);
            if (index + 1 == length) {
                return new String(out, 0).intern();
            }
            seed += data[next];
            index++;
            position = next;
        }
    }

}
