package com.welrotec.securestorage.sdk.provider;

/**
 * Supplies binding data (also called device fingerprint data) for the storage.
 */
public interface DeviceFingerPrintManager {

    /**
     * Returns binding data.
     */
    byte[] getDeviceFingerprintData();
}
