/*
 * Checks ByteUtils' integer codecs in both byte orders and its inflating of a length-prefixed,
 * deflate-packed file.
 */
package com.welrotec.idgo800.internal.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void integersTakeTheByteOrderOfTheirData() {
        // .NET protocol: big-endian
        byte[] b = new byte[6];
        ByteUtils.writeInt(0x01020304, b, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, b);
        assertEquals(0x01020304, ByteUtils.readInt(b, 1));
        assertEquals(0x0102, ByteUtils.readShort(b, 1));
        assertArrayEquals(new byte[] {1, 2}, ByteUtils.shortToBytes(0x0102));
        // cardcf counters: a WORD rewritten from the first two bytes of toBytes
        byte[] cardcf = {0, 0, (byte) 0xFF, 0, 0, 0};
        // The assertion needs a little-endian round trip. Bytes FF 00 read as 0x00FF, and plus one
        // gives 0x0100, whose first two bytes 00 01 land at offsets 2 and 3, so the carry reaches
        // the high byte.
        ByteUtils.copy(ByteUtils.toBytes(ByteUtils.readUnsignedShort(cardcf, 2) + 1), 0, cardcf, 2, 2);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0}, cardcf);
        // key blob header and reader properties: little-endian
        assertEquals("ECK2", new String(ByteUtils.intToBytes(843793221)));
        assertEquals(-5, ByteUtils.bytesToInt(ByteUtils.intToBytes(-5), 0));
        assertEquals(30000L, ByteUtils.readLong(ByteUtils.encodeTimeout(30000), 0));
        byte[] v = {1, 2, 3, 4};
        ByteUtils.reverseBytes4(v, 0);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, v);
        // Bytes 1 to 3 of v are 3, 2, 1 against 3, 2, 0, so the call must compare all three bytes
        // and not stop early.
        assertFalse(ByteUtils.regionEquals(v, 1, new byte[] {3, 2, 0}, 0, 3));
    }

    @Test
    public void certificateFileInflatesToItsStoredLength() {
        byte[] cert = new byte[1300];
        Arrays.fill(cert, 200, 900, (byte) 0x5A);
        Deflater deflater = new Deflater();
        deflater.setInput(cert);
        deflater.finish();
        byte[] packed = new byte[cert.length];
        int size = deflater.deflate(packed);
        // The file is a four-byte header followed by the raw deflate output. Byte 0 is set to 1,
        // and bytes 2 and 3 hold the inflated length 1300, low byte first.
        byte[] file = new byte[size + 4];
        System.arraycopy(packed, 0, file, 4, size);
        file[0] = 1;
        file[2] = (byte) cert.length;
        file[3] = (byte) (cert.length >> 8);
        assertArrayEquals(cert, ByteUtils.decompress(file));
    }
}
