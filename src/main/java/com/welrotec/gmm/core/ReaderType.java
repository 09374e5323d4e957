package com.welrotec.gmm.core;

/**
 * Defines type of master reader.
 *
 */
public enum ReaderType {

    /**
     * Master Reader based on the NFC technology. It allows to discover tag/card via NFC protocol
     **/
    NFC(0, "NFC"),

    /**
     * Master Reader based on the USB technology
     **/
    USB(1, "USB"),

    /**
     * Master Reader based on the OMAPI technology
     **/
    OMAPI(3, "OMAPI"),

    /**
     * Master Reader based on the MicroSD technology
     **/
    MICRO_SD(4, "MICRO_SD"),

    /**
     * Master Reader based on the BLE technology
     **/
    BLE(5, "BLE"),

    /**
     * Master Reader based on the android icc technology
     **/
    ANDROID_ICC(6, "ANDROID_ICC");
    
    // Fields

    /**
     * Represents the int value allowing to get the type from its value
     **/
    private final int typeCode;

    /**
     * Represents the string value allowing to get the type from its key name
     **/
    public final String key;

    // Constructor
    /**
     * Allows to set the int and string code for the type of cards
     *
     * @param typeCode The int code
     * @param key     The string name
     *
     **/
    ReaderType(final int typeCode, final String key) {
        // The numbering skips 2, so typeCode is not the same as ordinal(); the two must not be
        // swapped.
        this.typeCode = typeCode;
        // ReaderService uses this string as the map key that getReaderProvider looks up.
        this.key = key;
    }
}
