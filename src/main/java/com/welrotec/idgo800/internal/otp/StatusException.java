/*
 * Checked exception for a reply other than 9000; the constructor does not set the public status
 * field.
 */
package com.welrotec.idgo800.internal.otp;

/**
 * An OTP command the card answered with a status other than 9000.
 */
public class StatusException extends Exception {

    private static final long serialVersionUID = 1L;

    public StatusWord status;

    public StatusException(String message) {
        super(message);
    }
}
