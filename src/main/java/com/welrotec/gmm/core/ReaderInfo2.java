/*
 * Value with three public final fields. The constructor accepts vendor and capabilities but does
 * not store them, so they cannot be read back.
 */
package com.welrotec.gmm.core;

import java.util.Map;

/**
 * Describes a reader provider: its id, version and reader type key (vendor and capability flags
 * are given but read by nobody).
 */
public final class ReaderInfo2 {
    public final String name;
    public final String version;
    public final String typeKey;

    public ReaderInfo2(String name, String version, String vendor, String typeKey, Map<String, Object> capabilities) {
        this.name = name;
        this.version = version;
        this.typeKey = typeKey;
    }
}
