/*
 * After addProvider(null), checks that the default provider name is ProviderManager's own, and
 * that AES/CBC and MD5 can be fetched from it by that name.
 */
package com.welrotec.card.core;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.junit.Test;

public class ProviderManagerTest {

    /** The licence check asks for AES and MD5 from the default provider: the one the SDK installs. */
    @Test
    public void defaultProviderIsTheInstalledOne() throws Exception {
        ProviderManager.addProvider(null);
        String name = ProviderManager.getDefaultProviderName();
        assertEquals(ProviderManager.getProviderName(), name);
        assertEquals(name, Cipher.getInstance("AES/CBC/PKCS5Padding", name).getProvider().getName());
        // MD5 digests are always 16 bytes long.
        assertEquals(16, MessageDigest.getInstance("MD5", name).digest(new byte[1]).length);
    }
}
