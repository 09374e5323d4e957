/*
 * Strength passed to SecureStorageFactory.getPropertyStorage to select the storage created.
 */
package com.welrotec.securestorage.sdk;

public enum SecurePropertyStorageStrength {

    STANDARD,

    CONFIDENTIAL,

    SECRET
}
