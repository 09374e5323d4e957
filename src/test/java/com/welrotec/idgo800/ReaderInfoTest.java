/*
 * Checks that ReaderInfo equality and hashing follow the content of its fields, including the
 * bytes of the identifier array and not the array's identity, so separately built equal readers
 * match inside HashSets.
 */
package com.welrotec.idgo800;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ReaderInfoTest {

    /** BLE pairing compares found-reader sets each poll: equal content must make equal sets. */
    @Test
    public void setsCompareByValue() {
        HashSet<ReaderInfo> a = new HashSet<>(Arrays.asList(new ReaderInfo(8, new byte[] {1, 2}, "R")));
        HashSet<ReaderInfo> b = new HashSet<>(Arrays.asList(new ReaderInfo(8, new byte[] {1, 2}, "R")));
        assertTrue(a.containsAll(b) && b.containsAll(a));
        // This one differs only in its last identifier byte, so it must not match.
        assertFalse(a.contains(new ReaderInfo(8, new byte[] {1, 3}, "R")));
    }
}
