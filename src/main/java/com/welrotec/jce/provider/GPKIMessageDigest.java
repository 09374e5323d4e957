/*
 * Implements MessageDigestSpi by forwarding each call to a java.security.MessageDigest taken from
 * the provider named by ProviderManager.getProviderName(). The nested classes fix the digest
 * algorithm, from MD5 to SHA-512, in their constructors. Update, digest and reset all act on the
 * one wrapped digest, so its state carries across calls until digest or reset. Before any
 * exception leaves, GPKICryptoSession.recover() runs, and checked exceptions that the method does
 * not declare are wrapped in RuntimeException.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public abstract class GPKIMessageDigest extends MessageDigestSpi {
    /**
     * Never null once the constructor returns, since MessageDigest.getInstance throws rather than
     * returning null.
     */
    private MessageDigest digest;

    /**
     * Logged under IDGo800_JCE_DIGEST. A NoSuchProviderException, though declared, is caught by
     * the general branch and reaches the caller wrapped in RuntimeException.
     */
    protected GPKIMessageDigest(String paramString)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        this.digest = null;
        GPKICryptoSession.mLog.i(
                "IDGo800_JCE_DIGEST", "Constructor");
        try {
            this.digest = MessageDigest.getInstance(paramString, ProviderManager.getProviderName());
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            GPKICryptoSession.recover();
            throw localNoSuchAlgorithmException;
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * MessageDigest.digest() resets the delegate afterwards, so the next update starts a new hash.
     */
    protected byte[] engineDigest() {
        try {
            return this.digest.digest();
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Writes the hash into paramArrayOfByte at offset paramInt1 and returns its length. A
     * paramInt2 smaller than the digest length raises DigestException, which is rethrown unchanged
     * after recover().
     */
    protected int engineDigest(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
            throws DigestException {
        try {
            return this.digest.digest(paramArrayOfByte, paramInt1, paramInt2);
        } catch (DigestException localDigestException) {
            GPKICryptoSession.recover();
            throw localDigestException;
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Gives, for example, 32 for SHA-256 and 20 for SHA-1.
     */
    protected int engineGetDigestLength() {
        try {
            return this.digest.getDigestLength();
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Discards the data hashed so far so the delegate can start a new hash.
     */
    protected void engineReset() {
        try {
            this.digest.reset();
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    protected void engineUpdate(byte paramByte) {
        try {
            this.digest.update(paramByte);
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Adds paramInt2 bytes from offset paramInt1 to the running hash without finishing it.
     */
    protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        try {
            this.digest.update(paramArrayOfByte, paramInt1, paramInt2);
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Each nested class passes one algorithm name, in the standard JCA spelling, to the shared
     * constructor.
     */
    public static class SHA512
            extends GPKIMessageDigest {
        public SHA512()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA-512");
        }
    }

    public static class SHA384
            extends GPKIMessageDigest {
        public SHA384()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA-384");
        }
    }

    public static class SHA256
            extends GPKIMessageDigest {
        public SHA256()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA-256");
        }
    }

    public static class SHA1
            extends GPKIMessageDigest {
        public SHA1()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("SHA-1");
        }
    }

    public static class MD5
            extends GPKIMessageDigest {
        public MD5()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("MD5");
        }
    }
}
