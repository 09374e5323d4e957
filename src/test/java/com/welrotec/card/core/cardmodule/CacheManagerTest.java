/*
 * Round-trips card files through CacheManager's persistent store. A list is given the card serial,
 * loaded under a cardcf value and filled with putItem. A fresh list loaded with the same serial
 * and cardcf gets the stored items back, and a different cardcf leaves them out.
 */
package com.welrotec.card.core.cardmodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private static final byte[] SERIAL = {0x12, 0x34, (byte) 0xAB};

    private static List<CardModuleData> cardFiles(byte[] cardcf) {
        List<CardModuleData> files = new ArrayList<>();
        // setCardId adds an entry of its own: with a changed cardcf, that entry is all the list
        // holds.
        CacheManager.setCardId(files, SERIAL);
        CacheManager.loadItems(files, SERIAL, cardcf);
        return files;
    }

    @Test
    public void cardFileComesBackFromTheStoreWhileTheCardIsUnchanged() {
        // The store is set up with the application context first.
        CacheManager.initStorage2(RuntimeEnvironment.getApplication());
        byte[] cardcf = {0, 0, 1, 0, 2, 0};
        List<CardModuleData> files = cardFiles(cardcf);
        CacheManager.putItem(files, "mscp\\cmapfile", new byte[] {1, 2, 3}, false);
        CacheManager.putItem(files, "mscp\\zeros", new byte[4], false);
        // The final argument true keeps this item out of the store, so it is missing after reload.
        CacheManager.putItem(files, "session", new byte[] {9}, true);

        List<CardModuleData> again = cardFiles(cardcf);
        assertArrayEquals(new byte[] {1, 2, 3}, CacheManager.getItemData(again, "mscp\\cmapfile"));
        // Four zero bytes come back as four zero bytes.
        assertArrayEquals(new byte[4], CacheManager.getItemData(again, "mscp\\zeros"));
        assertEquals(-1, CacheManager.indexOfItem(again, "session"));

        // Another card configuration drops the cached files of this card.
        List<CardModuleData> changed = cardFiles(new byte[] {0, 0, 2, 0, 2, 0});
        // The first and third cardcf bytes are the same in both loads and only the middle one
        // differs, yet that is enough to drop the cached files.
        assertNull(CacheManager.getItemData(changed, "mscp\\cmapfile"));
        assertEquals(1, changed.size());
    }
}
