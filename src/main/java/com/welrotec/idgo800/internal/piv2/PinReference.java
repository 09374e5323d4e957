/*
 * Lists the PIN references that PivApplet's PIN commands use as P2, each pairing a reference byte
 * with a label and an optional default PIN, which only the global PIN has.
 */
package com.welrotec.idgo800.internal.piv2;

/**
 * PIN references used by the PIV applet.
 */
public enum PinReference {
    /**
     * GLOBAL_PIN data object definition.
     */
    GLOBAL_PIN((byte) 0x00, "GLOBAL_PIN", new byte[]{(byte) 0xff, (byte) 0x81, (byte) 0x00}),
    CARD_HOLDER_APPLICATION_PIN((byte) 0x80, "CARD_HOLDER_APPLICATION_PIN", null),
    CARD_UNBLOCK_PIN((byte) 0x81, "CARD_UNBLOCK_PIN", null);
    public byte code;
    private String label;
    private byte[] defaultPin;

    PinReference(byte code, String label, byte[] defaultPin) {
        this.code = code;
        this.label = label;
        this.defaultPin = defaultPin;
    }
}
