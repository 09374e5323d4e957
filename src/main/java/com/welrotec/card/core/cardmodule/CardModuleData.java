package com.welrotec.card.core.cardmodule;

/**
 * Wrapper for storing card data.
 */
public final class CardModuleData {

    /**
     * Flag indicating whether this module data should be used.
     */
    public boolean enabled = false;

    /**
     * The file name to be used.
     */
    public String fileName = null;

    /**
     * The data to be used.
     */
    public byte[] data = null;

    }
// EOF
