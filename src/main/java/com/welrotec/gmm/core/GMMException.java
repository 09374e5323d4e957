/*
 * Exception carrying a message or cause plus a numeric errorCode. Constructors given only a
 * message, or a message and a cause, leave the code at 0. The cause-only constructor sets
 * GENERAL_ERROR, and the two int constructors store the code they are given.
 */
package com.welrotec.gmm.core;

/**
 * Super exception class of all library exceptions
 *
 */
public class GMMException extends Exception {

    private static final long serialVersionUID = 1L;

    public  static final int GENERAL_ERROR        = 4004;

    /**
     * Public and mutable, so callers can change the code after the exception is built.
     */
    public int		errorCode;

    public GMMException(String message) {
        super(message);
    }

    public GMMException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public GMMException(Throwable cause) {
        super(cause);
        this.errorCode = GENERAL_ERROR;
    }

    public GMMException(String message, Throwable cause) {
        super(message, cause);
    }

    public GMMException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }
}
