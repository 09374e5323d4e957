package com.welrotec.idgo800.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyChainShadow.class)
public class PkiAPITest {

	@After
	public void release() {
		IDGoMain.release();
	}


	/** A certificate for the card's key, issued by a caller-side CA. */
	private static byte[] certificate(BigInteger modulus, BigInteger exponent, byte[]... extensions) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair ca = g.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X509Principal("CN=Test CA"));
		gen.setSubjectDN(new X509Principal("CN=Soft card"));
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(modulus, exponent)));
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		for (byte[] e : extensions) {
			gen.addExtension("1.2.3.4", false, new DEROctetString(e));
		}
		return gen.generate(ca.getPrivate()).getEncoded();
	}

	/** Session 1 on a blank soft card behind the key check, its directory and map made, PIN verified. */
	private static int loggedIn(PkiAPI api) throws Exception {
		SoftCard.start();
		api.PKI_Init(0, 0);
		CardModuleSoftPKI card = SoftCard.card();
		card.createDirectory("mscp", SoftCard.ACL);
		card.createFile("mscp/cmapfile", SoftCard.ACL, 0);
		int s = SoftCard.open(api, "sessionIds", "cardModules", 0, card);
		api.PKI_VerifyPin(s, (byte) 1, SoftCard.PIN);
		return s;
	}

	/** MD and .NET cards on internal readers need licence feature 1, PIV cards feature 2. */
	@Test
	public void cardTypesWithLicenceFeaturesAreRefused() throws Exception {
		SoftCard.start();
		PkiAPI pki = new PkiAPI();
		MdAPI md = new MdAPI();
		for (int type = 1; type <= 3; type++) {
			assertEquals(-1, pki.PKI_Init(-1, type));
			assertEquals(300, pki.PKI_GetLastError());
			assertEquals(-1, md.MD_Init(-1, type));
			assertEquals(300, md.MD_GetLastError());
			// behind the key check every call is refused before a card is reached
			pki.PKI_VerifyPin(SoftCard.open(pki, "sessionIds", "cardModules", type, null), (byte) 1, SoftCard.PIN);
			assertEquals(400, pki.PKI_GetLastError());
			md.MD_AuthenticatePin(SoftCard.open(md, "sessionTypes", "sessionServices", type, null), (byte) 1, SoftCard.PIN);
			assertEquals(400, md.MD_GetLastError());
		}
		IDGoMain.release();
		IDGoMain.initialize(IDGoMain.getContext(), null);
		assertEquals(-1, pki.PKI_Init(0, 0));
		assertEquals(2, pki.PKI_GetLastError());
	}

	@Test
	public void softPkiSignsWithTheCertifiedKey() throws Exception {
		SoftCard.start();
		PkiAPI api = new PkiAPI();
		assertEquals(-1, api.PKI_Init(0, 0));
		assertEquals(300, api.PKI_GetLastError());
		CardModuleSoftPKI card = SoftCard.card();
		// init stops at its directory, whose name is hidden: the caller makes it and the map
		card.createDirectory("mscp", SoftCard.ACL);
		card.createFile("mscp/cmapfile", SoftCard.ACL, 0);
		int s = SoftCard.open(api, "sessionIds", "cardModules", 0, card);

		api.PKI_VerifyPin(s, (byte) 1, SoftCard.PIN);
		assertEquals(0, api.PKI_GetLastError());
		byte c = api.PKI_CreateContainer(s, "signer", (byte) -1, false, (byte) 1, 1024, null);
		assertEquals(0, api.PKI_GetLastError());
		byte[] container = api.PKI_GetContainer(s, c);
		api.PKI_CreateCertificate(s, c, (byte) 1, certificate(SoftCard.tlv(container, 2), SoftCard.tlv(container, 1)));
		assertEquals(0, api.PKI_GetLastError());

		// one entry: tag 1 certificate (length low byte first), 2 container, 3 key spec, 4 bits, 5 name
		byte[] list = api.PKI_GetKeysAndCertificatesEx(s);
		assertEquals(1, list[2]);
		int len = ByteUtils.readUnsignedShort(list, 4);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(list, 6, len));
		assertArrayEquals(new byte[] {2, 1, c, 3, 1, 1, 4, 2, 0, 4}, java.util.Arrays.copyOfRange(list, 6 + len, 16 + len));
		assertEquals("signer - Exchange", new String(list, 18 + len, list[17 + len]));

		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("to be signed".getBytes());
		byte[] signature = api.PKI_PrivateKeySign(s, c, (byte) 1, (byte) 2, (byte) 5, hash);
		assertTrue(SoftCard.verifies(cert.getPublicKey(), hash, signature));

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		assertArrayEquals("secret".getBytes(), api.PKI_PrivateKeyDecrypt(s, c, (byte) 1, (byte) 2, (byte) 0, rsa.doFinal("secret".getBytes())));
		assertEquals(20, api.PKI_PrivateKeyDecrypt(s, c, (byte) 0xFF, (byte) 0, (byte) 20, null).length);

		api.PKI_Logout(s, (byte) 1);
		assertArrayEquals(new byte[] {0}, api.PKI_GenericCommand(s, 0, new byte[] {1}));
		assertArrayEquals(card.getSerialNumber(), api.PKI_GenericCommand(s, 2, null));
		api.PKI_Finalize(s);
		assertEquals(0, api.PKI_GetLastError());
		assertEquals(-1, api.PKI_Init(0, 0));
	}

	/** A soft card session stored as -1 (type from its module) counts as connected without a reader. */
	@Test
	public void softPkiSessionIsConnected() throws Exception {
		SoftCard.start();
		PkiAPI api = new PkiAPI();
		assertEquals(-1, api.PKI_Init(0, -1));
		int s = SoftCard.open(api, "sessionIds", "cardModules", -1, SoftCard.card());
		assertTrue(api.isConnected(s));
	}

	/** A session in slot 2 gets slot 2 back from init after slot 1 was freed, without a new key check. */
	@Test
	public void initReturnsTheSessionsOwnSlotAfterAnEarlierOneIsFreed() throws Exception {
		PkiAPI api = new PkiAPI();
		int s = loggedIn(api);
		Field ids = PkiAPI.class.getDeclaredField("sessionIds");
		ids.setAccessible(true);
		((int[]) ids.get(api))[1] = -1;
		api.PKI_Finalize(s);
		assertEquals(2, api.PKI_Init(0, -1));
		assertEquals(0, api.PKI_GetLastError());
	}

	/** Key spec 2 makes an RSA signature-only key, which signs. */
	@Test
	public void signatureKeyContainerSigns() throws Exception {
		PkiAPI api = new PkiAPI();
		int s = loggedIn(api);
		byte c = api.PKI_CreateContainer(s, "signer", (byte) -1, false, (byte) 2, 1024, null);
		assertEquals(0, api.PKI_GetLastError());
		byte[] container = api.PKI_GetContainer(s, c);
		assertEquals(2, container[2]);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(SoftCard.tlv(container, 2), SoftCard.tlv(container, 1)));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("signed".getBytes());
		assertTrue(SoftCard.verifies(key, hash, api.PKI_PrivateKeySign(s, c, (byte) 2, (byte) 2, (byte) 5, hash)));
	}

	/** A certificate that deflate makes longer (random bytes in an extension) reads back whole. */
	@Test
	public void incompressibleCertificateReadsBackWhole() throws Exception {
		PkiAPI api = new PkiAPI();
		int s = loggedIn(api);
		byte c = api.PKI_CreateContainer(s, "signer", (byte) -1, false, (byte) 1, 1024, null);
		byte[] container = api.PKI_GetContainer(s, c);
		byte[] noise = new byte[600];
		new Random(15).nextBytes(noise);
		byte[] cert = certificate(SoftCard.tlv(container, 2), SoftCard.tlv(container, 1), noise);
		api.PKI_CreateCertificate(s, c, (byte) 1, cert);
		assertEquals(0, api.PKI_GetLastError());
		byte[] list = api.PKI_GetKeysAndCertificatesEx(s);
		assertArrayEquals(cert, Arrays.copyOfRange(list, 6, 6 + ByteUtils.readUnsignedShort(list, 4)));
	}

	/** A card with no container map: creating a container reports that the map was not written. */
	@Test
	public void containerWithoutMapIsReported() throws Exception {
		SoftCard.start();
		PkiAPI api = new PkiAPI();
		CardModuleSoftPKI card = SoftCard.card();
		card.createDirectory("mscp", SoftCard.ACL);
		int s = SoftCard.open(api, "sessionIds", "cardModules", 0, card);
		api.PKI_VerifyPin(s, (byte) 1, SoftCard.PIN);
		api.PKI_CreateContainer(s, "signer", (byte) -1, false, (byte) 1, 1024, null);
		assertEquals(7, api.PKI_GetLastError());
	}
}
