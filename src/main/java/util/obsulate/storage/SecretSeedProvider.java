package util.obsulate.storage;

import com.welrotec.securestorage.sdk.SecureStorageManager;
import com.welrotec.securestorage.sdk.provider.SecureSecretSeedManager;

public final class SecretSeedProvider implements SecureSecretSeedManager {
    private static SecretSeedProvider instance = null;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
     */
    public static synchronized SecretSeedProvider getInstance() {
        if (instance == null) {
            instance = new SecretSeedProvider();
        }
        return instance;
    }

    /**
     * Delivers the secret seed to the SDK: the bytes of the
     * application's package name.
     */
    @Override
    public final byte[] getSecureSecretSeedData() {
        // The seed changes whenever the package name changes, and it uses the default charset.
        return SecureStorageManager.getInstance().getAndroidContext().getPackageName().getBytes();
    }
}
