/*
 * Checked exception that carries, as its cause, the runtime failure of a CipherUtil secure
 * messaging step.
 */
package com.welrotec.idgo800.internal.codec;

/**
 * A secure messaging command or response could not be protected or unwrapped.
 */
public class SecureMessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecureMessagingException(Throwable cause) {
		super(cause);
	}
}
