/*
 * Gives the provider DES and triple-DES secret key factories that do no work of their own. The
 * constructor obtains a SecretKeyFactory for the algorithm from the provider that ProviderManager
 * names. Each engine method hands its arguments to that factory unchanged and returns its result.
 * No card call is made anywhere here.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Secret key factory SPI that delegates every call to a SecretKeyFactory from the provider named
 * by ProviderManager; each failure first calls GPKICryptoSession.recover() and is then rethrown.
 */
public class GPKISecretKeyFactory extends SecretKeyFactorySpi {
    /**
     * Set once by the constructor. When getInstance fails the constructor throws, so a built
     * object always holds a factory.
     */
    protected SecretKeyFactory skf = null;

    protected GPKISecretKeyFactory(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException {
        GPKICryptoSession.mLog.i("IDGo800_JCE_SKF", "Constructor");
        try {
            skf = SecretKeyFactory.getInstance(algorithm, ProviderManager.getProviderName());
        } catch (NoSuchAlgorithmException | NoSuchProviderException | RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        }
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            // The returned key is the delegate's own SecretKey object, not a card key.
            return skf.generateSecret(keySpec);
        } catch (InvalidKeySpecException | RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, @SuppressWarnings("rawtypes") Class keySpec) throws InvalidKeySpecException {
        try {
            return skf.getKeySpec(key, keySpec);
        } catch (InvalidKeySpecException | RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        }
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        try {
            return skf.translateKey(key);
        } catch (InvalidKeyException | RuntimeException e) {
            GPKICryptoSession.recover();
            throw e;
        }
    }

    /**
     * Names the algorithm DESede for the delegate, and DES below does the same with DES.
     */
    public static class DESede extends GPKISecretKeyFactory {
        public DESede() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("DESede");
        }
    }

    public static class DES extends GPKISecretKeyFactory {
        public DES() throws NoSuchAlgorithmException, NoSuchProviderException {
            super("DES");
        }
    }
}
