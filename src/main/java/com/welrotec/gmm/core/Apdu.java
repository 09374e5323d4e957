/*
 * Models a short command APDU: parse() splits raw bytes into a four-byte header, optional command
 * data and a response buffer whose length is the expected length, and records which of the four
 * ISO 7816 cases applies. The setters change the case as parts are added: setData turns case 1
 * into 3 and case 2 into 4, and setExpectedLength turns 1 into 2 and 3 into 4. toBytes rebuilds
 * the command from the current case. setResponse then splits the card's answer into payload and
 * status word.
 */
package com.welrotec.gmm.core;

import com.welrotec.gmm.core.utils.ByteUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.ReaderLogger;

/**
 * Class representing an APDU
 *
 *
 */
public class Apdu {
    /* Fields */
    private final ReaderLogger logger = ReaderLogger.getInstance(this.getClass());

    private byte 	apduCase;
    /**
     * Always four bytes once parse() has run: CLA, INS, P1 and P2.
     */
    private byte[]  header;
    public byte[]	data;
    /**
     * Before the exchange its length is the expected response length (Le); after setResponse it
     * holds the returned payload.
     */
    public byte[]	response;
    /**
     * The last two response bytes, big-endian, as a signed short, so 90 00 reads as -28672
     * (0x9000).
     */
    public short	statusWord;

    /* Methods */

    /**
     * Constructor
     *
     * @param apduRawBytes raw APDU bytes
     *
     */
    public Apdu(byte[] apduRawBytes) {
        if (apduRawBytes == null) {
            throw new NullPointerException();
        }

        parse(apduRawBytes, apduRawBytes.length);
    }

    public Apdu(final byte[] apduRawBytes, final byte cla)
    {
        // The whole command is parsed, then the cla argument replaces the class byte.
        parse(apduRawBytes, apduRawBytes.length);
        setCla(cla);
    }

    private void parse(final byte[] rawApdu, int length) {
        // A six-byte command ending in 00 00 is shortened by one, so it parses as case 2 with an
        // Le byte of zero.
        if ((6 == length) && (0x00 == (rawApdu[4] & 0xFF)) && (0x00 == (rawApdu[5] & 0xFF))) {
            length--;
        }

        // Anything shorter than the four header bytes cannot be a command.
        if (length < 4) {
            throw new IllegalArgumentException("Apdu too short");
        }

        data = null;
        response = null;

        header = new byte[4];
        System.arraycopy(rawApdu, 0, header, 0, 4);

        apduCase = 0;
        statusWord = 0;

        // With Lc as byte 4, the total length picks the case. For example, 00 A4 04 00 02 3F 00
        // has 7 bytes and Lc 2, so 2 + 5 = 7 gives case 3. Adding one trailing Le byte makes 8 = 2
        // + 6, which gives case 4.
        if (length > 4) {
            if (5 == length) {
                apduCase = 2;
            } else if ((rawApdu[4] & 0xFF) == 0) {
                throw new IllegalArgumentException("Invalid APDU.");
            } else if ((rawApdu[4] & 0xFF) + 5 == length) {
                apduCase = 3;
            } else if ((rawApdu[4] & 0xFF) + 6 == length) {
                apduCase = 4;
            } else {
                throw new IllegalArgumentException("Invalid APDU.");
            }
        } else {
            apduCase = 1;
        }

        if ((3 == apduCase) || (4 == apduCase)) {
            data = new byte[rawApdu[4] & 0xFF];
            System.arraycopy(rawApdu, 5, data, 0, (rawApdu[4] & 0xFF));
        }

        if ((2 == apduCase) || (4 == apduCase)) {
            // The buffer is sized from the final byte, so a trailing 10 gives 16 bytes and a
            // trailing 00 gives an empty buffer; setExpectedLength instead maps 0 to 256.
            response = new byte[rawApdu[length + 0 - 1] & 0xFF];
        }

        if (logger != null) {
        	new StringBuilder()
            .append("-> Import: case ")
            .append(Integer.toString(apduCase))
            .append(": (")
            .append(HexUtils.toHex(rawApdu, length))
            .append(")");
        }
    }

    public final byte getHeaderByte(final int i) {
        // Only the upper bound is checked here; a negative index fails on the array access itself.
        if (i >= header.length) {
            throw new IllegalArgumentException("APDU header too short");
        }

        return header[i];
    }

    /**
     * Set Cla of APDU
     *
     * @param cla class byte
     *
     */
    public final void setCla(final byte cla) {
        if (header.length > 0) {
            header[0] = cla;
        } else {
            throw new IllegalArgumentException("APDU header too short");
        }
    }

    /**
     * Set data to APDU
     *
     * @param apduData command data
     *
     */
    public void setData(final byte[] apduData) {
        int length;

        // A null argument leaves both the data and the case unchanged.
        if (apduData == null) {
            return;
        }

        length = apduData.length;

        if (2 == apduCase) {
            apduCase = 4;
        } else if (4 != apduCase) {
            apduCase = 3;
        }

        data = new byte[length];
        System.arraycopy(apduData, 0, data, 0, length);

    }

    public void setExpectedLength(final int le) {
        // Only the low eight bits are kept and 0 stands for 256, so 256 gives a 256-byte buffer
        // and 300 gives 44.
        byte le2 = (byte)le;
        if (3 == apduCase) {
            apduCase = 4;
        } else if (4 != apduCase) {
            apduCase = 2;
        }
        response = new byte[(0 == le2) ? 256 : ByteUtils.unsigned(le2)];
    }

    /**
     * Return raw APDU to byte array
     *
     * @return A byte array of the APDU
     *
     */
    public final byte[] toBytes() {
        byte[] result;

        if (this.header.length != 4) {
            throw new IllegalArgumentException("Trying to forge an APDU with inconsistent header.");
        }

        switch(apduCase)
        {
            case 1:
                result = new byte[4];
                break;
            case 2:
                result = new byte[5];
                break;
            case 3:
                // Case 3 needs 5 bytes plus the data, and case 4 needs one more for the trailing
                // Le.
                result = new byte[data.length + 5];
                break;
            case 4:
                result = new byte[data.length + 6];
                break;
            default:
                throw new IllegalArgumentException("Trying to forge an undefined case APDU.");
        }

        System.arraycopy(header, 0, result, 0, 4);
        
        switch(apduCase)
        {
            case 4:
                // The case 4 branch falls through to case 3 so it also writes Lc and the data. A
                // 256-byte response casts to 00, the short encoding of Le 256.
                result[result.length - 1] = (byte) response.length;
            case 3:
                result[4] = (byte) data.length;
                if (result[4] != 0) {
                	System.arraycopy(data, 0, result, 5, data.length);
                }
                break;
            case 2:
                // Case 2 writes only Le at byte 4 and then falls through to the empty case 1
                // branch.
                result[4] = (byte) response.length;
            case 1:
            default:
        }
        return result;

    }

    /**
     * Set apdu response
     *
     * @param apduResponse response bytes including the status word
     *
     */
    public void setResponse(final byte[] apduResponse) {
        if (apduResponse == null) {
            throw new IllegalArgumentException("APDU response is null.");
        }

        if (apduResponse.length < 2) {
            throw new IllegalArgumentException("APDU response too short.");
        }

        // For case 2 or 4, the response buffer is resized whenever its length differs from the
        // received payload, whether the payload is longer or shorter.
        if ((2 == apduCase || 4 == apduCase) && ((response.length + 2) < apduResponse.length)) {
            if (logger != null) {
            	new StringBuilder()
                .append("Case2/4: Realloc payload out from ")
                .append(response.length).append(" to ")
                .append(apduResponse.length - 2);
            }
            response = new byte[apduResponse.length - 2];
        }
        if ((2 == apduCase || 4 == apduCase) && ((response.length + 2) != apduResponse.length)) {
            if (logger != null) {
            	new StringBuilder()
                .append("Case2/4: Realloc payload out from ")
                .append(response.length).append(" to ")
                .append(apduResponse.length - 2);
            }
            response = new byte[apduResponse.length - 2];
        }

        // For case 1 or 3, a buffer is created only when payload bytes arrived; a bare status word
        // leaves response as it was.
        if ((2 != apduResponse.length) && ((1 == apduCase) || (3 == apduCase))) {
            response = new byte[apduResponse.length - 2];
            if (logger != null) {
            	new StringBuilder()
                .append("Case1/3: Realloc payload out from ")
                .append(response.length).append(" to ")
                .append(apduResponse.length - 2);
            }
        }

        statusWord = (short)((apduResponse[apduResponse.length - 2] << 8 | (apduResponse[apduResponse.length - 1] & 0xFF)));

        // Payload bytes are copied only when there are any, and the status word is never copied
        // into response.
        if (apduResponse.length > 2 && response != null && response.length >= apduResponse.length - 2) {
            System.arraycopy(apduResponse, 0, response, 0, apduResponse.length - 2);
        }
    }

}
