/*
 * Exposes secret-key generation for HMAC, DES, DESede and AES as a JCE KeyGeneratorSpi by
 * forwarding every call to a KeyGenerator obtained from the provider whose name ProviderManager
 * returns. Each nested class only fixes the algorithm string passed to the shared constructor, so
 * the JCE framework can create them with no arguments. Every forwarded call follows one pattern:
 * on any exception GPKICryptoSession.recover() runs first. After that, an unchecked exception or
 * one of the declared checked type is rethrown unchanged, and any other exception is wrapped in a
 * RuntimeException.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class GPKISecretKeyGenerator extends KeyGeneratorSpi {
    /**
     * Delegate generator, assigned once in the constructor; after a successful construction it is
     * non-null for every engine call.
     */
    protected KeyGenerator kg = null;

    protected GPKISecretKeyGenerator(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        GPKICryptoSession.mLog.i("IDGo800_JCE_SKG", "Constructor");
        try {
            // The delegate is looked up when this object is built, so an unknown algorithm or
            // provider fails here rather than at key generation.
            kg = KeyGenerator.getInstance(algorithm, ProviderManager.getProviderName());
        } catch (NoSuchAlgorithmException e) {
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
     * The key comes from the delegate's state, that is, whatever the last engineInit set on it, or
     * the delegate's defaults if no engineInit ran.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        try {
            return kg.generateKey();
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the parameter spec and random source through unchanged; an
     * InvalidAlgorithmParameterException from the delegate keeps its type after recovery, so JCE
     * callers can still catch it.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec aps, SecureRandom sr) throws InvalidAlgorithmParameterException {
        try {
            kg.init(aps, sr);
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

    /**
     * Key size validation is left entirely to the delegate; an unsupported size comes back as
     * InvalidParameterException after recover() has run.
     */
    @Override
    protected void engineInit(int keysize, SecureRandom sr) throws InvalidParameterException {
        try {
            kg.init(keysize, sr);
        } catch (InvalidParameterException e) {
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
     * Initializes the delegate with only a random source, so the key size is the delegate's
     * default for the algorithm.
     */
    @Override
    protected void engineInit(SecureRandom sr) {
        try {
            kg.init(sr);
        } catch (RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        } catch (Exception e) {
            GPKICryptoSession.recover();
            throw new RuntimeException(e);
        }
    }

    /**
     * No-argument constructor for the JCE framework; the algorithm string must be a name the
     * delegate provider's KeyGenerator accepts, or construction fails.
     */
    public static class HmacSHA512 extends GPKISecretKeyGenerator {
        public HmacSHA512() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA512");
        }
    }

    public static class HmacSHA384 extends GPKISecretKeyGenerator {
        public HmacSHA384() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA384");
        }
    }

    public static class HmacSHA256 extends GPKISecretKeyGenerator {
        public HmacSHA256() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA256");
        }
    }

    public static class HmacSHA1 extends GPKISecretKeyGenerator {
        public HmacSHA1() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacSHA1");
        }
    }

    public static class HmacMD5 extends GPKISecretKeyGenerator {
        public HmacMD5() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("HmacMD5");
        }
    }

    public static class DESede extends GPKISecretKeyGenerator {
        public DESede() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("DESede");
        }
    }

    public static class DES extends GPKISecretKeyGenerator {
        public DES() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("DES");
        }
    }

    public static class AES extends GPKISecretKeyGenerator {
        public AES() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("AES");
        }
    }
}
