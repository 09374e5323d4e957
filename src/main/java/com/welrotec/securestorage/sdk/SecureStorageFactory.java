/*
 * Static entry points: getPropertyStorage hands the strength and directory to
 * StorageFactory.create, and getCryptoHelper builds a SecureStorageCipher for a directory; the
 * private constructor prevents instances.
 */
package com.welrotec.securestorage.sdk;

import util.obsulate.keystore.SecureStorageCipher;
import util.obsulate.keystore.StorageFactory;

public final class SecureStorageFactory {

    private SecureStorageFactory() {
    }

    public static PropertyStorage getPropertyStorage(SecurePropertyStorageStrength storageStrength, String storageDirPath) throws SecureStorageException {
        new StorageFactory();
    	return StorageFactory.create(storageStrength, storageDirPath);
    }

    public static CryptoHelper getCryptoHelper(String storageDirPath) {
    	return new SecureStorageCipher(storageDirPath);
    }
}
