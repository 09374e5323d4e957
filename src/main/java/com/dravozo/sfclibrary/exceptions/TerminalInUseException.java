/*
 * A TerminalException subtype that carries only a message, passed straight up. It offers no
 * constructor that takes a cause.
 */
package com.dravozo.sfclibrary.exceptions;

/**
 * Thrown when the terminal's lock or session cannot be acquired.
 */
public class TerminalInUseException extends TerminalException {

    public TerminalInUseException(String detailMessage) {
        super(detailMessage);
    }
}
