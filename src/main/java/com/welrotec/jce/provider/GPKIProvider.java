/*
 * Defines a JCA provider that maps service names (digests, ciphers, MACs, secret key generators
 * and factories, RSA and EC key handling, signatures, ECDH, an X509 key manager and a key store)
 * to implementation classes in this package, then registers itself with ProviderManager. The
 * constructors that take a pki string also open one crypto session kept in a static field shared
 * by every instance. Whichever such constructor first opens it successfully fixes the session
 * until clear() closes and drops it. wrapPrivateKey decides from the session's reader and PKI type
 * and the Android API level whether to fetch a key from AndroidKeyStore or return the key it was
 * given.
 */
package com.welrotec.jce.provider;

import android.os.Build;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.IDGoMain;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;

public final class GPKIProvider extends Provider
{
	/**
	 * Returned by getName and equal to the name literal passed to the superclass in each
	 * constructor.
	 */
	public static final String PROVIDER_NAME = "GPKIProvider";

	/**
	 * PKI_DEFAULT is also the "KeyStore.GPKIKS" service name. Only the four strings below it map
	 * to a session code in the constructors (0 to 3); PKI_DEFAULT and any other string map to -1.
	 */
	public static final String PKI_DEFAULT = "GPKIKS";
	public static final String PKI_SOFTWARE = "GPKIKS_SOFTWARE";
	public static final String PKI_MD = "GPKIKS_MD";
	public static final String PKI_NET = "GPKIKS_NET";
	public static final String PKI_PIV = "GPKIKS_PIV";
	/**
	 * Same string as PKI_DEFAULT, so KeyStore.getInstance(DEFAULT_KEYSTORE, provider) resolves to
	 * the GPKIKS key store class registered below.
	 */
	public static final String DEFAULT_KEYSTORE = PKI_DEFAULT;

	private static final long serialVersionUID = -6231420658346294037L;

	/**
	 * Non-null only after openSession() has returned true. Being static, it is shared by all
	 * provider instances, and clear() on any instance resets it for all of them.
	 */
	private static GPKICryptoSession session = null;

	/**
	 * Registers the service table only. It neither checks the app signature nor touches the static
	 * session.
	 */
	public GPKIProvider()
	{
		super("GPKIProvider", 3.1, "IDGo 800 PKI Android JCE Provider - IDGo 800 KeyStore");

		GPKICryptoSession.mLog.i("IDGo800_JCE_PROVIDER", "Constructor");

		// Besides filling the service table, this also calls ProviderManager.addProvider(this), so
		// constructing any instance registers it.
		registerAlgorithms();
	}

	public GPKIProvider(String pki)
	{
		super("GPKIProvider", 3.1, "IDGo 800 PKI Android JCE Provider - IDGo 800 KeyStore");

		GPKICryptoSession.mLog.i("IDGo800_JCE_PROVIDER", "Constructor");

		registerAlgorithms();

		// This check runs after registerAlgorithms. A provider that throws here has therefore
		// already been added to ProviderManager.
		if (IDGoMain.getAppSignature() == null)
			throw new RuntimeException("IDGo 800 is not initialized with client app signature.");

		// When a session is already open, the pki argument is ignored. For example, new
		// GPKIProvider(PKI_MD) after a successful new GPKIProvider(PKI_SOFTWARE) keeps the
		// software session. A null pki only throws NullPointerException when this branch is taken.
		if (session == null)
		{
			// The string match is exact and case-sensitive, so "gpkiks_md" or PKI_DEFAULT both
			// yield -1.
			int pki_code;
			if (pki.equals(PKI_SOFTWARE)) pki_code = 0;
			else if (pki.equals(PKI_MD)) pki_code = 1;
			else if (pki.equals(PKI_NET)) pki_code = 2;
			else if (pki.equals(PKI_PIV)) pki_code = 3;
			else pki_code = -1;

			// This path builds the session from the context supplied to IDGoMain, its
			// application's package name and the app signature checked above.
			session = GPKICryptoSession.getInstance(IDGoMain.getContext(), pki_code, IDGoMain.getContext().getApplicationContext().getPackageName(), IDGoMain.getAppSignature());
			// On failure the field is reset to null, so the next constructor with a pki argument
			// tries to open a session again instead of reusing a dead one.
			if (!session.openSession())
				session = null;
		}
	}

	/**
	 * Same flow as the single-argument constructor, but the session is built from the certificate
	 * bytes and the code, not from the application context. It still requires the app signature to
	 * be set, and it writes no constructor log line.
	 */
	public GPKIProvider(String pki, byte[] certificate)
	{
		super("GPKIProvider", 3.1, "IDGo 800 PKI Android JCE Provider - IDGo 800 KeyStore");

		registerAlgorithms();

		if (IDGoMain.getAppSignature() == null)
			throw new RuntimeException("IDGo 800 is not initialized with client app signature.");

		if (session == null)
		{
			int pki_code;
			if (pki.equals(PKI_SOFTWARE)) pki_code = 0;
			else if (pki.equals(PKI_MD)) pki_code = 1;
			else if (pki.equals(PKI_NET)) pki_code = 2;
			else if (pki.equals(PKI_PIV)) pki_code = 3;
			else pki_code = -1;

			session = GPKICryptoSession.getInstance(certificate, pki_code);
			if (!session.openSession())
				session = null;
		}
	}

	/**
	 * Closes the shared session, passing true to close, and nulls the static field so a later pki
	 * constructor opens a new one. It then removes the provider from ProviderManager.
	 */
	@Override
	public synchronized void clear()
	{
		if (session != null)
			session.close(true);
		session = null;
		ProviderManager.removeProvider();
	}

	/**
	 * Runs when the garbage collector finalizes an instance and removes the provider from
	 * ProviderManager, the same as the last step of clear().
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		ProviderManager.removeProvider();
	}

	/**
	 * Returns the constant, not the value stored by the superclass constructor. The two are the
	 * same literal.
	 */
	@Override
	public String getName()
	{
		return PROVIDER_NAME;
	}

	/**
	 * Hardcoded to match the 3.1 passed to super; both must be changed together.
	 */
	@Override
	public double getVersion()
	{
		return 3.1;
	}

	@Override
	public String getInfo()
	{
		return "IDGo 800 PKI Android JCE Provider - IDGo 800 KeyStore";
	}

	/**
	 * Each put maps a "Type.Algorithm" key to a class name that the JCA framework loads by
	 * reflection when getInstance asks this provider for that service. Aliases are made by
	 * repeating the same class under other keys. Putting an existing key again replaces the
	 * earlier class.
	 */
	private void registerAlgorithms()
	{
		// Logs the name ProviderManager reports before addProvider(this) runs at the end of this
		// method.
		GPKICryptoSession.mLog.i("IDGo800_JCE", "Software Provider Name: " + ProviderManager.getProviderName());

		// SecureRandom
		put("SecureRandom.GPKIRandom", "com.welrotec.jce.provider.GPKISecureRandom");

		// MessageDigest
		put("MessageDigest.MD5", "com.welrotec.jce.provider.GPKIMessageDigest$MD5");
		// "SHA", "SHA1" and "SHA-1" all resolve to the same SHA1 class. Each longer digest
		// likewise gets both a hyphenated and an unhyphenated name.
		put("MessageDigest.SHA", "com.welrotec.jce.provider.GPKIMessageDigest$SHA1");
		put("MessageDigest.SHA1", "com.welrotec.jce.provider.GPKIMessageDigest$SHA1");
		put("MessageDigest.SHA-1", "com.welrotec.jce.provider.GPKIMessageDigest$SHA1");
		put("MessageDigest.SHA256", "com.welrotec.jce.provider.GPKIMessageDigest$SHA256");
		put("MessageDigest.SHA-256", "com.welrotec.jce.provider.GPKIMessageDigest$SHA256");
		put("MessageDigest.SHA384", "com.welrotec.jce.provider.GPKIMessageDigest$SHA384");
		put("MessageDigest.SHA-384", "com.welrotec.jce.provider.GPKIMessageDigest$SHA384");
		put("MessageDigest.SHA512", "com.welrotec.jce.provider.GPKIMessageDigest$SHA512");
		put("MessageDigest.SHA-512", "com.welrotec.jce.provider.GPKIMessageDigest$SHA512");

		// KeyGenerator
		put("KeyGenerator.AES", "com.welrotec.jce.provider.GPKISecretKeyGenerator$AES");
		put("KeyGenerator.DES", "com.welrotec.jce.provider.GPKISecretKeyGenerator$DES");
		put("KeyGenerator.DESede", "com.welrotec.jce.provider.GPKISecretKeyGenerator$DESede");

		// SecretKeyFactory
		put("SecretKeyFactory.AES", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.DES", "com.welrotec.jce.provider.GPKISecretKeyFactory$DES");
		put("SecretKeyFactory.DESede", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");

		// Cipher
		put("Cipher.AES/ECB/NoPadding", "com.welrotec.jce.provider.GPKICipher$AES_ECB");
		put("Cipher.AES/CBC/NoPadding", "com.welrotec.jce.provider.GPKICipher$AES_CBC");
		put("Cipher.AES/CTR/NoPadding", "com.welrotec.jce.provider.GPKICipher$AES_CTR");
		put("Cipher.AES/ECB/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$AES_ECB_P5");
		put("Cipher.AES/CBC/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$AES_CBC_P5");
		put("Cipher.AES/CTR/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$AES_CTR_P5");
		put("Cipher.DES/ECB/NoPadding", "com.welrotec.jce.provider.GPKICipher$DES_ECB");
		put("Cipher.DES/CBC/NoPadding", "com.welrotec.jce.provider.GPKICipher$DES_CBC");
		put("Cipher.DES/ECB/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$DES_ECB_P5");
		put("Cipher.DES/CBC/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$DES_CBC_P5");
		put("Cipher.DESede/ECB/NoPadding", "com.welrotec.jce.provider.GPKICipher$DESede_ECB");
		put("Cipher.DESede/CBC/NoPadding", "com.welrotec.jce.provider.GPKICipher$DESede_CBC");
		put("Cipher.DESede/ECB/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$DESede_ECB_P5");
		put("Cipher.DESede/CBC/PKCS5Padding", "com.welrotec.jce.provider.GPKICipher$DESede_CBC_P5");
		// Both the NONE and ECB mode spellings of RSA with PKCS1 padding reach the same class. The
		// mode word has no effect on which class is chosen.
		put("Cipher.RSA/NONE/PKCS1Padding", "com.welrotec.jce.provider.GPKICipher$RSA_PKCS1Padding");
		put("Cipher.RSA/ECB/PKCS1Padding", "com.welrotec.jce.provider.GPKICipher$RSA_PKCS1Padding");

		// A bare "RSA" transformation resolves to the no-padding class. Cipher.getInstance("RSA",
		// thisProvider) therefore performs raw RSA, as "RSA/RAW" and both NoPadding spellings do.
		put("Cipher.RSA", "com.welrotec.jce.provider.GPKICipher$RSA_NoPadding");
		put("Cipher.RSA/RAW", "com.welrotec.jce.provider.GPKICipher$RSA_NoPadding");
		put("Cipher.RSA/NONE/NoPadding", "com.welrotec.jce.provider.GPKICipher$RSA_NoPadding");
		put("Cipher.RSA/ECB/NoPadding", "com.welrotec.jce.provider.GPKICipher$RSA_NoPadding");

		// Each HMAC digest is registered under three spellings ("HmacX", "Hmac-X", "Hmac/X"). The
		// SecretKeyFactory and Mac blocks below repeat the same scheme.
		put("KeyGenerator.HmacMD5", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacMD5");
		put("KeyGenerator.Hmac-MD5", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacMD5");
		put("KeyGenerator.Hmac/MD5", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacMD5");
		put("KeyGenerator.HmacSHA1", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA1");
		put("KeyGenerator.Hmac-SHA1", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA1");
		put("KeyGenerator.Hmac/SHA1", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA1");
		put("KeyGenerator.HmacSHA256", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA256");
		put("KeyGenerator.Hmac-SHA256", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA256");
		put("KeyGenerator.Hmac/SHA256", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA256");
		put("KeyGenerator.HmacSHA384", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA384");
		put("KeyGenerator.Hmac-SHA384", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA384");
		put("KeyGenerator.Hmac/SHA384", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA384");
		put("KeyGenerator.HmacSHA512", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA512");
		put("KeyGenerator.Hmac-SHA512", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA512");
		put("KeyGenerator.Hmac/SHA512", "com.welrotec.jce.provider.GPKISecretKeyGenerator$HmacSHA512");
		put("SecretKeyFactory.HmacMD5", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac-MD5", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac/MD5", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.HmacSHA1", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac-SHA1", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac/SHA1", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.HmacSHA256", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac-SHA256", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac/SHA256", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.HmacSHA384", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac-SHA384", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac/SHA384", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.HmacSHA512", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac-SHA512", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");
		put("SecretKeyFactory.Hmac/SHA512", "com.welrotec.jce.provider.GPKISecretKeyFactory$DESede");

		// Each Mac key resolves to the GPKIMac nested class named after its digest, in the same
		// three spellings.
		put("Mac.HmacMD5", "com.welrotec.jce.provider.GPKIMac$HmacMD5");
		put("Mac.Hmac-MD5", "com.welrotec.jce.provider.GPKIMac$HmacMD5");
		put("Mac.Hmac/MD5", "com.welrotec.jce.provider.GPKIMac$HmacMD5");
		put("Mac.HmacSHA1", "com.welrotec.jce.provider.GPKIMac$HmacSHA1");
		put("Mac.Hmac-SHA1", "com.welrotec.jce.provider.GPKIMac$HmacSHA1");
		put("Mac.Hmac/SHA1", "com.welrotec.jce.provider.GPKIMac$HmacSHA1");
		put("Mac.HmacSHA256", "com.welrotec.jce.provider.GPKIMac$HmacSHA256");
		put("Mac.Hmac-SHA256", "com.welrotec.jce.provider.GPKIMac$HmacSHA256");
		put("Mac.Hmac/SHA256", "com.welrotec.jce.provider.GPKIMac$HmacSHA256");
		put("Mac.HmacSHA384", "com.welrotec.jce.provider.GPKIMac$HmacSHA384");
		put("Mac.Hmac-SHA384", "com.welrotec.jce.provider.GPKIMac$HmacSHA384");
		put("Mac.Hmac/SHA384", "com.welrotec.jce.provider.GPKIMac$HmacSHA384");
		put("Mac.HmacSHA512", "com.welrotec.jce.provider.GPKIMac$HmacSHA512");
		put("Mac.Hmac-SHA512", "com.welrotec.jce.provider.GPKIMac$HmacSHA512");
		put("Mac.Hmac/SHA512", "com.welrotec.jce.provider.GPKIMac$HmacSHA512");

		// Asymmetric - KeyFactory and KeyPairGenerator
		put("KeyFactory.RSA", "com.welrotec.jce.provider.GPKIRSAKeyFactory$RSA");
		// Only RSA and EC have key factories and pair generators here. Other asymmetric algorithm
		// names fall through to other providers.
		put("KeyPairGenerator.RSA", "com.welrotec.jce.provider.GPKIRSAKeyPairGenerator");
		put("KeyFactory.EC", "com.welrotec.jce.provider.GPKIECKeyFactory$EC");
		put("KeyPairGenerator.EC", "com.welrotec.jce.provider.GPKIECKeyPairGenerator");

		// Signature
		put("Signature.RSA", "com.welrotec.jce.provider.GPKISignature$RSA");
		// "RawRSA" is an alias of NONEwithRSA, and each hashed RSA scheme also answers to "X/RSA"
		// and "XwithRSAEncryption".
		put("Signature.NONEwithRSA", "com.welrotec.jce.provider.GPKISignature$NONEwithRSA");
		put("Signature.RawRSA", "com.welrotec.jce.provider.GPKISignature$NONEwithRSA");
		put("Signature.MD5withRSA", "com.welrotec.jce.provider.GPKISignature$MD5withRSA");
		put("Signature.MD5/RSA", "com.welrotec.jce.provider.GPKISignature$MD5withRSA");
		put("Signature.MD5withRSAEncryption", "com.welrotec.jce.provider.GPKISignature$MD5withRSA");
		put("Signature.SHA1withRSA", "com.welrotec.jce.provider.GPKISignature$SHA1withRSA");
		put("Signature.SHA1/RSA", "com.welrotec.jce.provider.GPKISignature$SHA1withRSA");
		put("Signature.SHA1withRSAEncryption", "com.welrotec.jce.provider.GPKISignature$SHA1withRSA");
		put("Signature.SHA256withRSA", "com.welrotec.jce.provider.GPKISignature$SHA256withRSA");
		put("Signature.SHA256/RSA", "com.welrotec.jce.provider.GPKISignature$SHA256withRSA");
		put("Signature.SHA256withRSAEncryption", "com.welrotec.jce.provider.GPKISignature$SHA256withRSA");
		put("Signature.SHA384withRSA", "com.welrotec.jce.provider.GPKISignature$SHA384withRSA");
		put("Signature.SHA384/RSA", "com.welrotec.jce.provider.GPKISignature$SHA384withRSA");
		put("Signature.SHA384withRSAEncryption", "com.welrotec.jce.provider.GPKISignature$SHA384withRSA");
		put("Signature.SHA512withRSA", "com.welrotec.jce.provider.GPKISignature$SHA512withRSA");
		put("Signature.SHA512/RSA", "com.welrotec.jce.provider.GPKISignature$SHA512withRSA");
		put("Signature.SHA512withRSAEncryption", "com.welrotec.jce.provider.GPKISignature$SHA512withRSA");

		// Each "XwithRSAandMGF1" name shares its class with the matching "XwithRSA/PSS" name.
		put("Signature.RSA/PSS", "com.welrotec.jce.provider.GPKISignature$RSA_PSS");
		put("Signature.NONEwithRSA/PSS", "com.welrotec.jce.provider.GPKISignature$NONEwithRSA_PSS");
		put("Signature.SHA1withRSA/PSS", "com.welrotec.jce.provider.GPKISignature$SHA1withRSA_PSS");
		put("Signature.SHA1withRSAandMGF1", "com.welrotec.jce.provider.GPKISignature$SHA1withRSA_PSS");
		put("Signature.SHA256withRSA/PSS", "com.welrotec.jce.provider.GPKISignature$SHA256withRSA_PSS");
		put("Signature.SHA256withRSAandMGF1", "com.welrotec.jce.provider.GPKISignature$SHA256withRSA_PSS");
		put("Signature.SHA384withRSA/PSS", "com.welrotec.jce.provider.GPKISignature$SHA384withRSA_PSS");
		put("Signature.SHA384withRSAandMGF1", "com.welrotec.jce.provider.GPKISignature$SHA384withRSA_PSS");
		put("Signature.SHA512withRSA/PSS", "com.welrotec.jce.provider.GPKISignature$SHA512withRSA_PSS");
		put("Signature.SHA512withRSAandMGF1", "com.welrotec.jce.provider.GPKISignature$SHA512withRSA_PSS");

		// A bare "ECDSA" request gets the SHA1withECDSA class.
		put("Signature.ECDSA", "com.welrotec.jce.provider.GPKISignature$SHA1withECDSA");
		put("Signature.SHA1withECDSA", "com.welrotec.jce.provider.GPKISignature$SHA1withECDSA");
		put("Signature.SHA1/ECDSA", "com.welrotec.jce.provider.GPKISignature$SHA1withECDSA");
		put("Signature.SHA256withECDSA", "com.welrotec.jce.provider.GPKISignature$SHA256withECDSA");
		put("Signature.SHA256/ECDSA", "com.welrotec.jce.provider.GPKISignature$SHA256withECDSA");
		put("Signature.SHA384withECDSA", "com.welrotec.jce.provider.GPKISignature$SHA384withECDSA");
		put("Signature.SHA384/ECDSA", "com.welrotec.jce.provider.GPKISignature$SHA384withECDSA");
		put("Signature.SHA512withECDSA", "com.welrotec.jce.provider.GPKISignature$SHA512withECDSA");
		put("Signature.SHA512/ECDSA", "com.welrotec.jce.provider.GPKISignature$SHA512withECDSA");

		// KeyAgreement
		put("KeyAgreement.ECDH", "com.welrotec.jce.provider.GPKIECKeyAgreement$ECDH");

		// KeyManagerFactory
		put("KeyManagerFactory.X509", "com.welrotec.jce.provider.GPKIKeyManagerFactory$X509");

		// KeyStore
		put("KeyStore.GPKIKS", "com.welrotec.jce.provider.GPKIKeyStoreSpi$GPKIKS");
		// The JKS, JCEKS, PKCS12 and PKCS11 types all resolve to the same GPKIKS store.
		// KeyStore.getInstance("PKCS12", thisProvider) therefore opens this store, not a
		// file-based format.
		put("KeyStore.JKS", "com.welrotec.jce.provider.GPKIKeyStoreSpi$GPKIKS");
		put("KeyStore.JCEKS", "com.welrotec.jce.provider.GPKIKeyStoreSpi$GPKIKS");
		put("KeyStore.PKCS12", "com.welrotec.jce.provider.GPKIKeyStoreSpi$GPKIKS");
		put("KeyStore.PKCS11", "com.welrotec.jce.provider.GPKIKeyStoreSpi$GPKIKS");

		// Called after every put, so ProviderManager receives a provider whose service table is
		// already complete. This runs in every constructor.
		ProviderManager.addProvider(this);
	}

	/**
	 * Returns either the AndroidKeyStore entry stored under alias or the privateKey passed in. Any
	 * exception from the AndroidKeyStore path is caught and logged, so this method does not throw
	 * it.
	 */
	protected static Key wrapPrivateKey(KeyStore ks, String alias, PrivateKey privateKey)
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_PROVIDER", "wrapPrivateKey()");

		// 1 = wrap with AndroidKeyStore, 2 = return the key unchanged
		int wrapType = (GPKICryptoSession._readerType != 0 && GPKICryptoSession._pkiType != 0) || Build.VERSION.SDK_INT >= 22 ? 2 : 1;
		// Stays null when the AndroidKeyStore lookup finds no entry for alias, or in type 2 when
		// privateKey itself is null.
		PrivateKey result = null;

		if (wrapType == 1)
		{
			GPKICryptoSession.mLog.i("IDGo800_JCE_PROVIDER", "Wrap with AndroidKeyStore");
			try
			{
				// The platform key store must be loaded with load(null, null) before getKey can be
				// called on it. getKey then receives a null password.
				KeyStore androidKS = KeyStore.getInstance("AndroidKeyStore");
				androidKS.load(null, null);
				result = (PrivateKey) androidKS.getKey(alias, null);
				// Runs even if getKey found nothing for alias. If this login throws, result
				// already holds the fetched key, but the catch switches to type 2 and the next
				// block replaces it with privateKey.
				GPKICryptoSession.getInstance().login((byte[]) null);
			} catch (Exception e)
			{
				GPKICryptoSession.mLog.e("IDGo800_JCE_PROVIDER", "Wrap exception: " + e.toString());
				// Falling back here means every failure in the block above ends up returning the
				// unchanged privateKey.
				wrapType = 2;
			}
		}

		if (wrapType == 2)
		{
			GPKICryptoSession.mLog.i("IDGo800_JCE_PROVIDER", "No Wrap!");
			result = privateKey;
		}

		// A null result is only logged as a warning and still returned, so callers must handle
		// null themselves.
		if (result == null)
		{
			GPKICryptoSession.mLog.w("IDGo800_JCE_PROVIDER", "Wrapped key is null!");
		} else
		{
			GPKICryptoSession.mLog.i("IDGo800_JCE_PROVIDER", "Wrapped key class: " + result.getClass().getName());
		}

		return result;
	}
}
