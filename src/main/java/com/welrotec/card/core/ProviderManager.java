package com.welrotec.card.core;

import android.os.Build;
import android.security.KeyChain;
import android.security.keystore.KeyInfo;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Provider manager for key generation and use between JavaBC and Android KeyStore
 */
public final class ProviderManager {

    /**
     * TAG for logging
     */
    private static final LogTag logger = new LogTag("CoreProvider");

    /**
     * The current provider
     */
    private static Provider provider = null;

    /**
     * Add a Java provider
     *
     * @param newProvider
     */
    public static void addProvider(final Provider newProvider) {
        try {
            // Removes only the provider this class installed earlier, so the new one replaces it
            // rather than being added alongside.
            if (null != newProvider) {
                removeProvider();
            }
            if (null != newProvider) {
                // The supplied provider is registered but not stored, so removeProvider will not
                // remove it later.
                Security.addProvider(newProvider);
            }
            if (null == provider) {
                // Only installs BouncyCastle when no provider is tracked; after a replacement
                // provider was added, provider is null, so BouncyCastle is also added.
                Security.addProvider((provider = new BouncyCastleProvider()));
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    public static void removeProvider() {
        try {
            if (null != provider) {
                Security.removeProvider(provider.getName());
            }
        } catch (Exception ex) {
            // ignored
        }
        // Cleared even when removal threw, so a failed removal leaves the provider registered but
        // untracked.
        provider = null;
    } // removeProvider

    /**
     * Returns the current provider name.
     *
     * @return the name of the installed provider, or "BC" if none is installed.
     */
    public static String getProviderName() {
        // "BC" is returned when nothing is tracked, matching the default provider name.
        return (null != provider) ? provider.getName() : "BC";
    }

    /**
     * Returns the Key Store name
     *
     * @return
     */
    public static String getKeyStoreName() {
        // Uses the Android KeyStore only on API 18+ and when RSA keys are hardware bound;
        // otherwise falls back to BouncyCastle.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && KeyChain.isBoundKeyAlgorithm("RSA")
                ? "AndroidKeyStore" : getProviderName();
    }

    /**
     * Returns the Key provider name
     *
     * @return
     */
    public static String getKeyProviderName() {
        boolean canUseAndroidKeyStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && KeyChain.isBoundKeyAlgorithm("RSA");

        String providerName;

        if (canUseAndroidKeyStore) {
            // API 23+ and older releases expose different provider names for keys from the Android
            // KeyStore.
            providerName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "AndroidKeyStoreBCWorkaround"
                    : "AndroidOpenSSL";
        } else {
            providerName = getProviderName();
        }
        return providerName;
    }

    /**
     * Log Android Keystore keys
     */
    public static void logKeyStoreKeys() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && KeyChain.isBoundKeyAlgorithm("RSA")) {
            try {
                final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                // Get the list of the available aliases

                ks.load(null, null);
                final Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    // A null password suits Android KeyStore entries; a non-private-key entry
                    // makes the cast fail and ends the whole loop in the catch.
                    final PrivateKey key = (PrivateKey) ks.getKey(aliases.nextElement(), null);
                    // These results are discarded, so the method only exercises key access and
                    // produces no output.
                    key.toString();
                    key.getEncoded();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // KeyInfo is only available from API 23, hence the nested version check.
                        final KeyFactory keyFactory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                        final KeyInfo keyInfo = keyFactory.getKeySpec(key, KeyInfo.class);

                        keyInfo.isInsideSecureHardware();
                    }
                } // while
            } catch (Exception ex) {
                // Any failure stops enumeration silently; remaining aliases are skipped.
                ex.toString();
            }
        }
    }

    /**
     * @return The default JCE provider
     */
    public static String getDefaultProviderName() {
        return getProviderName();
    }

}
// EOF
