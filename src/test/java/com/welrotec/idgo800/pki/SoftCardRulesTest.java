package com.welrotec.idgo800.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyChainShadow.class)
public class SoftCardRulesTest {

	@After
	public void release() {
		IDGoMain.release();
	}


	/** Administrator proof: the challenge under 3DES-CBC with the card's initial all-zero key */
	private static byte[] proof(byte[] challenge) throws Exception {
		Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
		return des.doFinal(challenge);
	}

	private static PublicKey key(byte[] container) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(SoftCard.tlv(container, 2), SoftCard.tlv(container, 1)));
	}

	@Test
	public void wrongPinsBlockAndTheAdministratorUnblocks() throws Exception {
		SoftCard.start();
		MdAPI md = new MdAPI();
		md.MD_Init(new byte[] {1}, 0);
		int s = SoftCard.open(md, "sessionTypes", "sessionServices", 0, SoftCard.card());
		md.MD_Deauthenticate(s, (byte) 0xFF);
		for (int left = 2; left >= 0; left--) {
			md.MD_AuthenticatePin(s, (byte) 1, "9999".getBytes());
			assertEquals(11, md.MD_GetLastError());
			assertEquals(left, md.MD_GetTriesRemaining(s, (byte) 1));
		}
		md.MD_AuthenticatePin(s, (byte) 1, SoftCard.PIN);
		assertEquals(11, md.MD_GetLastError());

		md.MD_GetChallenge(s);
		md.MD_ChangeReferenceData(s, (byte) 1, (byte) 1, new byte[8], "8642".getBytes(), -1);
		assertEquals(11, md.MD_GetLastError());
		assertEquals(4, md.MD_GetTriesRemaining(s, (byte) 2));
		md.MD_ChangeReferenceData(s, (byte) 1, (byte) 1, proof(md.MD_GetChallenge(s)), "86".getBytes(), -1);
		assertEquals(2, md.MD_GetLastError()); // shorter than the PIN policy allows
		md.MD_ChangeReferenceData(s, (byte) 1, (byte) 1, proof(md.MD_GetChallenge(s)), "8642".getBytes(), -1);
		assertEquals(0, md.MD_GetLastError());
		assertEquals(5, md.MD_GetTriesRemaining(s, (byte) 2));
		md.MD_AuthenticatePin(s, (byte) 1, "8642".getBytes());
		assertEquals(0, md.MD_GetLastError());
		assertEquals(3, md.MD_GetTriesRemaining(s, (byte) 1));
	}

	@Test
	public void containerMapAndKeyList() throws Exception {
		SoftCard.start();
		PkiAPI api = new PkiAPI();
		CardModuleSoftPKI card = SoftCard.card();
		card.createDirectory("mscp", SoftCard.ACL);
		card.createFile("mscp/cmapfile", SoftCard.ACL, 0);
		int s = SoftCard.open(api, "sessionIds", "cardModules", 0, card);
		api.PKI_VerifyPin(s, (byte) 1, SoftCard.PIN);
		assertEquals(0, api.PKI_CreateContainer(s, "first", (byte) -1, false, (byte) 1, 1024, null));
		assertEquals(1, api.PKI_CreateContainer(s, "second", (byte) -1, false, (byte) 1, 2048, null));
		byte[] cert = new byte[200];
		Arrays.fill(cert, (byte) 'x');
		api.PKI_CreateCertificate(s, (byte) 0, (byte) 1, cert);

		// entry: 01 len(2, low byte first) cert | 02 01 id | 03 01 spec | 04 02 bits | 05 len name
		byte[] list = api.PKI_GetKeysAndCertificatesEx(s);
		assertEquals(2, list[2]);
		assertEquals(200, ByteUtils.readUnsignedShort(list, 4));
		int second = 3 + 3 + 200 + 10 + 2 + "first - Exchange".length();
		assertArrayEquals(new byte[] {1, 0, 0, 2, 1, 1, 3, 1, 1, 4, 2, 0, 8, 5, 17},
				Arrays.copyOfRange(list, second, second + 15));
		assertEquals("second - Exchange", new String(list, second + 15, 17));

		// a deleted container leaves its map entry blank and is the first free one again
		api.PKI_DeleteContainer(s, (byte) 0);
		assertArrayEquals(new byte[86], Arrays.copyOf(card.readFile("mscp\\cmapfile", 0), 86));
		assertEquals(1, api.PKI_GetKeysAndCertificatesEx(s)[2]);
		assertEquals(0, api.PKI_CreateContainer(s, "third", (byte) -1, false, (byte) 1, 1024, null));
		assertEquals("third", new String(card.readFile("mscp\\cmapfile", 0), 0, 10, "UTF-16LE"));
	}

	@Test
	public void decryptPaddings() throws Exception {
		SoftCard.start();
		CardModuleSoftPKI card = SoftCard.card();
		card.verifyPin((byte) 1, SoftCard.PIN);
		card.createCAPIContainer((byte) 0, false, (byte) 1, 1024, null);
		PublicKey key = key(card.getCAPIContainer((byte) 0));
		byte[] block = new byte[128];
		block[0] = 1;
		block[127] = 42;
		Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
		raw.init(Cipher.ENCRYPT_MODE, key);
		assertArrayEquals(block, card.privateKeyDecrypt((byte) 0, (byte) 1, (byte) 1, (byte) 0, raw.doFinal(block)));
		Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
		oaep.init(Cipher.ENCRYPT_MODE, key);
		assertArrayEquals("oaep".getBytes(), card.privateKeyDecrypt((byte) 0, (byte) 1, (byte) 8, (byte) 0, oaep.doFinal("oaep".getBytes())));
		try {
			card.privateKeyDecrypt((byte) 0, (byte) 1, (byte) 3, (byte) 0, new byte[128]);
		} catch (CardException2 e) {
			assertEquals(CardException2.ErrorCode.NotSupported, e.errorCode);
			return;
		}
		throw new AssertionError("padding 3 accepted");
	}
}
