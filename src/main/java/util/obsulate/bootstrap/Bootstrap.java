/*
 * Registers the Spongy Castle JCE provider with the Java security framework.
 */
package util.obsulate.bootstrap;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * One-time set-up of the storage library: the JCE provider its key store files need.
 */
public final class Bootstrap {

    public static void init() {
        // The name check makes repeated calls harmless, so the provider is added only once.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
