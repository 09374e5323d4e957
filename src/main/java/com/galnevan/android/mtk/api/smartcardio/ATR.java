package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.smartcard.CardATR;

import java.io.Serializable;
import java.util.Arrays;

/**
 * <p>
 * Answer To Reset (ATR).
 * </p>
 */
public final class ATR implements Serializable {

	private static final long serialVersionUID = 2586317576182780925L;

	private CardATR atr;

	public ATR(byte[] bytes) {
		atr = new CardATR(bytes);
	}

	/**
	 * <p>
	 * Return the complete ATR.
	 * </p>
	 * 
	 * @return The complete ATR.
	 */
	public byte[] getBytes() {
		// A copy is returned so that callers cannot change the stored ATR.
		return atr.array().clone();
	}

	/**
	 * <p>
	 * Return the ATR historical bytes.
	 * </p>
	 * 
	 * @return The ATR historical bytes.
	 */
	public byte[] getHistoricalBytes() {
		return atr.getHistoricalBytes().clone();
	}

	@Override
	public String toString() {
		// Every byte is written as two uppercase hex digits followed by a space. The bytes 3B 00
		// give "3B 00 ", with a trailing space.
		if (atr == null)
			return "";
		else {
			String buffer = new String();
			byte[] bytes = atr.array();
			for (int i = 0; i < bytes.length; i++) {
				buffer += String.format("%02X", bytes[i]) + " ";
			}

			return buffer;
		}
	}

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof ATR))
			return false;

		if (this == obj)
			return true;

		byte[] lhsArray = atr.array();
		// getBytes returns a copy, so the comparison is by content only. This matches hashCode,
		// which is also built from the bytes.
		byte[] rhsArray = ((ATR) obj).getBytes();

		if (Arrays.equals(lhsArray, rhsArray))
			return true;

		return false;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(atr.array());
	}
}
