package com.welrotec.idgo800.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyChainShadow.class)
public class MdAPITest {

	@After
	public void release() {
		IDGoMain.release();
	}


	@Test
	public void minidriverOnTheSoftCard() throws Exception {
		SoftCard.start();
		MdAPI md = new MdAPI();
		assertEquals(-1, md.MD_Init(0, 0));
		assertEquals(300, md.MD_GetLastError());
		// by reader id the file-name rules are set before the same key check refuses
		assertEquals(-1, md.MD_Init(new byte[] {1}, 0));
		assertEquals(300, md.MD_GetLastError());
		CardModuleSoftPKI card = SoftCard.card();
		int s = SoftCard.open(md, "sessionTypes", "sessionServices", 0, card);
		md.MD_AuthenticatePin(s, (byte) 1, SoftCard.PIN);
		assertEquals(0, md.MD_GetLastError());

		// files and directories ('/' and '\' alike), the directory init's hidden name leaves out
		md.MD_CreateDirectory(s, "mscp", SoftCard.ACL);
		md.MD_CreateFile(s, "mscp/cmapfile", SoftCard.ACL, 0);
		md.MD_CreateFileEx(s, "mscp\\notes", SoftCard.ACL, "abc".getBytes());
		md.MD_WriteFile(s, "mscp\\notes", "hello".getBytes());
		assertEquals(0, md.MD_GetLastError());
		assertArrayEquals("hello".getBytes(), md.MD_ReadFile(s, "mscp/notes", 0));
		assertArrayEquals(new byte[] {6, 6, 4, 5, 0, 0, 0}, md.MD_GetFileProperties(s, "mscp\\notes"));
		assertArrayEquals(new String[] {"mscp"}, md.MD_GetFiles(s, "root"));
		assertArrayEquals(new String[] {"cmapfile", "notes"}, md.MD_GetFiles(s, "mscp"));
		md.MD_CreateFile(s, "mscp\\a:b", SoftCard.ACL, 0);
		assertEquals(2, md.MD_GetLastError());
		md.MD_DeleteFile(s, "mscp\\notes");
		md.MD_ReadFile(s, "mscp\\notes", 0);
		assertEquals(7, md.MD_GetLastError());

		// a generated key pair in the first free container, named in the container map
		byte c = md.MD_CreateContainer(s, (byte) 0xFF, false, (byte) 1, 1024, null);
		assertEquals(0, c);
		byte[] cmap = md.MD_ReadFile(s, "mscp\\cmapfile", 0);
		assertEquals(86 * 15, cmap.length);
		assertEquals("Container #00", new String(cmap, 0, 26, "UTF-16LE"));
		assertEquals(3, cmap[0x50]);
		byte[] container = md.MD_GetContainer(s, c);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(SoftCard.tlv(container, 2), SoftCard.tlv(container, 1)));
		byte[] hash = MessageDigest.getInstance("SHA-1").digest("md".getBytes());
		assertTrue(SoftCard.verifies(key, hash, md.MD_SignData(s, c, (byte) 1, (byte) 2, (byte) 4, hash)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		assertArrayEquals("md".getBytes(), md.MD_RsaDecrypt(s, c, (byte) 1, (byte) 2, (byte) 0, rsa.doFinal("md".getBytes())));

		// PIN change: the old PIN then counts as a wrong one
		md.MD_ChangeReferenceData(s, (byte) 0, (byte) 1, SoftCard.PIN, "2468".getBytes(), -1);
		assertEquals(0, md.MD_GetLastError());
		md.MD_Deauthenticate(s, (byte) 1);
		assertTrue(!md.MD_IsAuthenticated(s, (byte) 1));
		md.MD_AuthenticatePin(s, (byte) 1, SoftCard.PIN);
		assertEquals(11, md.MD_GetLastError());
		assertEquals(2, md.MD_GetTriesRemaining(s, (byte) 1));
		md.MD_AuthenticatePin(s, (byte) 1, "2468".getBytes());
		assertEquals(3, md.MD_GetTriesRemaining(s, (byte) 1));

		assertArrayEquals(new byte[] {0, 1}, md.MD_QueryCapabilities(s));
		int[] free = md.MD_QueryFreeSpace(s);
		assertEquals(Arrays.asList(1, 15), Arrays.asList(free[0], free[1]));
		assertTrue(free[2] > 0);
		assertEquals(12, md.MD_GetSerialNumber(s).length);
		assertArrayEquals(md.MD_GetSerialNumber(s), md.MD_GetCardProperty(s, (byte) 6, (byte) 0));
		md.MD_Finalize(s);
		assertEquals(-2, md.MD_GetCardType(s));
	}

	/** After a PIN change the user stays logged in and signs without verifying the new PIN. */
	@Test
	public void signsRightAfterPinChange() throws Exception {
		SoftCard.start();
		MdAPI md = new MdAPI();
		md.MD_Init(0, 0);
		int s = SoftCard.open(md, "sessionTypes", "sessionServices", 0, SoftCard.card());
		md.MD_AuthenticatePin(s, (byte) 1, SoftCard.PIN);
		md.MD_CreateDirectory(s, "mscp", SoftCard.ACL);
		md.MD_CreateFile(s, "mscp/cmapfile", SoftCard.ACL, 0);
		byte c = md.MD_CreateContainer(s, (byte) 0xFF, false, (byte) 1, 1024, null);
		byte[] container = md.MD_GetContainer(s, c);
		md.MD_ChangeReferenceData(s, (byte) 0, (byte) 1, SoftCard.PIN, "2468".getBytes(), -1);
		assertTrue(md.MD_IsAuthenticated(s, (byte) 1));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(SoftCard.tlv(container, 2), SoftCard.tlv(container, 1)));
		byte[] hash = MessageDigest.getInstance("SHA-1").digest("md".getBytes());
		assertTrue(SoftCard.verifies(key, hash, md.MD_SignData(s, c, (byte) 1, (byte) 2, (byte) 4, hash)));
	}
}
