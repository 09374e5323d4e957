/*
 * Checks a license blob against the calling package name and records the license data it carries.
 * The constructor fills static fields with an AES/CBC cipher, a key made from the MD5 digest of
 * the transformation string, and a fixed IV. verifyKey decrypts the blob with that shared state,
 * matches its first 12 bytes against the MD5 digest of the package name, then passes the flag and
 * period bytes to LicensePrefs. validateCaller creates an instance before calling verifyKey,
 * because verifyKey only reads the statics the constructor sets. It returns 2 when the blob is
 * missing, 400 on a package mismatch, and 300 when verification fails.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.Digest;
import com.welrotec.idgo800.internal.codec.HexUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verifies the license key given by the calling application.
 */
public final class AppIntegrityChecker {
	
	private static Cipher cipher;
	
	private static SecretKey key;
	private static IvParameterSpec iv;
	
	private static String transformation = "AES/CBC/PKCS5Padding";
	private static String algorithm = "AES";
	private static byte[] zeroIv = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static String digestAlgorithm = "MD5";
	
	/**
	 * Sets only static state, so every new instance replaces the cipher, key and IV for all
	 * callers. A failure from Cipher.getInstance is swallowed, which leaves the previous cipher in
	 * place.
	 */
	public AppIntegrityChecker() {
		byte[] keyBytes;
		// If md5Digest returns null, SecretKeySpec rejects it with an IllegalArgumentException,
		// which validateCaller turns into code 300.
		keyBytes = md5Digest(transformation);
		try {
			cipher = Cipher.getInstance(transformation,
					com.welrotec.card.core.ProviderManager.getDefaultProviderName());
		} catch (Exception e) { }
		key = new SecretKeySpec(keyBytes, algorithm);
		iv = new IvParameterSpec(zeroIv);
	}
	
	/**
	 * The parameter named key hides the static field, so the field is reached as
	 * AppIntegrityChecker.key.
	 */
	public static boolean verifyKey(byte[] packageName, byte[] key) {
		try {
			cipher.init(Cipher.DECRYPT_MODE, AppIntegrityChecker.key, iv);
		} catch (InvalidKeyException e1) {
			return false;
		} catch (InvalidAlgorithmParameterException e1) {
			return false;
		}
		byte[] shortKey;
		try {
			final byte[] result = cipher.doFinal(key);
			
			final byte[] dig = Digest.digest("MD5", packageName);
			// The decrypted blob is read as 12 digest bytes, then a flags byte at 12 and two
			// period bytes at 13 and 14. A result shorter than 15 bytes throws on indexing, and
			// validateCaller reports that as 300.
			boolean verified = ByteUtils.regionMatches(result, 0, dig, 0, 0x0C); // compare the 12 first bytes
			if (!verified) {
				return false;
			}
			shortKey = result;
		} catch (IllegalBlockSizeException e) {
			return false;
		} catch (BadPaddingException e) {
			return false;
		}
		
		final String bits = LicensePrefs.flagsToBits(shortKey[0x0C]);
		// Bytes are signed in Java, so each byte contributes -128 to 127. Example: 0x01 and 0x2C
		// give 1 * 256 + 44 = 300.
		final int period = shortKey[0x0D] * 256 + shortKey[0x0E];
		
		// The license is written when the package has none or when the stored period or flag bits
		// differ. When both match, nothing is written.
		if (!LicensePrefs.isLicensed(HexUtil.readString(packageName))) {
			LicensePrefs.addLicense(HexUtil.readString(packageName), bits, period);
		} else {
			if (LicensePrefs.getLicensePeriod(HexUtil.readString(packageName)) != period
				|| !LicensePrefs.getLicenseAmount(HexUtil.readString(packageName)).equals(bits)) {
				LicensePrefs.addLicense(HexUtil.readString(packageName), bits, period);
			} else {
				// already current values
			}
		}
		return true;
	}
	
	private static byte[] md5Digest(String s) {
		try {
			MessageDigest digester = MessageDigest.getInstance(digestAlgorithm,
					com.welrotec.card.core.ProviderManager.getDefaultProviderName());
			byte[] dig = digester.digest(s.getBytes());
			return dig;
		} catch (Exception e) { }
		return null;
	}
	
	/**
	 * This method is dedicated for verification the calling application has the right
	 * to use the library based on calling application package name
	 * @param  callingPackage The calling application name.
	 * @return            0 if the application has the right to use the library,
	 * 					 else an error code.
	 */
	public static int validateCaller(String callingPackage, byte[] licenseBytes, Context context) {
		int stubReturnCode = 0;
		if (licenseBytes == null) {
			return 2;
		}
		// A null callingPackage skips this comparison, but callingPackage.getBytes() then throws,
		// and the catch turns that into 300.
		final String packName = context.getApplicationContext().getPackageName();
		if (callingPackage != null && !packName.equals(callingPackage)) {
			return 400;
		}
		try {
			// The instance is discarded. It is built only so the constructor sets the static
			// cipher, key and IV before verifyKey reads them.
			new AppIntegrityChecker();
			boolean checked = AppIntegrityChecker.verifyKey(callingPackage.getBytes(), licenseBytes);
			if (!checked) {
				stubReturnCode = 300;
			}
		} catch (Exception e) {
			stubReturnCode = 300;
		}
		return stubReturnCode;
	}
}
