/*
 * Supplies random bytes to the JCE by requesting a block from GPKICryptoSession's PKI service
 * through PKI_PrivateKeyDecrypt, passing the session handle and the requested length split into
 * high and low bytes. After each service call PKI_GetLastError is checked, and a nonzero code
 * becomes a RuntimeException carrying the code in hex. Every failure path, including serialization
 * errors, calls GPKICryptoSession.recover() before the exception leaves the class.
 */
package com.welrotec.jce.provider;

import com.welrotec.idgo800.internal.codec.ByteUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandomSpi;

public class GPKISecureRandom extends SecureRandomSpi implements Serializable {
    private static final long serialVersionUID = 6851730254689547888L;

    public GPKISecureRandom() {
        GPKICryptoSession.mLog.i("IDGo800_JCE_SRANDOM", "Constructor");
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        try {
            if(numBytes < 0) {
                throw new NegativeArraySizeException("numBytes should be >= 0!");
            }
            // The count is sent as two bytes, high then low: for 300, (byte)(300 >> 8) is 0x01 and
            // (byte)300 is 0x2C.
            byte[] returned = GPKICryptoSession.getPkiService().PKI_PrivateKeyDecrypt(GPKICryptoSession.getHandle(), (byte) 0x00, (byte) 0xff, (byte) (numBytes >> 8), (byte) numBytes, null);
            // The service reports failure through a separate last-error query rather than through
            // the returned array, so the array is only returned once this query yields 0.
            int ret = GPKICryptoSession.getPkiService().PKI_GetLastError();
            if (ret != 0) {
                throw new RuntimeException("Engine error " + Integer.toHexString(ret));
            }
            return returned;
        } catch (NegativeArraySizeException e) {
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
     * Only rejects a null seed, after running recover(); a non-null seed is neither stored nor
     * forwarded, so it has no effect on later output.
     */
    @Override
    protected void engineSetSeed(byte[] seed) {
        if(seed == null) {
            GPKICryptoSession.recover();
            throw new NullPointerException("seed parameter is null!");
        }
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        try {
            if(bytes == null) {
                throw new NullPointerException("bytes parameter is null!");
            }
            // Same request as engineGenerateSeed, sized by the caller's array, whose first
            // bytes.length positions are then overwritten with the returned bytes.
            byte[] returned = GPKICryptoSession.getPkiService().PKI_PrivateKeyDecrypt(GPKICryptoSession.getHandle(), (byte) 0x00, (byte) 0xff, (byte) (bytes.length >> 8), (byte) bytes.length, null);
            int ret = GPKICryptoSession.getPkiService().PKI_GetLastError();
            if (ret != 0) {
                throw new RuntimeException("Engine error " + Integer.toHexString(ret));
            }
            ByteUtils.arrayCopy(returned, 0, bytes, 0, bytes.length);
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * The class declares no instance fields, so default serialization writes no state of its own;
     * a failure still triggers recover() before it propagates.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            out.defaultWriteObject();
        } catch (IOException e) {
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

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            in.defaultReadObject();
        } catch (IOException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (ClassNotFoundException e) {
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
}
