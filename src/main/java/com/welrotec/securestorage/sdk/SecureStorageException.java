/*
 * Checked exception carrying only a message, thrown throughout the storage API.
 */
package com.welrotec.securestorage.sdk;

public class SecureStorageException extends Exception {

	private static final long serialVersionUID = 7406103486294715091L;

	public SecureStorageException(String msg) {
		super(msg);
	}
}
