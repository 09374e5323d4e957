/*
 * Wraps Spongy Castle primitives for the key store: PBKDF2 over HMAC-SHA256 for password keys, a
 * plain SHA-256 digest, and HMAC-SHA256 keyed by a slice of a byte array. Every call builds fresh
 * digest objects, so calls share no state and need no order.
 */
package util.obsulate.crypto;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.macs.HMac;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Key derivation for the key store: PBKDF2 with HMAC-SHA256, SHA-256 and HMAC-SHA256 (32 bytes).
 */
public final class KeyDerivation {

    /** keyBits / 8 bytes derived from the password and salt. */
    public static byte[] derive(byte[] password, byte[] salt, int iterations, int keyBits) {
        // PKCS5S2ParametersGenerator is PBKDF2, and the SHA256Digest passed here makes its PRF
        // HMAC-SHA256.
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(password, salt, iterations);
        // keyBits is meant to be a multiple of 8: 256 gives a 32-byte key.
        return ((KeyParameter) generator.generateDerivedParameters(keyBits)).getKey();
    }

    public static byte[] hash(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        // SHA-256 output is always 32 bytes, so this fixed buffer exactly fits doFinal.
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** HMAC over data under key[keyOffset .. keyOffset + keyLength). */
    public static byte[] mac(byte[] key, int keyOffset, int keyLength, byte[] data) {
        HMac hmac = new HMac(new SHA256Digest());
        // Only keyLength bytes starting at keyOffset form the key, and the rest of the array is
        // ignored.
        hmac.init(new KeyParameter(key, keyOffset, keyLength));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[32];
        hmac.doFinal(out, 0);
        return out;
    }
}
