/*
 * A TerminalException subtype with message-only and message-plus-cause constructors. Both delegate
 * to TerminalException, which records any cause through initCause.
 */
package com.dravozo.sfclibrary.exceptions;

/**
 * Thrown when the plugin terminal is not requested or could not be connected.
 */
public class TerminalNotConnectedException extends TerminalException {

    public TerminalNotConnectedException(String detailMessage) {
        super(detailMessage);
    }

    public TerminalNotConnectedException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
