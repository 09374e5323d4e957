/*
 * Lists the OTP data objects with their GET DATA P1, P2 and Le; all four are in group 00, and the
 * token id and the OTP counter are eight bytes long.
 */
package com.welrotec.idgo800.internal.otp;

/**
 * Data objects of the OTP applet read with GET DATA: P1 = group | class bits, P2 = index (the
 * ISO 7816-4 one-byte tag), Le = length.
 */
public enum DataObject {
    TOKEN_ID((byte) 0x00, (byte) 0xC1, (byte) 8),
    OTP_PROFILE_BYTE((byte) 0x00, (byte) 0xC2, (byte) 1),
    PIN_TRY_COUNTER((byte) 0x00, (byte) 0xC3, (byte) 1),
    OTP_COUNTER((byte) 0x00, (byte) 0xC4, (byte) 8);

    public final byte group;
    public final byte index;
    public final byte length;

    DataObject(byte group, byte index, byte length) {
        this.group = group;
        this.index = index;
        this.length = length;
    }
}
