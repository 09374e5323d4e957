/*
 * Checks CipherUtil against the JCE for 3DES, and checks the shape of its secure-messaging
 * objects: an encrypted data object under a 16-byte counter, its unwrapping from a response, and a
 * MAC bound to the counter.
 */
package com.welrotec.idgo800.internal.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CipherUtilTest {

    private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();

    @Test
    public void tripleDesAgreesWithTheJce() throws Exception {
        byte[] challenge = "challng8challng8".getBytes();
        Cipher jce = Cipher.getInstance("DESede/CBC/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(new byte[8]));
        // CBC output only matches if CipherUtil starts from the same IV the JCE is given here.
        assertArrayEquals(jce.doFinal(challenge), CipherUtil.encrypt("DESede/CBC/NoPadding", KEY, challenge));
        jce = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
        // The two padding names differ but pad alike for 8-byte blocks, so the 16-byte challenge
        // gets a full extra block on both sides.
        assertArrayEquals(jce.doFinal(challenge), CipherUtil.encryptPadded("DESede/ECB/PKCS7Padding", KEY, challenge));
    }

    @Test
    public void secureMessagingObjectsUnwrapUnderTheSameCounter() throws Exception {
        byte[] counter = new byte[16];
        counter[15] = 7;
        byte[] encKey = Arrays.copyOf(KEY, 16);
        byte[] data = "seventeen bytes!!".getBytes();
        byte[] even = CipherUtil.encryptPayload(counter, data, encKey, true);
        // The 17 data bytes pad to two 16-byte blocks, so tag 87 carries length 33: one indicator
        // byte 01 plus 32 bytes of ciphertext.
        assertArrayEquals(new byte[] {(byte) 0x87, 33, 1}, Arrays.copyOf(even, 3));
        assertEquals((byte) 0x85, CipherUtil.encryptPayload(counter, data, encKey, false)[0]);
        byte[] response = Arrays.copyOf(even, even.length + 4);
        System.arraycopy(new byte[] {(byte) 0x99, 2, (byte) 0x90, 0}, 0, response, even.length, 4);
        assertArrayEquals(data, CipherUtil.decryptResponse(counter, response, encKey));
        // A response holding only the 99 status object yields an empty array rather than null.
        assertEquals(0, CipherUtil.decryptResponse(counter, new byte[] {(byte) 0x99, 2, (byte) 0x90, 0}, encKey).length);

        byte[] header = {0x0C, (byte) 0xCA, 0, 0, 0};
        byte[] mac = CipherUtil.wrapCommand(counter, header, even, (byte) 0, encKey, true);
        assertArrayEquals(new byte[] {(byte) 0x8E, 16}, Arrays.copyOf(mac, 2));
        assertEquals(18, mac.length);
        // Bumping the counter must change the MAC, so the counter feeds the MAC computation.
        counter[15]++;
        assertFalse(Arrays.equals(mac, CipherUtil.wrapCommand(counter, header, even, (byte) 0, encKey, true)));
    }
}
