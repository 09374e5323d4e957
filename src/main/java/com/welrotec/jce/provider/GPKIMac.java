/*
 * Implements MacSpi by handing every call to a javax.crypto.Mac obtained from the provider whose
 * name ProviderManager.getProviderName() returns. Each nested class fixes one HMAC algorithm name
 * for the shared constructor. Every engine method forwards to the same wrapped Mac, so init,
 * update, doFinal and reset follow the normal Mac order and share its state. On failure each
 * method first calls GPKICryptoSession.recover() and then rethrows, wrapping in RuntimeException
 * any checked exception the method does not declare.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

public abstract class GPKIMac extends MacSpi {
    /**
     * Set once in the constructor, and Mac.getInstance throws rather than returning null, so a
     * constructed instance has a non-null delegate.
     */
    protected Mac mac;

    /**
     * Logs the construction under the tag IDGo800_JCE_MAC, then asks the named provider for
     * paramString. NoSuchAlgorithmException passes through unchanged after recover().
     * NoSuchProviderException, though declared, is caught by the last branch and reaches the
     * caller wrapped in a RuntimeException.
     */
    protected GPKIMac(String paramString)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        this.mac = null;
        GPKICryptoSession.mLog.i(
                "IDGo800_JCE_MAC", "Constructor");
        try {
            this.mac = Mac.getInstance(paramString, ProviderManager.getProviderName());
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
     * Only calls Object's finalize and discards anything it throws; it releases nothing itself.
     */
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable localThrowable) {
        }
    }

    /**
     * Mac.doFinal also resets the delegate so it can be reused with the same key. Calling it
     * before engineInit throws IllegalStateException, which takes the RuntimeException branch.
     */
    protected byte[] engineDoFinal() {
        try {
            return this.mac.doFinal();
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * The length comes from the wrapped algorithm, for example 32 bytes for HmacSHA256.
     */
    protected int engineGetMacLength() {
        try {
            return this.mac.getMacLength();
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * The key and parameters go straight to the delegate, so the key must be one the provider's
     * Mac accepts. Both declared exceptions keep their type after recover().
     */
    protected void engineInit(Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            this.mac.init(paramKey, paramAlgorithmParameterSpec);
        } catch (InvalidKeyException localInvalidKeyException) {
            GPKICryptoSession.recover();
            throw localInvalidKeyException;
        } catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
            GPKICryptoSession.recover();
            throw localInvalidAlgorithmParameterException;
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Clears data already fed in while keeping the key set by engineInit.
     */
    protected void engineReset() {
        try {
            this.mac.reset();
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
            this.mac.update(paramByte);
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Processes paramInt2 bytes starting at offset paramInt1. Bounds errors raised by the delegate
     * come through as runtime exceptions.
     */
    protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        try {
            this.mac.update(paramArrayOfByte, paramInt1, paramInt2);
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * The delegate consumes the buffer's remaining bytes, which moves the buffer's position to its
     * limit.
     */
    protected void engineUpdate(ByteBuffer paramByteBuffer) {
        try {
            this.mac.update(paramByteBuffer);
        } catch (RuntimeException localRuntimeException) {
            GPKICryptoSession.recover();
            throw localRuntimeException;
        } catch (Exception localException) {
            GPKICryptoSession.recover();
            throw new RuntimeException(localException);
        }
    }

    /**
     * Each nested class supplies only the algorithm name passed to the shared constructor.
     */
    public static class HmacSHA512
            extends GPKIMac {
        public HmacSHA512()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA512");
        }
    }

    public static class HmacSHA384
            extends GPKIMac {
        public HmacSHA384()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA384");
        }
    }

    public static class HmacSHA256
            extends GPKIMac {
        public HmacSHA256()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA256");
        }
    }

    public static class HmacSHA1
            extends GPKIMac {
        public HmacSHA1()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA1");
        }
    }

    public static class HmacMD5
            extends GPKIMac {
        public HmacMD5()
                throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacMD5");
        }
    }
}
