/*
 * Wraps an X509KeyManager so that alias choice and alias listing go to the delegate with a log
 * line, while certificate chains and private keys are read straight from the given KeyStore.
 * Private keys are passed through GPKIProvider.wrapPrivateKey before being returned, falling back
 * to the key as fetched when wrapping fails.
 */
package com.welrotec.jce.provider;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

public class GPKIX509KeyManager implements KeyManager, X509KeyManager {
    KeyStore keyStore;
    X509KeyManager delegate;

    /**
     * Aliases picked by the delegate are looked up in keyStore for chains and keys, so both must
     * cover the same aliases.
     */
    GPKIX509KeyManager(KeyStore keyStore, X509KeyManager keyManager) {
        GPKICryptoSession.mLog.i("", "Constructor");
        this.keyStore = keyStore;
        this.delegate = keyManager;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        GPKICryptoSession.mLog.i("", "chooseClientAlias()");
        return delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        GPKICryptoSession.mLog.i("", "chooseServerAlias()");
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        GPKICryptoSession.mLog.i("", "getCertificateChain()");
        try {
            java.security.cert.Certificate[] certChain = this.keyStore.getCertificateChain(alias);
            // A KeyStoreException gives null, and a null chain from the store is also returned as
            // null.
            return (X509Certificate[]) certChain;
        }
        catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        GPKICryptoSession.mLog.i("", "getClientAliases()");
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        GPKICryptoSession.mLog.i("", "getPrivateKey()");
        PrivateKey key = null;
        try {
            // The key is fetched with a null password; if that throws, key stays null and null is
            // returned, and if only wrapping throws, the fetched key is returned unwrapped.
            key = (PrivateKey) this.keyStore.getKey(alias, null);
            return (PrivateKey) GPKIProvider.wrapPrivateKey(this.keyStore, alias, key);
        }
        catch (Exception e) {
            GPKICryptoSession.mLog.e("", "Wrap key exception: " + e.toString());
        }
        // Return the unwrapped key
        return key;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        GPKICryptoSession.mLog.i("", "getServerAliases()");
        return delegate.getServerAliases(keyType, issuers);
    }
}
