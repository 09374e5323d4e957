package com.welrotec.idgo800.otp;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.otp.OtpCommands;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a USB reader holding an OTP token card (a device; the host's part). The card's commands are the plain ISO 7816-4 forms
 * OtpCommands sends: SELECT 00 A4 04 00 (AID F0 "OTP"); GET DATA 80 CA 00 tag (C1 token id,
 * C2 profile, C3 PIN tries, C4 counter); VERIFY 80 20 00 01; CHANGE REFERENCE DATA 80 24 00 01
 * old|new; RESET RETRY COUNTER 80 2C 01 01 puk or 00 01 puk|new (PUK 8 bytes); INTERNAL
 * AUTHENTICATE 80 88 00 00 gives the HOTP value (RFC 4226, 6 ASCII digits) of its counter once the
 * PIN is verified, and 80 88 00 01 (OCRA) or 00 02 (mutual OCRA) the OCRA value (RFC 6287) of the
 * suite OCRA-1:HOTP-SHA1-6:QN08, its question the decimal digits (ASCII) the data holds, or with no
 * data the challenge kept from GET CHALLENGE 80 84 (8 random decimal digits, ASCII); DELETE 80 E4 C0 00
 * removes the one service it holds (service 0), whose data objects and OTP then answer 6A 88. Wrong PIN
 * 63 Cx, blocked 69 83, PIN needed 69 82, bad PUK 69 82, wrong length 67 00, unknown data object
 * 6A 88, AID not found 6A 82, other instruction 6D 00.
 */
class OtpCard implements Card2 {

	static final byte[] ID = "OTP reader".getBytes();
	static final String SUITE = "OCRA-1:HOTP-SHA1-6:QN08";

	private final byte[] secret = "12345678901234567890".getBytes();
	private final byte[] puk = "12345678".getBytes();
	private byte[] pin = "1234".getBytes();
	private int tries = 3;
	private long counter;
	private byte[] challenge = new byte[0];
	private boolean selected, verified, connected, service = true;

	private static byte[] sw(int sw, byte... data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}

	private byte[] verify(byte[] given) {
		if (tries == 0) {
			return sw(0x6983);
		}
		verified = Arrays.equals(given, pin);
		tries = verified ? 3 : tries - 1;
		return sw(verified ? 0x9000 : 0x63C0 | tries);
	}

	/** The OCRA input of suite SUITE: the suite, 00, and the question's hex digits padded with 0 to 128 bytes. */
	private static byte[] ocra(byte[] question) {
		String q = new BigInteger(new String(question)).toString(16);
		byte[] in = Arrays.copyOf(SUITE.getBytes(), SUITE.length() + 1 + 128);
		for (int i = 0; i < q.length(); i++) {
			in[SUITE.length() + 1 + i / 2] |= Character.digit(q.charAt(i), 16) << (i % 2 == 0 ? 4 : 0);
		}
		return in;
	}

	private byte[] hotp(byte[] in) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		byte[] h = mac.doFinal(in);
		int o = h[19] & 0xF;
		int code = (ByteBuffer.wrap(h, o, 4).getInt() & 0x7FFFFFFF) % 1000000;
		return String.format("%06d", code).getBytes();
	}

	private byte[] process(byte[] c) throws Exception {
		byte[] data = (c.length > 5) ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : new byte[0];
		int p1p2 = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
		if (c[1] == (byte) 0xA4) {
			selected = Arrays.equals(data, OtpCommands.DEFAULT_AID);
			verified = false;
			return sw(selected ? 0x9000 : 0x6A82);
		}
		if (!selected || c[0] != (byte) 0x80) {
			return sw(0x6D00);
		}
		if (!service && (c[1] == (byte) 0xCA || c[1] == (byte) 0x88 || c[1] == (byte) 0xE4)) {
			return sw(0x6A88);
		}
		switch (c[1]) {
		case (byte) 0xCA:
			if (p1p2 == 0xC1) return sw(0x9000, Arrays.copyOf(secret, 8));
			if (p1p2 == 0xC2) return sw(0x9000, (byte) 0x06);
			if (p1p2 == 0xC3) return sw(0x9000, (byte) tries);
			if (p1p2 == 0xC4) return sw(0x9000, ByteBuffer.allocate(8).putLong(counter).array());
			return sw(0x6A88);
		case (byte) 0x20:
			return verify(data);
		case (byte) 0x24:
			byte[] answer = verify(Arrays.copyOf(data, Math.min(pin.length, data.length)));
			if (verified) {
				pin = Arrays.copyOfRange(data, pin.length, data.length);
			}
			return answer;
		case (byte) 0x2C:
			if (data.length < 8 || (p1p2 == 0x0101) != (data.length == 8)) return sw(0x6700);
			if (!Arrays.equals(Arrays.copyOf(data, 8), puk)) return sw(0x6982);
			if (p1p2 == 0x0001) pin = Arrays.copyOfRange(data, 8, data.length);
			tries = 3;
			return sw(0x9000);
		case (byte) 0x88:
			if (!verified) return sw(0x6982);
			return sw(0x9000, hotp(c[3] == 0 ? ByteBuffer.allocate(8).putLong(counter++).array()
					: ocra(data.length == 0 ? challenge : data)));
		case (byte) 0x84:
			challenge = String.format("%08d", new SecureRandom().nextInt(100000000)).getBytes();
			return sw(0x9000, challenge);
		case (byte) 0xE4:
			if (p1p2 != 0xC000) return sw(0x6A88);
			service = false;
			return sw(0x9000);
		default:
			return sw(0x6D00);
		}
	}

	@Override
	public byte[] transmitSecure(byte[] data) {
		try {
			return process(data);
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	@Override
	public byte[] transmit(byte[] data) {
		return transmitSecure(data);
	}

	@Override
	public byte[] readFile(String name) {
		return "READER_IDENTIFIER".equals(name) ? ID : new byte[] {0};
	}

	@Override
	public ReaderProvider getReaderProvider() {
		return new ReaderProvider() {
			public void open() {}
			public void close() {}
			public void initialize() {}
			public void release() {}
			public Card2 findCard(byte[] id) { return OtpCard.this; }
			public ReaderInfo2 getDescriptor() { return new ReaderInfo2("OtpCard", "1", "test", ReaderType.USB.key, null); }
			public Card2[] getCards() { return new Card2[] {OtpCard.this}; }
			public void addListener(ReaderListener l) {}
			public void removeListener(ReaderListener l) {}
		};
	}

	public byte[] getAtr() { return new byte[] {0x3B, 0x00}; }
	public boolean isConnected() { return connected; }
	public void connect() { connected = true; }
	public void disconnect() { connected = false; }
	public void activate() {}
	public void deactivate() { connected = false; }
	public void writeFile(String name, byte[] data) {}
	public void setResponse(byte[] response) {}
	public void setStatusListener(StatusListener listener) {}
}
