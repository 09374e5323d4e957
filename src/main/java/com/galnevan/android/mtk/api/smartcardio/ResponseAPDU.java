package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a card response: optional data followed by the two status bytes SW1 and SW2.
 */
public final class ResponseAPDU implements Serializable
{
    private static final long serialVersionUID = -3046208246857580997L;

    private byte[] apdu = new byte[0];

    public ResponseAPDU(byte[] response)
    {
        // Two bytes are the minimum, so the status word can always be read.
        if (response.length < 2)
        {
            throw new IllegalArgumentException("Response must be at least 2 bytes");
        }

        // The caller's array is kept without copying, so outside changes show through.
        apdu = response;
    }

    public int getNr()
    {
        return apdu.length - 2;
    }

    public byte[] getData()
    {
        // The data is everything before the last two bytes, so a bare status word gives an empty
        // array, never null.
        byte[] buffer = new byte[apdu.length - 2];
        System.arraycopy(apdu, 0, buffer, 0, buffer.length);
        return buffer;
    }

    public int getSW1()
    {
        return (apdu[apdu.length - 2] & 0xFF);
    }

    public int getSW2()
    {
        return (apdu[apdu.length - 1] & 0xFF);
    }

    public int getSW()
    {
        // Example: SW1 0x90 and SW2 0x00 give 0x9000.
        return (apdu[apdu.length - 2] & 0xFF) << 8 | (apdu[apdu.length - 1] & 0xFF);
    }

    public byte[] getBytes()
    {
        return this.apdu.clone();
    }

    /**
     * Returns the APDU as a hex string. Each byte is printed as two
     * upper case hex characters, followed by an extra space.
     */
    @Override
    public String toString()
    {
        if (apdu == null)
        {
            return "";
        }

        String res = new String();
        for (int i = 0; i < apdu.length; i++)
        {
            res += String.format("%02X", apdu[i]) + " ";
        }

        return res;
    }

    /** Compares {@code obj} with this APDU for equality. Returns true iff
     * obj is a ResponseAPDU the encoding of which exactly matches this APDU. */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof ResponseAPDU))
            return false;

        byte[] other = ((ResponseAPDU) obj).getBytes();

        return Arrays.equals(other, apdu);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(apdu);
    }
}
