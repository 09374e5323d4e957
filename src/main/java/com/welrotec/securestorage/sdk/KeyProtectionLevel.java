/*
 * Levels accepted by CryptoSettings.Builder.withKeyProtectionLevel, from LOW to HIGH.
 */
package com.welrotec.securestorage.sdk;

public enum KeyProtectionLevel {
	
	LOW, 
	
	MEDIUM, 
	
	HIGH;
}
