/*
 * Exception for terminal failures. The two-argument form passes only the message up to
 * SfcException, then records the cause with initCause.
 */
package com.dravozo.sfclibrary.exceptions;

import com.dravozo.sfclibrary.SfcException;

/**
 * Thrown when the terminal cannot be created or used.
 */
public class TerminalException extends SfcException {

    public TerminalException(String detailMessage) {
        super(detailMessage);
    }

    public TerminalException(String detailMessage, Throwable cause) {
        super(detailMessage);
        initCause(cause);
    }
}
