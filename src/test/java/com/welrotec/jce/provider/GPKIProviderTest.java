/*
 * Runs GPKIProvider's JCE services against the software card that SoftToken sets up. Most tests
 * import a freshly made RSA key and a self-signed certificate into the "GPKIKS" KeyStore. They
 * then sign, decrypt or choose a TLS key with the key the store returns, and compare the results
 * with those of the default providers. KeyChainShadow replaces Android's KeyChain, and the @After
 * step releases the SDK as many times as the test started it, because its state outlives a test.
 */
package com.welrotec.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrotec.idgo800.pki.KeyChainShadow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyChainShadow.class)
public class GPKIProviderTest {

	/**
	 * The same bytes serve the signature and encryption tests; they fit in one 1024-bit RSA block
	 * with PKCS#1 padding.
	 */
	private static final byte[] MESSAGE = "to be signed".getBytes();

	/**
	 * The key is made by the default provider and reaches the card only through the KeyStore.
	 */
	private static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * The certificate is self-signed: issuer and subject match, it is signed with the pair's own
	 * private key, and it is valid from now for 86400000 ms, one day.
	 */
	private static X509Certificate certificate(KeyPair kp) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X509Principal("CN=Card user"));
		gen.setSubjectDN(new X509Principal("CN=Card user"));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		return gen.generate(kp.getPrivate());
	}

	/** The provider's KeyStore on the soft card, holding the key pair and its certificate. */
	private static KeyStore imported(GPKIProvider p, KeyPair kp, X509Certificate cert) throws Exception {
		// Loading with the PIN opens the card store, setKeyEntry writes the key and certificate to
		// the card, and the second load reads the card again so the new entry is listed. Tests
		// look the entry up by certificate, not by the name "user" given here.
		KeyStore ks = KeyStore.getInstance("GPKIKS", p);
		ks.load(null, SoftToken.pin());
		ks.setKeyEntry("user", kp.getPrivate(), SoftToken.pin(), new Certificate[] {cert});
		ks.load(null, SoftToken.pin());
		return ks;
	}

	@After
	public void stop() {
		SoftToken.stop();
	}

	@Test
	public void unlicensedCallerIsRefused() throws Exception {
		// With no signature at all, the constructor throws before any provider exists.
		SoftToken.start(null);
		try {
			new GPKIProvider(GPKIProvider.PKI_SOFTWARE);
			fail();
		} catch (RuntimeException e) {
			assertEquals("IDGo 800 is not initialized with client app signature.", e.getMessage());
		}
		// The refused key check leaves error 300 on the session singleton.
		GPKIProvider p = SoftToken.provider();
		assertEquals(300, GPKICryptoSession.getInstance().getLastError());
		try {
			// Without a session the store cannot read the card, and load ends in a
			// CertificateException.
			KeyStore.getInstance("GPKIKS", p).load(null, SoftToken.pin());
			fail();
		} catch (CertificateException e) {
			// no session: the card cannot be read
		}
	}

	@Test
	public void keyStoreImportsPkcs12AndListsTheCertificate() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPair kp = rsa();
		X509Certificate cert = certificate(kp);
		// A PKCS#12 store is built with the "SC" provider and written to bytes under the password
		// "pw".
		KeyStore p12 = KeyStore.getInstance("PKCS12", "SC");
		p12.load(null, null);
		p12.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p12.store(out, "pw".toCharArray());

		KeyStore ks = KeyStore.getInstance("GPKIKS", p);
		ks.load(null, SoftToken.pin());
		assertEquals(0, ks.size());
		// Passing a stream makes load import the PKCS#12 with its own password; the reload with
		// the PIN then lists what the card holds.
		ks.load(new ByteArrayInputStream(out.toByteArray()), "pw".toCharArray());
		ks.load(null, SoftToken.pin());
		assertEquals(1, ks.size());
		String alias = ks.aliases().nextElement();
		assertTrue(ks.isKeyEntry(alias));
		assertEquals(cert, ks.getCertificate(alias));
		assertEquals(alias, ks.getCertificateAlias(cert));
		// An unknown alias yields null rather than an exception.
		assertNull(ks.getEntry("unknown", null));
	}

	@Test
	public void cardKeySignatureVerifiesWithTheCertificate() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPair kp = rsa();
		X509Certificate cert = certificate(kp);
		KeyStore ks = imported(p, kp, cert);
		Signature s = Signature.getInstance("NONEwithRSA", p);
		// No key password is given; the card key is reached through the certificate's alias.
		s.initSign((PrivateKey) ks.getKey(ks.getCertificateAlias(cert), null));
		s.update(MESSAGE);
		byte[] signature = s.sign();
		// Verification uses the certificate's software public key, so a pass means the card signed
		// with the imported private key.
		s.initVerify(cert.getPublicKey());
		s.update(MESSAGE);
		assertTrue(s.verify(signature));
	}

	/** The card is told the hash by name, by digest length, or by a DigestInfo prefix taken off: one signature for all. */
	@Test
	public void signatureTakesTheHashFromNameLengthOrPrefix() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPair kp = rsa();
		X509Certificate cert = certificate(kp);
		KeyStore ks = imported(p, kp, cert);
		PrivateKey key = (PrivateKey) ks.getKey(ks.getCertificateAlias(cert), null);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
		// The buffer holds 19 prefix bytes followed by the 32-byte SHA-256 hash, 51 bytes in all.
		byte[] digestInfo = new byte[19 + 32];
		System.arraycopy(new BigInteger("3031300d060960864801650304020105000420", 16).toByteArray(), 0, digestInfo, 0, 19);
		System.arraycopy(hash, 0, digestInfo, 19, 32);
		byte[][] in = {MESSAGE, hash, digestInfo};
		// The digest-named signature hashes MESSAGE itself. The two NONEwithRSA signatures get the
		// hash bare, known by its 32-byte length, or wrapped in the DigestInfo.
		String[] names = {"SHA256withRSA", "NONEwithRSA", "NONEwithRSA"};
		byte[][] out = new byte[3][];
		for (int i = 0; i < 3; i++) {
			Signature s = Signature.getInstance(names[i], p);
			s.initSign(key);
			s.update(in[i]);
			out[i] = s.sign();
		}
		// Equal outputs are possible because PKCS#1 v1.5 signing has no random part: the same hash
		// and key always give the same bytes.
		assertArrayEquals(out[0], out[1]);
		assertArrayEquals(out[0], out[2]);
	}

	/** PKCS#1 padding is taken off on the card, also on a second doFinal; a bare "RSA" cipher returns the padded block. */
	@Test
	public void cardKeyDecryptsWithThePaddingOfTheTransformation() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPair kp = rsa();
		X509Certificate cert = certificate(kp);
		KeyStore ks = imported(p, kp, cert);
		PrivateKey key = (PrivateKey) ks.getKey(ks.getCertificateAlias(cert), null);
		// Encryption uses the default provider with the certificate's public key; only decryption
		// goes to the card.
		Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		enc.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", p);
		dec.init(Cipher.DECRYPT_MODE, key);
		assertArrayEquals("one".getBytes(), dec.doFinal(enc.doFinal("one".getBytes())));
		// doFinal returns the cipher to its initialized state, so a second message decrypts
		// without a new init.
		assertArrayEquals("two".getBytes(), dec.doFinal(enc.doFinal("two".getBytes())));
		Cipher raw = Cipher.getInstance("RSA", p);
		raw.init(Cipher.DECRYPT_MODE, key);
		byte[] block = raw.doFinal(enc.doFinal("three".getBytes()));
		assertTrue(block.length > 100);
		// PKCS#1 type 2 padding ends with a zero byte just before the message, so the last six
		// bytes are that zero and "three".
		assertArrayEquals("\0three".getBytes(), Arrays.copyOfRange(block, block.length - 6, block.length));
	}

	/** Init drops what an update held; update's input goes to the card at doFinal; a ByteBuffer doFinal takes its remaining bytes. */
	@Test
	public void cardKeyDecryptsAfterUpdateAndFromByteBuffers() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPair kp = rsa();
		X509Certificate cert = certificate(kp);
		KeyStore ks = imported(p, kp, cert);
		PrivateKey key = (PrivateKey) ks.getKey(ks.getCertificateAlias(cert), null);
		Cipher enc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		enc.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		byte[] ct = enc.doFinal(MESSAGE);
		Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding", p);
		dec.init(Cipher.DECRYPT_MODE, key);
		dec.update(ct);
		// The second init discards the first update's bytes; if they were kept, the card would be
		// handed 256 bytes, twice the block size.
		dec.init(Cipher.DECRYPT_MODE, key);
		dec.update(ct);
		assertArrayEquals(MESSAGE, dec.doFinal());
		ByteBuffer out = ByteBuffer.allocate(ct.length);
		// The ByteBuffer form returns the number of bytes written and advances out's position by
		// that number.
		assertEquals(MESSAGE.length, dec.doFinal(ByteBuffer.wrap(ct), out));
		assertArrayEquals(MESSAGE, Arrays.copyOf(out.array(), out.position()));
	}

	/** A P-521 public key whose X has leading zero bits still gets the P-521 container code and key size. */
	@Test
	public void p521PublicKeyWithShortXGetsTheP521Container() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SC");
		g.initialize(new ECGenParameterSpec("secp521r1"));
		ECPublicKey pub;
		// Retries until X fits in 520 bits, that is, until the top bit of the 521-bit field is
		// zero; about every second key qualifies.
		do {
			pub = (ECPublicKey) g.generateKeyPair().getPublic();
		} while (pub.getW().getAffineX().bitLength() > 520);
		// The key is rebuilt from W and the curve parameters only, so a size read from X's bit
		// length alone would come out below 521.
		GPKIECKey key = (GPKIECKey) KeyFactory.getInstance("EC", p).generatePublic(new ECPublicKeySpec(pub.getW(), pub.getParams()));
		assertEquals(800, key.getKeyHandle());
		assertTrue(key.getKeySize() >= 521);
	}

	/** A PSS signature takes PSS parameters; a PKCS#1 v1.5 one has none. */
	@Test
	public void pssSignatureTakesPssParameters() throws Exception {
		GPKIProvider p = SoftToken.open();
		// The parameters are SHA-256 with MGF1 over SHA-256 and a 32-byte salt.
		PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 0xBC);
		Signature.getInstance("SHA256withRSA/PSS", p).setParameter(pss);
		try {
			Signature.getInstance("SHA256withRSA", p).setParameter(pss);
			fail();
		} catch (InvalidAlgorithmParameterException e) {
			// no parameters for PKCS#1 v1.5
		}
	}

	@Test
	public void keyPairIsGeneratedOnTheCardUnderTheGivenAlias() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyStore ks = KeyStore.getInstance("GPKIKS", p);
		ks.load(null, SoftToken.pin());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", p);
		try {
			// The RSA generator refuses an EC spec.
			g.initialize(new ECGenParameterSpec("secp256r1"));
			fail();
		} catch (InvalidAlgorithmParameterException e) {
			// RSA specs only
		}
		// GPKIAlgorithmParameterSpec wraps the RSA spec (1024 bits, exponent F4) together with the
		// alias the card key receives.
		g.initialize(new GPKIAlgorithmParameterSpec(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4), "signer"));
		KeyPair kp = g.generateKeyPair();
		ks.load(null, SoftToken.pin());
		Signature s = Signature.getInstance("NONEwithRSA", p);
		// The generated key is listed under the given alias with " - Exchange" appended.
		s.initSign((PrivateKey) ks.getKey("signer - Exchange", null));
		s.update(MESSAGE);
		byte[] signature = s.sign();
		// Verifying with the public key the generator returned ties that key to the private key on
		// the card.
		s.initVerify(kp.getPublic());
		s.update(MESSAGE);
		assertTrue(s.verify(signature));
	}

	@Test
	public void randomBytesComeFromTheCard() throws Exception {
		SecureRandom r = SecureRandom.getInstance("GPKIRandom", SoftToken.open());
		byte[] a = new byte[20];
		byte[] b = new byte[20];
		r.nextBytes(a);
		r.nextBytes(b);
		// Two 20-byte draws match only by a vanishing chance, so equal arrays would mean the
		// source repeated its output.
		assertFalse(Arrays.equals(a, b));
	}

	@Test
	public void keyManagerChoosesTheCardKey() throws Exception {
		GPKIProvider p = SoftToken.open();
		KeyPair kp = rsa();
		X509Certificate cert = certificate(kp);
		KeyStore ks = imported(p, kp, cert);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509", p);
		// The factory takes the card KeyStore and the PIN, and its manager chooses among that
		// store's entries.
		kmf.init(ks, SoftToken.pin());
		X509KeyManager km = (X509KeyManager) kmf.getKeyManagers()[0];
		String alias = km.chooseClientAlias(new String[] {"RSA"}, null, null);
		assertEquals(ks.getCertificateAlias(cert), alias);
		assertEquals(cert, km.getCertificateChain(alias)[0]);
		assertTrue(km.getPrivateKey(alias) instanceof GPKIRSAKey);
	}

	/** Digest, MAC, key generation and symmetric ciphers need no session; each spelling maps to the same computation. */
	@Test
	public void softwareServicesComputeWithoutASession() throws Exception {
		// The provider built without an argument opens no session; kept stops it from being
		// collected during the test.
		GPKIProvider p = SoftToken.kept(new GPKIProvider());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(MESSAGE), MessageDigest.getInstance("SHA256", p).digest(MESSAGE));
		// The key generator and the Mac use different spellings of HMAC-SHA256, and the default
		// HmacSHA256 with the same key must produce the same tag.
		SecretKey k = KeyGenerator.getInstance("Hmac/SHA256", p).generateKey();
		Mac ours = Mac.getInstance("Hmac-SHA256", p);
		ours.init(k);
		Mac jdk = Mac.getInstance("HmacSHA256");
		jdk.init(k);
		assertArrayEquals(jdk.doFinal(MESSAGE), ours.doFinal(MESSAGE));
		SecretKey aes = KeyGenerator.getInstance("AES", p).generateKey();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", p);
		c.init(Cipher.ENCRYPT_MODE, aes);
		// The encrypt init picks the IV, and decryption needs that IV handed back.
		byte[] iv = c.getIV();
		byte[] ct = c.doFinal(MESSAGE);
		c.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(iv));
		assertArrayEquals(MESSAGE, c.doFinal(ct));
	}
}
