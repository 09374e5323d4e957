package com.welrotec.card.core;

/**
 * Class for log TAG
 *
 */
public final class LogTag {

    private String tag = "IDGo800_CORE";

    /**
     * Constructor
     *
     * @param cls
     */
    public LogTag(final Class cls) {
        // A null class throws NullPointerException here.
        this.tag = "IDGo800_CORE" + '-' + cls.getSimpleName();
    }

    public LogTag(final String tag) {
        this.tag = "IDGo800_CORE" + '-' + tag;
    }

}
// EOF
