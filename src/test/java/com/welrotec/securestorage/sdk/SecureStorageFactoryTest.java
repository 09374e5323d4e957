/*
 * Runs the three storage strengths and the crypto helper from SecureStorageFactory under
 * Robolectric. filledStore does the shared item round trip and returns an open store that holds
 * only "b". passwordLifecycle then covers the password change, refusal of the old password,
 * clearAll and reset for the two password-protected strengths, while the STANDARD test checks that
 * its password cannot be changed. Every store is opened through settings(), which adds a fixed
 * fingerprint manager, so the SECRET store gives the same result on any device.
 */
package com.welrotec.securestorage.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageFactoryTest {

    private static final byte[] PASSWORD = "first password".getBytes();
    private static final byte[] NEW_PASSWORD = "second password".getBytes();
    /** The SECRET store's binding data (the default reads the phone's device id). */
    private static final DeviceFingerPrintManager DEVICE = () -> "device 1".getBytes();

    /**
     * Every open goes through here, so the stores get the same fixed binding data whichever
     * password is used.
     */
    private static CryptoSettings settings(byte[] password) {
        return CryptoSettings.createBuilder(password)
                .withExtra(PropertyStorage.EXTRA_DEVICE_FINGER_PRINT_MANAGER, DEVICE).build();
    }

    /** Store, read back, list, clear an item, then close and reopen: the data is still there. */
    private static PropertyStorage filledStore(SecurePropertyStorageStrength strength) throws Exception {
        SecureStorageManager.initialize(RuntimeEnvironment.getApplication());
        // The name includes the strength, so each strength gets its own store.
        PropertyStorage store = SecureStorageFactory.getPropertyStorage(strength, "store_" + strength);
        store.open(settings(PASSWORD));
        store.store("a".getBytes(), "alpha".getBytes());
        store.store("b".getBytes(), "beta".getBytes());
        assertArrayEquals("alpha".getBytes(), store.read("a".getBytes()));
        assertEquals(2, store.readAllItemIdentifiers().size());
        // After this clear and a close and reopen, only "b" is left, which shows the clearing was
        // kept.
        store.clearItem("a".getBytes());
        assertNull(store.read("a".getBytes()));
        store.close();
        assertFalse(store.isOpen());
        store.open(settings(PASSWORD));
        ArrayList<byte[]> ids = store.readAllItemIdentifiers();
        assertEquals(1, ids.size());
        assertArrayEquals("b".getBytes(), ids.get(0));
        assertArrayEquals("beta".getBytes(), store.read("b".getBytes()));
        return store;
    }

    /** Change the password, reopen with it, refuse the old one, clear all, reset. */
    private static void passwordLifecycle(PropertyStorage store) throws Exception {
        // A successful change closes the store, so it has to be reopened with the new password.
        assertTrue(store.changePassword(PASSWORD, NEW_PASSWORD));
        assertFalse(store.isOpen());
        store.open(settings(NEW_PASSWORD));
        assertArrayEquals("beta".getBytes(), store.read("b".getBytes()));
        store.close();
        // A wrong password either makes open throw SecureStorageException with the store left
        // closed, or opens the store with its data unreadable.
        try {
            store.open(settings(PASSWORD));
            // The CBC padding check lets about one wrong key in 256 through; the data then stays
            // unreadable.
            assertNull(store.read("b".getBytes()));
            store.close();
        } catch (SecureStorageException refused) {
            assertFalse(store.isOpen());
        }
        store.open(settings(NEW_PASSWORD));
        store.clearAll();
        assertTrue(store.readAllItemIdentifiers().isEmpty());
        store.store("c".getBytes(), "gamma".getBytes());
        // reset closes and empties the store: reopening with the first password works again, and
        // "c" is gone.
        store.reset();
        assertFalse(store.isOpen());
        store.open(settings(PASSWORD));
        assertNull(store.read("c".getBytes()));
    }

    @Test
    public void standardStoreKeepsPlainItems() throws Exception {
        PropertyStorage store = filledStore(SecurePropertyStorageStrength.STANDARD);
        // The STANDARD store has no password to change, so changePassword returns false.
        assertFalse(store.changePassword(PASSWORD, NEW_PASSWORD));
        store.clearAll();
        assertTrue(store.readAllItemIdentifiers().isEmpty());
        store.store("c".getBytes(), "gamma".getBytes());
        store.reset();
        // After reset the STANDARD store no longer exists.
        assertFalse(store.exists());
    }

    @Test
    public void confidentialStoreNeedsItsPassword() throws Exception {
        passwordLifecycle(filledStore(SecurePropertyStorageStrength.CONFIDENTIAL));
    }

    @Test
    public void secretStoreNeedsItsPassword() throws Exception {
        passwordLifecycle(filledStore(SecurePropertyStorageStrength.SECRET));
    }

    @Test
    public void cryptoHelperDecryptsWhatItEncrypted() throws Exception {
        SecureStorageManager.initialize(RuntimeEnvironment.getApplication());
        CryptoHelper helper = SecureStorageFactory.getCryptoHelper("helper");
        helper.open(settings(PASSWORD));
        byte[] message = "a message of more than one block".getBytes();
        helper.start(CryptoMode.ENCRYPT);
        // getOutputSize sizes the whole output; update writes n bytes, and doFinal adds the rest
        // at offset n.
        byte[] sealed = new byte[helper.getOutputSize(message.length)];
        int n = helper.update(message, 0, message.length, sealed, 0);
        n += helper.doFinal(sealed, n);
        helper.start(CryptoMode.DECRYPT);
        // The decrypt buffer is sized from n and can be larger than the plaintext, so copyOf trims
        // it to the m bytes actually written.
        byte[] opened = new byte[helper.getOutputSize(n)];
        int m = helper.update(sealed, 0, n, opened, 0);
        m += helper.doFinal(opened, m);
        assertArrayEquals(message, java.util.Arrays.copyOf(opened, m));
        helper.reset();
    }
}
