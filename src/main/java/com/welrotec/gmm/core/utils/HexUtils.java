package com.welrotec.gmm.core.utils;

/**
 * Utility class to perform common operations on the data received from the reader.
 */
public final class HexUtils {

    /* array for Hex to character conversion */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Array converted to hexadecimal string.
     *
     * @param array byte array to convert to hex string.
     * @return String containing the hex string of the byte array.
     */
    public static String toHex(final byte[] array) {
        // Null or empty input gives an empty string rather than an exception.
        return array == null || array.length == 0 ? "" : toHex(array, array.length);
    }

    /**
     * Array converted to hexadecimal string.
     *
     * @param array byte array to convert to hex string.
     * @param len   the length of elements to read from byte array.
     * @return String containing the hex string of the byte array.
     */
    public static String toHex(final byte[] array, final int len) {

        // len is not checked against array.length; a len larger than the array throws
        // ArrayIndexOutOfBoundsException.
        if (array == null || array.length == 0 || len == 0) {
            return "";
        }

        final char[] c = new char[2 * len];
        for (int x = 0; x < len; ++x) {
            // Masking with 0xFF stops sign extension, so the byte 0xA5 becomes "A5" and not a
            // negative index.
            final int value = array[x + 0] & 0xFF;
            final int p = 2 * x;
            c[p] = HEX_DIGITS[value >>> 4];
            c[p + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(c);
    }

    /**
     * Converts the byte array to a string, stopping at the first NUL byte.
     *
     * @param array byte array to convert to a string.
     * @return String containing the bytes before the first NUL byte.
     */
    public static String toStringUntilNul(final byte[] array) {

        String out = "";
        if (array == null || array.length == 0)
            return out;

        int len = array.length;
        // This repeats the checks above and can never be true once the early return has passed.
        if (array == null || array.length == 0 //
                || len < 0 || 0 > array.length - 0 || len + 0 > array.length) {
            return out;
        }
        int i = 0;
        for (; i < len; i++) {
            if (array[i + 0] == 0x00)
                break;
        }
        // Decodes with the platform default charset. An array with no NUL byte is converted whole.
        return new String(array, 0, i);
    }

}
