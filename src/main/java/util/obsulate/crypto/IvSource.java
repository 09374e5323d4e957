/*
 * Supplies IVs and random bytes from one shared SecureRandom and performs AES-CBC encryption and
 * decryption for the key store through the single private run method. The four public cipher
 * methods differ only in direction and in how many leading key bytes they use.
 */
package util.obsulate.crypto;

import com.welrotec.securestorage.sdk.SecureStorageException;

import java.security.SecureRandom;
import java.util.Arrays;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * IVs and AES in CBC mode with ISO 7816-4 padding for the key store. A wrong key fails on the
 * padding and throws, as far as the padding can tell.
 */
public final class IvSource {

    private static final SecureRandom random = new SecureRandom();

    /**
     * The constant IV of the deterministic encryptions (stored keys are looked up by their
     * ciphertext). A new array on every call, since callers overwrite it after use.
     */
    public static byte[] fixedIv() {
        return new byte[16];
    }

    public static byte[] randomIv() {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    public static byte[] randomBytes(int n) throws SecureStorageException {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] encrypt(byte[] key, byte[] data, byte[] iv) throws SecureStorageException {
        // The whole key array is the AES key, so it must be 16, 24 or 32 bytes long.
        return run(true, key, key.length, data, iv);
    }

    public static byte[] decrypt(byte[] key, byte[] data, byte[] iv) throws SecureStorageException {
        return run(false, key, key.length, data, iv);
    }

    /** The same cipher under the first keyLength bytes of key. */
    public static byte[] encryptWithKeyPart(byte[] key, int keyLength, byte[] data, byte[] iv) throws SecureStorageException {
        return run(true, key, keyLength, data, iv);
    }

    public static byte[] decryptWithKeyPart(byte[] key, int keyLength, byte[] data, byte[] iv) throws SecureStorageException {
        return run(false, key, keyLength, data, iv);
    }

    private static byte[] run(boolean encrypt, byte[] key, int keyLength, byte[] data, byte[] iv) throws SecureStorageException {
        // A new cipher on every call keeps the methods free of shared cipher state.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new ISO7816d4Padding());
        try {
            // A key length that AES does not accept makes init throw, which surfaces as a
            // SecureStorageException.
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key, 0, keyLength), iv));
            // getOutputSize is an upper bound. ISO 7816-4 padding always adds at least one byte,
            // so 16 bytes encrypt to 32, and so do 20 bytes.
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            // Trims the buffer to the bytes actually produced, which on decryption leaves out the
            // removed padding.
            return Arrays.copyOf(out, n);
        } catch (Exception e) {
            throw new SecureStorageException(e.toString());
        }
    }
}
