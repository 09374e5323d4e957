/*
 * Holds a private copy of ATR bytes and extracts the historical bytes by walking the
 * interface-byte chain.
 */
package com.galnevan.android.mtk.smartcard;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An Answer To Reset and its historical bytes (ISO 7816-3).
 */
public class CardATR implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] atr;

	public CardATR(byte[] bytes) {
		atr = bytes.clone();
	}

	public byte[] array() {
		return atr;
	}

	/**
	 * T0 gives the count K of historical bytes; they follow the interface bytes announced by T0
	 * and each TDi.
	 */
	public byte[] getHistoricalBytes() {
		if (atr.length < 2)
			return new byte[0];
		int pos = 1;
		int y = atr[1] & 0xF0;
		// Example: 3B 81 80 01 AA. T0 gives y 0x80, so pos becomes 2. TD1 at index 2 gives 0x80,
		// so pos becomes 3. TD2's high nibble is 0, so the loop ends. Start is 4 and K is 1, which
		// returns AA. Short or truncated ATRs are clamped to atr.length rather than throwing.
		while (y != 0) {
			pos += Integer.bitCount(y);
			y = ((y & 0x80) != 0 && pos < atr.length) ? atr[pos] & 0xF0 : 0;
		}
		int start = Math.min(pos + 1, atr.length);
		return Arrays.copyOfRange(atr, start, Math.min(start + (atr[1] & 0x0F), atr.length));
	}
}
