package com.dravozo.sfclibrary;

import android.util.Log;

/**
 * Custom exceptions that can be thrown by the {@link SfcTerminal} class.
 */
public class SfcException extends Exception {

    /**
     * Constructs a new {@code SfcException} with the given detail message.
     *
     * @param detailMessage The detail message for this exception.
     */
    public SfcException(String detailMessage) {
        // Every construction also logs the message at verbose level under "SFC LIB".
        super(detailMessage);

        // Log to the console the error message
        Log.v("SFC LIB", detailMessage);
    }
}
