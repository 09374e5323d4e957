package com.welrotec.card.core;

/**
 * Provides additional details when an error occurs.
 */
public final class CardException2 extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Response from the card.
     *
     */
    public StatusWord status;
    /**
     * Response code.
     *
     */
    public short statusCode = 0;

    /**
     * Exception with an error message.
     *
     * @param message Error message.
     */
    public CardException2(final String message) {
        super(message);
    }

    /**
     * Exception with an error message.
     *
     * @param message Error message.
     * @param cause
     */
    public CardException2(final String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Exception wrapping a cause.
     *
     * @param cause
     */
    public CardException2(Throwable cause) {
        super(cause);
    }

    /**
     * Exception with a card status code.
     *
     * @param statusCode
     */
    public CardException2(final short statusCode) {
        // The short is widened to int before formatting, so a negative code such as 0x9000 prints
        // sign-extended as "ffff9000".
        super("Card error: "
                + Integer.toHexString(statusCode));
        // Only this constructor sets a status code; the others leave it at 0 and leave status
        // null.
        this.statusCode = statusCode;
    } // CardException2

}
// EOF
