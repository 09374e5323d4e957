/*
 * Provides JCE signature engines that sign with keys held on a card and verify with public keys in
 * software. At construction the requested algorithm name sets the hash code, the padding type and
 * whether the key is EC. It also picks between the provider's Signature and a raw RSA Cipher,
 * which later decides the verify path. Updates accumulate the whole message in _data, which
 * engineSign hashes, maps to a key slot and sends to the card's PKI service. With the raw Cipher,
 * verification recovers the encoded block and checks it in matchesEncoding. Every engine method
 * calls GPKICryptoSession.recover() before rethrowing any exception.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.Digest;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

public class GPKISignature extends SignatureSpi {
    /**
     * Hash codes sent to the card as the algorithm byte; 0 means the caller supplies the digest
     * and engineSign tries to infer it from the data length.
     */
    private static final byte MD5_ALGO = 0x03;
    private static final byte SHA1_ALGO = 0x04;
    private static final byte SHA256_ALGO = 0x05;
    private static final byte SHA384_ALGO = 0x06;
    private static final byte SHA512_ALGO = 0x07;

    /**
     * Padding byte passed to PKI_PrivateKeySign; the V21 value is chosen for PSS or MGF1 names and
     * also switches matchesEncoding from the block-type check to the PSS check.
     */
    private static final byte PKCS1_V15_PAD = 0x02;
    private static final byte PKCS1_V21_PAD = 0x04;

    /**
     * Fixed prefixes that digestInfoPrefix pairs with each hash code: engineSign strips them from
     * prefixed pre-hashed input, and matchesEncoding expects them just before the hash in a v1.5
     * block.
     */
    private static final byte[] md5Prefix = new byte[]{0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10};
    private static final byte[] sha1Prefix = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
    private static final byte[] sha256Prefix = new byte[]{0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final byte[] sha384Prefix = new byte[]{0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30};
    private static final byte[] sha512Prefix = new byte[]{0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40};

    /**
     * Only one of the two key fields is set by engineInitSign, chosen by _isEcc; its key handle
     * selects the card slot in engineSign.
     */
    protected GPKIRSAKey _rsaKey = null;
    protected GPKIECKey _ecKey = null;
    /**
     * Kept from engineInitVerify so matchesEncoding can read the RSA modulus length.
     */
    protected PublicKey _pubKey = null;
    /**
     * Provider Signature; it performs verification when _cipher is null, and engineInitSign also
     * initialises it for RSA keys.
     */
    protected Signature _sign = null;
    /**
     * Raw RSA cipher, set for PSS and MGF1 names under SC or BC and for RSA and NONEwithRSA under
     * any provider, when getInstance succeeds; when non-null, verification runs locally through
     * matchesEncoding.
     */
    protected Cipher _cipher = null;
    /**
     * Whole message gathered by the update methods; each init resets it to empty.
     */
    protected byte[] _data = null;
    protected byte _hashAlgo = 0;
    protected byte _paddingType = PKCS1_V15_PAD;
    protected boolean _isEcc = false;
    protected boolean _isVerify = false;

    private GPKISignature() {
        GPKICryptoSession.mLog.i("IDGo800_JCE_SIGNATURE", "Constructor");
    }

    /**
     * Example: "SHA256withRSA/PSS" under BC makes the provider Signature "SHA256withRSA" plus a
     * raw cipher, with hash SHA256_ALGO and padding PKCS1_V21_PAD; under another provider the full
     * name goes to Signature.getInstance unchanged.
     */
    protected GPKISignature(final String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        this();

        try {
            this._isEcc = false;
            this._isVerify = false;
            String algo = algorithm;

            // The suffix is stripped so that Signature.getInstance gets a name these providers
            // know; the raw cipher then takes over verification.
            if (algo.endsWith("/PSS") && isScOrBc()) {
                algo = algo.replace("/PSS", "");
                try {
                    this._cipher = Cipher.getInstance("RSA/NONE/NoPadding", ProviderManager.getProviderName());
                } catch (Exception e) {
                    GPKICryptoSession.mLog.d("IDGo800_JCE_SIGNATURE", "unhandled exception: " + e.getMessage());
                }
            }
            if (algo.endsWith("andMGF1") && isScOrBc()) {
                algo = algo.replace("andMGF1", "");
                try {
                    this._cipher = Cipher.getInstance("RSA/NONE/NoPadding", ProviderManager.getProviderName());
                } catch (Exception e) {
                    GPKICryptoSession.mLog.d("IDGo800_JCE_SIGNATURE", "unhandled exception: " + e.getMessage());
                }
            }
            // "RSA" and "NONEwithRSA" get a SHA1withRSA Signature object, but _hashAlgo stays 0,
            // so signing treats the data as an already computed digest.
            if (algo.equals("RSA") || algo.equals("NONEwithRSA")) {
                algo = "SHA1withRSA";
                try {
                    this._cipher = Cipher.getInstance("RSA/NONE/NoPadding", ProviderManager.getProviderName());
                } catch (Exception e) {
                }
            }
            // A name the provider does not know throws NoSuchAlgorithmException here, which the
            // first catch passes on after recovery.
            this._sign = Signature.getInstance(algo, ProviderManager.getProviderName());
            this._data = new byte[]{};

            // Tests use the original name, not the stripped one, so "RSA/PSS" keeps hash 0 and
            // gets V21 padding.
            if (algorithm.contains("MD5"))
                this._hashAlgo = MD5_ALGO;
            else if (algorithm.contains("SHA1"))
                this._hashAlgo = SHA1_ALGO;
            else if (algorithm.contains("SHA256"))
                this._hashAlgo = SHA256_ALGO;
            else if (algorithm.contains("SHA384"))
                this._hashAlgo = SHA384_ALGO;
            else if (algorithm.contains("SHA512"))
                this._hashAlgo = SHA512_ALGO;
            else if (algorithm.contains("NONE"))
                this._hashAlgo = 0;

            if (algorithm.contains("PSS"))
                this._paddingType = PKCS1_V21_PAD;
            else if (algorithm.contains("MGF1"))
                this._paddingType = PKCS1_V21_PAD;
            else
                this._paddingType = PKCS1_V15_PAD;

            if (algorithm.contains("ECDSA"))
                this._isEcc = true;
        } catch (NoSuchAlgorithmException e) {
            // Each catch runs recovery first; checked exceptions other than
            // NoSuchAlgorithmException are wrapped in RuntimeException.
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * Provider names on which PSS and MGF1 suffixes are stripped and handled by the raw cipher.
     */
    private static boolean isScOrBc() {
        String providerName = ProviderManager.getProviderName();
        return providerName.equals("SC") || providerName.equals("BC");
    }

    /**
     * Returns null for 0 or an unknown code; matchesEncoding calls it for PSS only after ruling
     * out code 0.
     */
    private static String digestName(byte algo) {
        switch (algo) {
            case MD5_ALGO: return "MD5";
            case SHA1_ALGO: return "SHA-1";
            case SHA256_ALGO: return "SHA-256";
            case SHA384_ALGO: return "SHA-384";
            case SHA512_ALGO: return "SHA-512";
            default: return null;
        }
    }

    /**
     * Counts leading zero bytes of a field but stops one short of its length, so at least one byte
     * stays; for a 32-byte field starting 00 00 7F it returns 2.
     */
    private static int leadingZeros(byte[] data, int start, int len) {
        int n = 0;
        while (n < len - 1 && data[start + n] == 0)
            n++;
        return n;
    }

    /**
     * Maps a pre-hashed input length to a hash code, such as 32 to SHA256_ALGO; any other length
     * gives 0.
     */
    private static byte algoForDigestLength(int length) {
        switch (length) {
            case 16: return MD5_ALGO;
            case 20: return SHA1_ALGO;
            case 32: return SHA256_ALGO;
            case 48: return SHA384_ALGO;
            case 64: return SHA512_ALGO;
            default: return 0;
        }
    }

    /**
     * Unknown codes get an empty prefix, so a v1.5 block is then compared against the bare data.
     */
    private static byte[] digestInfoPrefix(byte algo) {
        switch (algo) {
            case MD5_ALGO: return md5Prefix;
            case SHA1_ALGO: return sha1Prefix;
            case SHA256_ALGO: return sha256Prefix;
            case SHA384_ALGO: return sha384Prefix;
            case SHA512_ALGO: return sha512Prefix;
            default: return new byte[0];
        }
    }

    /**
     * Right-aligns value in length bytes: extra leading bytes must all be zero or the result is
     * null, and a short value is left-padded with zeros. For value length 257 and length 256,
     * value[0] must be 0 and bytes 1 to 256 are copied; for value length 255, result[0] stays 0.
     */
    private static byte[] fitToLength(byte[] value, int length) {
        byte[] result = new byte[length];
        int excess = value.length - length;
        for (int i = 0; i < excess; i++) {
            if (value[i] != 0)
                return null;
        }
        if (excess >= 0)
            ByteUtils.copy(value, excess, result, 0, length);
        else
            ByteUtils.copy(value, 0, result, -excess, value.length);
        return result;
    }

    /**
     * MGF1 mask: hashes seed followed by a 4-byte big-endian counter starting at 0 and joins the
     * outputs until length bytes are filled. With a 20-byte hash and length 235, counters 0 to 11
     * run and the last block gives 15 bytes.
     */
    private static byte[] mgf1(String digestName, byte[] seed, int length) throws Exception {
        byte[] mask = new byte[length];
        byte[] block = new byte[seed.length + 4];
        ByteUtils.copy(seed, 0, block, 0, seed.length);
        int pos = 0;
        for (int counter = 0; pos < length; counter++) {
            block[seed.length] = (byte) (counter >>> 24);
            block[seed.length + 1] = (byte) (counter >>> 16);
            block[seed.length + 2] = (byte) (counter >>> 8);
            block[seed.length + 3] = (byte) counter;
            byte[] hash = Digest.digest(digestName, block);
            int n = Math.min(hash.length, length - pos);
            ByteUtils.copy(hash, 0, mask, pos, n);
            pos += n;
        }
        return mask;
    }

    /**
     * Checks a block recovered by raw RSA against the message in _data, using v1.5 or PSS rules
     * according to _paddingType; returns false rather than throwing on a mismatch.
     */
    private boolean matchesEncoding(byte[] sigBytes) throws Exception {
        // Without an RSA public key the modulus size is taken from the recovered block length, 8
        // bits per byte.
        int modBits = (this._pubKey instanceof RSAPublicKey) ? ((RSAPublicKey) this._pubKey).getModulus().bitLength() : sigBytes.length * 8;
        byte algo = this._hashAlgo;
        byte[] hash;
        // Hash code 0 means _data already holds the digest, and the hash used for the prefix or
        // the MGF1 mask is inferred from its length.
        if (algo == 0) {
            algo = algoForDigestLength(this._data.length);
            hash = this._data;
        } else {
            hash = Digest.digest(digestName(algo), this._data);
        }

        if (this._paddingType == PKCS1_V15_PAD) {
            byte[] prefix = digestInfoPrefix(algo);
            byte[] t = new byte[prefix.length + hash.length];
            ByteUtils.copy(prefix, 0, t, 0, prefix.length);
            ByteUtils.copy(hash, 0, t, prefix.length, hash.length);
            // For a 2048-bit modulus with SHA-256: k is 256, t is 19 + 32 = 51 bytes, and the zero
            // separator must sit at index 256 - 51 - 1 = 204.
            int k = (modBits + 7) / 8;
            byte[] em = fitToLength(sigBytes, k);
            int sepIndex = k - t.length - 1;
            // The block must start 00 01, have at least 8 bytes of FF padding (indexes 2 to 9),
            // and have a zero separator before t.
            if (em == null || sepIndex < 10 || em[0] != 0 || em[1] != 1 || em[sepIndex] != 0)
                return false;
            for (int i = 2; i < sepIndex; i++) {
                if (em[i] != (byte) 0xFF)
                    return false;
            }
            // The tail after the separator must equal prefix plus hash exactly.
            return ByteUtils.regionEquals(em, sepIndex + 1, t, 0, t.length);
        }

        // PSS needs a known hash for MGF1 and the final digest, so an undetermined hash fails the
        // check.
        if (algo == 0)
            return false;
        String name = digestName(algo);
        int hLen = hash.length;
        // The encoded block spans one bit less than the modulus; for 2048 bits emBits is 2047 and
        // emLen is 256.
        int emBits = modBits - 1;
        int emLen = (emBits + 7) / 8;
        byte[] em = fitToLength(sigBytes, emLen);
        // The block must hold the hash and two more bytes and end with the 0xBC trailer.
        if (em == null || emLen < hLen + 2 || em[emLen - 1] != (byte) 0xBC)
            return false;
        int dbLen = emLen - hLen - 1;
        // Mask for the bits of the first byte that lie inside emBits; 8 * 256 - 2047 = 1 gives
        // 0x7F, so the top bit must be zero.
        int topMask = 0xFF >>> (8 * emLen - emBits);
        if ((em[0] & ~topMask & 0xFF) != 0)
            return false;
        byte[] h = new byte[hLen];
        ByteUtils.copy(em, dbLen, h, 0, hLen);
        // The masked data block is unmasked with MGF1 over the embedded hash h; with emLen 256 and
        // hLen 32, dbLen is 223.
        byte[] db = mgf1(name, h, dbLen);
        for (int i = 0; i < dbLen; i++)
            db[i] ^= em[i];
        // Clears the bits outside emBits again so they do not break the scan for the 0x01
        // separator.
        db[0] &= (byte) topMask;
        // Skips the zero padding; the first nonzero byte must be 0x01, and everything after it is
        // the salt, so any salt length is accepted.
        int i = 0;
        while (i < dbLen - 1 && db[i] == 0)
            i++;
        if (db[i] != 1)
            return false;
        int saltLen = dbLen - i - 1;
        // M' is eight zero bytes, the message hash and the salt; the array starts zeroed, so only
        // the last two parts are copied.
        byte[] mPrime = new byte[8 + hLen + saltLen];
        ByteUtils.copy(hash, 0, mPrime, 8, hLen);
        ByteUtils.copy(db, i + 1, mPrime, 8 + hLen, saltLen);
        // Constant-time compare of the embedded hash with the hash of M'.
        return MessageDigest.isEqual(h, Digest.digest(name, mPrime));
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            // We don't care about this
        }
    }

    ////////////////////////////////////
    //
    // Methods inherited from SignatureSpi
    //
    ////////////////////////////////////
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Only validation happens here; signing and verification read nothing from the spec, and
        // PSS verification takes the salt length from the recovered block.
        try {
            // Only the PSS and MGF1 names with a SHA-1 or SHA-2 hash accept parameters. This is
            // decided from the padding and hash of the requested name, which stay the same under
            // SC or BC where the suffix was stripped.
            boolean signAlgorithmParamsForceCheck = (this._paddingType == PKCS1_V21_PAD && this._hashAlgo >= SHA1_ALGO && this._hashAlgo <= SHA512_ALGO);
            if (!signAlgorithmParamsForceCheck) {
                throw new InvalidAlgorithmParameterException("Current mechanism has no algorithm parameters.");
            }
            if (!(params instanceof PSSParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Parameters must be a PSSParameterSpec.");
            }
            PSSParameterSpec pssParams = (PSSParameterSpec) params;
            if (pssParams.getSaltLength() == 0) {
                throw new InvalidAlgorithmParameterException("Unsupported salt lentgh (Value must be different than 0).");
            }
            // Only the 0xBC trailer is accepted
            if (pssParams.getTrailerField() != 188) {
                throw new InvalidAlgorithmParameterException("Unsupported trailer value.");
            }
        } catch (InvalidAlgorithmParameterException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // String-keyed parameters are always refused, after recovery.
        GPKICryptoSession.recover();
        throw new InvalidParameterException("Not implemented. Replaced by engineSetParameter(AlgorithmParameterSpec)");
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        try {
            // Compares the provider Signature's algorithm name, which for SC or BC no longer
            // carries the andMGF1 suffix; all other cases return null.
            boolean signAlgorithmParamsForceCheck = (this._sign.getAlgorithm().equals("SHA1withRSAandMGF1") || this._sign.getAlgorithm().equals("SHA256withRSAandMGF1"));

            if (signAlgorithmParamsForceCheck) {
                throw new UnsupportedOperationException("Operation not supported with the current mechanism.");
            }
            return null;
        } catch (UnsupportedOperationException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // String-keyed parameter lookup is always refused, after recovery.
        GPKICryptoSession.recover();
        throw new InvalidParameterException("Not implemented. Replaced by AlgorithmParameters engineGetParameter()");
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        try {
            // Starting a new operation drops any data gathered before.
            this._data = new byte[0];
            this._isVerify = false;

            // The key is cast to this package's card key classes; another key type raises
            // ClassCastException, which is passed on after recovery.
            if (this._isEcc)
                this._ecKey = (GPKIECKey) key;
            else {
                this._rsaKey = (GPKIRSAKey) key;
                // The RSA case also initialises the provider Signature, though signing itself goes
                // to the card in engineSign.
                this._sign.initSign(key);
            }
        } catch (InvalidKeyException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        // Keeps the public key and prepares exactly one verify path: the raw cipher if present,
        // otherwise the provider Signature.
        try {
            this._data = new byte[0];
            this._isVerify = true;
            this._pubKey = key;

            // Raw RSA "encryption" with the public key recovers the padded block from a signature,
            // which matchesEncoding then checks.
            if (this._cipher != null)
                this._cipher.init(Cipher.ENCRYPT_MODE, key);
            else
                this._sign.initVerify(key);
        } catch (InvalidKeyException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // Signs into a 1024-byte scratch buffer and returns a copy trimmed to the length
            // engineSign reports.
            byte[] sigByte = new byte[1024];
            int readed = this.engineSign(sigByte, 0, 1024);
            byte[] sig = new byte[readed];

            ByteUtils.copy(sigByte, 0, sig, 0, readed);
            return sig;
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
        try {
            // algo is the code sent to the card; it can differ from _hashAlgo when the digest type
            // is inferred from pre-hashed input.
            byte algo = this._hashAlgo;
            byte[] inData;

            // Known hash codes are hashed locally, so the card always receives a digest, not the
            // message.
            if (this._hashAlgo == MD5_ALGO)
                inData = Digest.digest("MD5", this._data);
            else if (this._hashAlgo == SHA1_ALGO)
                inData = Digest.digest("SHA-1", this._data);
            else if (this._hashAlgo == SHA256_ALGO)
                inData = Digest.digest("SHA-256", this._data);
            else if (this._hashAlgo == SHA384_ALGO)
                inData = Digest.digest("SHA-384", this._data);
            else if (this._hashAlgo == SHA512_ALGO)
                inData = Digest.digest("SHA-512", this._data);
            else
                inData = this._data;

            // Try to see to find digiestAlgo if algo is unknown..
            if (this._hashAlgo == 0) {
                // A bare digest is sent unchanged with the matching code; an input of prefix plus
                // digest, e.g. 19 + 32 = 51 bytes starting with sha256Prefix, is cut down to the
                // 32-byte digest. Any other length is sent as is with code 0.
                if (this._data.length == 16)
                    algo = MD5_ALGO;
                else if (this._data.length == 20)
                    algo = SHA1_ALGO;
                else if (this._data.length == 32)
                    algo = SHA256_ALGO;
                else if (this._data.length == 48)
                    algo = SHA384_ALGO;
                else if (this._data.length == 64)
                    algo = SHA512_ALGO;
                else if (this._data.length == (16 + md5Prefix.length) && ByteUtils.regionEquals(this._data, 0, md5Prefix, 0, md5Prefix.length)) {
                    algo = MD5_ALGO;
                    inData = new byte[16];
                    ByteUtils.copy(this._data, md5Prefix.length, inData, 0, 16);
                } else if (this._data.length == (20 + sha1Prefix.length) && ByteUtils.regionEquals(this._data, 0, sha1Prefix, 0, sha1Prefix.length)) {
                    algo = SHA1_ALGO;
                    inData = new byte[20];
                    ByteUtils.copy(this._data, sha1Prefix.length, inData, 0, 20);
                } else if (this._data.length == (32 + sha256Prefix.length) && ByteUtils.regionEquals(this._data, 0, sha256Prefix, 0, sha256Prefix.length)) {
                    algo = SHA256_ALGO;
                    inData = new byte[32];
                    ByteUtils.copy(this._data, sha256Prefix.length, inData, 0, 32);
                } else if (this._data.length == (48 + sha384Prefix.length) && ByteUtils.regionEquals(this._data, 0, sha384Prefix, 0, sha384Prefix.length)) {
                    algo = SHA384_ALGO;
                    inData = new byte[48];
                    ByteUtils.copy(this._data, sha384Prefix.length, inData, 0, 48);
                } else if (this._data.length == (64 + sha512Prefix.length) && ByteUtils.regionEquals(this._data, 0, sha512Prefix, 0, sha512Prefix.length)) {
                    algo = SHA512_ALGO;
                    inData = new byte[64];
                    ByteUtils.copy(this._data, sha512Prefix.length, inData, 0, 64);
                }
            }

            byte[] sigData;
            int errorCode;
            byte keyId;
            int keyRef;

            try {
                if (!this._isEcc) {
                    // RSA handles from 250 map to keyRef 2 with keyId handle - 250, e.g. 252 gives
                    // keyId 2; from 150 they give keyRef 1 with keyId handle - 150; below 150 both
                    // are 0 and 1.
                    if (this._rsaKey.getKeyHandle() >= 250) {
                        keyId = (byte) (this._rsaKey.getKeyHandle() - 250);
                        keyRef = 2;
                    } else {
                        if (this._rsaKey.getKeyHandle() >= 150)
                            keyId = (byte) (this._rsaKey.getKeyHandle() - 150);
                        else
                            keyId = 0;
                        keyRef = 1;
                    }
                } else {
                    // EC handles fall in bands of 100 from 350 upward, each band giving keyRef 3
                    // to 8 and keyId handle minus the band base, e.g. 455 gives keyRef 4 and keyId
                    // 5; below 350 they give keyId 0 and keyRef 1.
                    if (this._ecKey.getKeyHandle() >= 850) {
                        keyId = (byte) (this._ecKey.getKeyHandle() - 850);
                        keyRef = 8;
                    } else if (this._ecKey.getKeyHandle() >= 750) {
                        keyId = (byte) (this._ecKey.getKeyHandle() - 750);
                        keyRef = 7;
                    } else if (this._ecKey.getKeyHandle() >= 650) {
                        keyId = (byte) (this._ecKey.getKeyHandle() - 650);
                        keyRef = 6;
                    } else if (this._ecKey.getKeyHandle() >= 550) {
                        keyId = (byte) (this._ecKey.getKeyHandle() - 550);
                        keyRef = 5;
                    } else if (this._ecKey.getKeyHandle() >= 450) {
                        keyId = (byte) (this._ecKey.getKeyHandle() - 450);
                        keyRef = 4;
                    } else if (this._ecKey.getKeyHandle() >= 350) {
                        keyId = (byte) (this._ecKey.getKeyHandle() - 350);
                        keyRef = 3;
                    } else {
                        keyId = 0;
                        keyRef = 1;
                    }
                }
                // The card result and its error code are read back to back from the same PKI
                // service; any exception here is rethrown as a RuntimeException carrying only its
                // text.
                sigData = GPKICryptoSession.getPkiService().PKI_PrivateKeySign(GPKICryptoSession.getHandle(), keyId, (byte) keyRef, this._paddingType, algo, inData);
                errorCode = GPKICryptoSession.getPkiService().PKI_GetLastError();
            } catch (Exception e) {
                // Encapsulate Exception with RuntimeException
                throw new RuntimeException(e.toString());
            }

            // Error code 10 becomes a SignatureException; any other nonzero code becomes a
            // RuntimeException with the code in hex.
            if (errorCode == 10)
                throw new SignatureException("Algorithm is not supported.");
            else if (errorCode != 0)
                throw new RuntimeException("Engine error " + Integer.toHexString(errorCode));

            // RSA signatures are copied as returned; the len argument is not checked against this
            // length.
            int length = sigData.length;

            if (!this._isEcc)
                ByteUtils.copy(sigData, 0, outbuf, offset, length);
            else {
                // Each of r and s fills a fixed field sized from the key: 32 bytes for 256, 48 for
                // 384, 66 for 521 and above, and 32 for any other size.
                int frameLen = 32;

                if (this._ecKey.keySize != 256) {
                    if (this._ecKey.keySize == 384)
                        frameLen = 48;
                    else if (this._ecKey.keySize >= 521)
                        frameLen = 66;
                }

                // convert sigData from r || s to DER SEQUENCE { INTEGER r, INTEGER s }
                outbuf[offset + 0] = (byte) 0x30;
                // pos is the next write index relative to offset, and seqLenPos is where the
                // sequence length byte sits; 521-bit keys need the long form 0x81 because their
                // sequence can exceed 127 bytes.
                int pos;
                int seqLenPos;
                if (this._ecKey.keySize >= 521) {
                    // long form length: 0x81 followed by one length byte
                    outbuf[offset + 1] = (byte) 0x81;
                    pos = 2;
                    seqLenPos = 2;
                } else {
                    pos = 1;
                    seqLenPos = 1;
                }
                // This sequence length assumes no padding bytes and leaves out skipped leading
                // zeros. Each added 0x00 below increments it.
                int rSkip = leadingZeros(sigData, 0, frameLen);
                int sSkip = leadingZeros(sigData, frameLen, frameLen);
                outbuf[offset + pos] = (byte) (frameLen * 2 + 4 - rSkip - sSkip);
                pos++;
                // 1 x byte tag
                outbuf[offset + pos] = (byte) 0x02;
                pos++;
                // 1 x byte size of frame
                int rLenIndex = offset + pos;
                byte frameLenByte = (byte) frameLen;
                // INTEGER length of r is its field minus skipped zeros; a 0x00 pad then adds one
                // to both this byte and the sequence length.
                outbuf[rLenIndex] = (byte) (frameLen - rSkip);
                pos++;
                // a first byte >= 0x80 needs a leading 0x00 to stay a positive INTEGER
                if (ByteUtils.toUnsigned(sigData[rSkip]) >= 0x80) {
                    outbuf[offset + pos] = (byte) 0x00;
                    pos++;
                    outbuf[rLenIndex]++;
                    outbuf[offset + seqLenPos]++;
                }
                // Copies r without its skipped leading zeros; pos then moves past it to the tag of
                // s.
                ByteUtils.copy(sigData, rSkip, outbuf, offset + pos, frameLen - rSkip);
                pos = pos + frameLen - rSkip;

                // 1 x byte tag
                outbuf[offset + pos] = (byte) 0x02;
                pos++;
                // 1 x byte size of frame
                int sLenIndex = offset + pos;
                outbuf[sLenIndex] = (byte) (frameLenByte - sSkip);
                pos++;
                // Same sign padding test for s, reading the first kept byte of the second field.
                if (ByteUtils.toUnsigned(sigData[frameLen + sSkip]) >= 0x80) {
                    outbuf[offset + pos] = (byte) 0x00;
                    pos++;
                    outbuf[sLenIndex]++;
                    outbuf[offset + seqLenPos]++;
                }
                ByteUtils.copy(sigData, frameLen + sSkip, outbuf, offset + pos, frameLen - sSkip);
                // The returned length counts all DER bytes written from offset, tag and length
                // bytes included.
                length = pos + frameLen - sSkip;
            }
            return length;
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] originalByteSignature) throws SignatureException {
        try {
            // Checks the whole array; a null signature throws NullPointerException, which is
            // passed on after recovery.
            return this.engineVerify(originalByteSignature, 0, originalByteSignature.length);
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean engineVerify(byte[] originalByteSignature, int offset, int length) throws SignatureException {
        try {
            // With the raw cipher, decryption and encoding errors, including a wrong signature
            // length, are turned into false instead of being thrown.
            if (this._cipher != null) {
                try {
                    byte[] sigBytes = this._cipher.doFinal(originalByteSignature, offset, length);

                    return matchesEncoding(sigBytes);
                } catch (Exception e) {
                    // any failure means the signature does not match
                    return false;
                }
            }
            // Otherwise the provider Signature decides; it received the message through the update
            // methods while verifying.
            return this._sign.verify(originalByteSignature, offset, length);
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        try {
            // Grows _data by one byte per call, copying the old contents each time, so cost grows
            // with message length.
            byte[] old = new byte[this._data.length];

            ByteUtils.copy(this._data, 0, old, 0, old.length);
            this._data = new byte[old.length + 1];
            ByteUtils.copy(old, 0, this._data, 0, old.length);
            this._data[old.length] = b;
            if (this._cipher == null && this._isVerify) // verification goes through the provider's Signature
                this._sign.update(b);
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) throws SignatureException {
        try {
            // Appends input[offset, offset + length) to _data, which engineSign and
            // matchesEncoding later read as the full message.
            byte[] old = new byte[this._data.length];

            ByteUtils.copy(this._data, 0, old, 0, old.length);
            this._data = new byte[old.length + length];
            ByteUtils.copy(old, 0, this._data, 0, old.length);
            ByteUtils.copy(input, offset, this._data, old.length, length);
            if (this._cipher == null && this._isVerify) // verification goes through the provider's Signature
                this._sign.update(input, offset, length);
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    protected void engineUpdate(byte[] input) throws SignatureException {
        try {
            // With a raw cipher set, this overload leaves _data unchanged; the three-argument
            // overload still appends.
            if (this._cipher == null)
                this.engineUpdate(input, 0, input.length);
        } catch (SignatureException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }


    ////////////////////////////////////
    //
    // Supported signature algorithms
    //
    ////////////////////////////////////

    public static class MD5withRSA extends GPKISignature {
        /**
         * Each nested class below binds one algorithm name to the shared constructor, which sets
         * hash, padding, key type and verify path from that name.
         */
        public MD5withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("MD5withRSA");
        }
    }

    public static class SHA1withRSA extends GPKISignature {
        public SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA1withRSA");
        }
    }

    public static class SHA256withRSA extends GPKISignature {
        public SHA256withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA256withRSA");
        }
    }

    public static class SHA384withRSA extends GPKISignature {
        public SHA384withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA384withRSA");
        }
    }

    public static class SHA512withRSA extends GPKISignature {
        public SHA512withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA512withRSA");
        }
    }

    /**
     * NONEwithRSA leaves the hash code 0, so engineSign sends the caller's data as the digest and
     * infers its type from length or prefix.
     */
    public static class NONEwithRSA extends GPKISignature {
        public NONEwithRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("NONEwithRSA");
        }
    }

    /**
     * Plain "RSA" behaves like NONEwithRSA: no local hashing and a raw cipher for verification.
     */
    public static class RSA extends GPKISignature {
        public RSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("RSA");
        }
    }

    /**
     * Under SC or BC this reduces to the RSA case with V21 padding, so PSS verification infers the
     * hash from the length of the pre-hashed data.
     */
    public static class RSA_PSS extends GPKISignature {
        public RSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("RSA/PSS");
        }
    }

    public static class NONEwithRSA_PSS extends GPKISignature {
        public NONEwithRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("NONEwithRSA/PSS");
        }
    }

    public static class SHA1withRSA_PSS extends GPKISignature {
        public SHA1withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA1withRSA/PSS");
        }
    }

    public static class SHA256withRSA_PSS extends GPKISignature {
        public SHA256withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA256withRSA/PSS");
        }
    }

    public static class SHA384withRSA_PSS extends GPKISignature {
        public SHA384withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA384withRSA/PSS");
        }
    }

    public static class SHA512withRSA_PSS extends GPKISignature {
        public SHA512withRSA_PSS() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA512withRSA/PSS");
        }
    }

    /**
     * EC variants set _isEcc, so signing uses the EC key bands and returns a DER sequence of r and
     * s.
     */
    public static class SHA1withECDSA extends GPKISignature {
        public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA1withECDSA");
        }
    }

    public static class SHA256withECDSA extends GPKISignature {
        public SHA256withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA256withECDSA");
        }

    }

    public static class SHA384withECDSA extends GPKISignature {
        public SHA384withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA384withECDSA");
        }

    }

    public static class SHA512withECDSA extends GPKISignature {
        public SHA512withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA512withECDSA");
        }
    }

}
