/*
 * Reader descriptor whose equality compares the type, the identifier contents and the name, which
 * makes it usable as a set element or map key.
 */
package com.welrotec.idgo800;

import java.util.Arrays;

/**
 * A reader known to the SDK: its type code, identifier and friendly name.
 * Equal by value, so sets of readers can be compared.
 */
public final class ReaderInfo {
    private final int type;
    private final byte[] identifier;
    private final String name;

    public ReaderInfo(int type, byte[] identifier, String name) {
        this.type = type;
        // The identifier array is stored and returned by reference. Changing it afterwards changes
        // equals and hashCode, which breaks a set or map already holding this object.
        this.identifier = identifier;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public byte[] getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReaderInfo)) {
            return false;
        }
        ReaderInfo r = (ReaderInfo) o;
        return type == r.type && Arrays.equals(identifier, r.identifier)
                && (name == null ? r.name == null : name.equals(r.name));
    }

    @Override
    public int hashCode() {
        // Name is left out, which stays consistent with equals because equal objects share type
        // and identifier. Readers that differ only by name share a hash bucket.
        return 31 * type + Arrays.hashCode(identifier);
    }
}
