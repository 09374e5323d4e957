package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the raw encoding of an ISO 7816-4 command APDU; the header, Nc, Ne and data offset are
 * always parsed back from those bytes rather than trusted from constructor arguments.
 */
public final class CommandAPDU implements Serializable
{
    private static final long serialVersionUID = -4828626900774651997L;

    private byte[] apdu = new byte[0];

    private int cla = 0x00;
    private int ins = 0x00;
    private int p1 = 0x00;
    private int p2 = 0x00;
    private int Lc = 0x00;
    private int dataOffset = 0;
    private int Le = 0x00;

    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int dataOffset, int dataLength, int Ne)
    {
        // The second clause is always true once Ne is non-zero, so a trailing Le byte is reserved
        // whenever Ne is non-zero; with dataLength 0 that byte lands at index 5 and is left zero.
        if ((Ne != 0) && (Ne == 0 || dataLength != 0))
        {
            // Example: 3 data bytes and Ne 16 give 5 + 3 + 1 = 9 bytes.
            apdu = new byte[5 + dataLength + 1];
        }
        else
        {
            apdu = new byte[dataLength == 0 && Ne == 0 ? 4 : 5 + dataLength];
        }

        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;

        if (dataLength != 0 && data == null)
            throw new IllegalArgumentException("data cannot be null if dataLength is non-zero");

        // Only short encodings are built here: dataLength and Ne are cast to one byte, so values
        // above 255 are truncated, and Ne 256 is written as 0x00.
        if (dataLength != 0 && Ne == 0)
        {
            apdu[4] = (byte) dataLength;
            System.arraycopy(data, dataOffset, apdu, 5, dataLength);
        }
        else if (dataLength == 0 && Ne != 0)
        {
            apdu[4] = (byte) Ne;
        }
        else if (dataLength != 0 && Ne != 0)
        {
            apdu[4] = (byte) dataLength;
            System.arraycopy(data, dataOffset, apdu, 5, dataLength);
            apdu[apdu.length - 1] = (byte) Ne;
        }

        // Parsing the freshly built bytes sets the fields, so a combination that does not
        // round-trip fails here with IllegalArgumentException.
        parseAPDU();
    }

    /** Converts the bytes between {@link ByteBuffer#position()} and {@link ByteBuffer#limit()} to APDU. {@code buffer} cannot
     * be null.*/
    public CommandAPDU(ByteBuffer buffer)
    {
        // Reads the backing array directly, so the buffer must be array-backed; its position is
        // not advanced.
        apdu = new byte[buffer.remaining()];
        System.arraycopy(buffer.array(), buffer.position(), apdu, 0, buffer.remaining());
        parseAPDU();
    }

    public CommandAPDU(byte[] buffer)
    {
        // The caller's array is kept without copying, so later changes to it alter this APDU
        // without re-parsing.
        apdu = buffer;
        parseAPDU();
    }

    public CommandAPDU(byte[] buffer, int offset, int length)
    {
        apdu = new byte[length];
        System.arraycopy(buffer, offset, apdu, 0, length);
        parseAPDU();
    }

    private void parseAPDU()
    {
        // Fewer than four bytes cannot hold CLA, INS, P1 and P2.
        if (apdu.length < 4)
        {
            throw new IllegalArgumentException("An APDU is at least 4 bytes long");
        }

        // The header fields are read as unsigned bytes, so the getters return 0 to 255.
        cla = apdu[0] & 0xFF;
        ins = apdu[1] & 0xFF;
        p1 = apdu[2] & 0xFF;
        p2 = apdu[3] & 0xFF;

        if (apdu.length == 4)
        {
            Lc = 0;
            Le = 0;
            return;
        }

        int p3;
        p3 = apdu[4] & 0xFF; // remove sign if set

        // Case 2 short: a lone P3 of 0x00 means Ne 256.
        if (apdu.length == 5)
        {
            if (p3 == 0)
                Le = 256;
            else
                Le = p3;
        }
        else if (p3 != 0)
        {
            // Case 3 short: P3 is Nc and the data fills the rest, e.g. P3 3 needs exactly 8 bytes.
            if (apdu.length == 4 + 1 + p3)
            {
                Lc = p3;
                dataOffset = 5;
            }
            else if (apdu.length == 4 + 1 + p3 + 1) // case 4
            {
                Lc = p3;
                dataOffset = 5;
                // Case 4 short: the last byte is Le, with 0x00 meaning 256.
                p3 = apdu[apdu.length - 1] & 0xFF;
                if (p3 == 0)
                    Le = 256;
                else
                    Le = p3;
            }
            else
            {
                throw new IllegalArgumentException("Incomplete/Invalid APDU. p3 = " + p3 + " apdu length = " + apdu.length);
            }
        }
        else
        {
            // A zero P3 with more than five bytes marks the extended format, which needs at least
            // two more length bytes.
            if (apdu.length < 4 + 1 + 2)
            {
                throw new IllegalArgumentException("Incomplete/Invalid APDU. p3 = " + p3 + " apdu length = " + apdu.length);
            }
            else if (apdu.length == 4 + 1 + 2) // case 2 (extended format)
            {
                if (apdu[4] != 0x00)
                {
                    throw new IllegalArgumentException("Incomplete/Invalid APDU. C5 = " + apdu[4] + " apdu length = " + apdu.length);
                }

                // Case 2 extended: Le is big-endian in bytes 5 and 6, and 0x0000 means 65536.
                int Le = (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF);
                if (Le == 0)
                    Le = 65536;
                this.Le = Le;
            }
            else if (apdu[4] == 0x00) // extended format
            {
                int Lc = (apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF);
                // An extended Lc of zero is rejected because it cannot be told apart from case 2.
                if (Lc == 0)
                {
                    throw new IllegalArgumentException("Incomplete/Invalid APDU. Lc = " + 0 + " apdu length = " + apdu.length);
                }

                if (apdu.length == 4 + 1 + 2 + Lc) // case 3 (extended format)
                {
                    this.dataOffset = 7;
                    this.Lc = Lc;
                }
                else if (apdu.length == 4 + 1 + 2 + Lc + 2) // case 4 (extended format)
                {
                    this.dataOffset = 7;
                    this.Lc = Lc;
                    // Case 4 extended: Le is the final two bytes, big-endian, 0x0000 meaning
                    // 65536.
                    int Le = (apdu[apdu.length - 2] & 0xFF) << 8 | apdu[apdu.length - 1] & 0xFF;
                    if (Le == 0)
                        Le = 65536;
                    this.Le = Le;
                }
                else
                {
                    throw new IllegalArgumentException("Invalid APDU");
                }
            }
            else
            {
                throw new IllegalArgumentException("Incomplete/Invalid APDU. C5 = " + apdu[4] + " apdu length = " + apdu.length);
            }
        }
    }

    /** Creates a new Case 1 short APDU, with Nc (data) = 0 and Ne = 0. */
    public CommandAPDU(int cla, int ins, int p1, int p2)
    {
        this(cla, ins, p1, p2, null, 0, 0, 0);
    }

    /** Creates a new Case 2 short APDU, with Nc (data) = 0, and Ne = {@code ne}. */
    public CommandAPDU(int cla, int ins, int p1, int p2, int ne)
    {
        this(cla, ins, p1, p2, null, 0, 0, ne);
    }

    /** Creates a new Case 3 short APDU, with data = {@code data}, Nc = {@code data.length} and Ne = 0. */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data)
    {
        this(cla, ins, p1, p2, data, 0, getDataLength(data), 0);
    }

    /** Creates a new Case 3 or 4 short APDU, with data = {@code data}, Nc = {@code data.length}, and Ne = {@code ne}. */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne)
    {
        this(cla, ins, p1, p2, data, 0, getDataLength(data), ne);
    }

    /** Creates a new Case 3 short APDU, with data = {@code data}, Nc = {@code nc}, and Ne = 0. */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int offset, int nc)
    {
        this(cla, ins, p1, p2, data, offset, nc, 0);
    }

    private static int getDataLength(byte[] data)
    {
        if (data == null)
            return 0;
        else
            return data.length;
    }

    /** Returns the CLA value of this APDU. */
    public int getCLA()
    {
        return cla;
    }

    /** Returns the INS value of this APDU. */
    public int getINS()
    {
        return ins;
    }

    /** Returns the P1 value of this APDU. */
    public int getP1()
    {
        return p1;
    }

    /** Returns the P2 value of this APDU. */
    public int getP2()
    {
        return p2;
    }

    /** Returns the Nc value of this APDU. */
    public int getNc()
    {
        return Lc;
    }

    /** Returns the data bytes of this APDU. */
    public byte[] getData()
    {
        // Returns null rather than an empty array when there is no data.
        if (Lc == 0)
            return null;

        byte[] buffer = new byte[Lc];
        System.arraycopy(apdu, dataOffset, buffer, 0, buffer.length);
        return buffer;
    }

    /** Returns the Ne value of this APDU. */
    public int getNe()
    {
        return Le;
    }

    /** Returns the byte array representation of this APDU. */
    public byte[] getBytes()
    {
        return apdu.clone();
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
     * obj is a CommandAPDU the encoding of which exactly matches this APDU. */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof CommandAPDU))
            return false;

        byte[] other = ((CommandAPDU) obj).getBytes();
        // Equality and hash depend only on the encoded bytes, matching each other.
        return Arrays.equals(other, apdu);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(apdu);
    }
}
