package com.welrotec.securestorage.sdk;

import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

import java.util.ArrayList;

public interface PropertyStorage {

    /**
     * Optional extra for {@link PropertyStorage#open(CryptoSettings)}: the
     * {@link DeviceFingerPrintManager} object to be used.
     */
    String EXTRA_DEVICE_FINGER_PRINT_MANAGER = "PropertyStorage.DeviceFingerPrintManager";

    /**
     * Optional extra for {@link PropertyStorage#open(CryptoSettings)}: the
     * {@link SecureSecretSeedManager} object to be used.
     */
    String EXTRA_SECURE_SECRET_SEED_MANAGER = "PropertyStorage.SecureSecretSeedManager";

    /**
     * Opens (or creates if needed) the storage, using the [password] parameter.
     *
     * @throws SecureStorageException if the storage cannot be opened.
     */
    @Deprecated
    void open(byte[] password) throws SecureStorageException;

    /**
     * Opens (or creates if needed) the storage, using the [password], [fingerprintManager] and [seedGenerator]
     * parameters.
     *
     * @throws SecureStorageException if the storage cannot be opened.
     */
    @Deprecated
    void open(byte[] password, DeviceFingerPrintManager fingerprintManager, SecureSecretSeedManager seedGenerator)
            throws SecureStorageException;

    @Deprecated
    void open() throws SecureStorageException;

    /**
     * Opens (or creates if needed) the storage, using specific crypto settings.
     *
     * @param settings The settings used when creating, or accessing the storage
     *
     * @throws SecureStorageException if the storage cannot be opened.
     */
    void open(CryptoSettings settings) throws SecureStorageException;

    /**
     * Returns <CODE>true</CODE> if the storage is already opened. Return <CODE>false</CODE> otherwise
     */
    boolean isOpen() throws SecureStorageException;

    /**
     * Returns <CODE>true</CODE> if the storage already exists. Otherwise return <CODE>false</CODE>
     */
    boolean exists();

    /**
     * Tries to close the storage.
     */
    void close() throws SecureStorageException;

    /**
     * Resets the storage to its initial state
     */
    void reset() throws SecureStorageException;

    /**
     * @param oldPassword
     * @param newPassword
     * @return true if the password is changed
     * @throws SecureStorageException
     */
    boolean changePassword(byte[] oldPassword, byte[] newPassword) throws SecureStorageException;

    /**
     * Stores or replaces an item in the storage.
     *
     * @param clearProperty The property is only for identification, so do not store sensitive information in it.
     */
    void store(byte[] clearProperty, byte[] securePayload) throws SecureStorageException;

    /**
     * Stores or replaces an item in the storage.
     *
     * @param clearProperty The property is only for identification, so do not store sensitive information in it.
     * @param offset        The offset is the location of the secure payload within the payload array.
     * @param len           The len is the size of the secure payload.
     */
    void store(byte[] clearProperty, byte[] payload, int offset, int len) throws SecureStorageException;

    /**
     * Fetches the secure payload related to the clear property (identifier).
     *
     * @param clearProperty The property of the stored item to fetch.
     */
    byte[] read(byte[] clearProperty) throws SecureStorageException;

    /**
     * Fetch all the clear properties (identifier) already stored in the storage.
     */
    ArrayList<byte[]> readAllItemIdentifiers() throws SecureStorageException;

    /**
     * Delete the item identified by the clear property argument from the storage.
     *
     * @param clearProperty The property of the stored item to delete from the storage.
     */
    void clearItem(byte[] clearProperty) throws SecureStorageException;

    /**
     * Delete all the items from the storage
     */
    void clearAll() throws SecureStorageException;

}
