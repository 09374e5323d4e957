package com.welrotec.securestorage.sdk.provider;

public interface SecureSecretSeedManager {

	/**
	 * Returns secret seed data.
	 */
	byte[] getSecureSecretSeedData();
}
