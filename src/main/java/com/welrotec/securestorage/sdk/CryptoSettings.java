/*
 * Settings passed to open calls; createBuilder returns a StorageSettings.SettingsBuilder for the
 * given dbName, whose build produces the settings.
 */
package com.welrotec.securestorage.sdk;

import util.obsulate.keystore.StorageSettings;

public abstract class CryptoSettings {

	public static Builder createBuilder(byte[] dbName) {
		return new StorageSettings.SettingsBuilder(dbName);
	}

	public interface Builder {

		public Builder withKeyProtectionLevel(KeyProtectionLevel protectionLevel);

		public Builder withExtra(String name, Object data);

		public CryptoSettings build();
	}
}
