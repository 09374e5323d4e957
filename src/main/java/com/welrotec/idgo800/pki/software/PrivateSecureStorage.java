/*
 * Wraps one password-protected property store from the storage library. Open must succeed before
 * GetData or SetData are used. Each Open first closes whatever store the object held, so one
 * object points at one store at a time.
 */
package com.welrotec.idgo800.pki.software;

import android.content.Context;

import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageFactory;
import com.welrotec.securestorage.sdk.SecureStorageManager;

/**
 * Password-protected store named prefix + id (the PIN state or the keys of a PIN). Opening it
 * with a wrong password fails: this is the PIN check.
 */
public class PrivateSecureStorage {
	/* Item written at creation; reading it back proves the password */
	private static final String CHECK_ID = "###check";

	private PropertyStorage storage = null;

	public boolean Open(Context context, String prefix, byte id, byte[] password, boolean create) {
		Close();
		try {
			SecureStorageManager.initialize(context);
			storage = SecureStorageFactory.getPropertyStorage(SecurePropertyStorageStrength.CONFIDENTIAL, prefix + id);
			if (create) {
				// Wiping the store before opening means any password becomes the new one, and the
				// check item is written under it below.
				storage.reset();
			}
			storage.open(CryptoSettings.createBuilder(password).withKeyProtectionLevel(KeyProtectionLevel.MEDIUM).build());
			if (create) {
				storage.store(CHECK_ID.getBytes(), CHECK_ID.getBytes());
			} else if (storage.read(CHECK_ID.getBytes()) == null) {
				throw new IllegalStateException("wrong password");
			}
			return true;
		} catch (Exception e) {
			// Any failure, a wrong password included, closes the store and leaves storage null.
			Close();
			storage = null;
			return false;
		}
	}

	public void Close() {
		try {
			if (storage != null && storage.isOpen()) {
				storage.close();
			}
		} catch (Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", e.toString());
		}
	}

	public byte[] GetData(String id) {
		try {
			// Before a successful Open, storage is null and the resulting exception is caught
			// here, giving null.
			return storage.read(id.getBytes());
		} catch (Exception e) {
			return null;
		}
	}

	public void SetData(String id, byte[] data) {
		try {
			storage.store(id.getBytes(), data);
		} catch (Exception e) {
			// A failed write is only logged, so the caller gets no sign of it.
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PrivSS", e.toString());
		}
	}

	public boolean ChangePassword(Context context, String prefix, byte id, byte[] oldPassword, byte[] newPassword) {
		if (!Open(context, prefix, id, oldPassword, false)) {
			return false;
		}
		try {
			// Reopening with the new password means true also proves that the check item reads
			// back under it.
			return storage.changePassword(oldPassword, newPassword) && Open(context, prefix, id, newPassword, false);
		} catch (Exception e) {
			Close();
			return false;
		}
	}
}
