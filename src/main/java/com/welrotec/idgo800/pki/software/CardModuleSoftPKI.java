/*
 * Emulates a PKI smart card in software behind the card module interface, keeping the whole card
 * state (PINs, role logins, external authentication key, flags, key containers and a file system)
 * in static fields shared by every instance. init must run first: it opens secure storage and
 * either restores the persisted state through loadState or builds a fresh card, then creates PIN
 * objects, policies, containers and the file system. Authentication calls set bits in the shared
 * _roleLogged mask, and container, key and file operations check that mask before acting. Each
 * container's private key lives either in the Android KeyStore under a per-container alias, marked
 * by a non-null hardwareId on its public key, or as raw CRT parameters that rsaDecrypt and rsaSign
 * rebuild on every call. Card-level state is written back by saveState as a tag-length-value
 * stream after each mutating call.
 */
package com.welrotec.idgo800.pki.software;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.security.keystore.UserNotAuthenticatedException;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.ProviderManager;
import com.welrotec.card.core.QuietLog;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.card.core.cardmodule.CardModuleData;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.CipherUtil;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.pki.PkiAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

/**
 * Class implementing GKI card simulator
 */
public class CardModuleSoftPKI implements CardModule {

	protected static final String LOG_TAG = "";
	/**
	 * Default logger that stays quiet; setLogger replaces it with a clone of the caller's logger,
	 * so later changes to the caller's object do not reach this class.
	 */
	protected static ConditionalLog mLog = new QuietLog((byte) 0);

	private static final IDGoLogger.LogChannel logChannel = IDGoLogger.createLevel(0, "CardModuleSoftPKI");

	/**
	 * Set by init right after secure storage is opened, so it is still null if storage opening
	 * throws.
	 */
	public static Context _ctx;

	/* Static data */
	private static String firmwareVersion;
	/**
	 * Value that externalAuthTriesLeft is restored to after a successful external authentication;
	 * it is persisted under tag 13 with a four-byte value and can be changed when the external key
	 * is replaced.
	 */
	private static int externalAuthMaxTries;
	/**
	 * Decremented before every proof comparison in externalAuthenticate and reset only on success;
	 * once it reaches 0 every further external authentication is refused with UnauthorizedAccess.
	 */
	private static int externalAuthTriesLeft;

	/* Capabilities data */
	private static int minRsaKeySize = 1024;
	/**
	 * RSA limits used both to validate on-device generation and to answer capability queries; with
	 * min 1024, max 4096 and step 1024, a size of 3072 passes because 3072 % 1024 is 0, while 1536
	 * is rejected.
	 */
	private static int maxRsaKeySize = 4096;
	private static int rsaKeySizeStep = 1024;
	private static int rsaStandardKeySize = 2048;
	/**
	 * Inclusive EC bit-size range checked before EC key generation; the per-type sizes reported by
	 * queryKeySizesEx are fixed separately at 256, 384 and 521.
	 */
	private static int minEccKeySize = 256;
	private static int maxEccKeySize = 521;

	/**
	 * User-authentication validity, in seconds, given to every key created in the Android
	 * KeyStore; init sets it to 30 in hardware-backed system auth mode and 3600 otherwise, and the
	 * KeyStore fixes it into each key when the key is created.
	 */
	private static int authValiditySeconds = 3600; /* 1 hour */

	/**
	 * Returned as is for card property -1.
	 */
	private static byte[] emptyResponse = {};

	/* Prefixes put in front of the hash before an RSA signature */
	private static final byte[] digestPrefixMd2 = {};
	private static final byte[] digestPrefixMd5 = {};
	private static final byte[] digestPrefixRipemd128 = {};
	private static final byte[] digestPrefixSha1 = {};
	private static final byte[] digestPrefixSha256 = {};
	private static final byte[] digestPrefixSha384 = {};
	private static final byte[] digestPrefixSha512 = {};

	/* Key used for the external (administrator) authentication */
	private static byte[] externalAuthKey = new byte[24];

	/* Number of containers and the number of elements in the structure */
	private static byte activeContainerIndex = 0;
	/**
	 * activeContainerIndex and activeKeyType record the container and key type of the last sign or
	 * decrypt; 0xFF in the index means no container is active, and creating or deleting the active
	 * container resets it to 0xFF.
	 */
	private static byte activeKeyType = 1;

	/* Card details */
	private static byte maxPinRetries;
	/**
	 * Set after a new external authentication key is stored through changeReferenceData; persisted
	 * as tag 5.
	 */
	private static boolean isExternalKeySet = false;
	/**
	 * Set whenever the user PIN is changed or replaced; persisted as tag 6.
	 */
	private static boolean pinModified = false;
	/**
	 * Indexed by PIN index 0..7, as returned by roleToPinIndex; a disabled PIN makes verifyPin and
	 * mode 0 of authenticateEx refuse with UnauthorizedAccess, and property -6 toggles it.
	 */
	private static boolean[] pinEnabled = new boolean[8];
	/**
	 * Checked before PIN verification, changes and PIN property access; a false entry makes those
	 * calls fail with BadArgument. A fresh install sets all eight entries true.
	 */
	private static boolean[] pinExists = new boolean[8];
	/**
	 * When true, container creation and deletion, container property writes, and file or directory
	 * creation, writing and deletion fail with NotSupported; reads still work.
	 */
	private static boolean readOnly = false;
	private static byte cardFlags;
	private static byte cardStatus;
	/**
	 * Sixteen bytes; on a fresh install it is a four-character prefix followed by the 12
	 * serial-number bytes, and it is mirrored into the "cardid" file.
	 */
	private static byte[] cardId = new byte[16];
	private static byte[] serialNumber = new byte[12];
	/**
	 * One role mask per container (15 entries) naming the role whose login unlocks that
	 * container's private key; every container starts at 1, the user role.
	 */
	private static byte[] containerPinRef = new byte[15];
	/**
	 * When false, createCAPIContainer refuses key injection (generateKeys true) with NotSupported;
	 * changed through card property -112.
	 */
	private static boolean keyInjectionAllowed = true;
	/**
	 * Gates card properties -112 and -111; once it is set to false through -111, neither property
	 * can be changed again, including setting this flag back.
	 */
	private static boolean cardConfigUnlocked = true;

	/**
	 * Persisted as tag 17; loadState treats a stored false as an unusable state and wipes storage,
	 * and it selects the 30-second or one-hour key authentication validity.
	 */
	protected static boolean _isHardwareBackedSystemAuthMode = false;

	/**
	 * Fifteen key containers indexed 0..14; operations reject any index outside that range with
	 * InvalidContainerIndex.
	 */
	private static CAPIContainer[] containers = new CAPIContainer[15];
	/**
	 * Indexed by PIN index; init never fills slot 0 or slot 2, because the external role (index 2)
	 * authenticates with externalAuthKey rather than a PIN.
	 */
	private static SecurePIN[] pins = new SecurePIN[8];
	/**
	 * Per-PIN descriptors; _type 3 marks an SSO PIN that counts as logged in without verification,
	 * and a user PIN type of 1 or 3 switches on proprietary (lock screen) authentication.
	 */
	private static PinInfo[] pinInfos = new PinInfo[8];

	/**
	 * PIN policies by PIN index; init builds slot 1 and slots 3..7 and leaves slot 2 unset, which
	 * is why the policy properties reject flags equal to 2.
	 */
	public static PinPolicy[] _pinPolicyX = new PinPolicy[8];
	/**
	 * Assigned at the end of a successful init and reset to null if init throws.
	 */
	public static CardModuleSoftPKI m_service = null;
	/**
	 * Bitmask of logged-in roles where PIN index i uses bit 1 << (i - 1), so the user is 0x01, the
	 * external role 0x02 and index 5 is 0x10.
	 */
	public static byte _roleLogged = 0;

	/**
	 * getChallenge fills the 8-byte challenge buffer and sets challengeIssued;
	 * externalAuthenticate consumes it, and almost every other entry point clears the flag, so a
	 * challenge is valid only for the next call.
	 */
	private static byte challengeLength = 8;
	private static boolean challengeIssued = false;
	private static byte[] challenge = null;

	private static int hostVersion = 0;
	/**
	 * Both arrays are reused for every query, so the array returned by queryFreeSpace or
	 * queryKeySizes is overwritten by the next call.
	 */
	private static int[] freeSpace = new int[3];
	private static int[] keySizes = new int[4];

	/**
	 * True only while init builds the default PINs of a fresh install.
	 */
	public static boolean _isInstall = false;
	/**
	 * Eight random bytes handed out by authenticateEx mode 1 under proprietary authentication;
	 * mode 2 compares against it, and while it is non-null verifyPin and mode 0 can log the user
	 * in without showing the lock screen.
	 */
	private static byte[] sessionChallenge = null;
	/**
	 * Cleared at the end of init.
	 */
	private static List<CardModuleData> cacheData = new ArrayList<>();

	/* File Operations */
	private static FileSystem fileSystem;

	/**
	 * Builds the KeyStore alias, and the certificate DN, for a container with a two-digit index,
	 * so index 3 ends in "#03" and index 12 in "#12"; the same alias bytes are stored as
	 * hardwareId to find the key again.
	 */
	static private String containerName(int containerIndex) {
		return (containerIndex < 10) ? "IDGo800_Container_#0" + containerIndex: "IDGo800_Container_#" + containerIndex;
	}

	/* The value as unsigned big-endian bytes, right-aligned in the buffer */
	private static void copyUnsigned(BigInteger value, byte[] out) {
		// toByteArray is signed big-endian and may carry an extra leading 0x00; copying only the
		// last n bytes drops that sign byte, e.g. 129 bytes into a 128-byte buffer copies bytes
		// 1..128.
		byte[] b = value.toByteArray();
		int n = Math.min(b.length, out.length);
		// A shorter value is right-aligned, so a 127-byte value lands at offset 1 of a 128-byte
		// buffer and the leading byte keeps whatever the buffer already holds.
		ByteUtils.copy(b, b.length - n, out, out.length - n, n);
	}

	/**
	 * Uses the KeyStore key named by hardwareId when present; otherwise it rebuilds a CRT private
	 * key from the raw parameters. Any failure returns null, except UserNotAuthenticatedException,
	 * which shows the lock screen and retries the same operation once.
	 */
	private static byte[] rsaDecrypt(String transformation, RSAPubParameters pubKey, RSAPrivParameters privKey, byte[] plainText) {
		Cipher cipher = null;
		PrivateKey key = null;
		try {
			String providerName = ProviderManager.getKeyProviderName();
			String alias;
			cipher = Cipher.getInstance(transformation, providerName);
			if (pubKey.hardwareId != null) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null, null);
				// The alias is read back from the bytes createCAPIContainer stored, which are the
				// bytes of containerName for that container.
				alias = HexUtil.readString(pubKey.hardwareId);
				// KeyStore entries here carry no password, so null is passed as the protection
				// parameter.
				key = (PrivateKey) ks.getKey(alias, null);
			} else {
				KeyFactory kf = KeyFactory.getInstance("RSA", ProviderManager.getProviderName());
				RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(
						ByteUtils.toBigInteger(pubKey.Modulus),
						ByteUtils.toBigInteger(pubKey.Exponent),
						ByteUtils.toBigInteger(privKey.D),
						ByteUtils.toBigInteger(privKey.P),
						ByteUtils.toBigInteger(privKey.Q),
						ByteUtils.toBigInteger(privKey.DP),
						ByteUtils.toBigInteger(privKey.DQ),
						ByteUtils.toBigInteger(privKey.InverseQ));
				// reset is called on the raw parameter object once the spec has been built from
				// its components, so the key is generated from the spec alone.
				privKey.reset();
				key = kf.generatePrivate(privSpec);
			}
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(plainText);
		} catch (Exception e) {
			new StringBuilder("Error in decryption: ").append(e);
			// Only an expired or missing user authentication is recovered; the key and cipher
			// objects from the first attempt are reused for the retry.
			if (e instanceof UserNotAuthenticatedException) {
				/* Invoke lock screen to authenticate */
				String msg = IDGoMain.getContext().getString(R.string.idgo800_ui_login);
				UiServiceLauncher.showLockScreenUi(msg);
				// A result code of 0 is treated as a successful unlock; any other value falls
				// through to the null return.
				if (UIActivity.resultCode == 0) {
					try {
						cipher.init(Cipher.DECRYPT_MODE, key);
						return cipher.doFinal(plainText);
					} catch (Exception e3) {
						mLog.e(LOG_TAG, "Decrypt after Screen Lock: " + e3.toString());
					}
				}
			}
			return null;
		}
	}

	/**
	 * Mirrors rsaDecrypt but signs; the digest is fed to Signature.update as data, so with
	 * NONEwithRSA the already prefixed hash is signed as is. Returns null on failure, after at
	 * most one lock-screen retry.
	 */
	private static byte[] rsaSign(String transformation, RSAPubParameters pubKey, RSAPrivParameters privKey, byte[] digest) {
		PrivateKey key = null;
		Signature cipher = null;
		try {
			String providerName = ProviderManager.getKeyProviderName();
			String alias;
			cipher = Signature.getInstance(transformation, providerName);
			if (pubKey.hardwareId != null) {
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null, null);
				alias = HexUtil.readString(pubKey.hardwareId);
				key = (PrivateKey) ks.getKey(alias, null);
			} else {
				KeyFactory kf = KeyFactory.getInstance("RSA", ProviderManager.getProviderName());
				RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(
						ByteUtils.toBigInteger(pubKey.Modulus),
						ByteUtils.toBigInteger(pubKey.Exponent),
						ByteUtils.toBigInteger(privKey.D),
						ByteUtils.toBigInteger(privKey.P),
						ByteUtils.toBigInteger(privKey.Q),
						ByteUtils.toBigInteger(privKey.DP),
						ByteUtils.toBigInteger(privKey.DQ),
						ByteUtils.toBigInteger(privKey.InverseQ));
				privKey.reset();
				key = kf.generatePrivate(privSpec);
			}
			cipher.initSign(key);
			cipher.update(digest);
			return cipher.sign();
		} catch (Exception e) {
			mLog.e(LOG_TAG, "RSA Sign: " + e.toString());
			if (e instanceof UserNotAuthenticatedException) {
				/* Invoke lock screen to authenticate */
				String msg = IDGoMain.getContext().getString(R.string.idgo800_ui_login);
				UiServiceLauncher.showLockScreenUi(msg);
				if (UIActivity.resultCode == 0) {
					try {
						cipher.initSign(key);
						cipher.update(digest);
						return cipher.sign();
					} catch (Exception e3) {
						mLog.e(LOG_TAG, "Sign after Screen Lock: " + e3.toString());
					}
				}
			}
			return null;
		}
	}

	/**
	 * Signs only with a KeyStore key found through hardwareId, then converts the DER-encoded
	 * signature into raw r followed by s, each padded to the coordinate length. Returns null if
	 * signing or parsing fails.
	 */
	private static byte[] ecSign(String transformation, ECPubParameters pubKey, byte[] digest) {
		PrivateKey key = null;
		Signature cipher = null;
		byte[] output = null;
		try {
			String providerName = ProviderManager.getKeyProviderName();

			/* Initialize the ECC API object */
			cipher = Signature.getInstance(transformation, providerName);

			if (pubKey.hardwareId != null) {
				/* Get the key from the Android KeyStore */
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null, null);
				String alias = HexUtil.readString(pubKey.hardwareId);
				key = (PrivateKey) ks.getKey(alias, null);
			}

			/* Perform sign operation */
			cipher.initSign(key);
			cipher.update(digest);
			output = cipher.sign();
		} catch (Exception e) {
			mLog.e(LOG_TAG, "EC Sign: " + e.toString());
			if (e instanceof UserNotAuthenticatedException) {
				/* Invoke lock screen to authenticate */
				String msg = IDGoMain.getContext().getString(R.string.idgo800_ui_login);
				UiServiceLauncher.showLockScreenUi(msg);
				if (UIActivity.resultCode == 0) {
					try {
						cipher.initSign(key);
						cipher.update(digest);
						output = cipher.sign();
					} catch (Exception e3) {
						mLog.e(LOG_TAG, "Sign after Screen Lock: " + e3.toString());
					}
				}
			}
		}

		/* Null check */
		if (output == null) {
			return null;
		}

		/* Convert the DER encoded signature into the raw r || s form */
		int keyLen = pubKey.Qx.length;
		byte[] sign = new byte[2 * keyLen];

		try {
			/* Parse through the bytes until 'r' marker is found */
			int idx = 0;
			// Skips the SEQUENCE header up to the first INTEGER tag (0x02), which introduces r.
			while (output[idx] != 0x02) {
				idx++;
			}
			// The length byte is read as a signed Java byte, which covers integer lengths up to
			// 127 bytes.
			int len = output[idx + 1];
			idx += 2;

			/* Copy the 'r' value, right-aligned (DER drops its leading zero bytes) */
			if (output[idx] == 0) {
				idx += 1;
				len -= 1;
			}
			ByteUtils.copy(output, idx, sign, keyLen - len, len);

			/* Skip the 'r' value and the 's' marker, and read the 's' length */
			idx += len + 1;
			len = output[idx];
			idx += 1;

			/* Now copy the 's' value */
			if (output[idx] == 0) {
				idx += 1;
				len -= 1;
			}
			ByteUtils.copy(output, idx, sign, 2 * keyLen - len, len);

			/* Now return the new signature */
			return sign;

		} catch (Exception e) {
			// Any malformed structure, such as an index running past the array, ends up here and
			// yields null.
			return null;
		}
	}

	/**
	 * Serializes card-level state as entries of tag byte, one-byte length and value, ending with
	 * tag 255, and hands the whole buffer to secure storage; any exception ends the method
	 * silently, so a failed save is not reported to callers.
	 */
	private static void saveState() {

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (externalAuthKey != null) {
				baos.write(1); /* External authentication key */
				// Lengths are single bytes; the arrays written here are 24, 16, 12 and 15 bytes
				// long, all within that limit.
				baos.write(externalAuthKey.length);
				baos.write(externalAuthKey);
			}
			baos.write(2); /* Active container index */
			baos.write(1); /* Length */
			baos.write(activeContainerIndex);
			baos.write(3); /* Active key type */
			baos.write(1); /* Length */
			baos.write(activeKeyType);
			baos.write(4); /* Max PIN retries */
			baos.write(1); /* Length */
			baos.write(maxPinRetries);
			baos.write(5); /* External key set */
			baos.write(1); /* Length */
			baos.write(isExternalKeySet ? 1 : 0);
			baos.write(6); /* PIN modified */
			baos.write(1); /* Length */
			baos.write(pinModified ? 1 : 0);
			baos.write(7); /* Read only */
			baos.write(1); /* Length */
			baos.write(readOnly ? 1 : 0);
			baos.write(8); /* Card flags */
			baos.write(1); /* Length */
			baos.write(cardFlags);
			baos.write(9); /* Card status */
			baos.write(1); /* Length */
			baos.write(cardStatus);
			if (cardId != null) {
				baos.write(10); /* Card id */
				baos.write(cardId.length);
				baos.write(cardId);
			}
			if (serialNumber != null) {
				baos.write(11); /* Serial number */
				baos.write(serialNumber.length);
				baos.write(serialNumber);
			}
			if (containerPinRef != null) {
				baos.write(12); /* Container PIN references */
				baos.write(containerPinRef.length);
				baos.write(containerPinRef);
			}
			baos.write(13); /* External authentication max tries */
			baos.write(4); /* Length */
			// The counters are written with a declared length of 4, and loadState rebuilds them
			// with bytesToInt.
			baos.write(ByteUtils.toBytes(externalAuthMaxTries));
			baos.write(14); /* External authentication tries left */
			baos.write(4); /* Length */
			baos.write(ByteUtils.toBytes(externalAuthTriesLeft));
			baos.write(15); /* Key injection allowed */
			baos.write(1);
			baos.write(keyInjectionAllowed ? 1 : 0);
			baos.write(16); /* Card configuration unlocked */
			baos.write(1);
			baos.write(cardConfigUnlocked ? 1 : 0);
			baos.write(17); /* Hardware backed system authentication */
			baos.write(1);
			baos.write(_isHardwareBackedSystemAuthMode ? 1 : 0);

			// PIN flags use tags 32 + index for enabled and 48 + index for exists, so PIN index 3
			// is stored under tags 35 and 51.
			for (int pinRole = 0; pinRole < 8; pinRole++) {
				baos.write(pinRole + 32); /* PIN enabled */
				baos.write(1); /* Length */
				baos.write(pinEnabled[pinRole] ? 1 : 0);
			}
			for (int pinRole = 0; pinRole < 8; pinRole++) {
				baos.write(pinRole + 48); /* PIN exists */
				baos.write(1); /* Length */
				baos.write(pinExists[pinRole] ? 1 : 0);
			}
			/* The end of file - Terminate the data */
			baos.write(255);

			/* Compose the buffer to save */
			byte[] file = baos.toByteArray();

			/* Close the buffers */
			baos.flush();
			baos.close();

			/* Save the buffer */
			PublicSecureStorage.SetData("", file);

		} catch (Exception e) {
		}
	}

	/**
	 * Parses the tag-length-value stream from saveState back into the static fields. Returns false
	 * on any read error, on a tag it does not know, when no context exists, or when
	 * hardware-backed mode is off; in that last case the stored state is wiped so init takes the
	 * fresh-install path.
	 */
	private static boolean loadState() {

		try {

			/* Read serialized data from persistent memory */
			byte[] buffer = PublicSecureStorage.GetData("");

			/* We have put the contents, now lets read and parse it */
			InputStream is = new ByteArrayInputStream(buffer);

			while (true) {
				/* Read the ID byte */
				byte id = (byte) is.read();

				/* Read the Length byte */
				int length = 0;
				if (id != -1) {
					// The length byte is taken as unsigned, so a stored 0x80 means 128 rather than
					// -128.
					length = CardUtils.toUnsigned(is.read());
				}

				// Entries declaring length 0 are skipped without reading a value.
				if (length > 0) {
					int result = 1;
					if (id == 1) {
						externalAuthKey = new byte[length];
						// Array tags record how many bytes read returned; single-byte tags leave
						// result at 1, and their declared length is never compared with the byte
						// actually read.
						result = is.read(externalAuthKey, 0, length);
					} else if (id == 2) {
						activeContainerIndex = (byte) is.read();
					} else if (id == 3) {
						activeKeyType = (byte) is.read();
					} else if (id == 4) {
						maxPinRetries = (byte) is.read();
					} else if (id == 5) {
						isExternalKeySet = ByteUtils.toBoolean(is.read());
					} else if (id == 6) {
						pinModified = ByteUtils.toBoolean(is.read());
					} else if (id == 7) {
						readOnly = ByteUtils.toBoolean(is.read());
					} else if (id == 8) {
						cardFlags = (byte) is.read();
					} else if (id == 9) {
						cardStatus = (byte) is.read();
					} else if (id == 10) {
						cardId = new byte[length];
						result = is.read(cardId, 0, length);
					} else if (id == 11) {
						serialNumber = new byte[length];
						result = is.read(serialNumber, 0, length);
					} else if (id == 12) {
						containerPinRef = new byte[length];
						result = is.read(containerPinRef, 0, length);
					} else if (id == 13) {
						byte[] buf = new byte[length];
						result = is.read(buf, 0, length);
						externalAuthMaxTries = ByteUtils.bytesToInt(buf, 0);
					} else if (id == 14) {
						byte[] buf = new byte[length];
						result = is.read(buf, 0, length);
						externalAuthTriesLeft = ByteUtils.bytesToInt(buf, 0);
					} else if (id == 15) {
						keyInjectionAllowed = ByteUtils.toBoolean(is.read());
					} else if (id == 16) {
						cardConfigUnlocked = ByteUtils.toBoolean(is.read());
					} else if (id == 17) {
						_isHardwareBackedSystemAuthMode = ByteUtils.toBoolean(is.read());
					} else if ((id >= 32) && (id <= 39)) {
						pinEnabled[id - 32] = ByteUtils.toBoolean(is.read());
					} else if ((id >= 48) && (id <= 55)) {
						pinExists[id - 48] = ByteUtils.toBoolean(is.read());
					} else {
						// An unknown tag with a non-zero length sets result to 0, which throws
						// below, so a single unknown entry makes the whole load fail.
						result = 0;
					}

					if (-1 == result) {
						throw new IOException("No more data to read for " + id + " : " + result + " returned");
					}
					// Throws when fewer bytes than declared could be read, e.g. a cardId entry
					// declaring 16 bytes that returns 10.
					if (result == 0 || length > result) {
						throw new IOException("Insufficient data read for " + id + " : " + result + " returned");
					}
				}
				// Stops after the last entry or at the terminator; a stream that ends without the
				// terminator is still accepted.
				if (is.available() <= 0 || id == 255) {
					is.close();
					break;
				}
			}
		} catch (Exception e) {
			/* Return false if there is an exception */
			return false;
		}

		Context context = IDGoMain.getContext();
		if (context == null) {
			return false;
		}

		if (_isHardwareBackedSystemAuthMode) {
			// Check if the user authentication prefs exist
			AppPreferences.isPrefsAvailable(context);
		}
		// State saved while not in hardware-backed mode is discarded: storage is cleared and false
		// is returned, so init rebuilds the card and sets the mode to true.
		if (!_isHardwareBackedSystemAuthMode) {
			// Check if the user authentication prefs exist
			AppPreferences.isPrefsAvailable(context);
			PublicSecureStorage.Clear(context);
			return false;
		}

		return true;
	}

	@Override
	public void init(Context context) {

		sessionChallenge = null;

		try {

			/* Initialize the Key Generation */
			if (CardUtils.supportsKeyChainRsa()) {
				// Both branches assign the same RSA limits; only the KeyChain branch also logs the
				// keys present in the KeyStore.
				minRsaKeySize = 1024;
				maxRsaKeySize = 4096;
				rsaKeySizeStep = 1024;
				rsaStandardKeySize = 2048;

				ProviderManager.logKeyStoreKeys();
			} else {
				minRsaKeySize = 1024;
				maxRsaKeySize = 4096;
				rsaKeySizeStep = 1024;
				rsaStandardKeySize = 2048;
			}

			/* Open encrypted storage */
			PublicSecureStorage.Open(context);
			_ctx = context;

			/* Load the state */
			boolean result = loadState();

			// The restored path rebuilds the policy, PIN, PinInfo and container objects using the
			// constructors that take no default values (false flags), where the fresh-install path
			// passes true and explicit defaults.
			if (result) {
				/* This is a not a fresh install, values have been loaded from flash */
				fileSystem = new FileSystem();

				/* Update firmware version, in case we are already installed */
				firmwareVersion = "3.1.0";

				// Allocates the buffer that getChallenge fills in place and externalAuthenticate
				// encrypts.
				challengeLength = 8;
				challenge = new byte[challengeLength];

				/* Create security policies */
				_pinPolicyX[1] = new PinPolicy((byte) 1, false);

				// Policies exist for role 1 and roles 3..7 only; index 2 belongs to the external
				// key.
				for (int roleId = 3; roleId < 8; roleId++) {
					_pinPolicyX[roleId] = new PinPolicy((byte) roleId, false);
				}

				/* Create PINs (skip External Auth)*/
				for (int roleId = 1; roleId < 8; roleId++) {
					if (roleId != 2) {
						pins[roleId] = new SecurePIN((byte) roleId);
					}
				}

				/* Instantiate PIN Info */
				for (int roleId = 1; roleId < 8; roleId++) {
					pinInfos[roleId] = new PinInfo((byte) roleId);
				}

				for (int cntrNum = 0; cntrNum < 15; cntrNum++) {
					containers[cntrNum] = new CAPIContainer((byte) cntrNum, false);
				}
			} else {

				/* This is a new install */
				_isHardwareBackedSystemAuthMode = false;
				// Check if the user authentication prefs exist
				AppPreferences.isPrefsAvailable(context);
				// A fresh install always ends in hardware-backed system auth mode, which later
				// selects the 30-second key validity.
				_isHardwareBackedSystemAuthMode = true;
				mLog.d(LOG_TAG, "Hardware System Auth: " + _isHardwareBackedSystemAuthMode);

				/* pinExists and pinEnabled arrays are not loaded from secure storage, need
				 * to set them here
				 */
				for (int pinRole = 0; pinRole < 8; pinRole++) {
					// All eight slots are set, including the unused slot 0 and the external slot
					// 2, so existence checks pass for every role that roleToPinIndex accepts.
					pinEnabled[pinRole] = true;
					pinExists[pinRole] = true;
				}

				fileSystem = new FileSystem();

				/* Update firmware version */
				firmwareVersion = "3.1.0";

				externalAuthKey = new byte[24];

				challengeLength = 8;
				challenge = new byte[challengeLength];

				/* Create security policies */

				/* User PIN */
				_pinPolicyX[1] = new PinPolicy((byte) 1, true);

				for (int roleId = 3; roleId < 8; roleId++) {
					// Roles 3..7 take their policy from the user policy just built.
					_pinPolicyX[roleId] = new PinPolicy((byte) roleId, _pinPolicyX[1]);
				}
				// The default PIN is the minimum allowed length filled with the character '0'; a
				// minimum length of 4 gives "0000".
				byte[] userPin = new byte[_pinPolicyX[1]._minLen];
				for (int i = 0; i < userPin.length; i++) {
					userPin[i] = '0';
				}
				// The card-wide retry counter mirrors the user policy's attempt limit.
				maxPinRetries = (byte) _pinPolicyX[1]._maxAttempts;

				/* Create PINs with the default user PIN */
				_isInstall = true;
				// Every PIN role except the external one starts with the same default PIN and
				// retry limit.
				for (int roleId = 1; roleId < 8; roleId++) {
					if (roleId != 2) {
						pins[roleId] = new SecurePIN(userPin, maxPinRetries, (byte) roleId);
					}
				}
				_isInstall = false;

				/* Instantiate PIN Info */
				for (int roleId = 1; roleId < 8; roleId++) {
					if (roleId == 2) {
						// PinInfo arguments follow the order reported by card property 7: type,
						// purpose, update permission, cache policy type, cache policy info, flags;
						// the external slot gets type 2, purpose 4 and update permission 2.
						pinInfos[roleId] = new PinInfo((byte) roleId, (byte) 2, (byte) 4, (byte) 2, (byte) 0, 0, 0);
					} else {
						// Other PINs get type 1 here because the mode is already true, which turns
						// on proprietary authentication; the update permission is the PIN's own
						// bit plus the external bit, e.g. index 3 gives 0x04 | 0x02 = 0x06.
						pinInfos[roleId] = new PinInfo((byte) roleId, (byte) (_isHardwareBackedSystemAuthMode ? 1 : 0), (byte) 5, (byte) ((byte) (1 << (roleId - 1)) | 2), (byte) 0, 0, 0);
					}
				}

				readOnly = false;

				cardFlags = 1;
				cardStatus = 1;

				// Twelve random serial bytes are copied after the four-character prefix, filling
				// the 16-byte cardId exactly.
				serialNumber = CardUtils.randomBytes(12);
				cardId = new byte[16];
				cardId[0] = 'H';
				cardId[1] = '-';
				cardId[2] = 'B';
				cardId[3] = '_';
				ByteUtils.copy(serialNumber, 0, cardId, 4, serialNumber.length);

				// 0xFF marks that no container is active yet.
				activeContainerIndex = (byte) 0xFF;
				externalAuthMaxTries = 5;
				externalAuthTriesLeft = 5;
				for (int cntrNum = 0; cntrNum < 15; cntrNum++) {
					containers[cntrNum] = new CAPIContainer((byte) cntrNum, true);
				}
				// Every container starts protected by the user role (mask 1).
				for (int cntrNum = 0; cntrNum < 15; cntrNum++) {
					containerPinRef[cntrNum] = 1;
				}

				/* Create the files in the file manager */
				createInitialFiles();

				keyInjectionAllowed = true;
				cardConfigUnlocked = true;

				/* Save state */
				saveState();
			}
			// Only reached when every previous step succeeded; any exception leaves m_service
			// null.
			m_service = this;

		} catch (Exception e) {
			new StringBuilder("Ignore: ").append(e);
			m_service = null;
		}

		// Runs even after a failed init, so the validity always reflects the mode currently held
		// in memory.
		if (_isHardwareBackedSystemAuthMode) {
			authValiditySeconds = 30; /* 30 seconds */
		} else {
			authValiditySeconds = 3600; /* 1 hour */
		}
		/* Set this roleLogged variable for SSO pin */
		for (int roleId = 1; roleId < 8; roleId++) {
			// SSO PINs are counted as logged in from the start; if pinInfos is incomplete after a
			// failed init, the loop returns early and the cache below is not cleared.
			byte role = (byte) (1 << (roleId - 1));
			try {
				if (pinInfos[roleId]._type == 3) {
					_roleLogged |= role;
				}
			} catch (Exception e) {
				new StringBuilder("Ignore: ").append(e);
				return;
			}
		}
		/* clear internalKeyCache */
		try {
			cacheData.clear();
		} catch (Exception e) {
		}
	}

	@Override
	public void release() {
		try {
			// Logs out every role except SSO ones, then persists state and drops any session
			// challenge.
			logoutRoles((byte) 0xFF);
			saveState();
			sessionChallenge = null;
		} catch (Exception e) {
			new StringBuilder("Ignore: ").append(e);
		}
	}

	/* Method used to create inital files that belong to this card */
	private void createInitialFiles() throws CardException2 {

		/* Login as Administrator */
		markRoleLogged((byte) 2);

		// Each byte of the access rights is a role mask; 6 | 6 | 4 = 6 stays within the low three
		// bits, so validateAccessRights accepts it.
		byte[] dummy = {6, 6, 4};
		createFile("cardid", dummy, 0);

		/* Write to the file */
		writeFile("cardid", cardId);

		/* Card configuration and card applications files */
		createFile("cardcf", dummy, 0);
		writeFile("cardcf", new byte[6]);
		createFile("cardapps", dummy, 0);
		writeFile("cardapps", new byte[] {});

		createDirectory("", dummy);

		createFile("mscp/cmapfile", dummy, 0);

		/* Now, logout */
		logoutRoles((byte) 0xFF);
	}

	/* Method used to convert role mask to PIN index */
	static private int roleToPinIndex(byte role) throws CardException2 {
		// Maps a single role bit to its PIN index: bit 1 << k gives index k + 1, so role 16 maps
		// to 5, and both 2 and 0x80 (-128 as a byte) map to the external index 2; any combined or
		// unknown mask throws.
		if (role == 1) {
			/* User role, or pin index 1 */
			return 1;
		}
		if ((role == 2) || (role == -128)) {
			/* External or administrator role, or pin index 2 */
			return 2;
		}
		if (role == 4) {
			return 3;
		}
		if (role == 8) {
			return 4;
		}
		if (role == 16) {
			return 5;
		}
		if (role == 32) {
			return 6;
		}
		if (role == 64) {
			return 7;
		}
		/* Invalid role, throw exception */
		throw new CardException2(CardException2.ErrorCode.BadArgument);
	}

	private static void markRoleLogged(byte role) {
		// Only adds bits; no check is made here that the role actually authenticated.
		_roleLogged |= role;
	}

	/**
	 * Clears the given role bits; the first loop drops SSO roles from the mask so they stay logged
	 * in, and the second invalidates the PIN objects of the roles that remain, never touching the
	 * external role.
	 */
	private static void logoutRoles(byte role) {

		/* SSO roles stay logged in */
		for (int i = 1; i < 8; i++) {
			byte checkRole = (byte) (1 << (i - 1));
			// With 0xFF and an SSO user PIN, bit 0x01 is removed from the mask, PINs 3..7 are
			// invalidated, and the user stays logged in.
			if ((role & checkRole) == checkRole && checkRole != 2
					&& ((pinInfos[i]._type == 3) || _pinPolicyX[i]._isSSO)) {
				role &= (byte) ~checkRole;
			}
		}
		/* Now invalidate the PINs. We do not touch the external auth role */
		for (int i = 1; i < 8; i++) {
			byte checkRole = (byte) (1 << (i - 1));
			if ((role & checkRole) == checkRole && checkRole != 2) {
				pins[i].Invalidate();
			}
		}
		// The final clear also removes bit 0x02 and 0x80, which the loops never keep.
		_roleLogged &= (byte) ~role;
	}

	/* Writes the RSA public key TLVs and returns the next offset */
	private static int writeRsaPublicKey(byte[] output, int offset, byte keyType, RSAPubParameters pubKey) {
		// Writes tag 3 (key type), tag 1 (exponent) and tag 2 (modulus), each with a one-byte
		// length; the seven header bytes match the 7 + lengths size computed in getCAPIContainer.
		output[offset++] = 3;
		output[offset++] = 1;
		output[offset++] = keyType;
		output[offset++] = 1;
		output[offset++] = (byte) pubKey.Exponent.length;
		ByteUtils.copy(pubKey.Exponent, 0, output, offset, pubKey.Exponent.length);
		offset += pubKey.Exponent.length;
		output[offset++] = 2;
		// The modulus length byte is the byte count shifted right by four, so a 256-byte modulus
		// is written as 16; a 256-byte modulus with a 4-byte exponent occupies 267 bytes in total.
		output[offset++] = (byte) (pubKey.Modulus.length >> 4);
		ByteUtils.copy(pubKey.Modulus, 0, output, offset, pubKey.Modulus.length);
		return offset + pubKey.Modulus.length;
	}

	/* Method used to validate the byte array passed to a card module function
	 * with regards to ACL
	 */
	static private void validateAccessRights(byte[] accessRights) throws CardException2 {
		// Requires exactly three role masks whose combined OR is non-zero and uses only the low
		// three bits; {8, 0, 0} fails because 8 >> 3 is 1, and any negative byte fails because the
		// shift stays negative.
		if (accessRights == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		} else if (accessRights.length != 3) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		} else {
			byte roleMask = (byte) (accessRights[0] | accessRights[1] | accessRights[2]);
			if (((roleMask == 0x00) || ((roleMask >> 3) != 0x00))) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
		}
	}

	@Override
	public byte[] getChallenge() {

		/* Set the challenge issued flag */
		challengeIssued = true;

		// The returned array is the internal challenge buffer itself, so a caller that modifies it
		// also changes what externalAuthenticate encrypts.
		new SecureRandom().nextBytes(challenge);

		return challenge;
	}

	@Override
	public void externalAuthenticate(byte[] clientProof) throws CardException2 {
		// Authenticates the external role by encrypting the last challenge under the 24-byte key
		// with DESede/CBC/NoPadding and comparing the result with the client proof.
		byte[] cipher;
		// Logs out the external role first, so any failure below leaves it logged out.
		logoutRoles((byte) 2);

		/* Validate the challenge */
		if (!challengeIssued) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		// The challenge is consumed before any other check, so each challenge allows exactly one
		// attempt.
		challengeIssued = false;

		/* Null check*/
		if (clientProof == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		}
		/* Validate safety conditions */
		if (clientProof.length != challengeLength) {
			throw new CardException2(CardException2.ErrorCode.ArgumentOutOfRange);
		}
		if (externalAuthTriesLeft == 0) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		try {

			/* Compute challenge */
			cipher = CipherUtil.transform("DESede/CBC/NoPadding", externalAuthKey, challenge);
			// The try is counted before the comparison, and the finally block saves the lowered
			// counter even when the proof does not match.
			externalAuthTriesLeft -= 1;

			/* Compare the computed response with the client proof */
			if (!ByteUtils.regionsEqual(cipher, 0, clientProof, 0, clientProof.length)) {
				throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
			}

			/* Since authentication has PASSED, restore the external authentication tries */
			externalAuthTriesLeft = externalAuthMaxTries;

			markRoleLogged((byte) 2);
		} catch (Exception e) {
			throw CardException2.fromException(e);
		} finally {
			/* Save the card state */
			saveState();
		}
	}

	@Override
	public void changeReferenceData(byte oldRole, byte newRole, byte[] oldAuthenticator, byte[] newAuthenticator, int triesRemaining) throws CardException2 {
		// Handles three paths: oldRole 0 with newRole 1 changes the user PIN; oldRole 0 with
		// newRole 2 replaces the external key after a proof; oldRole 1 unblocks by replacing the
		// PIN after an external proof. Any error logs out every role, and the challenge is always
		// cleared and the state saved.
		int pinIndex = roleToPinIndex(newRole);

		/* If the PIN type is SSO, it cannot be changed */
		if (pinInfos[pinIndex]._type == 3) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* If the pin does not exist */
		if (!pinExists[pinIndex]) {
			challengeIssued = false;
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		// The retry count is limited to 16.
		if (triesRemaining > 16) {
			challengeIssued = false;
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		// Unblocking and external key changes both need a challenge obtained beforehand, because
		// the old authenticator is then an external-auth proof.
		if (((oldRole == 1) || (newRole == 2)) && !challengeIssued) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		if ((oldRole == 1) && !_pinPolicyX[pinIndex]._isUnblock) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		try {
			if ((oldAuthenticator == null) || (newAuthenticator == null)) {
				throw new CardException2(CardException2.ErrorCode.NullArgument);
			}
			if (oldRole == 0) {
				if (newRole == 1) {
					pins[pinIndex].Update(oldAuthenticator, newAuthenticator, triesRemaining);

					/* The PIN has now been modified */
					pinModified = true;
					/* PIN is valid */
					pinEnabled[pinIndex] = true;

					/* PIN has been successfully changed */
					markRoleLogged((byte) 1);
				} else if (newRole == 2) {

					/* The old authenticator is the host proof */
					if (oldAuthenticator.length != challengeLength) {
						throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
					}
					// externalAuthenticate consumes the challenge and logs in the external role
					// before the new key is accepted.
					externalAuthenticate(oldAuthenticator);
					if (externalAuthKey.length != newAuthenticator.length) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}

					/* Check if we also have new retry parameters */
					if (triesRemaining != -1) {
						externalAuthMaxTries = triesRemaining;
						externalAuthTriesLeft = triesRemaining;
					}

					/* Store the new external authentication key */
					ByteUtils.copy(newAuthenticator, 0, externalAuthKey, 0, newAuthenticator.length);
					isExternalKeySet = true;

				} else {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
			} else if (oldRole == 1) {
				// In the unblock path the old authenticator is the external-auth proof, not a PIN.
				externalAuthenticate(oldAuthenticator); /* External Authentication required for this operation */
				// A positive count updates both the card-wide retry value and the policy; -1 keeps
				// them; 0 and other negatives are rejected. After the PIN is replaced, the user
				// and external roles (mask 3) are logged out.
				if (triesRemaining > 0) {
					/* Update the new trieCounter and retries remaining */
					maxPinRetries = (byte) triesRemaining;
					_pinPolicyX[pinIndex]._maxAttempts = triesRemaining;
				} else if (triesRemaining != -1) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}

				/* Replace PIN */
				pins[pinIndex] = new SecurePIN(newAuthenticator, _pinPolicyX[pinIndex]._maxAttempts, (byte) pinIndex);

				/* Log out the user and external roles */
				logoutRoles((byte) 3);

				/* The PIN is now also modified */
				pinModified = true;

				/* The PIN is valid */
				pinEnabled[pinIndex] = true;

			} else {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}

		} catch (Exception e) {
			/* Invalidate roles on exception */
			logoutRoles((byte) 0xFF);
			throw CardException2.fromException(e);
		} finally {
			challengeIssued = false;
			/* Save the state */
			saveState();
		}
	}

	@Override
	public void verifyPin(byte role, byte[] pinValue) throws CardException2 {
		// Verifies only the user role: SSO PINs return at once, proprietary auth without a PIN
		// value may show the lock screen, and otherwise the PIN object checks the value; any
		// failure logs the user out before rethrowing.
		int pinIndex = roleToPinIndex(role);

		/* Reset challenge also */
		challengeIssued = false;

		/* Nothing to verify for an SSO PIN */
		if (pinInfos[pinIndex]._type == 3) {
			return;
		}

		/* If the PIN does not exist, throw an exception */
		if (!pinExists[pinIndex]) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}

		try {

			/* Validate arguments */
			if (role != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}

			/* If the PIN is not enabled, the role cannot be logged in */
			if (!pinEnabled[pinIndex]) {
				throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
			}

			/* If system authentication is enabled, authentication is performed
			 * with no interaction with the Secure Storage/PIN area
			 */
			if (isProprietaryAuth() && (role != 2) && (pinValue == null)) {
				if (!isAuthenticated(role)) {
					/* Invoke lock screen to authenticate */
					if (sessionChallenge == null) {
						String msg = IDGoMain.getContext().getString(R.string.idgo800_ui_login);
						int retVal = UiServiceLauncher.showLockScreenUi(msg);
						if (retVal != 0) {
							throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
						}
					}
				}
			} else {
				// Reached when proprietary auth is off or a PIN value was given.
				pins[pinIndex].Verify(pinValue);
			}

			markRoleLogged((byte) 1);

		} catch (Exception e) {
			/* For safety reasons, lets log out the specified role */
			logoutRoles((byte) 1);
			throw CardException2.fromException(e);
		}
	}

	@Override
	public int getTriesRemaining(byte role) throws CardException2 {

		// Role 0x80 passes roleToPinIndex but matches neither branch below, so it is rejected with
		// BadArgument.
		int pinIndex = roleToPinIndex(role);

		/* Reset challenge also */
		challengeIssued = false;

		/* If the role is one of the PIN roles, call the same function on
		 * the SecurePIN
		 */
		if ((role == 1) || (role >= 4 && role <= 64)) {
			// Every PIN role except the external one reports the counter kept by its PIN object.
			return pins[pinIndex].TriesRemaining();
		}
		if (role != 2) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return externalAuthTriesLeft;
	}

	@Override
	public byte getMaxPinRetryCounter() {
		return maxPinRetries;
	}

	@Override
	public boolean isAuthenticated(byte role) throws CardException2 {

		// Combined masks such as 3 make roleToPinIndex throw, so only single roles can be checked;
		// SSO roles are marked as logged in as a side effect.
		if (pinInfos[roleToPinIndex(role)]._type == 3) {
			_roleLogged |= role;
		}
		return ((_roleLogged & role) == role);
	}

	@Override
	public void logOut(byte Role) {
		/* Reset challenged issued flag */
		challengeIssued = false;

		/* Log out all roles */
		logoutRoles((byte) 0xFF);
	}

	/* This class implements a simulation of a PKI card */
	@Override
	public void createCAPIContainer(byte containerIndex, boolean generateKeys, byte cntrType, int keySize, byte[] keyData) throws CardException2 {

		/* Check if the card is read-only */
		if (readOnly) {
			mLog.e(LOG_TAG, "Read-Only card -> Not supported");
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Check for the injection allowed flag also */
		if (generateKeys && !keyInjectionAllowed) {
			mLog.e(LOG_TAG, "No key injection -> Not supported");
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenged issued flag */
		challengeIssued = false;

		/* Validate key data */
		if (generateKeys && (keyData == null)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}

		/* Verify arguments */
		if (containerIndex >= 15) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		if ((containerIndex == 15) && (containers[containerIndex]._isUsed || (cntrType != 1))) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}

		/* Validate the key sizes of keys generated on the card */
		if (!generateKeys) {
			if (cntrType <= 2) {
				if ((keySize < minRsaKeySize) || (keySize > maxRsaKeySize) || ((keySize % rsaKeySizeStep) != 0)) {
					mLog.e(LOG_TAG, "Invalid key size: " + keySize + " -> Not supported");
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}
			} else {
				if ((cntrType < 3) || (cntrType > 8)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}

				if ((keySize < minEccKeySize) || (keySize > maxEccKeySize)) {
					mLog.e(LOG_TAG, "Invalid key size: " + keySize + " -> Not supported");
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}
			}
		}

		// Rejects the remaining types, including 0 and negative values that passed the RSA branch
		// above.
		if ((cntrType < 1) || (cntrType > 8)) {
			new StringBuilder("Invalid key type: ").append(cntrType).append(" -> Not supported");
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* The container is protected by the user role */
		containerPinRef[containerIndex] = 1;

		if ((containerIndex < 15) && !isAuthenticated((byte) 1)
				|| ((containerIndex == 15) && !isAuthenticated((byte) 2))) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}

		// Fresh containers start with both OBKG flags false; a reused container keeps its flags.
		if (!containers[containerIndex]._isUsed) {
			containers[containerIndex]._isSignatureObkg = false;
			containers[containerIndex]._isExchangeObkg = false;
		}

		/* If the active container index is this container, reset the active container index */
		if (containerIndex == activeContainerIndex) {
			activeContainerIndex = (byte) 0xFF;
		}

		/* Keys are injected from the given key data */
		if (generateKeys) {

			/* Now, if the key type is RSA... */
			if (cntrType <= 2) {
				if ((keySize < minRsaKeySize) && (keySize > maxRsaKeySize)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				/* Key data layout: P, Q, InverseQ, DP, DQ, D, Modulus, Exponent */
				RSAPubParameters pubKey = new RSAPubParameters();
				// keyData holds P, Q, InverseQ, DP and DQ at half the modulus size, then D and the
				// modulus at full size, then a 4-byte exponent; for 2048 bits the halves are 128
				// bytes, D starts at 640, the modulus at 896 and the exponent at 1152, 1156 bytes
				// in all.
				int keyElSize = (keySize / 8 /* Convert to byte */) / 2;
				int offset = (keyElSize * 5) + (keySize / 8);
				pubKey.Modulus = new byte[keySize / 8];
				ByteUtils.copy(keyData, offset, pubKey.Modulus, 0, (keySize / 8));
				offset += (keySize / 8);
				pubKey.Exponent = new byte[4];
				ByteUtils.copy(keyData, offset, pubKey.Exponent, 0, 4);
				if ((keySize < minRsaKeySize) && (keySize > maxRsaKeySize)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				RSAPrivParameters privKey = new RSAPrivParameters();
				offset = 0;
				privKey.P = new byte[keyElSize];
				ByteUtils.copy(keyData, offset, privKey.P, 0, keyElSize);
				offset += keyElSize;
				privKey.Q = new byte[keyElSize];
				ByteUtils.copy(keyData, offset, privKey.Q, 0, keyElSize);
				offset += keyElSize;
				privKey.InverseQ = new byte[keyElSize];
				ByteUtils.copy(keyData, offset, privKey.InverseQ, 0, keyElSize);
				offset += keyElSize;
				privKey.DP = new byte[keyElSize];
				ByteUtils.copy(keyData, offset, privKey.DP, 0, keyElSize);
				offset += keyElSize;
				privKey.DQ = new byte[keyElSize];
				ByteUtils.copy(keyData, offset, privKey.DQ, 0, keyElSize);
				offset += keyElSize;
				privKey.D = new byte[(keySize / 8)];
				ByteUtils.copy(keyData, offset, privKey.D, 0, (keySize / 8));
				try {

					KeyStore ks;
					String alias;

					// With KeyChain support the key is imported into the Android KeyStore and the
					// container keeps only the public key with its alias; without it the raw
					// private parameters are stored in the container.
					if (CardUtils.supportsKeyChainRsa()) {
						alias = containerName(containerIndex);

						ks = KeyStore.getInstance("AndroidKeyStore");
						ks.load(null, null);
						KeyFactory kf = KeyFactory.getInstance("RSA", ProviderManager.getProviderName());
						pubKey.hardwareId = containerName(containerIndex).getBytes();
						PublicKey key = kf.generatePublic(new RSAPublicKeySpec(
							ByteUtils.toBigInteger(pubKey.Modulus),
							ByteUtils.toBigInteger(pubKey.Exponent)
						));
						PrivateKey privkey = kf.generatePrivate(new RSAPrivateCrtKeySpec(
							ByteUtils.toBigInteger(pubKey.Modulus),
							ByteUtils.toBigInteger(pubKey.Exponent),
							ByteUtils.toBigInteger(privKey.D),
							ByteUtils.toBigInteger(privKey.P),
							ByteUtils.toBigInteger(privKey.Q),
							ByteUtils.toBigInteger(privKey.DP),
							ByteUtils.toBigInteger(privKey.DQ),
							ByteUtils.toBigInteger(privKey.InverseQ)
						));

						// An existing certificate chain is reused; otherwise a ten-year
						// self-signed certificate with a fixed serial number and the container
						// name as subject and issuer is built to satisfy the KeyStore entry.
						Certificate[] chain = PkiAPI.PKI_GetCertificateChain();
						if (chain == null) {
							/* Generate a self-signed certificate */
							Calendar notBefore = Calendar.getInstance();
							Calendar notAfter = Calendar.getInstance();
							notAfter.add(Calendar.YEAR, 10);
							X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
							certGen.setSerialNumber(BigInteger.valueOf(1234567890L));
							//Issuer& Subject
							certGen.setIssuerDN(new X509Principal("" + containerName(containerIndex)));
							certGen.setNotBefore(notBefore.getTime());
							certGen.setNotAfter(notAfter.getTime());
							certGen.setSubjectDN(new X509Principal("" + containerName(containerIndex)));
							certGen.setPublicKey(key);
							certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
							certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
							chain = new Certificate[] {certGen.generateX509Certificate(privkey)};
						}
						// From API 23 the entry requires user authentication for
						// authValiditySeconds; older versions store it with setKeyEntry and no
						// protection parameter.
						if (Build.VERSION.SDK_INT >= 23) {
							ks.setEntry(alias,
									new KeyStore.PrivateKeyEntry(privkey, chain),
									new KeyProtection.Builder(KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
									.setUserAuthenticationRequired(true)
									.setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
									.setDigests(KeyProperties.DIGEST_NONE,
											"",
											KeyProperties.DIGEST_SHA1,
											KeyProperties.DIGEST_SHA256,
											KeyProperties.DIGEST_SHA384,
											KeyProperties.DIGEST_SHA512)
									.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE,
											KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
											KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
									.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
											"")
									.build()
							);
						} else {
							ks.setKeyEntry(alias, privkey, null, chain);
						}
						/* Now create an entry in the container */
						containers[containerIndex].SetPubKey(cntrType, false, pubKey); /* Set the public key out */
						// An empty parameter object is stored, so the container holds no raw
						// private material for a KeyStore-backed key.
						containers[containerIndex].SetPrivKey(cntrType, false, new RSAPrivParameters(), pins[roleToPinIndex(containerPinRef[containerIndex])].getKeyPrivateSecureStorage()); /* Invalidate the key */
					} else {
						/* Set the public key out */
						containers[containerIndex].SetPubKey(cntrType, false /* not createdOnCard */, pubKey);

						/* This will reset the privkey */
						containers[containerIndex].SetPrivKey(cntrType, false, privKey, pins[roleToPinIndex(containerPinRef[containerIndex])].getKeyPrivateSecureStorage());
					}
				} catch (Exception e) {
					new StringBuilder("Error when loading key: ").append(e);
					// Every import failure is reported as NotSupported, and the original exception
					// is not attached.
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}
				/* Reset the Private Key */
				privKey.reset();
			} else {
				if ((cntrType < 3) || (cntrType > 8)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}

				ECPubParameters pubKey = new ECPubParameters();
				ECPrivParameters privKey = new ECPrivParameters();
				// EC keyData skips an 8-byte header, then holds Qx, Qy and the private scalar S,
				// each rounded up to whole bytes; for 256 bits they are 32 bytes each at offsets
				// 8, 40 and 72, and for 521 bits 66 bytes each.
				int keyElSize = ((keySize + 7) / 8 /* Convert to byte */);

				pubKey.Qx = new byte[keyElSize];
				pubKey.Qy = new byte[keyElSize];
				privKey.S = new byte[keyElSize];

				ByteUtils.copy(keyData, 0 + 8, pubKey.Qx, 0, keyElSize);
				ByteUtils.copy(keyData, keyElSize + 8, pubKey.Qy, 0, keyElSize);
				ByteUtils.copy(keyData, (keyElSize * 2) + 8, privKey.S, 0, keyElSize);

				try {

					KeyStore ks;
					String alias;

					// EC keys are only supported through the KeyStore on API 23 and later.
					if (!CardUtils.supportsKeyChainRsa() || (Build.VERSION.SDK_INT < 23)) {
						throw new CardException2(CardException2.ErrorCode.NotSupported);
					}
					alias = containerName(containerIndex);

					ks = KeyStore.getInstance("AndroidKeyStore");
					ks.load(null, null);
					/* Generate a throwaway key pair to obtain the curve parameters */
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("", ProviderManager.getProviderName());

					// A throwaway key pair is generated only to obtain the curve parameters,
					// chosen by coordinate length: 32, 48, or 64 and above.
					if (pubKey.Qx.length == 32) {
						kpg.initialize(new ECGenParameterSpec(""));
					} else if (pubKey.Qx.length == 48) {
						kpg.initialize(new ECGenParameterSpec(""));
					} else if (pubKey.Qx.length >= 64) {
						kpg.initialize(new ECGenParameterSpec(""));
					}
					ECParameterSpec ecPara = ((ECPublicKey) kpg.generateKeyPair().getPublic()).getParams();

					KeyFactory kf = KeyFactory.getInstance("", ProviderManager.getProviderName());
					// The alias bytes become the hardwareId that privateKeySign passes to ecSign.
					pubKey.hardwareId = containerName(containerIndex).getBytes();
					ECPoint w = new ECPoint(
							ByteUtils.toBigInteger(pubKey.Qx),
							ByteUtils.toBigInteger(pubKey.Qy));
					PublicKey key = kf.generatePublic(new ECPublicKeySpec(w, ecPara));
					PrivateKey privkey = kf.generatePrivate(new ECPrivateKeySpec(ByteUtils.toBigInteger(privKey.S), ecPara));

					Certificate[] chain = PkiAPI.PKI_GetCertificateChain();
					if (chain == null) {
						Calendar notBefore = Calendar.getInstance();
						Calendar notAfter = Calendar.getInstance();
						notAfter.add(Calendar.YEAR, 10);
						//Generate a self-signed certificate
						X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
						certGen.setSerialNumber(BigInteger.valueOf(1234567890L));
						//Issuer & Subject
						certGen.setIssuerDN(new X509Principal("" + containerName(containerIndex)));
						certGen.setNotBefore(notBefore.getTime());
						certGen.setNotAfter(notAfter.getTime());
						certGen.setSubjectDN(new X509Principal("" + containerName(containerIndex)));
						certGen.setPublicKey(key);
						certGen.setSignatureAlgorithm("");
						//Add extensions
						certGen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
						chain = new Certificate[] {certGen.generateX509Certificate(privkey)};
					}
					// EC entries are created for signing only, so decryption is unavailable for
					// them.
					ks.setEntry(alias,
							new KeyStore.PrivateKeyEntry(privkey, chain),
							new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
							.setUserAuthenticationRequired(true)
							.setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
							.setDigests(KeyProperties.DIGEST_NONE,
									KeyProperties.DIGEST_SHA1,
									KeyProperties.DIGEST_SHA256,
									KeyProperties.DIGEST_SHA384,
									KeyProperties.DIGEST_SHA512)
							.build()
					);

					/* Set the public key out */
					containers[containerIndex].SetPubKey(cntrType, false, pubKey);
				} catch (Exception e) {
					mLog.e(LOG_TAG, "LoadKey: " + e.toString());
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}
				/* Reset the Private Key */
				privKey.reset();
			}
		} else {

			if (cntrType <= 2) {

				RSAPrivateKey rsaPrivate = null;
				RSAPublicKey rsaPublic;

				// On-device RSA generation uses the KeyStore when KeyChain is supported, and
				// otherwise generates in software and keeps the private parameters in the
				// container.
				RSAPubParameters pubKey = new RSAPubParameters();
				RSAPrivParameters privKey = new RSAPrivParameters();

				/* Validate the key size received */
				if ((keySize < minRsaKeySize) || (keySize > maxRsaKeySize)) {
					mLog.e(LOG_TAG, "Invalid key size: " + keySize);
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}

				/* Create a new RSA KeyPairGenerator */
				try {

					KeyPair keyPair;
					String providerName = ProviderManager.getKeyStoreName();
					KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", providerName);

					if (CardUtils.supportsKeyChainRsa()) {
						if (Build.VERSION.SDK_INT >= 23) {
							// Type 1 keys may encrypt, decrypt, sign and verify; type 2 keys may
							// only sign and verify.
							int purposes = (cntrType == 1)
									? (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
									: (KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY);
							keyGen.initialize(new KeyGenParameterSpec.Builder(
									containerName(containerIndex),
									purposes)
									.setUserAuthenticationRequired(true)
									.setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
									.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4))
									.setDigests(KeyProperties.DIGEST_NONE,
											"",
											KeyProperties.DIGEST_SHA1,
											KeyProperties.DIGEST_SHA256,
											KeyProperties.DIGEST_SHA384,
											KeyProperties.DIGEST_SHA512)
									.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE,
											KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
											KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
									.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
											"")
									.setRandomizedEncryptionRequired(false)
									.build());
							keyPair = keyGen.generateKeyPair();
							rsaPublic = (RSAPublicKey) keyPair.getPublic();
						} else {

							// Before API 23 the generator spec carries a ten-year self-signed
							// subject with a fixed serial number instead of authentication
							// settings.
							Calendar notBefore = Calendar.getInstance();
							Calendar notAfter = Calendar.getInstance();
							notAfter.add(Calendar.YEAR, 10);

							/* Now perform the key generation operation */
							keyGen.initialize(new KeyPairGeneratorSpec.Builder(IDGoMain.getContext())
									.setAlias(containerName(containerIndex))
									.setKeyType("RSA")
									.setKeySize(keySize)
									.setSubject(new X500Principal("" + containerName(containerIndex)))
									.setSerialNumber(BigInteger.valueOf(1234567890L))
									.setStartDate(notBefore.getTime())
									.setEndDate(notAfter.getTime())
									.build());
							keyPair = keyGen.generateKeyPair();
							rsaPublic = (RSAPublicKey) keyPair.getPublic();
						}
					} else {
						/* Now perform the key generation operation */
						keyGen.initialize(keySize);
						keyPair = keyGen.generateKeyPair();
						rsaPrivate = (RSAPrivateKey) keyPair.getPrivate();
						rsaPublic = (RSAPublicKey) keyPair.getPublic();
					}

					/* Publish key pair to parameters */
					pubKey.Modulus = new byte[keySize / 8];
					pubKey.Exponent = new byte[4];

					// A modulus with its top bit set carries a leading 0x00 sign byte, e.g. 257
					// bytes for 2048 bits, which is skipped so exactly keySize / 8 bytes are
					// copied.
					if (rsaPublic.getModulus().toByteArray()[0] == 0) {
						/* Skip the sign byte of the modulus */
						ByteUtils.copy(rsaPublic.getModulus().toByteArray(), 1, pubKey.Modulus, 0, pubKey.Modulus.length);
					} else {
						ByteUtils.copy(rsaPublic.getModulus().toByteArray(), 0, pubKey.Modulus, 0, pubKey.Modulus.length);
					}
					/* Only the least significant 3 bytes are of importance */
					ByteUtils.copy(rsaPublic.getPublicExponent().toByteArray(), 0, pubKey.Exponent, 1, 3);
					/* If Android KeyStore is available, get the alias used to reference the stored key */
					if (CardUtils.supportsKeyChainRsa()) {
						// KeyStore keys are found later through this alias alone.
						pubKey.hardwareId = containerName(containerIndex).getBytes();
					} else {
						/* Initialize the private key parameters */
						privKey.D = new byte[keySize / 8];
						// CRT components are half the modulus length; copyUnsigned strips sign
						// bytes and right-aligns shorter values.
						privKey.P = new byte[keySize / 16];
						privKey.Q = new byte[keySize / 16];
						privKey.DP = new byte[keySize / 16];
						privKey.DQ = new byte[keySize / 16];
						privKey.InverseQ = new byte[keySize / 16];

						RSAPrivateCrtKey rsaKeyPair = (RSAPrivateCrtKey) keyPair.getPrivate();

						copyUnsigned(rsaPrivate.getPrivateExponent(), privKey.D);

						copyUnsigned(rsaKeyPair.getPrimeP(), privKey.P);
						copyUnsigned(rsaKeyPair.getPrimeQ(), privKey.Q);
						copyUnsigned(rsaKeyPair.getPrimeExponentP(), privKey.DP);
						copyUnsigned(rsaKeyPair.getPrimeExponentQ(), privKey.DQ);
						copyUnsigned(rsaKeyPair.getCrtCoefficient(), privKey.InverseQ);
					}

					/* Now create an entry in the container */
					containers[containerIndex].SetPubKey(cntrType, true, pubKey); /* Set the public key out */

					// Called on both paths; for a KeyStore key the private parameter object stays
					// empty.
					containers[containerIndex].SetPrivKey(cntrType, true  /* createdOnCard */, privKey, pins[roleToPinIndex(containerPinRef[containerIndex])].getKeyPrivateSecureStorage());

				} catch (Exception e) {
					new StringBuilder("Key generation error: ").append(e);
					// Unlike the import path, the cause is kept on the exception.
					throw new CardException2(CardException2.ErrorCode.NotSupported, e);
				}

				/* Reset the Private Key */
				privKey.reset();

			} else {
				if ((cntrType < 3) || (cntrType > 8)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}

				ECPubParameters pubKey = new ECPubParameters();

				/* Validate the key size received */
				if ((keySize < minEccKeySize) || (keySize > maxEccKeySize)) {
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}

				/* Create a new EC KeyPairGenerator */
				try {

					KeyPairGenerator keyGen;
					String providerName = ProviderManager.getKeyStoreName();
					keyGen = KeyPairGenerator.getInstance("", providerName);

					// EC generation also requires KeyStore support and API 23.
					if (!CardUtils.supportsKeyChainRsa() || (Build.VERSION.SDK_INT < 23)) {
						throw new CardException2(CardException2.ErrorCode.NotSupported);
					}
					String pAlgo = "";
					// The curve name follows the key size of 256, 384 or 521 bits.
					if (keySize == 256) {
						pAlgo = "";
					} else if (keySize == 384) {
						pAlgo = "";
					} else if (keySize == 521) {
						pAlgo = "";
					}

					keyGen.initialize(new KeyGenParameterSpec.Builder(
							containerName(containerIndex),
							KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
							.setUserAuthenticationRequired(true)
							.setUserAuthenticationValidityDurationSeconds(authValiditySeconds)
							.setAlgorithmParameterSpec(new ECGenParameterSpec(pAlgo))
							.setDigests(KeyProperties.DIGEST_NONE,
									KeyProperties.DIGEST_SHA1,
									KeyProperties.DIGEST_SHA256,
									KeyProperties.DIGEST_SHA384,
									KeyProperties.DIGEST_SHA512)
							.setRandomizedEncryptionRequired(false)
							.build());
					ECPublicKey keyPub = (ECPublicKey) keyGen.generateKeyPair().getPublic();

					// Coordinates are rounded up to whole bytes, e.g. (521 + 7) / 8 = 66.
					pubKey.Qx = new byte[(keySize + 7) / 8];
					pubKey.Qy = new byte[(keySize + 7) / 8];

					CardUtils.writeBigIntegerBytes(keyPub.getW().getAffineX(), pubKey.Qx, 0, pubKey.Qx.length);
					CardUtils.writeBigIntegerBytes(keyPub.getW().getAffineY(), pubKey.Qy, 0, pubKey.Qy.length);
					pubKey.hardwareId = containerName(containerIndex).getBytes();
					containers[containerIndex].SetPubKey(cntrType, true, pubKey); /* Set the public key out */
				} catch (Exception e) {
					new StringBuilder("Error in key generation: ").append(e);
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}
			}
		}
		// Persists card-level state such as the container PIN reference and the active container
		// after every successful creation.
		saveState();
	}

	@Override
	public void deleteCAPIContainer(byte containerIndex) throws CardException2 {

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenged issued flag */
		challengeIssued = false;

		/* Only the user or the administrator is allowed to delete a container */
		if (!isAuthenticated((byte) 1) && !isAuthenticated((byte) 2)) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}

		/* Scope checks */
		if ((containerIndex < 0) || (containerIndex >= 15)) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		// The container's PIN binding returns to the user role.
		containerPinRef[containerIndex] = 1;

		/* Determine if cntr to delete is active container. if so, clear the active
		 * container to reset the key handles set
		 */
		if (containerIndex == activeContainerIndex) {
			activeContainerIndex = (byte) 0xFF;
		}

		if (CardUtils.supportsKeyChainRsa()) {
			// KeyStore removal failures are ignored, so the container is reset even if its alias
			// could not be deleted.
			try {
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null, null);

				keyStore.deleteEntry(containerName(containerIndex));
			} catch (Exception e) {
				new StringBuilder("Error when deleting key from Android KeyStore").append(e.toString());
			}
		}
		// A new empty container object replaces the old one.
		containers[containerIndex] = new CAPIContainer(containerIndex, true);

		saveState();
	}

	@Override
	public byte[] getCAPIContainer(byte containerIndex) throws CardException2 {
		// Serializes the container's public keys as TLVs: RSA as written by writeRsaPublicKey, and
		// EC as tag 3 (type), tag 4 (Qx) and tag 5 (Qy), each entry with seven header bytes.
		challengeIssued = false;

		/* Scope checks */
		if ((containerIndex < 0) || (containerIndex >= 15)
				|| !containers[containerIndex]._isUsed) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		byte[] output;
		int o = 0;

		// The buffer is sized from the keys present; an EC signature key takes the place of the
		// RSA signature size.
		int signSize = (containers[containerIndex]._rsaSignaturePubKey.Modulus != null)
				? (7 + containers[containerIndex]._rsaSignaturePubKey.Exponent.length + containers[containerIndex]._rsaSignaturePubKey.Modulus.length) : 0;
		/* An EC signature key replaces the RSA signature size */
		if (containers[containerIndex]._ecSignaturePubKey.Qx != null) {
			signSize = 7 + containers[containerIndex]._ecSignaturePubKey.Qx.length + containers[containerIndex]._ecSignaturePubKey.Qy.length;
		}
		int exchSize = (containers[containerIndex]._rsaExchangePubKey.Modulus != null)
				? (7 + containers[containerIndex]._rsaExchangePubKey.Exponent.length + containers[containerIndex]._rsaExchangePubKey.Modulus.length) : 0;
		int exchECCSize = (containers[containerIndex]._ecExchangePubKey.Qx != null)
				? 7 + containers[containerIndex]._ecExchangePubKey.Qx.length + containers[containerIndex]._ecExchangePubKey.Qy.length : 0;
		output = new byte[signSize + exchSize + exchECCSize];

		/* Copy data */
		if (containers[containerIndex]._rsaSignaturePubKey.Modulus != null) {
			o = writeRsaPublicKey(output, o, (byte) 2, containers[containerIndex]._rsaSignaturePubKey);
		}

		if (containers[containerIndex]._ecSignaturePubKey.Qx != null) {
			int keyDataLen;
			byte keyTypeSignature;

			keyDataLen = containers[containerIndex]._ecSignaturePubKey.Qx.length;
			keyTypeSignature = 3;

			// The EC key type follows the coordinate length: 32 bytes gives 3, 48 gives 4 and 66
			// gives 5; exchange keys use 6, 7 and 8 the same way.
			if (keyDataLen > 32) {
				keyTypeSignature++;
			}
			if (keyDataLen > 48) {
				keyTypeSignature++;
			}

			output[o++] = 3;
			output[o++] = 1;
			output[o++] = keyTypeSignature;

			output[o++] = 4;
			output[o++] = (byte) keyDataLen;
			ByteUtils.copy(containers[containerIndex]._ecSignaturePubKey.Qx, 0, output, o, keyDataLen);
			o += keyDataLen;

			output[o++] = 5;
			output[o++] = (byte) keyDataLen;
			ByteUtils.copy(containers[containerIndex]._ecSignaturePubKey.Qy, 0, output, o, keyDataLen);
			o += keyDataLen;
		}

		/* Copy the Exchange Public Key */
		if (containers[containerIndex]._rsaExchangePubKey.Modulus != null) {
			// Writes the RSA exchange key starting at the current offset, right after the
			// signature key.
			writeRsaPublicKey(output, o, (byte) 1, containers[containerIndex]._rsaExchangePubKey);
		}

		if (containers[containerIndex]._ecExchangePubKey.Qx != null) {
			int keyDataLen;
			byte keyTypeExchange;

			keyDataLen = containers[containerIndex]._ecExchangePubKey.Qx.length;
			keyTypeExchange = 6;

			if (keyDataLen > 32) {
				keyTypeExchange++;
			}
			if (keyDataLen > 48) {
				keyTypeExchange++;
			}

			output[o++] = 3;
			output[o++] = 1;
			output[o++] = keyTypeExchange;

			output[o++] = 4;
			output[o++] = (byte) keyDataLen;
			ByteUtils.copy(containers[containerIndex]._ecExchangePubKey.Qx, 0, output, o, keyDataLen);
			o += keyDataLen;

			output[o++] = 5;
			output[o++] = (byte) keyDataLen;
			ByteUtils.copy(containers[containerIndex]._ecExchangePubKey.Qy, 0, output, o, keyDataLen);
		}

		return output;
	}

	@Override
	public byte[] privateKeyDecrypt(byte containerIndex, byte keyType, byte padType, byte param, byte[] input) throws CardException2 {
		// Decrypts with a container's RSA key: padType 1, 2 and 8 select no padding, PKCS#1 and
		// OAEP; keyType 1 is the exchange key and 2 the signature key. It needs the container's
		// role logged in or an SSO PIN, and returns null if the cipher step fails.
		RSAPubParameters pubKey = new RSAPubParameters();
		RSAPrivParameters privKey = new RSAPrivParameters();
		byte[] plainText = null;
		String transformation = null;

		challengeIssued = false;

		/* Validate the padding */
		if (padType == 1) {
			transformation = "RSA/ECB/NoPadding";
		} else if (padType == 2) {
			transformation = "RSA/ECB/PKCS1Padding";
		} else if (padType == 8) {
			transformation = "RSA/ECB/OAEPPadding";
		} else {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Validate key type: 1 is the exchange key, 2 the signature key */
		if ((keyType != 1) && (keyType != 2)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}

		/* Scope checks */
		if ((containerIndex < 0) || (containerIndex >= 15) || !containers[containerIndex]._isUsed) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		if (input == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		}

		/* Validate the user role */
		byte roleUsed = containerPinRef[containerIndex];
		// The role bound to the container decides access; an SSO PIN grants it without a login.
		if (isAuthenticated(roleUsed) || (pinInfos[roleToPinIndex(roleUsed)]._type == 3)) {

			/* Now decrypt */
			containers[containerIndex].GetPrivKey(pins[roleToPinIndex(roleUsed)].getKeyPrivateSecureStorage());

			if (keyType == 2) {

				if (containers[containerIndex]._rsaSignaturePubKey.hardwareId != null) {
					/* Enable hardware support */
					pubKey = containers[containerIndex]._rsaSignaturePubKey;
					privKey = containers[containerIndex]._rsaSignaturePrivKey;
				} else if (containers[containerIndex]._rsaSignaturePrivKey.P == null) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				} else {
					pubKey = containers[containerIndex]._rsaSignaturePubKey;
					privKey = containers[containerIndex]._rsaSignaturePrivKey;
				}

			} else if (keyType == 1) {
				if (containers[containerIndex]._rsaExchangePubKey.hardwareId != null) {
					/* Enable hardware support */
					pubKey = containers[containerIndex]._rsaExchangePubKey;
					privKey = containers[containerIndex]._rsaExchangePrivKey;
				} else if (containers[containerIndex]._rsaExchangePrivKey.P == null) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				} else {
					pubKey = containers[containerIndex]._rsaExchangePubKey;
					privKey = containers[containerIndex]._rsaExchangePrivKey;
				}
			}

			/* Set the active states */
			activeContainerIndex = containerIndex;
			activeKeyType = keyType;

			byte[] crypted = new byte[pubKey.Modulus.length];
			// Fill the start of the buffer with 0x00's if required
			ByteUtils.copy(input, 0, crypted, (crypted.length - input.length), input.length);
			plainText = rsaDecrypt(transformation, pubKey, privKey, crypted);

			/* Invalidate the key from memory */
			containers[containerIndex].ReleasePrivKey();

			/* If invalidate cache after operation, do so */
			int policyType = pinInfos[roleToPinIndex(containerPinRef[containerIndex])]._cachePolicyType;
			// Cache policy types 2 and 3 log the container's role out after each use, so the next
			// operation needs a fresh login.
			if ((policyType == 2) || (policyType == 3)) {
				logoutRoles(containerPinRef[containerIndex]);
			}
		} else {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		return plainText;
	}

	@Override
	public byte[] privateKeySign(byte containerIndex, byte keyType, byte padType, byte hashAlgoId, byte[] hash) throws CardException2 {
		// Signs a caller-supplied hash: key types 1..2 use RSA with an optional algorithm prefix
		// and types 3..8 use EC with a raw r||s result; access rules are the same as for
		// decryption.
		byte[] signature = null;
		String transformation = null;

		challengeIssued = false;

		/* Scope checks */
		if ((containerIndex < 0) || (containerIndex >= 15) || !containers[containerIndex]._isUsed) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		if (hash == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		}

		if ((keyType < 1) || (keyType > 8)) {
			new StringBuilder("Invalid key type: ").append(keyType).append(" -> Not supported");
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		byte roleUsed = containerPinRef[containerIndex];
		if (isAuthenticated(roleUsed) || (pinInfos[roleToPinIndex(roleUsed)]._type == 3)) {

			if (keyType <= 2) {

				RSAPubParameters pubKey = new RSAPubParameters();
				RSAPrivParameters privKey = new RSAPrivParameters();

				/* Validate the padding */
				if (padType == 1) {
					// Both raw and PKCS#1 padding use NONEwithRSA, so the signature covers the
					// prefixed digest built below.
					transformation = "NONEwithRSA";
				} else if (padType == 2) {
					transformation = "NONEwithRSA";
				} else if (padType == 4) {
					transformation = "";
				} else {
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}

				containers[containerIndex].GetPrivKey(pins[roleToPinIndex(roleUsed)].getKeyPrivateSecureStorage());

				/* Check the key indices being used */
				if (keyType == 1) {
					if (containers[containerIndex]._rsaExchangePubKey.hardwareId != null) {
						pubKey = containers[containerIndex]._rsaExchangePubKey;
						privKey = containers[containerIndex]._rsaExchangePrivKey;
					} else if (containers[containerIndex]._rsaExchangePrivKey.P == null) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					} else {
						pubKey = containers[containerIndex]._rsaExchangePubKey;
						privKey = containers[containerIndex]._rsaExchangePrivKey;
					}
				} else {
					if (containers[containerIndex]._rsaSignaturePubKey.hardwareId != null) {
						pubKey = containers[containerIndex]._rsaSignaturePubKey;
						privKey = containers[containerIndex]._rsaSignaturePrivKey;
					} else if (containers[containerIndex]._rsaSignaturePrivKey.P == null) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					} else {
						pubKey = containers[containerIndex]._rsaSignaturePubKey;
						privKey = containers[containerIndex]._rsaSignaturePrivKey;
					}
				}

				/* Set the active states */
				activeContainerIndex = containerIndex;
				activeKeyType = keyType;

				/* Prepend the prefix of the hash algorithm to the hash */
				byte[] digest = null;

				// Each algorithm id requires a fixed hash length (16 bytes for ids 1..3, 20 for 4,
				// 32 for 5, 48 for 6, 64 for 7) and prepends the prefix array named for it; any
				// other id signs the hash with no prefix.
				switch (hashAlgoId) {
				case 1:
					if (hash.length != 16) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixMd2.length + hash.length];
					ByteUtils.copy(digestPrefixMd2, 0, digest, 0, digestPrefixMd2.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixMd2.length, hash.length);
					break;
				case 2:
					if (hash.length != 16) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixMd5.length + hash.length];
					ByteUtils.copy(digestPrefixMd5, 0, digest, 0, digestPrefixMd5.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixMd5.length, hash.length);
					break;
				case 3:
					if (hash.length != 16) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixRipemd128.length + hash.length];
					ByteUtils.copy(digestPrefixRipemd128, 0, digest, 0, digestPrefixRipemd128.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixRipemd128.length, hash.length);
					break;
				case 4:
					if (hash.length != 20) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixSha1.length + hash.length];
					ByteUtils.copy(digestPrefixSha1, 0, digest, 0, digestPrefixSha1.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixSha1.length, hash.length);
					break;
				case 5:
					if (hash.length != 32) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixSha256.length + hash.length];
					ByteUtils.copy(digestPrefixSha256, 0, digest, 0, digestPrefixSha256.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixSha256.length, hash.length);
					break;
				case 6:
					if (hash.length != 48) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixSha384.length + hash.length];
					ByteUtils.copy(digestPrefixSha384, 0, digest, 0, digestPrefixSha384.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixSha384.length, hash.length);
					break;
				case 7:
					if (hash.length != 64) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					digest = new byte[digestPrefixSha512.length + hash.length];
					ByteUtils.copy(digestPrefixSha512, 0, digest, 0, digestPrefixSha512.length);
					ByteUtils.copy(hash, 0, digest, digestPrefixSha512.length, hash.length);
					break;
				default:
					digest = new byte[hash.length];
					ByteUtils.copy(hash, 0, digest, 0, hash.length);
					break;
				}

				signature = rsaSign(transformation, pubKey, privKey, digest);

			} else {

				ECPubParameters pubKey = new ECPubParameters();
				// EC signing accepts ids 4..7 only, with the same length checks, and prepends no
				// prefix.
				if (hashAlgoId == 4) {
					if (hash.length != 20) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
				} else if (hashAlgoId == 5) {
					if (hash.length != 32) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
				} else if (hashAlgoId == 6) {
					if (hash.length != 48) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
				} else if (hashAlgoId == 7) {
					if (hash.length != 64) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
				} else {
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}

				/* Check the key indices being used */
				if (keyType >= 6 && keyType <= 8) {
					// Types 6..8 use the exchange EC key and types 3..5 the signature EC key.
					pubKey = containers[containerIndex]._ecExchangePubKey;
				} else if (keyType >= 3 && keyType <= 5) {
					pubKey = containers[containerIndex]._ecSignaturePubKey;
				}

				/* Set the active states */
				activeContainerIndex = containerIndex;
				activeKeyType = keyType;

				byte[] temp = new byte[hash.length];
				ByteUtils.copy(hash, 0, temp, 0, hash.length);

				signature = ecSign("", pubKey, temp);
			}
		} else {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		return signature;
	}

	@Override
	public byte[] constructDHAgreement(byte containerIndex, byte[] data, byte[] parameters) throws CardException2 {
		// Key agreement is not offered by this card.
		throw new CardException2(CardException2.ErrorCode.NotSupported);
	}

	@Override
	public byte[] queryCapabilities() {
		challengeIssued = false;
		// Fixed two-byte capability answer, also returned for card property 1.
		return new byte[] {0, 1};
	}

	/**
	 * Queries the containers and the free space of the card
	 *
	 * @return [0] number of used containers, [1] number of containers,
	 *         [2] free memory of the file system
	 */
	@Override
	public int[] queryFreeSpace() {

		/* Reset the flag to false */
		challengeIssued = false;

		// Counts used containers into the shared array; slot 1 is the fixed total of 15 and slot 2
		// the file system's free memory.
		freeSpace[0] = 0;
		for (int containerIndex = 0; containerIndex < 15; containerIndex++) {
			if (containers[containerIndex]._isUsed) {
				freeSpace[0] = freeSpace[0] + 1;
			}
		}
		freeSpace[1] = 15;
		freeSpace[2] = fileSystem.GetFreeMemory();

		return freeSpace;
	}

	/**
	 * The response is composed as follows.<br>
	 * Offset 0: The minimum RSA key size <br>
	 * Offset 1: The maximum RSA key size <br>
	 * Offset 2: The step size in bits for allowed RSA key sizes <br>
	 * Offset 3: The default RSA key size <br>
	 */
	@Override
	public int[] queryKeySizes() {
		/* Reset the flag to false */
		challengeIssued = false;

		keySizes[0] = minRsaKeySize;
		keySizes[1] = maxRsaKeySize;
		keySizes[2] = rsaKeySizeStep;
		keySizes[3] = rsaStandardKeySize;

		return keySizes;
	}

	@Override
	public int[] queryKeySizesEx(byte keyType) throws CardException2 {
		// EC types report one fixed size with a step of 1; RSA types return the shared RSA array.
		int[] sizes = new int[4];
		if ((keyType == 1) || (keyType == 2)) {
			return queryKeySizes();
		}
		if ((keyType == 3) || (keyType == 6)) {
			sizes[0] = 256;
			sizes[1] = 256;
			sizes[2] = 1;
			sizes[3] = 256;
		} else if ((keyType == 4) || (keyType == 7)) {
			sizes[0] = 384;
			sizes[1] = 384;
			sizes[2] = 1;
			sizes[3] = 384;
		} else if ((keyType == 5) || (keyType == 8)) {
			sizes[0] = 521;
			sizes[1] = 521;
			sizes[2] = 1;
			sizes[3] = 521;
		} else {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		return sizes;
	}

	@Override
	public byte[] getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String getVersion() {
		// Returning the version also marks SSO roles as logged in.
		for (int roleId = 1; roleId < 8; roleId++) {
			byte role = (byte) (1 << (roleId - 1));
			if (pinInfos[roleId]._type == 3) {
				_roleLogged |= role;
			}
		}
		return firmwareVersion;
	}

	@Override
	public void setHostVersion(int version) {
		hostVersion = version;
	}

	@Override
	public void createFile(String filePath, byte[] accessRights, int flags) throws CardException2 {

		byte status = 0;

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((filePath == null) || (filePath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		/* Validate the input data */
		validateAccessRights(accessRights);
		/* Create the file */
		status = fileSystem.CreateFile(filePath.toLowerCase(), accessRights, flags);
		/* Now, handle the error status */
		throwForStatus(status);
	}

	/* Used to throw the correct exception */
	static private void throwForStatus(byte status) throws CardException2 {
		// Status 0 means success and statuses 1..5 map to exceptions; any other non-zero status
		// returns without throwing.
		if (status != 0x00) {
			if (status == 0x01) {
				throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
			}
			else if (status == 0x02) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			else if (status == 0x03) {
				throw new CardException2(CardException2.ErrorCode.DeviceError);
			}
			else if (status == 0x04) {
				throw new CardException2(CardException2.ErrorCode.FileNotFound);
			}
			else if (status == 0x05) {
				throw new CardException2(CardException2.ErrorCode.DirectoryNotFound);
			}
		}
	}

	@Override
	public void createFileEx(String filePath, byte[] accessRights, byte[] fileGroupId) throws CardException2 {

		byte status = 0;

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((filePath == null) || (filePath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		/* Validate the input data */
		validateAccessRights(accessRights);

		if (fileGroupId == null) {
			// A missing group id is passed on as an empty array.
			fileGroupId = new byte[0];
		}

		/* Create the file */
		status = fileSystem.CreateFileEx(filePath.toLowerCase(), accessRights, fileGroupId);

		/* Now, handle the error status */
		throwForStatus(status);
	}

	@Override
	public void createDirectory(String directoryPath, byte[] accessRights) throws CardException2 {
		byte status = 0;

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((directoryPath == null) || (directoryPath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		/* Validate the input data */
		validateAccessRights(accessRights);
		status = fileSystem.CreateDir(directoryPath.toLowerCase(), accessRights);

		/* Now, handle the error status */
		throwForStatus(status);
	}

	@Override
	public void writeFile(String filePath, byte[] data) throws CardException2 {
		byte status = 0;

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((filePath == null) || (filePath.length() == 0))
		{
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}

		status = fileSystem.WriteFile(filePath.toLowerCase(), data, true);

		/* Now, handle the error status */
		throwForStatus(status);

		/* Now,if the file being written is the cardId cache, store it here */
		if ((filePath.equals("cardid")) && (data.length == cardId.length)) {
			cardId = data;
		}
	}

	@Override
	public byte[] readFile(String filePath, int length) throws CardException2 {
		byte status = 0;

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((filePath == null) || (filePath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		status = fileSystem.ReadFile(filePath.toLowerCase(), length);
		// On success the content comes from the file system's last read buffer.
		if (status == 0) {
			return fileSystem.GetReadFile();
		}
		/* Now, handle the error status */
		throwForStatus(status);
		return null;
	}

	@Override
	public void deleteFile(String filePath) throws CardException2 {
		byte status = 0;

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((filePath == null) || (filePath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		// Deleting needs at least one role logged in, of any kind.
		if (_roleLogged == 0) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		status = fileSystem.DeleteFile(filePath.toLowerCase());

		/* Now, handle the error status */
		throwForStatus(status);
	}

	@Override
	public void deleteDirectory(String directoryPath) throws CardException2 {
		byte status = 0;

		/* Check if the card is read-only */
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((directoryPath == null) || (directoryPath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}

		if (_roleLogged == 0) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		status = fileSystem.DeleteDir(directoryPath.toLowerCase());

		/* Now, handle the error status */
		throwForStatus(status);
	}

	@Override
	public String[] getFiles(String directoryPath) throws CardException2 {
		String[] fileList = null;
		byte status = 0;

		/* Reset challenge also */
		challengeIssued = false;

		/* For directory enumeration */
		if ((directoryPath != null) && (directoryPath.equals("root"))) {
			status = fileSystem.BuildDirs();
			if (status == 0) {
				fileList = fileSystem.GetDirs();
			} else {
				throwForStatus(status);
			}
			return fileList;
		}
		// A null path is passed through unchanged to BuildFiles.
		if (directoryPath != null) {
			directoryPath = directoryPath.toLowerCase();
		}
		status = fileSystem.BuildFiles(directoryPath);
		if (status == 0) {
			fileList = fileSystem.GetFiles();
		} else {
			throwForStatus(status);
		}
		return fileList;
	}

	@Override
	public byte[] getFileProperties(String filePath) throws CardException2 {
		byte[] output = null;
		byte status = 0;

		/* Reset challenge also */
		challengeIssued = false;

		/* Validate arguments */
		if ((filePath == null) || (filePath.length() == 0)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		status = fileSystem.BuildFileInfo(filePath.toLowerCase());
		if (status == 0) {
			output = fileSystem.GetFileInfo();
		} else {
			throwForStatus(status);
		}
		return output;
	}

	@Override
	public byte[] getChallengeEx(byte role) throws CardException2 {
		// Challenges are only issued for the external role, as 2 or 0x80.
		if ((role != 2) && (role != -128)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return getChallenge();
	}

	@Override
	public byte[] authenticateEx(byte mode, byte role, byte[] authData) throws CardException2 {
		// Mode 0 authenticates directly with a PIN or external proof, mode 1 returns a session
		// challenge under proprietary authentication, and mode 2 logs the user in by comparing
		// data with that challenge; SSO PINs return null at once.
		int pinIndex = roleToPinIndex(role);

		/* Nothing to authenticate for an SSO PIN */
		if (pinInfos[pinIndex]._type == 3) {
			return null;
		}
		if (!pinExists[pinIndex]) {
			challengeIssued = false;
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if ((role != 2) && (role != -128)) {
			challengeIssued = false;
		}
		// A mode 0 call with no data while a session challenge exists logs the role in without any
		// check.
		if ((mode == 0) && (authData == null) && (sessionChallenge != null)
				&& (role != 2) && (role != -128)) {
			markRoleLogged(role);
			return null;
		}
		// Under proprietary auth with no data, the lock screen replaces the PIN; a successful
		// unlock logs the role in and discards any older session challenge.
		if (isProprietaryAuth() && (role != 2) && (authData == null)) {
			if (!isAuthenticated(role)) {
				/* Invoke lock screen to authenticate */
				if (UiServiceLauncher.showLockScreenUi(IDGoMain.getContext().getString(R.string.idgo800_ui_login)) != 0) {
					throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
				}
				markRoleLogged(role);
				sessionChallenge = null;
			}
			if (mode == 1) {
				if (sessionChallenge == null) {
					// The session challenge is created once and returned unchanged until something
					// clears it.
					sessionChallenge = CardUtils.randomBytes(8);
				}
				return sessionChallenge;
			}
			return null;
		}
		// Standard mode 0 discards the session challenge, verifies the PIN or external proof, and
		// logs the role out again if anything fails.
		if (mode == 0) {
			sessionChallenge = null;
			try {
				if ((role == 1) || (role >= 4 && role <= 64)) {
					if (!pinEnabled[pinIndex]) {
						throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
					}
					pins[pinIndex].Verify(authData);
				} else if (role == 2) {
					externalAuthenticate(authData);
				} else {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				markRoleLogged(role);
				return null;
			} catch (Exception e) {
				logoutRoles(role);
				throw CardException2.fromException(e);
			}
		}
		// Outside proprietary auth, mode 1 is not available.
		if (mode == 1) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		if (mode != 2) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		/* Compare the given data with the session challenge */
		if (role == 1) {
			byte[] expected = sessionChallenge;
			if ((expected != null) && ByteUtils.regionsEqual(expected, 0, authData, 0, expected.length)) {
				markRoleLogged(role);
				return null;
			}
		}
		throw new CardException2(CardException2.ErrorCode.NotSupported);
	}

	@Override
	public void deauthenticateEx(byte role) throws CardException2 {
		challengeIssued = false;
		logoutRoles(role);
	}

	@Override
	public void changeAuthenticatorEx(byte mode, byte oldRole, byte[] oldAuthenticator, byte newRole, byte[] newAuthenticator, int triesRemaining) throws CardException2 {
		// Mode 2 changes an authenticator for the same role and mode 1 unblocks newRole using
		// oldRole's credential; on error both roles are logged out, the challenge is always
		// cleared and the state saved.
		int oldPinIndex = roleToPinIndex(oldRole);
		int newPinIndex = roleToPinIndex(newRole);
		if (pinInfos[newPinIndex]._type == 3) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		if (!pinExists[oldPinIndex] || !pinExists[newPinIndex]) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if (triesRemaining > 16) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if ((mode == 2) && (oldRole != newRole)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		// Unblocking with the external role needs a challenge issued beforehand, because
		// oldAuthenticator is then an external proof.
		if ((mode == 1) && (oldRole == 2) && !challengeIssued) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		// Unblocking with a PIN role needs that role to be logged in already.
		if ((mode == 1) && (oldRole != 2) && !isAuthenticated(oldRole)) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		if ((mode == 1) && !_pinPolicyX[newPinIndex]._isUnblock) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		try {
			if ((oldAuthenticator == null) || (newAuthenticator == null)) {
				throw new CardException2(CardException2.ErrorCode.NullArgument);
			}
			if (mode != 1) {
				/* Change of the authenticator */
				if (mode != 2) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				if (newRole != 1) {
					// Changing the external authenticator replaces the key, keeps its length, and
					// returns before the PIN update below.
					if (newRole == 2) {
						if (oldAuthenticator.length != challengeLength) {
							throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
						}
						externalAuthenticate(oldAuthenticator);
						if (externalAuthKey.length != newAuthenticator.length) {
							throw new CardException2(CardException2.ErrorCode.BadArgument);
						}
						if (triesRemaining != -1) {
							externalAuthMaxTries = triesRemaining;
							externalAuthTriesLeft = triesRemaining;
						}
						ByteUtils.copy(newAuthenticator, 0, externalAuthKey, 0, newAuthenticator.length);
						markRoleLogged((byte) 2);
						return;
					}
					if ((newRole != 4) && (newRole != 8) && (newRole != 16) && (newRole != 32) && (newRole != 64)) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
				}
				// The role must appear in its own update permission; with the default 0x06 for
				// index 3, role 4 is allowed.
				if ((pinInfos[newPinIndex]._updatePermission & newRole) != newRole) {
					throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
				}
				pins[newPinIndex].Update(oldAuthenticator, newAuthenticator, triesRemaining);
				if (newRole == 1) {
					pinModified = true;
				}
				pinEnabled[newPinIndex] = true;
				markRoleLogged(newRole);
			} else {
				/* Unblock: authenticate with the old role first */
				if (oldRole != 1) {
					if (oldRole == 2) {
						if (oldAuthenticator.length != challengeLength) {
							throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
						}
						externalAuthenticate(oldAuthenticator);
						markRoleLogged((byte) 2);
					} else {
						if ((oldRole != 4) && (oldRole != 8) && (oldRole != 16) && (oldRole != 32) && (oldRole != 64)) {
							throw new CardException2(CardException2.ErrorCode.BadArgument);
						}
						pins[oldPinIndex].Verify(oldAuthenticator);
						markRoleLogged(oldRole);
					}
				} else {
					pins[oldPinIndex].Verify(oldAuthenticator);
					markRoleLogged(oldRole);
				}
				// Positive counts set the policy maximum, and for the user also the card-wide
				// retry value; -1 keeps them; 0 and other negatives are rejected.
				if (triesRemaining > 0) {
					if (newRole == 1) {
						maxPinRetries = (byte) triesRemaining;
					}
					_pinPolicyX[newPinIndex]._maxAttempts = triesRemaining;
				} else if (triesRemaining != -1) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				if ((newRole != 1) && (newRole != 4) && (newRole != 8) && (newRole != 16) && (newRole != 32) && (newRole != 64)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				// The unblocking role must be in the target's update permission; with the default
				// 0x12 for role 16, the external role (2) may unblock it but the user (1) may not.
				if ((pinInfos[newPinIndex]._updatePermission & oldRole) != oldRole) {
					logoutRoles(oldRole);
					pins[newPinIndex].Invalidate();
					throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
				}
				// The new PIN object starts with the policy's attempt limit.
				pins[newPinIndex] = new SecurePIN(newAuthenticator, _pinPolicyX[newPinIndex]._maxAttempts, (byte) newPinIndex);
				if (newRole == 1) {
					pinModified = true;
				}
				pinEnabled[newPinIndex] = true;
			}
		} catch (Exception e) {
			new StringBuilder("Error: ").append(e);
			logoutRoles((byte) (oldRole | newRole));
			throw CardException2.fromException(e);
		} finally {
			// After an unblock both roles are logged out, even on success, so the new PIN must be
			// verified before use.
			if (mode == 1) {
				logoutRoles((byte) (oldRole | newRole));
			}
			challengeIssued = false;
			saveState();
		}
	}

	@Override
	public byte[] getContainerProperty(byte containerIndex, byte property, byte flags) throws CardException2 {
		challengeIssued = false;
		if ((containerIndex < 0) || (containerIndex >= 15) || !containers[containerIndex]._isUsed) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		// Property 0 returns the container TLVs, 1 the bound role, and -128 the two OBKG flags.
		if (property == 0) {
			return getCAPIContainer(containerIndex);
		}
		if (property == 1) {
			return new byte[] {containerPinRef[containerIndex]};
		}
		if (property != -128) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return new byte[] {(byte) (containers[containerIndex]._isSignatureObkg ? 1 : 0), (byte) (containers[containerIndex]._isExchangeObkg ? 1 : 0)};
	}

	@Override
	public void setContainerProperty(byte containerIndex, byte property, byte[] data, byte flags) throws CardException2 {
		if (readOnly) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		challengeIssued = false;
		if ((containerIndex < 0) || (containerIndex >= 15) || !containers[containerIndex]._isUsed) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		if (data == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		}
		if (property != 1) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if (!isAuthenticated((byte) 1) && !isAuthenticated((byte) 2)) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		if (data.length != 1) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		containerPinRef[containerIndex] = data[0];
		saveState();
	}

	@Override
	public byte[] getCardProperty(byte property, byte flags) throws CardException2 {
		if (property == 0) {
			/* Free space, available containers and total containers */
			byte[] output = new byte[12];
			// Packs three ints: free memory, free containers (total minus used), and the total; 4
			// used containers give 11 at offset 4.
			int[] space = queryFreeSpace();
			ByteUtils.writeInt(space[2], output, 0);
			ByteUtils.writeInt(space[1] - space[0], output, 4);
			ByteUtils.writeInt(space[1], output, 8);
			return output;
		}
		if (property == 1) {
			return queryCapabilities();
		}
		if (property == 2) {
			// The order here is min, standard, max, step, which differs from the min, max, step,
			// standard order of queryKeySizes.
			byte[] output = new byte[16];
			ByteUtils.writeInt(minRsaKeySize, output, 0);
			ByteUtils.writeInt(rsaStandardKeySize, output, 4);
			ByteUtils.writeInt(maxRsaKeySize, output, 8);
			ByteUtils.writeInt(rsaKeySizeStep, output, 12);
			return output;
		}
		if (property == 3) {
			return new byte[] {(byte) (readOnly ? 1 : 0)};
		}
		if (property == 13) {
			return new byte[] {cardStatus};
		}
		if (property == 4) {
			return new byte[] {cardFlags};
		}
		if (property == 5) {
			return cardId;
		}
		if (property == 6) {
			return serialNumber;
		}
		if (property == 7) {
			// Returns the 12-byte PIN info: type, purpose, update permission, cache policy type,
			// then two ints for cache policy info and flags.
			int pinIndex = roleToPinIndex(flags);
			if (!pinExists[pinIndex]) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			byte[] output = new byte[12];
			if ((flags != 1) && (flags != 2) && (flags != 4) && (flags != 8) && (flags != 16) && (flags != 32) && (flags != 64)) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			PinInfo info = pinInfos[pinIndex];
			output[0] = info._type;
			/* An SSO PIN that is logged in is reported as SSO type */
			if ((flags != 2) && _pinPolicyX[pinIndex]._isSSO && isAuthenticated(flags)
					&& (pinInfos[pinIndex]._cachePolicyType != 3) && (pinInfos[pinIndex]._cachePolicyType != 2)) {
				output[0] = 3;
			}
			output[1] = info._purpose;
			output[2] = info._updatePermission;
			output[3] = info._cachePolicyType;
			ByteUtils.writeInt(info._cachePolicyInfo, output, 4);
			ByteUtils.writeInt(info._flags, output, 8);
			return output;
		}
		if (property == 8) {
			return new byte[] {3};
		}
		if (property == 9) {
			return new byte[] {_roleLogged};
		}
		if ((property == 10) || (property == 11) || (property == 12)) {
			byte[] output = new byte[1];
			if (!pinExists[roleToPinIndex(flags)]) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Properties 10..12 return 1, or 3 for the user role.
			output[0] = 1;
			if (flags == 1) {
				output[0] |= 2;
			}
			return output;
		}
		if (property == -128) {
			/* PIN policy */
			byte[] output = new byte[14];
			// Non-positive flags address the user policy; the 14 bytes mirror the layout that
			// setCardProperty -128 accepts.
			int pinIndex = (flags > 0) ? roleToPinIndex(flags) : 1;
			if (flags == 2) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			output[0] = (byte) _pinPolicyX[pinIndex]._maxAttempts;
			output[1] = (byte) _pinPolicyX[pinIndex]._minLen;
			output[2] = (byte) _pinPolicyX[pinIndex]._maxLen;
			output[3] = _pinPolicyX[pinIndex]._charSet;
			output[4] = (byte) _pinPolicyX[pinIndex]._complexity1;
			output[5] = (byte) _pinPolicyX[pinIndex]._complexity2;
			output[6] = (byte) (_pinPolicyX[pinIndex]._isAdjacentAllowed ? 1 : 0);
			output[7] = _pinPolicyX[pinIndex]._historyNb;
			output[8] = (byte) (_pinPolicyX[pinIndex]._isUnblock ? 1 : 0);
			output[9] = (byte) (_pinPolicyX[pinIndex]._isSSO ? 1 : 0);
			output[10] = (byte) (_pinPolicyX[pinIndex]._oneOfEachCharSet ? 1 : 0);
			output[11] = _pinPolicyX[pinIndex]._mandatoryCharSet;
			output[12] = (byte) _pinPolicyX[pinIndex]._maxSequence;
			output[13] = (byte) _pinPolicyX[pinIndex]._maxAdjacent;
			return output;
		}
		if (property == -112) {
			return new byte[] {(byte) (keyInjectionAllowed ? 1 : 0)};
		}
		if (property == -111) {
			return new byte[] {(byte) (cardConfigUnlocked ? 1 : 0)};
		}
		if (property == -1) {
			return emptyResponse;
		}
		if (property == -6) {
			/* PIN disabled state */
			int pinIndex = (flags > 0) ? roleToPinIndex(flags) : 1;
			if (flags == 2) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Returns 1 when the PIN is disabled, the inverse of pinEnabled.
			return new byte[] {(byte) (!pinEnabled[pinIndex] ? 1 : 0)};
		}
		// Property 14 answers 0; any other property not handled above is rejected.
		if (property != 14) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return new byte[] {0};
	}

	@Override
	public void setCardProperty(byte property, byte[] data, byte flags) throws CardException2 {
		// Every write needs the external role except -127, which only checks a PIN against the
		// policy; every successful path ends with saveState.
		if (!isAuthenticated((byte) 2) && (property != -127)) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		if (data == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		}
		if (property == 3) {
			if (data.length != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			readOnly = data[0] != 0;
		} else if (property == 13) {
			if (data.length != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			cardStatus = data[0];
		} else if (property == 4) {
			if (data.length != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			cardFlags = data[0];
		} else if (property == 5) {
			if (data.length != 16) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Stores the new id, creates the "cardid" file while ignoring a failure such as the
			// file already existing, then writes the id to it.
			cardId = data;
			try {
				createFile("cardid", new byte[] {6, 6, 4}, 0);
			} catch (Exception e) {
				new StringBuilder("Ignore: ").append(e);
			}
			writeFile("cardid", cardId);
		} else if (property == 6) {
			if (data.length != serialNumber.length) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			serialNumber = data;
		} else if (property == 7) {
			if (data.length != 12) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			if (!pinExists[roleToPinIndex(flags)]) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// The new PinInfo is built before the role checks and stored only if they pass.
			PinInfo info = new PinInfo((byte) roleToPinIndex(flags), data[0], data[1], data[2], data[3], ByteUtils.readInt(data, 4), ByteUtils.readInt(data, 8));
			if (flags != 1) {
				if (flags == 2) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				if ((flags != 4) && (flags != 8) && (flags != 16) && (flags != 32) && (flags != 64)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
			}
			pinInfos[roleToPinIndex(flags)] = info;
		} else if (property == -128) {
			/* PIN policy */
			int pinIndex = (flags > 0) ? roleToPinIndex(flags) : 1;
			if (flags == 2) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Ten or more bytes set the core policy fields, with bytes 10..13 optional; an empty
			// array restores the defaults, and 1..9 bytes are rejected.
			if ((data != null) && (data.length >= 10)) {
				_pinPolicyX[pinIndex]._maxAttempts = data[0];
				_pinPolicyX[pinIndex]._minLen = data[1];
				_pinPolicyX[pinIndex]._maxLen = data[2];
				_pinPolicyX[pinIndex]._charSet = data[3];
				_pinPolicyX[pinIndex]._complexity1 = data[4];
				_pinPolicyX[pinIndex]._complexity2 = data[5];
				_pinPolicyX[pinIndex]._isAdjacentAllowed = data[6] != 0;
				_pinPolicyX[pinIndex]._historyNb = data[7];
				_pinPolicyX[pinIndex]._isUnblock = data[8] != 0;
				_pinPolicyX[pinIndex]._isSSO = data[9] == 1;
				if (data.length >= 11) {
					_pinPolicyX[pinIndex]._oneOfEachCharSet = data[10] == 1;
				}
				if (data.length >= 12) {
					_pinPolicyX[pinIndex]._mandatoryCharSet = data[11];
				}
				if (data.length >= 13) {
					_pinPolicyX[pinIndex]._maxSequence = data[12];
				}
				if (data.length >= 14) {
					_pinPolicyX[pinIndex]._maxAdjacent = data[13];
				}
				_pinPolicyX[pinIndex].Refresh();
			} else {
				if ((data != null) && (data.length != 0)) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				_pinPolicyX[pinIndex].UpdateFromDefault();
			}
			if (pinIndex == 1) {
				maxPinRetries = (byte) _pinPolicyX[1]._maxAttempts;
			}
			// With flags 0 the user policy is copied to roles 3..7.
			if (flags == 0) {
				/* The user policy applies to all crypto roles */
				for (int roleId = 3; roleId < 8; roleId++) {
					_pinPolicyX[roleId] = new PinPolicy((byte) roleId, _pinPolicyX[1]);
				}
			}
		} else if (property == -127) {
			/* Check a PIN against the PIN policy */
			int pinIndex = 1;
			if (flags > 0) {
				pinIndex = roleToPinIndex(flags);
			}
			if (flags == 2) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Policy results map to specific exceptions, with result 9 reported as PinPolicy8; any
			// result not listed, including 0, lets the call succeed.
			switch (_pinPolicyX[pinIndex].CheckPinPolicy(data, false)) {
			case 1:
				throw new CardException2(CardException2.ErrorCode.PinPolicy1);
			case 2:
				throw new CardException2(CardException2.ErrorCode.PinPolicy2);
			case 3:
				throw new CardException2(CardException2.ErrorCode.PinPolicy3);
			case 4:
				throw new CardException2(CardException2.ErrorCode.PinPolicy4);
			case 5:
				throw new CardException2(CardException2.ErrorCode.PinPolicy5);
			case 6:
				throw new CardException2(CardException2.ErrorCode.PinPolicy6);
			case 7:
				throw new CardException2(CardException2.ErrorCode.PinPolicy7);
			case 9:
				throw new CardException2(CardException2.ErrorCode.PinPolicy8);
			case 10:
				throw new CardException2(CardException2.ErrorCode.PinPolicy10);
			default:
				break;
			}
		} else if (property == -112) {
			// Both configuration switches stay frozen once cardConfigUnlocked is false.
			if (!cardConfigUnlocked) {
				throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
			}
			if (data.length != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			keyInjectionAllowed = data[0] == 1;
		} else if (property == -111) {
			if (!cardConfigUnlocked) {
				throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
			}
			if (data.length != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			cardConfigUnlocked = data[0] == 1;
		} else if (property == -6) {
			/* PIN disabled state */
			int pinIndex = (flags > 0) ? roleToPinIndex(flags) : 1;
			if (flags == 2) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			if (data.length != 1) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// A data byte of 0 enables the PIN and any other value disables it.
			pinEnabled[pinIndex] = data[0] == 0;
		} else {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		saveState();
	}

	@Override
	public int getMemory() {
		return fileSystem.GetFreeMemory();
	}

	@Override
	public boolean isECC() {
		// Reports EC support whenever KeyStore-backed keys are available.
		if (CardUtils.supportsKeyChainRsa()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSystemAuth() {
		return _isHardwareBackedSystemAuthMode;
	}

	@Override
	public boolean isProprietaryAuth() {
		// A user PIN of type 1 or 3 switches verifyPin and authenticateEx to lock-screen
		// authentication.
		if ((pinInfos[1]._type == 3) || (pinInfos[1]._type == 1))
			return true;
		else
			return false;
	}

	public static void setLogger(ConditionalLog log) {
		if (log != null) {
			mLog = (ConditionalLog) log.clone();
		}
	}

	@Override
	public void forceGarbageCollector() {
	}

	@Override
	public boolean getAdminPersonalized() {
		return true;
	}

	@Override
	public boolean getUserPersonalized() {
		return true;
	}
}
