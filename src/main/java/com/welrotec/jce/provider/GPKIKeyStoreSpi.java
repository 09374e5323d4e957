package com.welrotec.jce.provider;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.pki.PkiAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class implements the <code>KeyStoreSpi</code>
 * class on top of the keys and certificates stored on the card
 * and accessed through the PKI service.
 */
class GPKIKeyStoreSpi extends KeyStoreSpi {

	// the certificate data
	private static byte[][] certificateData;

	// the key ids
	private static byte[] keyIds;

	// the key types
	private static byte[] keyTypes;

	private static int[] keyLengths;

	// the label data
	private static String[] labels;



	private static GPKIKeyStoreSpi instance = null;

	private HashMap<String, AliasInfo> aliases = null;

	/**
	 * One alias entry: the card container (keyId), its key type and length, and the certificate
	 * read from or written to it.
	 */
	private class AliasInfo {
		// the alias
		private String label = null;

		// the key id
		private byte keyId = -1;

		private byte keyType = 1;

		// key length
		private int keyLength = 1024;

		// the certificate
		private X509Certificate certificate = null;

		private X509Certificate[] certificateChain = null;

		// the type of alias this instance represents
		// 1: trusted certificate
		// 2: private key
		private long type;

		// used when alias is for private keys.
		public AliasInfo(final String label, final byte keyId, final byte keyType, final int keyLength, final X509Certificate certificate) {
			this.type = 2;
			this.label = label;
			this.keyId = keyId;
			this.keyType = keyType;
			this.keyLength = keyLength;
			this.certificate = certificate;
		}

		/**
		 * @return string representation of this alias
		 */
		public String toString() {
			try {
				final StringBuilder out = new StringBuilder();
				if (type == 2) {
					out.append("\ttype=[private key]\n");
				} else if (type == 1) {
					out.append("\ttype=[trusted cert]\n");
				}
				out.append("\tlabel=[" + this.label + "]\n");
				if (keyId == -1) {
					out.append("\tid=[unknown]\n");
				} else
					out.append("\tkeyId=" + (int)keyId + "\n");
				out.append("\tkeyType=" + (int)keyType + "\n");
				if (certificate == null) {
					out.append("\tcert=[null]\n");
				} else {
					out.append("\tcert=["
							+ "\tsubject: "
							+ certificate.getSubjectX500Principal()
							+ "\n\t\tissuer: "
							+ certificate.getIssuerX500Principal()
							+ "\n" + "\t\tserialNum: "
							+ certificate.getSerialNumber().toString() + "]");
				}
				return out.toString();
			}
			catch (final RuntimeException ex) {
				// Every failure path in this class calls GPKICryptoSession.recover() before
				// rethrowing, so the session is reset whatever the cause.
				GPKICryptoSession.recover();
				throw ex;
			} catch (final Exception ex) {
				GPKICryptoSession.recover();
				throw new RuntimeException(ex);
			}
		}

	}

	/**
	 * Public no-arg subclass that the provider framework can instantiate. Its constructor also
	 * creates the shared instance returned by getInstance().
	 */
	public static class GPKIKS extends GPKIKeyStoreSpi {
		public GPKIKS() {
			super((byte) 0);
		}
	}

	/**
	 * Lazily creates one shared keystore. The check is not synchronized, so two threads racing
	 * here can each build an instance.
	 */
	static GPKIKeyStoreSpi getInstance() {
		if (instance == null) {
			instance = new GPKIKeyStoreSpi();
		}

		return instance;
	}

	/**Constructor
	 */
	GPKIKeyStoreSpi(){
		super();
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "Constructor");

	}
	/**Constructor when KeyStore.getInstance()
	 */
	GPKIKeyStoreSpi(byte bb) {
		super();
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "Constructor");

		if (instance == null)
			instance = new GPKIKeyStoreSpi();
	}



	/**
	 * Return the private key for the specified alias,
	 * using the specified protection parameters.
	 *
	 * @param alias the alias name
	 * @param password the password/PIN, or <code>null</code> if not needed
	 *
	 * @return the requested <code>Key</code>, or <code>null</code> if the
	 * given alias does not exist, or does not identify a protected
	 * key entry.
	 *
	 * @throws NoSuchAlgorithmException this is never thrown in this implementation.
	 * @throws UnrecoverableKeyException if the key cannot be recovered.
	 */
	@Override
	public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetKey(" + alias + ")");


		try {
			AliasInfo info = (AliasInfo) aliases.get(alias);
			GPKIGenericKey key;
			// Missing aliases and trusted-certificate entries yield null, not an exception, as
			// KeyStoreSpi requires.
			if (info == null || info.type == 1) {
				return null;
			}

			int rv = 0;
			try {
				GPKICryptoSession cs = GPKICryptoSession.getInstance();
				// A null password skips the login, so the key is returned whether or not the
				// session is already logged in.
				if (password != null) {
					rv = cs.login(password);
					if (rv != 0) {
						throw new UnrecoverableKeyException("Invalid password.");
					}
				}

				// The public key handle is keyType * 100 + keyId. For example, keyType 1 and keyId
				// 2 give 102. The private handle adds 50, giving 152. engineSetKeyEntry reverses
				// this by subtracting 150 for RSA and 650/750/850 for EC. Key types outside 1..8
				// keep the shift of 100.
				int prvKey = 0;
				int shift = 100;
				if(info.keyType == 1)
					shift = 100;
				else if(info.keyType == 2)
					shift = 200;
				else if(info.keyType == 3)
					shift = 300;
				else if(info.keyType == 4)
					shift = 400;
				else if(info.keyType == 5)
					shift = 500;
				else if(info.keyType == 6)
					shift = 600;
				else if(info.keyType == 7)
					shift = 700;
				else if(info.keyType == 8)
					shift = 800;

				prvKey = info.keyId + shift;

				// A handle of zero or less cannot name a container. It can happen because keyId is
				// a signed byte.
				if (prvKey <= 0) {
					throw new UnrecoverableKeyException();
				}

				// Key types 1 and 2 are handled as RSA. Every higher type is handled as EC.
				if(info.keyType < 3) {
					RSAPublicKey pubKey;
					if(info.certificate != null) {
						// The certificate's public key is preferred. Without a certificate, the
						// modulus is read from the container and the exponent is fixed at 65537
						// (bytes 01 00 01).
						pubKey = (RSAPublicKey)info.certificate.getPublicKey();
					} else {
						BigInteger bi = ByteUtils.toBigInteger(new byte[] {0x01, 0x00, 0x01});
						RSAPublicKeySpec keySpec = new RSAPublicKeySpec(readModulus(info.keyId), bi);
						pubKey = new GPKIRSAKey.GpkiRsaPublicKey(info.keyLength, keySpec, GPKICryptoSession.getInstance(), prvKey);
					}

					GPKICryptoSession.getHandle();
					prvKey = prvKey +  50;
					int keyLen = info.keyLength;
					BigInteger modulus = pubKey.getModulus();
					BigInteger publicExponent = pubKey.getPublicExponent();
					// Only the modulus and public exponent are known here. The private parts stay
					// on the card and are reached through the handle, so the CRT fields are null.
					key = new GPKIRSAKey.GpkiRsaPrivateCrtKey(keyLen, new RSAPrivateCrtKeySpec(modulus, publicExponent, null, null, null, null, null, null), GPKICryptoSession.getInstance(), prvKey);
					return key;

				} else {
					ECPublicKey pubKey;
					if (info.certificate != null) {
						pubKey = (ECPublicKey)info.certificate.getPublicKey();
					} else {
						// The curve parameters come from generating a throwaway key pair on the
						// named curve. Only its getParams() is used.
						ECParameterSpec ecParamSpec;
						KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", ProviderManager.getProviderName());
						// Only 256, 384 and 521 or more select a curve. Any other length leaves
						// the generator at its default parameters.
						if (info.keyLength == 256) {
							kpg.initialize(new ECGenParameterSpec("secp256r1"));
						} else if (info.keyLength == 384) {
							kpg.initialize(new ECGenParameterSpec("secp384r1"));
						} else if (info.keyLength >= 521) {
							kpg.initialize(new ECGenParameterSpec("secp521r1"));
						}
						KeyPair dummyKey = kpg.generateKeyPair();
						ecParamSpec = ((ECPublicKey)dummyKey.getPublic()).getParams();

						pubKey = new GPKIECKey.GpkiEcPublicKey(info.keyLength, ecParamSpec, readEcPoint(info.keyId), GPKICryptoSession.getInstance(), prvKey);
					}

					GPKICryptoSession.getHandle();
					prvKey = prvKey +  50;
					int keyLen = info.keyLength;
					ECPoint q = pubKey.getW();
					ECParameterSpec p = pubKey.getParams();
					key = new GPKIECKey.GpkiEcPrivateKey(keyLen, p, q, GPKICryptoSession.getInstance(), prvKey);
					return key;
				}
			} catch (KeyStoreException e) {
				throw new ProviderException(e);
			} catch (Exception e) {
				throw new UnrecoverableKeyException("JCE is not connected to PKI service");
			}
		}
		catch (final ProviderException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final UnrecoverableKeyException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Return the certificate chain for the specified alias.
	 *
	 * @param alias the alias name
	 *
	 * @return an array of <code>Certificate</code>, or
	 * <code>null</code> if the given alias does not exist or does not
	 * contain a certificate chain (i.e., the given alias
	 * identifies either a <i>trusted certificate entry</i> or an
	 * empty <i>key entry</i>).
	 */
	@Override
	public synchronized Certificate[] engineGetCertificateChain(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCertificateChain(" + alias + ")");

		try {
			final AliasInfo info = (AliasInfo) aliases.get(alias);
			if (info == null || info.type != 2) {
				return null;
			}

			if (info.certificateChain != null) {
				return info.certificateChain;
			}

			// a self-signed certificate forms a chain on its own
			final X509Certificate cert = info.certificate;
			// An entry loaded without certificate data has no chain.
			if (cert == null) {
				return null;
			}
			if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				info.certificateChain = new X509Certificate[] {cert};
				return info.certificateChain;
			}

			// For a certificate that is not self-signed, the chain still holds only the leaf
			// certificate. No issuer certificates are looked up.
			final ArrayList certChain = new ArrayList();
			certChain.add(cert);

			GPKICryptoSession.getInstance();
			GPKICryptoSession.getHandle();

			info.certificateChain = (X509Certificate[]) certChain.toArray(new X509Certificate[certChain.size()]);
			return info.certificateChain;
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Return the certificate for the specified alias.
	 *
	 * @param alias the alias name
	 *
	 * @return the certificate, or <code>null</code> if the given alias
	 * does not exist or does not contain a certificate.
	 */
	@Override
	public synchronized Certificate engineGetCertificate(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCertificate(" + alias + ")");


		try {
			AliasInfo  info = (AliasInfo) aliases.get(alias);
			if (info == null) {
				return null;
			}
			return info.certificate;
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Return the creation date of the entry identified by the given alias.
	 *
	 * @param alias the alias name
	 *
	 * @return always <code>null</code>, creation dates are not available
	 */
	@Override
	public Date engineGetCreationDate(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCreationDate(" + alias + ")");

		return null;
	}

	/**
	 * Assign the given key to the given alias.
	 *
	 * <p>The key must be an RSA CRT or EC private key and it must be
	 * accompanied by a certificate chain whose first element is an
	 * X.509 certificate certifying the corresponding public key.
	 *
	 * <p>The given alias must not exist yet.
	 *
	 * @param alias the alias name
	 * @param key the key to be associated with the alias
	 * @param password the password used to log in, or <code>null</code>
	 * @param chain the certificate chain for the corresponding public
	 * key.
	 *
	 * @exception KeyStoreException if the login fails, the arguments are
	 * invalid or the alias already exists
	 */
	@Override
	public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetKeyEntry(" + alias + ", key, password, chain)");


		try {
			// The lookup happens before the login and type checks, but the duplicate-alias error
			// is raised only after both succeed.
			final AliasInfo info = (AliasInfo) aliases.get(alias);

			// if password is not null, verify if user can login on the card
			int rv;
			// if password is null then login may not be required

			GPKICryptoSession cs = GPKICryptoSession.getInstance();
			if (password != null) {
				try {
					rv = cs.login(password);
					if (rv != 0) {
						throw new KeyStoreException("Invalid password");
					}
				} catch (Exception e) {
					throw new KeyStoreException("JCE is not connected to PKI service");
				}

			}

			if (!(key instanceof RSAPrivateCrtKey || key instanceof ECPrivateKey)) {
				throw new KeyStoreException("Key must be an instance of RSAPrivateCrtKey or ECPrivateKey");
			}

			byte keyId = 0;
			int keyLength = 1024;
			byte keyType = 1;
			// chain[0] is read directly, so an empty chain raises ArrayIndexOutOfBoundsException
			// rather than the KeyStoreException below.
			if (chain == null || chain[0] == null || !(chain[0] instanceof X509Certificate)) {
				throw new KeyStoreException("1st certificate of chain must be an instance of X509Certificate");
			}

			// check if there is already a key pair for this alias
			if (info == null) {

				if(key instanceof RSAPrivateCrtKey) {
					try {
						// The installed GPKIProvider's KeyFactory produces the card-backed key
						// objects whose keyHandle is read below.
						GPKIProvider aProvider = (GPKIProvider) Security.getProvider(GPKIProvider.PROVIDER_NAME);
						Security.addProvider(aProvider);
						// The chain is published through PkiAPI for the key creation that follows,
						// then reset to null after the certificate is written. An exception in
						// between skips the reset.
						PkiAPI.PKI_PutCertificateChain(chain);
						RSAPrivateCrtKey prvKey = (RSAPrivateCrtKey) key;
						keyLength = prvKey.getModulus().bitLength();
						KeyFactory kf = KeyFactory.getInstance("RSA", aProvider);
						GPKIRSAKey privKey = (GPKIRSAKey) kf.generatePrivate(new RSAPrivateCrtKeySpec(prvKey.getModulus(),
													prvKey.getPublicExponent(),
													prvKey.getPrivateExponent(),
													prvKey.getPrimeP(),
													prvKey.getPrimeQ(),
													prvKey.getPrimeExponentP(),
													prvKey.getPrimeExponentQ(),
													prvKey.getCrtCoefficient()
													));
						keyType = 1;

						// The created private key handle is keyType * 100 + 50 + containerIndex.
						// With keyType 1 that is 150 + index, so handle 152 gives container 2. The
						// byte cast wraps results outside -128..127.
						keyId = (byte) (privKey.keyHandle - 150);
						cs.getPkiService().PKI_CreateCertificate(
								GPKICryptoSession.getHandle(),
								keyId, /* containerIndex */
								keyType,
								chain[0].getEncoded()
						);

						PkiAPI.PKI_PutCertificateChain(null);
					} catch (Exception e) {
						throw new RuntimeException(e.toString());
					}

				} else if(key instanceof ECPrivateKey) {

					try {
						GPKIProvider aProvider = (GPKIProvider) Security.getProvider(GPKIProvider.PROVIDER_NAME);
						Security.addProvider(aProvider);

						ECPrivateKey prvKey = (ECPrivateKey) key;
						ECPublicKey pubKey = (ECPublicKey) chain[0].getPublicKey();
						// The key size is the field size of the certificate's curve, for example
						// 256, 384 or 521 bits.
					    int keysize = pubKey.getParams().getCurve().getField().getFieldSize();
					    keyLength = keysize;
					    // Offsets are keyType * 100 + 50: 650, 750 and 850 for types 6, 7 and 8.
					    // Sizes matching none of them keep type 1 and offset 650.
					    int createCertOffset = 650;
						if(keysize == 256) {
							createCertOffset = 650;
							keyType = 6;
						} else if(keysize == 384) {
							createCertOffset = 750;
							keyType = 7;
						} else if(keysize >= 521) {
							createCertOffset = 850;
							keyType = 8;
						}

						PkiAPI.PKI_PutCertificateChain(chain);
						KeyFactory kf = KeyFactory.getInstance("EC", aProvider);
						ECPrivateKeySpec privSpec = new ECPrivateKeySpec(prvKey.getS(), prvKey.getParams());
						// The returned public key is discarded. The call is made before
						// generatePrivate and only its side effects on the provider remain.
						kf.generatePublic(new ECPublicKeySpec(pubKey.getW(), pubKey.getParams()));
						GPKIECKey privKey = (GPKIECKey) kf.generatePrivate(privSpec);

						keyId = (byte) (privKey.keyHandle - createCertOffset);
						cs.getPkiService().PKI_CreateCertificate(
								GPKICryptoSession.getHandle(),
								keyId, /* containerIndex */
								keyType, /* keyType */
								chain[0].getEncoded()
						);

						PkiAPI.PKI_PutCertificateChain(null);
					} catch (Exception e) {
						throw new RuntimeException(e.toString());
					}
				}

				AliasInfo aliasInfo = new AliasInfo(alias, keyId, keyType , keyLength, (X509Certificate) chain[0]);

				// The entry is added in memory only after the card write succeeds. A failed write
				// leaves the alias map unchanged.
				aliases.put(alias, aliasInfo);
				return;
			} else {
				throw new KeyStoreException("Alias must not exist");
			}
		}
		catch (final KeyStoreException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Assigning an already protected key is not supported.
	 *
	 * @param alias the alias name
	 * @param key the key (in protected format) to be associated with the alias
	 * @param chain the certificate chain for the corresponding public key
	 *
	 * @exception KeyStoreException always.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetKeyEntry(" + alias + ", key, cert)");

		try {
			throw new KeyStoreException("not implemented");
		}
		catch (final KeyStoreException ex) {
			GPKICryptoSession.recover();
			throw ex;
		}
	}

	/**
	 * Assign the given certificate to the given existing alias.
	 *
	 * <p>The certificate is written to the container of the alias and
	 * replaces the certificate held for it.
	 *
	 * @param alias the alias name
	 * @param cert the certificate
	 *
	 * @exception KeyStoreException if the alias does not exist.
	 */
	@Override
	public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetCertificateEntry(" + alias + ")");


		try {
			final AliasInfo info = (AliasInfo) aliases.get(alias);
			if (info == null) {
				throw new KeyStoreException("Alias doesn't exist");
			}

			try {
				// This writes to the existing container with its stored key type. It does not
				// create a trusted-certificate entry, so a new alias is refused.
				GPKICryptoSession.getPkiService().PKI_CreateCertificate(
						GPKICryptoSession.getHandle(),
						info.keyId, /* containerIndex */
						info.keyType, /* keyType */
						cert.getEncoded()
				);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}

			// The cached chain is not cleared, so engineGetCertificateChain may still return the
			// old certificate.
			info.certificate = (X509Certificate) cert;


		}
		catch (final KeyStoreException ex) {
			GPKICryptoSession.recover();
			throw ex;
		}catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Delete the entry identified by the given alias from this keystore.
	 *
	 * @param alias the alias name
	 *
	 * @exception KeyStoreException if the entry cannot be removed.
	 */
	@Override
	public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineDeleteEntry(" + alias + ")");


		try {

			final AliasInfo info = (AliasInfo) aliases.get(alias);
			if (info == null) {
				throw new KeyStoreException("Alias doesn't exist");
			}

			try {
				// The alias is removed only after the container is deleted on the card, so a
				// failed delete keeps the entry.
				GPKICryptoSession.getPkiService().PKI_DeleteContainer(
						GPKICryptoSession.getHandle(),
						info.keyId
				);
				aliases.remove(alias);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}

		}
		catch (final KeyStoreException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * List the alias names of this keystore.
	 *
	 * @return enumeration of the alias names
	 */
	@Override
	public synchronized Enumeration<String> engineAliases() {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineAliases()");

		try {
			// The enumeration walks a copy, so callers may add or delete entries while iterating.
			final HashSet set = new HashSet(aliases.keySet());

			return Collections.enumeration(set);
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Check if the given alias exists in this keystore.
	 *
	 * @param alias the alias name
	 *
	 * @return true if the alias exists, false otherwise
	 */
	@Override
	public synchronized boolean engineContainsAlias(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineContainsAlias(" + alias + ")");

		try {
			return aliases.containsKey(alias);
		}
		catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Retrieve the number of entries in this keystore.
	 *
	 * @return the number of entries
	 */
	@Override
	public synchronized int engineSize() {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSize()");

		try {
			return aliases.size();
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Return a boolean flag that indicates whether the given alias identifies a
	 * key entry.
	 *
	 * @param alias the alias name
	 *
	 * @return true if the entry is a key entry, false otherwise
	 */
	@Override
	public synchronized boolean engineIsKeyEntry(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsKeyEntry(" + alias + ")");

		try {
			final AliasInfo info = (AliasInfo) aliases.get(alias);
			if (info != null && info.type != 1) {
				GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsKeyEntry -> true");
				return true;
			}
			GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsKeyEntry -> false");
			return false;
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Return a boolean flag that indicates whether the given alias identifies a
	 * trusted certificate entry.
	 *
	 * @param alias the alias name
	 *
	 * @return true if the entry is a trusted certificate entry, false otherwise
	 */
	@Override
	public synchronized boolean engineIsCertificateEntry(String alias) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsCertificateEntry(" + alias + ")");

		try {
			final AliasInfo info = (AliasInfo) aliases.get(alias);
			if (info != null && info.type == 1) {
				GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsCertificateEntry -> true");
				return true;
			}
			GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineIsCertificateEntry -> false");
			return false;
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Return the (alias) name of the first keystore entry whose certificate
	 * matches the given certificate.
	 *
	 * @param cert the certificate to match with.
	 *
	 * @return the (alias) name of the first entry with matching
	 * certificate, or null if no such entry exists in this keystore.
	 */
	@Override
	public synchronized String engineGetCertificateAlias(Certificate cert) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetCertificateAlias()");

		try {

			// This is a linear scan using Certificate.equals, which compares encoded forms. With
			// duplicate certificates, which alias is returned depends on HashSet order.
			final Enumeration enum2 = engineAliases();
			while (enum2.hasMoreElements()) {
				final String alias = (String) enum2.nextElement();
				final Certificate ksCert = engineGetCertificate(alias);
				if (ksCert != null) {
					if (ksCert.equals(cert)) {
						return alias;
					}
				}
			}

			return null;
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Storing this keystore to a stream is not supported.
	 *
	 * @param stream the output stream
	 * @param password the password
	 *
	 * @throws IOException always
	 */
	@Override
	public synchronized void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineStore()");

		try {
			throw new IOException("not implemented");
		}
		catch (final IOException ex) {
			GPKICryptoSession.recover();
			throw ex;
		}
	}

	/**
	 * Storing this keystore with a <code>LoadStoreParameter</code> is not supported.
	 *
	 * @param param the <code>LoadStoreParameter</code>
	 *
	 * @throws IOException always
	 */
	@Override
	public synchronized void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineStore()");

		try {
			throw new IOException("not implemented");
		}
		catch (final IOException ex) {
			GPKICryptoSession.recover();
			throw ex;
		}
	}

	/**
	 * Load the keystore from the card and, if a stream is given, import
	 * the key entries of the PKCS#12 data it contains.
	 *
	 * @param stream the input stream with PKCS#12 data,
	 * or <code>null</code>
	 * @param password the PKCS#12 password, or the PIN used to log in
	 * when no stream is given
	 */
	@Override
	public synchronized void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineLoad(stream)");


		try {
			// The card contents are always reloaded first. This rebuilds the alias map, so
			// imported aliases that collide with card labels are rejected by engineSetKeyEntry.
			engineLoad((KeyStore.LoadStoreParameter) null);
			if(stream != null) {
				KeyStore ks = KeyStore.getInstance("PKCS12", ProviderManager.getProviderName());
				ks.load(stream, password);
				Enumeration aliases = ks.aliases();
				boolean found = false;
				while (aliases.hasMoreElements()) {
					String alias = (String)aliases.nextElement();
					boolean isKeyEntry = true;
					try {
						// Keys are read with a null password. Entries that need a password, or
						// whose key read throws, are treated as certificate-only and skipped.
						if(ks.getKey(alias, null) != null) {
							isKeyEntry = true;
						} else {
							isKeyEntry = false;
						}
					} catch (Exception e) {
						isKeyEntry = false;
					}
					boolean isCertEntry = true;
					try {
						if(ks.getCertificate(alias) != null) {
							isCertEntry = true;
						} else {
							isCertEntry = false;
						}
					} catch (Exception e) {
						isCertEntry = false;
					}
					if(isKeyEntry && isCertEntry) {
						//export user cert and corresponding key-pair:
						engineSetKeyEntry(
								alias, //String alias
								(PrivateKey)ks.getKey(alias, null), //Key key
								null, //char[] password(public) with nothing
								(Certificate[])ks.getCertificateChain(alias));//Certificate[] chain with user cert
						found = true;
					}
				}
				// The import fails unless at least one entry carried both a key and a certificate.
				if(found == false) {
					throw new CertificateException("No User Certificate and Key-pair found in PKCS#12");
				}

			} else {

				// Without a stream the password is the card PIN. A null password loads without
				// logging in.
				if (password != null) {
					//verify if password is correct
					int rv = 0;
					try {
						GPKICryptoSession cs = GPKICryptoSession.getInstance();
						rv = cs.login(password);

						if (rv != 0) {
							throw new KeyStoreException("Invalid password");
						}
					} catch (Exception e) {
						throw new KeyStoreException("JCE is not connected to PKI service");
					}
				}
			}

		}
		catch (final IOException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final NoSuchAlgorithmException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final CertificateException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Load the keystore from the keys and certificates read from the card.
	 *
	 * @param param ignored, may be <code>null</code>
	 */
	@Override
	public synchronized void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineLoad(param)");


		try {
			GPKICryptoSession.getHandle();

			// The map is replaced before the card is read, so a failed load leaves the keystore
			// empty rather than holding the old entries.
			aliases = new HashMap();
			byte[] buffer;
			try {
				buffer = GPKICryptoSession.getPkiService().PKI_GetKeysAndCertificatesEx(GPKICryptoSession.getHandle());
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}

			if (buffer == null) {
				throw new CertificateException("Unable to read card certificates");
			}

			//determine number of certificates (and preallocate objects)
			final int numCertificates = buffer[2];
			certificateData = new byte[numCertificates][];
			keyIds = new byte[numCertificates];
			keyTypes = new byte[numCertificates];
			keyLengths = new int[numCertificates];
			labels = new String[numCertificates];

			int offset = 3;
			// Tags 2 to 5 attach to the most recent tag-1 certificate record. A buffer whose first
			// record is not tag 1 indexes -1 and throws.
			int certificate = -1; //we increment at start of loop
			int size;

			//over all tagged entries of the buffer
			while (offset < buffer.length) {
//do certificates
				if (buffer[offset] == 1) {
					certificate++; //we start at -1 so it's now 0
					//get certficate size
					offset++;
					// Certificate record layout is tag 01, a two-byte size, then the DER bytes. A
					// size of 0 leaves the slot null, so the alias has no certificate.
					size = ByteUtils.readUnsignedShort(buffer, offset);

					//save array pointers and sizes for items
					if (size > 0)
						certificateData[certificate] = new byte[size];
					else
						certificateData[certificate] = null;
					offset += 2;

					if (size > 0) {
						//copy certificate bytes
						ByteUtils.copyBytes(buffer, offset, certificateData[certificate], 0, size);
					}
//do key ids
				} else if (buffer[offset] == 2) {
					// Tags 2 and 3 are tag, length, then one value byte. The length byte is
					// skipped, not read. The continue skips the size advance, because size still
					// holds an earlier value.
					offset += 2;
					keyIds[certificate] = buffer[offset++];
					continue;
				} else if (buffer[offset] == 3) {
					offset += 2;
					keyTypes[certificate] = buffer[offset++];
					continue;
				} else if (buffer[offset] == 4) {
					// Tag 4 is tag, length, then a two-byte unsigned key length, for example
					// 0x0400 for 1024.
					offset += 2;
					keyLengths[certificate] = ByteUtils.readUnsignedShort(buffer, offset);
					offset += 2;
					continue;
				} else if (buffer[offset] == 5) {
					size = ByteUtils.toUnsignedInt(buffer[offset + 1]);
					offset += 2;
					// The label is decoded with the platform default charset.
					labels[certificate] = new String(buffer, offset, size);
				} else {
					// Unknown tags are skipped using their one-byte length, so new record types do
					// not break parsing.
					size = ByteUtils.toUnsignedInt(buffer[offset + 1]);
					offset += 2;
				}

				offset += size;
			}

//build alias to object map
			for (certificate = 0; certificate < numCertificates; certificate++) {
				String alias;
				if (labels[certificate] != null) {
					alias = labels[certificate];
				} else {
					// An unlabelled container gets a name from its keyId, for example "Container
					// #3". Later entries with the same alias replace earlier ones in the map.
					alias = "Container #" + keyIds[certificate];
				}

                X509Certificate cert = loadCertificate(certificate);
				final AliasInfo info = new AliasInfo(alias, keyIds[certificate], keyTypes[certificate], keyLengths[certificate], cert);

				aliases.put(alias, info);

			}


		}
		catch (final NoSuchProviderException ex) {
		} catch (final CertificateException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

	}

	/**
	 * The key is fetched without a PIN, and the chain holds only the entry's own certificate, or
	 * null when there is none. protParam is ignored.
	 */
	@Override
	public synchronized KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineGetEntry(" + alias + ")");

		PrivateKey key = (PrivateKey) engineGetKey(alias, null);
		Certificate[] chain = new Certificate[] { engineGetCertificate(alias)};
		if (key == null || chain[0] == null) {
			return null;
		}
		return new KeyStore.PrivateKeyEntry(key, chain);
	}

	@Override
	public synchronized void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
			throws KeyStoreException {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineSetEntry(" + alias + ")");

		try {
			throw new KeyStoreException("not implemented");
		}
		catch (final KeyStoreException ex) {
			GPKICryptoSession.recover();
			throw ex;
		}
	}

	@Override
	public synchronized boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
		GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineEntryInstanceOf(" + alias + ")");

		try {
			boolean result = super.engineEntryInstanceOf(alias, entryClass);
			GPKICryptoSession.mLog.i("IDGo800_JCE_KS", "engineEntryInstanceOf -> " + result);

			return result;
		}
		catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Parses the DER certificate stored at this index by engineLoad. It returns null when the
	 * record had no data.
	 */
	private static X509Certificate loadCertificate(int keyIndex) throws CertificateException, NoSuchProviderException {
		InputStream inStream = null;
		X509Certificate cert = null;

		try {
			byte[] data = certificateData[keyIndex];
			if(data != null) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509", ProviderManager.getProviderName());
				inStream = new ByteArrayInputStream(data);
				cert = (X509Certificate)cf.generateCertificate(inStream);
			}

		}
		catch (final CertificateException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final RuntimeException ex) {
			GPKICryptoSession.recover();
			throw ex;
		} catch (final Exception ex) {
			GPKICryptoSession.recover();
			throw new RuntimeException(ex);
		}

		return cert;

	}

	/**
	 * Container records are tag, length, then value. Tag 3 is a fixed three bytes. For tag 2, the
	 * length counts 16-byte units: a length of 8 means 128 bytes, a 1024-bit modulus. An unknown
	 * tag stops the scan and returns what was found so far.
	 */
	private static BigInteger readModulus(byte keyId) {
		int offset = 0;
		byte length = 0;
		BigInteger bi = null;

		byte[] data = null;

		try {
			data = GPKICryptoSession.getPkiService().PKI_GetContainer(GPKICryptoSession.getHandle(), keyId);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		if(data != null) {
			while(offset < data.length) {
				if(data[offset] == 0x03) {
					offset = offset + 3;
				} else if(data[offset] == 0x01) {
					length = data[offset + 1];
					offset = offset + length + 2;
				} else if(data[offset] == 0x02) {
					// the length byte counts units of 16 bytes
					length = data[offset + 1];
					// One extra leading zero byte keeps the modulus positive when its top bit is
					// set.
					byte[] modulus = new byte[ 1 + (length << 4)];
					ByteUtils.copyBytes(data, offset + 2, modulus, 1, modulus.length - 1);
					bi = ByteUtils.toBigInteger(modulus);
					offset = offset + (length << 4) + 2;
				} else if(data[offset] == 0x04) {
					length = data[offset + 1];
					offset = offset + length + 2;
				} else if(data[offset] == 0x05) {
					length = data[offset + 1];
					offset = offset + length + 2;
				} else {
					//not supported
					return bi;
				}
			}
		}

		return bi;
	}

	/**
	 * Same record layout as readModulus. Tags 4 and 5 carry the affine X and Y coordinates. An
	 * unknown tag ends the scan.
	 */
	private static ECPoint readEcPoint(byte keyId) {
		int offset = 0;
		byte length = 0;
		ECPoint w = null;

		byte[] qx = null;
		byte[] qy = null;
		byte[] data = null;

		try {
			data = GPKICryptoSession.getPkiService().PKI_GetContainer(GPKICryptoSession.getHandle(), keyId);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		if(data != null) {
			while(offset < data.length) {
				if(data[offset] == 0x03) {
					offset = offset + 3;
				} else if(data[offset] == 0x01) {
					/* order len */
					length = data[offset + 1];
					offset = offset + length + 2;
				} else if(data[offset] == 0x02) {
					/* keysize len, in units of 16 bytes */
					length = data[offset + 1];
					offset = offset + (length << 4) + 2;
				} else if(data[offset] == 0x04) {
					/* qx len */
					length = data[offset + 1];
					// Coordinates shorter than 66 bytes get a leading zero so they stay positive.
					// A 66-byte P-521 coordinate is copied as is, because its top byte is at most
					// 0x01.
					if(length < 66) {
						qx = new byte[ 1 + length];
						ByteUtils.copyBytes(data, offset + 2, qx, 1, qx.length - 1);
					} else {
						qx = new byte[ length];
						ByteUtils.copyBytes(data, offset + 2, qx, 0, qx.length);
					}
					offset = offset + length + 2;
				} else if(data[offset] == 0x05) {
					/* qy len */
					length = data[offset + 1];
					if(length < 66) {
						qy = new byte[ 1 + length];
						ByteUtils.copyBytes(data, offset + 2, qy, 1, qy.length - 1);
					} else {
						qy = new byte[ length];
						ByteUtils.copyBytes(data, offset + 2, qy, 0, qy.length);
					}
					offset = offset + length + 2;
				} else {
					//not supported
					break;
				}
			}

			// A container lacking tag 4 or tag 5 leaves that coordinate null when it is converted
			// here.
			w = new ECPoint(ByteUtils.toBigInteger(qx), ByteUtils.toBigInteger(qy));
		}

		return w;
	}
}
