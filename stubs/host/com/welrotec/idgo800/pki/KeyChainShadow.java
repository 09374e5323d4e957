package com.welrotec.idgo800.pki;

import android.security.KeyChain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's key chain under Robolectric, which has no Android KeyStore: the
 * host is a device without hardware-bound RSA keys, so the software card keeps its keys in its
 * PIN-protected storage.
 */
@Implements(KeyChain.class)
public class KeyChainShadow {
	@Implementation
	protected static boolean isBoundKeyAlgorithm(String algorithm) {
		// Gives a fixed false for every algorithm, whereas Android's KeyChain answers per
		// algorithm from the device's keystore.
		return false;
	}
}
