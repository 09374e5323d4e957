/*
 * Chooses whether CryptoHelper.start prepares encryption or decryption.
 */
package com.welrotec.securestorage.sdk;

public enum CryptoMode {
	
	ENCRYPT, DECRYPT;
}
