/*
 * Static helpers that copy, compare, fill and wipe byte arrays, convert between ints and bytes in
 * either byte order, and inflate compressed certificate files. Each alias only forwards to one
 * worker (copy, regionEquals, toBigInteger, writeInt, intToBytes, readLong, decompress), so
 * changing a worker changes every name built on it. No method checks bounds itself; a range
 * outside an array ends in the index exception of the array access or of System.arraycopy.
 */
package com.welrotec.idgo800.internal.codec;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import util.obsulate.bytes.ByteArrays;

/**
 * Byte array helpers. Callers name some jobs in more than one way (copy, compare); each name they
 * use is served here.
 * <p>
 * Byte order follows the data of each caller: big-endian for readInt, writeInt, putInt, readShort
 * and shortToBytes (the .NET card protocol, and card properties as the card modules return them);
 * little-endian for toBytes, readUnsignedShort and toShortBytes (the 16-bit fields of "cardcf" and
 * "mscp\cmapfile", and the key lists that GPKIKeyStoreSpi reads), for intToBytes, bytesToInt,
 * readLong and encodeTimeout (reader properties, the key blob header) and for putFileSize.
 * Callers that disagree: CardModuleSoftPKI writes with toBytes (little-endian) and reads back with
 * readInt (big-endian); MdAPI writes its key lists with shortToBytes (big-endian) while PkiAPI
 * writes the same layout with toShortBytes (little-endian).
 */
public final class ByteUtils {

	/**
	 * Overlapping ranges in one array are copied as if through a temporary buffer, as
	 * System.arraycopy guarantees.
	 */
	public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	public static void arraycopy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		copy(src, srcOff, dst, dstOff, len);
	}

	public static void arrayCopy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		copy(src, srcOff, dst, dstOff, len);
	}

	public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		copy(src, srcOff, dst, dstOff, len);
	}

	/**
	 * True when len bytes of a from aOff equal those of b from bOff.
	 */
	public static boolean regionEquals(byte[] a, int aOff, byte[] b, int bOff, int len) {
		// A len of 0 returns true without touching either array.
		for (int i = 0; i < len; i++) {
			if (a[aOff + i] != b[bOff + i]) return false;
		}
		return true;
	}

	public static boolean regionMatches(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return regionEquals(a, aOff, b, bOff, len);
	}

	public static boolean regionsEqual(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return regionEquals(a, aOff, b, bOff, len);
	}

	public static boolean equalRange(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return regionEquals(a, aOff, b, bOff, len);
	}

	public static void fill(byte[] b, int off, byte value, int len) {
		// Fills indices off to off + len - 1; off 2 and len 3 set bytes 2, 3 and 4.
		Arrays.fill(b, off, off + len, value);
	}

	/** Overwrites the array; null is ignored. */
	public static void wipe(byte[] b) {
		ByteArrays.wipe(b);
	}

	public static int toUnsigned(byte b) {
		// The mask drops the sign extension, so byte 0xFF gives 255, not -1.
		return b & 0xFF;
	}

	public static int toUnsignedInt(byte b) {
		return b & 0xFF;
	}

	public static boolean toBoolean(int v) {
		return v != 0;
	}

	/** The bytes as a positive big-endian magnitude. */
	public static BigInteger toBigInteger(byte[] b) {
		// Signum 1 keeps the value nonnegative even with the top bit set: {0xFF} gives 255, where
		// new BigInteger(bytes) would give -1.
		return new BigInteger(1, b);
	}

	public static BigInteger bytesToBigInteger(byte[] b) {
		return toBigInteger(b);
	}

	public static int readInt(byte[] b, int off) {
		// Bytes 12 34 56 78 give 0x12345678; each byte is masked before shifting so a negative
		// byte cannot spread ones into higher bits.
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	public static void writeInt(int v, byte[] dst, int off) {
		// Each cast keeps the low eight bits of its shift, so 0x12345678 is written as 12 34 56
		// 78.
		dst[off] = (byte) (v >> 24);
		dst[off + 1] = (byte) (v >> 16);
		dst[off + 2] = (byte) (v >> 8);
		dst[off + 3] = (byte) v;
	}

	public static void putInt(int v, byte[] dst, int off) {
		writeInt(v, dst, off);
	}

	/** Unsigned big-endian 16-bit value. */
	public static int readShort(byte[] b, int off) {
		// FF FE gives 65534.
		return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
	}

	public static byte[] shortToBytes(int v) {
		// Only the low 16 bits of v are kept: 0x1234 gives 12 34.
		return new byte[] {(byte) (v >> 8), (byte) v};
	}

	/** Unsigned little-endian 16-bit value. */
	public static int readUnsignedShort(byte[] b, int off) {
		// FF 01 gives 0x01FF, which is 511.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	public static byte[] toShortBytes(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8)};
	}

	/** Four bytes, low byte first. */
	public static byte[] intToBytes(int v) {
		// 0x01020304 gives 04 03 02 01.
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	public static byte[] toBytes(int v) {
		return intToBytes(v);
	}

	public static byte[] encodeTimeout(int ms) {
		return intToBytes(ms);
	}

	public static int bytesToInt(byte[] b, int off) {
		// The cast keeps the low 32 bits of readLong, which are the four bytes from off in
		// little-endian order; when fewer than four remain, the missing high bytes count as zero.
		return (int) readLong(b, off);
	}

	/** Little-endian value of the bytes from off, at most eight; a 4-byte value is accepted. */
	public static long readLong(byte[] b, int off) {
		long v = 0;
		// Walking down from the last byte shifts the earlier bytes into the lower positions: {01
		// 02} from 0 gives 0x0201. The bound stops at the array end, so a short tail gives a
		// smaller value, not an exception.
		for (int i = Math.min(b.length, off + 8) - 1; i >= off; i--) {
			v = v << 8 | (b[i] & 0xFF);
		}
		return v;
	}

	/** File attributes hold the size as four bytes from offset 3. */
	public static void putFileSize(int size, byte[] attributes) {
		// attributes needs at least seven bytes; size 300 writes 2C 01 00 00 at offsets 3 to 6.
		System.arraycopy(intToBytes(size), 0, attributes, 3, 4);
	}

	/** Reverses the order of the four bytes at off, in place. */
	public static void reverseBytes4(byte[] b, int off) {
		// Swapping the outer pair, then the inner pair, turns 12 34 56 78 into 78 56 34 12, which
		// converts a four-byte value between the two byte orders.
		byte t = b[off];
		b[off] = b[off + 3];
		b[off + 3] = t;
		t = b[off + 1];
		b[off + 1] = b[off + 2];
		b[off + 2] = t;
	}

	/**
	 * Inflates a certificate file: two header bytes, the uncompressed length (two bytes, low byte
	 * first), then zlib data.
	 */
	public static byte[] decompress(byte[] file) {
		// The output length comes from the header, so it is at most 65535; bytes 10 02 at offsets
		// 2 and 3 give 0x0210, which is 528.
		byte[] out = new byte[(file[2] & 0xFF) | (file[3] & 0xFF) << 8];
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(file, 4, file.length - 4);
			inflater.inflate(out);
		} catch (DataFormatException e) {
			// A corrupt stream becomes an unchecked exception, so callers need not handle a
			// checked one.
			throw new IllegalArgumentException(e);
		} finally {
			// end frees the Inflater's native memory whether or not inflation succeeded.
			inflater.end();
		}
		return out;
	}

	public static byte[] decode(byte[] file) {
		return decompress(file);
	}
}
