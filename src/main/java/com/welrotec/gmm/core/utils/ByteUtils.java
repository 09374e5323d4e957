package com.welrotec.gmm.core.utils;

/**
 * Utility class to perform common operations on the data received from the reader.
 */
public final class ByteUtils {

    /**
     * Copies the specified length of bytes from a starting position into a buffer.
     *
     * @param array       The source to copy bytes from.
     * @param start       The starting position to copy.
     * @param buffer      The destination buffer.
     * @param bufferStart The starting position in the destination buffer.
     * @param length      The total length to copy.
     */
    public static void copyBytes(final byte[] array, final int start, final byte[] buffer,final int bufferStart, final int length) {
        // Throws IndexOutOfBoundsException if either range falls outside its array; overlapping
        // ranges in the same array are copied correctly.
        System.arraycopy(array, start, buffer, bufferStart, length);
       
    }

    /**
     * A converted number in bytes to integer.
     *
     * @param bytes A 4-byte specifying integer number
     * @return int containing the integer value of the byte array.
     */
    public static int bytesToInt(final byte[] bytes) {
        // Little-endian: bytes {0x01,0x02,0x00,0x00} give 0x0201 = 513. At least 4 bytes are
        // required, and a top byte of 0x80 or more yields a negative int.
        return unsigned(bytes[0]) + (unsigned(bytes[1]) << 8) + (unsigned(bytes[2]) << 16) + (unsigned(bytes[3]) << 24);
    }

    /**
     * Converts an integer to a byte array
     *
     * @param value An integer
     * @param buffer   A 4-byte array
     */
    public static void intToBytes(int value, byte[] buffer) {
        // Writes little-endian, mirroring bytesToInt; buffer must hold at least 4 bytes.
        buffer[3] = (byte) (value >> 24);
        buffer[2] = (byte) (value >> 16);
        buffer[1] = (byte) (value >> 8);
        buffer[0] = (byte) (value);
    }

    /**
     * Maps a signed byte to 0..255, for example -1 to 255, so shifted bytes in bytesToInt do not
     * sign-extend.
     */
    public static int unsigned(byte b) {
        int i = (int) b;
        if (i < 0)
            i += 256;
        return i;
    }
}
