package com.galnevan.android.smartcardservice;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a smart card, held by the Tactivo service stand-in or by an NFC tag the host taps.
 * It holds one application (the PKCS#15 AID) and the file EF.DIR (2F00) that lists it, and answers
 * command APDUs by ISO 7816-4 rules: SELECT by AID or file ID, READ BINARY of the selected file,
 * GET CHALLENGE; anything else gets an error status word.
 */
public class SmartCard {

	static final byte[] AID = { (byte) 0xA0, 0, 0, 0, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35 };
	static final int EF_DIR = 0x2F00;

	private final byte[] historical;
	private final byte[] efDir;
	private final SecureRandom random = new SecureRandom();
	private byte[] selected;

	public SmartCard(byte[] historical) {
		this.historical = historical.clone();
		// one application template: 61 L 4F (AID) 50 (label)
		efDir = new byte[2 + 2 + AID.length + 2 + 4];
		efDir[0] = 0x61;
		efDir[1] = (byte) (efDir.length - 2);
		efDir[2] = 0x4F;
		efDir[3] = (byte) AID.length;
		System.arraycopy(AID, 0, efDir, 4, AID.length);
		efDir[4 + AID.length] = 0x50;
		efDir[5 + AID.length] = 4;
		System.arraycopy("CARD".getBytes(), 0, efDir, 6 + AID.length, 4);
	}

	/** ATR offering T=1: TS, T0 (TD1 and K), TD1, TD2, the historical bytes and TCK. */
	public byte[] atr() {
		byte[] atr = new byte[5 + historical.length];
		atr[0] = 0x3B;
		atr[1] = (byte) (0x80 | historical.length);
		atr[2] = (byte) 0x80;
		atr[3] = 0x01;
		System.arraycopy(historical, 0, atr, 4, historical.length);
		for (int i = 1; i < atr.length - 1; i++)
			atr[atr.length - 1] ^= atr[i];
		return atr;
	}

	public byte[] historicalBytes() {
		return historical.clone();
	}

	public synchronized byte[] process(byte[] apdu) {
		if (apdu.length < 4)
			return sw(null, 0x6700);
		if ((apdu[0] & 0x80) != 0)
			return sw(null, 0x6E00);
		int lc = (apdu.length > 5) ? apdu[4] & 0xFF : 0;
		int le = (apdu.length == 5) ? apdu[4] & 0xFF : (apdu.length == 6 + lc) ? apdu[5 + lc] & 0xFF : -1;
		if (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc)
			return sw(null, 0x6700);
		byte[] data = (apdu.length > 5) ? Arrays.copyOfRange(apdu, 5, 5 + lc) : new byte[0];
		switch (apdu[1]) {
		case (byte) 0xA4:
			return select(apdu[2], data);
		case (byte) 0xB0:
			// Bit 8 of P1 is masked off and the remaining bits are read as part of the offset. ISO
			// 7816-4 READ BINARY instead reads a set bit 8 as a short EF identifier in P1, with
			// the offset in P2, so such a command reads the wrong place here.
			return read(((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF), le);
		case (byte) 0x84:
			if (le < 0)
				return sw(null, 0x6700);
			byte[] challenge = new byte[le == 0 ? 256 : le];
			random.nextBytes(challenge);
			return sw(challenge, 0x9000);
		default:
			return sw(null, 0x6D00);
		}
	}

	private byte[] select(byte p1, byte[] data) {
		if (p1 == 0x04) {
			selected = null;
			return sw(null, Arrays.equals(data, AID) ? 0x9000 : 0x6A82);
		}
		if (p1 != 0x00 && p1 != 0x02)
			return sw(null, 0x6A86);
		boolean found = data.length == 2 && (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) == EF_DIR;
		selected = found ? efDir : null;
		return sw(null, found ? 0x9000 : 0x6A82);
	}

	private byte[] read(int offset, int le) {
		if (selected == null)
			return sw(null, 0x6986);
		if (le < 0)
			return sw(null, 0x6700);
		if (offset > selected.length)
			return sw(null, 0x6B00);
		return sw(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + (le == 0 ? 256 : le))), 0x9000);
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data == null ? new byte[0] : data, (data == null ? 0 : data.length) + 2);
		r[r.length - 2] = (byte) (sw >> 8);
		r[r.length - 1] = (byte) sw;
		return r;
	}
}
