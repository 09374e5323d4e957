package util.obsulate.bytes;

import java.security.SecureRandom;
import java.util.ArrayList;

 /*
 this class provides different ( and dumb ) tools to manipulate byte arrays in a certain way.
  */
public class ByteArrays {

    /**
     * Sobreescribe un número de arrays con 0xFF.
     *
     * @param bytes arrays con datos a sobreescribir.
     */
    public static void wipeAll(byte[]...bytes) {
        // Null entries are skipped; every other array is overwritten in place.
        for (byte[] b : bytes) {
            if (b != null) {
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) 0xFF;
                }
            }
        }
    }

    /**
     * Sobreescribe un array con 0xFF.
     *
     * @param bytes array con datos a sobreescribir.
     */
    public static void wipe(byte[] bytes) {
        if (bytes == null) return;
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) 0xFF;
        }
    }

    /**
     * Sobreescribe un numero de Chars con 0xFF.
     *
     * @param bytes arrays con datos a sobreescribir.
     */
    public static void wipeChars(char[]...bytes) {
        for (char[] b : bytes) {
            if (b != null) {
                for (int i = 0; i < b.length; i++) {
                    // Only the low byte of each char is set, so every char becomes U+00FF.
                    b[i] = (char) 0xFF;
                }
            }
        }
    }

    public static byte[] xor(byte[] data, byte[] data2) throws IllegalArgumentException{

        // Empty input is rejected too, so the result is never an empty array.
        if (data == null || data.length == 0 || data2 == null || data2.length == 0)
        {
            throw new IllegalArgumentException("Array can't be empty or null");
        }

        if (data.length != data2.length )
        {
            throw new IllegalArgumentException("Trying to XOR two arrays of different length, operation is illegal.");
        }

        byte[] result = new byte[data.length];

        for (int x=0; x < result.length; x++)
        {
            // Example: 0x0F ^ 0xFF gives 0xF0.
            result[x] = (byte)( data[x]^ data2[x]);
        }

        return result;
    }

    /**
     * Builds a new array whose x-th byte is data[positions[x]].
     */
    public static byte[] lookup(byte[] data, byte[] positions)
    {
        // The result has data's length; slots past positions.length stay zero. Every position must
        // lie in 0..data.length-1, and byte values above 127 read as negative and throw.
        byte[] result = new byte[data.length];

        for (int x=0; x < positions.length; x++)
        {
            result[x] = data[positions[x]];
        }

        return result;
    }

    /**
     * Builds a new array placing data[x] at index positions[x].
     */
    public static byte[] scatter(byte[] data, byte[] positions)
    {
        byte[] result = new byte[data.length];

        for (int x=0; x < positions.length; x++)
        {
            // The same index rules apply as in lookup. If two positions repeat, the later byte
            // wins and some slot stays zero.
            result[positions[x]] = data[x];
        }

        return result;
    }

    public static byte[] shuffle( byte[] data)
    {
        SecureRandom rand = new SecureRandom();

        ArrayList<String> used = new ArrayList<>();
        byte[] result = data.clone();

        for (int x = 0; x < data.length; ++x)
        {
            int r = rand.nextInt(data.length);

            if (used.contains(r))
                return result;
            else
              used.add(Integer.toString(r));

            byte temp = data[x];
            data[x] = data[r];
            data[r] = temp;
        }

        return data;
    }
}
