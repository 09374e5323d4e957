/*
 * Wraps an IDGoErrors code in a checked exception; when the superclass holds no message,
 * getMessage looks up the code's text on each call.
 */
package com.welrotec.idgo800;

public class IDGoException extends Exception {
    private final int errorCode;

    public IDGoException(int error) {
        super();
        this.errorCode = error;
    }
    public IDGoException(int errorCode, Throwable cause) {
        super(IDGoErrors.getErrorMessage(errorCode), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
    @Override
    public String getMessage() {
        String msg = super.getMessage();
        if (null != msg) return msg;
        return IDGoErrors.getErrorMessage(errorCode);
    }
}
