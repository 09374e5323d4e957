/*
 * Pairs an OTP status code with its description, looked up once, at construction, in the card core
 * StatusWord table. fromCode returns the shared constants for 9000, 6982 and 0000 and a new object
 * for any other code, so unlisted codes must be compared by code, not by identity.
 */
package com.welrotec.idgo800.internal.otp;

/**
 * Status word of an OTP applet reply. Unlisted codes, such as 63Cx (tries left), keep their own
 * value; their text comes from the card status table.
 */
public final class StatusWord {

    public static final StatusWord SW_NO_ERROR = new StatusWord((short) 0x9000);
    public static final StatusWord SW_SECURITY_STATUS_NOT_SATISFIED = new StatusWord((short) 0x6982);
    public static final StatusWord SW_UNKNOWN = new StatusWord((short) 0x0000);

    public final short code;
    public final String description;

    private StatusWord(short code) {
        this.code = code;
        this.description = com.welrotec.card.core.StatusWord.fromCode(code).description;
    }

    public static StatusWord fromCode(short code) {
        if (code == SW_NO_ERROR.code) return SW_NO_ERROR;
        if (code == SW_SECURITY_STATUS_NOT_SATISFIED.code) return SW_SECURITY_STATUS_NOT_SATISFIED;
        if (code == SW_UNKNOWN.code) return SW_UNKNOWN;
        return new StatusWord(code);
    }
}
