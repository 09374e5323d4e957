package com.welrotec.card.core;

/**
 * A Card Type class
 */
public enum CardType {

    /**
     * The numeric codes are fixed identifiers separate from ordinal(); keep them unchanged when
     * reordering or inserting constants.
     */
    UNKNOWN("Unknown", 0), 
    MD("MD", 1),
    MD_V4_0("MD_V4_0", 2),
    NET("NET", 3),
    PIV("PIV", 4),
    IAS("IAS", 5);

    /**
     * Code value
     */
    private final int code;
    /**
     * Label value
     */
    private final String label;

    /**
     * Constructor
     * @param label
     * @param value
     */
    private CardType(final String label, final int value) {
        this.code = value;
        this.label = label;
    }

}
// EOF
