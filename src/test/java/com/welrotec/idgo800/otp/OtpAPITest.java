package com.welrotec.idgo800.otp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.SdkExample;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtpAPITest {

	private final OtpAPI otp = new OtpAPI();
	private int s;

	private static Object field(String name) throws Exception {
		Field f = OtpAPI.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * The SDK starts on SdkExample's host (its discovery service bound again if an earlier test
	 * started the SDK without the host's services). The caller has no licence: OTP_Init is refused at the key
	 * check, and the test begins behind it with slot 1 as OTP_Init leaves it. The reader with the
	 * OTP card is the default device.
	 */
	@Before
	public void openBehindTheKeyCheck() throws Exception {
		IDGoMain.initialize(SdkExample.host(), new byte[16]);
		shadowOf(Looper.getMainLooper()).idle();
		if (GmmUtils.getDiscoveryService() == null) {
			GmmUtils.startDiscoveryService();
		}
		assertTrue(SdkExample.waitFor(() -> IDGoMain.isInitialized() && IDGoMain.isReaderListAvailable()));
		assertEquals(-1, otp.OTP_Init());
		assertEquals(300, otp.OTP_GetLastError());
		((String[]) field("_OTP_Packages"))[0] = IDGoMain.getContext().getPackageName();
		s = 1;
		ReaderManager.getInstance().addReader(OtpCard.ID, 2, "OTP reader", true);
		GmmUtils.setDevice(ExtendedReader.wrap(new OtpCard()));
		GmmUtils.setReaderIdentifier(OtpCard.ID);
		assertTrue(otp.OTP_SelectApp(s, -1));
	}

	@After
	public void removeTheReader() {
		IDGoMain.closeDefaultDevice();
		ReaderManager.getInstance().removeReader(OtpCard.ID, 2);
		IDGoMain.release();
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("robolectric.bindRealServices");
	}

	/**
	 * The OTP applet is selected on the SIM of the OMAPI reader stand-in; the unlicensed caller lists
	 * the types of feature 0 the host has (SIM, microSD). That SIM holds no OTP applet, so it refuses
	 * the next command.
	 */
	@Test
	public void selectReachesTheSim() {
		assertArrayEquals(new int[] {4, 5}, otp.OTP_ListReaders(s));
		assertTrue(otp.OTP_SelectApp(s, 4, 1000));
		assertNull(otp.OTP_GetTokenId(s));
		assertEquals(10, otp.OTP_GetLastError());
	}

	@Test
	public void pinAndOtpOnTheReadersCard() {
		assertEquals("OTP reader", otp.OTP_ListReadersExt(s)[0].getName());
		assertArrayEquals("12345678".getBytes(), otp.OTP_GetTokenId(s));
		assertNull(otp.OTP_GetOtp(s));
		assertEquals(11, otp.OTP_GetLastError());
		assertTrue(otp.OTP_VerifyPin(s, "1234".getBytes()));
		// RFC 4226 test values for the counter 0 and 1
		assertArrayEquals("755224".getBytes(), otp.OTP_ComputeOtp(s));
		assertArrayEquals("287082".getBytes(), otp.OTP_ComputeOtp(s));
		assertEquals(2, otp.OTP_GetOtpCounter(s)[7]);
		assertTrue(otp.OTP_ChangePin(s, "1234".getBytes(), "4321".getBytes()));
		assertFalse(otp.OTP_VerifyPin(s, "1234".getBytes()));
		assertTrue(otp.OTP_UnblockPin(s, "12345678".getBytes()));
		assertEquals(3, otp.OTP_GetPinTryCounter(s));
		assertTrue(otp.OTP_ResetPin(s, "12345678".getBytes(), "1111".getBytes()));
		assertTrue(otp.OTP_VerifyPin(s, "1111".getBytes()));
		otp.OTP_Finalize(s);
		assertNull(otp.OTP_GetTokenId(s));
	}

	/** OCRA of the card's suite OCRA-1:HOTP-SHA1-6:QN08: RFC 6287's test value for the question 00000000. */
	@Test
	public void ocraAnswersTheChallenge() {
		assertTrue(otp.OTP_VerifyPin(s, "1234".getBytes()));
		assertArrayEquals("237653".getBytes(), otp.OTP_ComputeOcraOneWay(s, "00000000".getBytes()));
	}

	/** The card sets the challenge (8 decimal digits) and answers over the one it kept. */
	@Test
	public void ocraOverTheCardsChallenge() {
		assertTrue(otp.OTP_VerifyPin(s, "1234".getBytes()));
		byte[] challenge = otp.OTP_GetOcraChallenge(s);
		assertTrue(new String(challenge).matches("[0-9]{8}"));
		assertArrayEquals(otp.OTP_ComputeOcraOneWay(s, challenge), otp.OTP_ComputeOcraResponseOnly(s));
	}

	/** Service 0, the one the card holds, is deleted; its data objects are then no longer given. */
	@Test
	public void deletedServiceIsGone() {
		assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, otp.OTP_DeleteService(s, (byte) 0));
		assertNull(otp.OTP_GetTokenId(s));
		assertEquals(10, otp.OTP_GetLastError());
	}

	/** The card's status word is returned as it came and mapped to the API's error. */
	@Test
	public void statusWordsBecomeErrors() {
		assertArrayEquals(new byte[] {0x63, (byte) 0xC2}, otp.OTP_VerifyPinEx(s, "0000".getBytes()));
		assertEquals(11, otp.OTP_GetLastError());
		otp.OTP_VerifyPinEx(s, "0000".getBytes());
		assertArrayEquals(new byte[] {0x63, (byte) 0xC0}, otp.OTP_ChangePinEx(s, "0000".getBytes(), "1".getBytes()));
		assertArrayEquals(new byte[] {0x69, (byte) 0x83}, otp.OTP_VerifyPinEx(s, "1234".getBytes()));
		assertEquals(1000, otp.OTP_GetLastError());
		assertFalse(otp.OTP_UnblockPin(s, "1234".getBytes()));
		assertEquals(1, otp.OTP_GetLastError()); // wrong length 67 00 is told as 1 on unblock
		assertFalse(otp.OTP_UnblockPin(s, "87654321".getBytes()));
		assertEquals(11, otp.OTP_GetLastError());
		assertArrayEquals(new byte[] {0x6A, (byte) 0x88}, otp.OTP_DeleteService(s, (byte) 1));
		assertEquals(10, otp.OTP_GetLastError());
		assertTrue(otp.OTP_SetServiceId(s, (byte) 0x10));
		assertNull(otp.OTP_GetTokenId(s));
		assertEquals(10, otp.OTP_GetLastError());
		assertNull(otp.OTP_GenericCommand(s, 0x80, new byte[4]));
		assertEquals(2, otp.OTP_GetLastError());
		assertNull(otp.OTP_GetTokenId(0));
		assertEquals(301, otp.OTP_GetLastError());
	}
}
