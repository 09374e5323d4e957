package com.welrotec.idgo800.internal.apdu;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.LogTag;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.apdu2.ApduCommand;
import com.welrotec.idgo800.internal.otp.DataObject;
import com.welrotec.idgo800.internal.otp.StatusException;
import com.welrotec.idgo800.internal.otp.StatusWord;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

/**
 * A card session made of a reader connection, the platform derived from
 * the card type and the status word of the last apdu exchange.
 */
public class CardSession {

    public final LogTag logger = new LogTag(CardSession.class);
    public ExtendedReader connection;
    public byte classBits = 0;
    public byte platform;
    public short statusWord = StatusWord.SW_UNKNOWN.code;
    private CardType cardType;
    private ApduCommand currentApdu;
    private static final byte[] getResponseCommand = {0x00, (byte) 0xC0, 0x00, 0x00};

    public CardSession(CardType cardType, ExtendedReader connection) {
        this.cardType = cardType;
        // The platform number drives PIN formatting: 3 pads to 16 bytes with zeros, 4 pads to 8
        // bytes with 0xFF, anything else sends the PIN as given.
        switch (this.cardType) {
            default:
                this.platform = 0;
                break;
            case NET:
                this.platform = 1;
                break;
            case MD:
                this.platform = 2;
                break;
            case MD_V4_0:
                this.platform = 3;
                break;
            case PIV:
                this.platform = 4;
                break;
        }
        this.connection = connection;
    }

    /**
     * Checks whether the reader supports a PIN pad.
     * Returns false if it does not or the check fails.
     *
     * @return boolean based on support.
     * @throws StatusException  thrown when there is an error associated with the response status.
     * @throws GMMException     thrown when there is a general error related to GMM.
     */
    public final boolean isPinPadSupported() throws StatusException, GMMException {
        boolean isSupported = false;
        try {
            byte[] response = connection.readFile("READER_PIN_PAD_SUPPORTED");
            // An empty response throws an index error here, which the catch below turns into
            // false.
            if (response[0] == 1) isSupported = true;
        }catch (Exception ex){
            // any failure is treated as no PIN pad support
        }
        return isSupported;
    }

    /**
     * Used to fetch otp data from the connected card.
     *
     * @param otpData   otp enum to fetch from connected card
     * @param length otp data response length
     * @return byte[] data of otp
     * @throws StatusException  thrown when there is an error associated with the response status.
     * @throws GMMException     thrown when there is a general error related to GMM.
     */
    public final byte[] readOtp(DataObject otpData, byte length) throws StatusException, GMMException {
        if (logger != null) {
            new StringBuilder("getData(final OtpData data ").append(otpData.name()).append(", final byte length ").append(length)
                    .append(")");
        }

        // classBits is ORed into P1 together with the data object group.
        byte[] byteArray = apduTransceive2((byte) 0x80, (byte) 0xCA, (byte) (otpData.group | classBits), (byte) otpData.index, null, length);

        if (StatusWord.SW_NO_ERROR.code != statusWord) {
            throw statusToException(statusWord);
        }
        return byteArray;
    }

    /**
     * Used to verify the PIN on the card.
     *
     * @param byteArray pin bytes
     * @throws StatusException  thrown when there is an error associated with the response status.
     * @throws GMMException     thrown when there is a general error related to GMM.
     */
    public final void verifyPin(byte[] byteArray) throws StatusException, GMMException {
        if (logger != null) {
            new StringBuilder("pin = ").append(HexUtil.toHex(byteArray));
        }
        if (byteArray == null || byteArray.length == 0) throw new IllegalArgumentException("Bad Pin length");
        apduTransceive2((byte) 0x80, (byte) 0x20, (byte) 0x00, (byte) 0x01, formatPin(byteArray), (byte) 0x00);
        if (StatusWord.SW_NO_ERROR.code != statusWord) {
            throw statusToException(statusWord);
        }
    }

    /**
     * @param data byte[] card holder authentication.
     * @return modified authentication pin data.
     */
    private byte[] formatPin(byte[] data) {
        if (logger != null) {
            new StringBuilder("pin = ").append(HexUtil.toHex(data));
        }
        byte[] fixedPinBuffer = null;
        switch (platform) {
            default:
            case 0:
            case 1:
            case 2:
                fixedPinBuffer = data;
                break;
            case 3:
                // A PIN longer than 16 bytes throws in arraycopy; the same holds for more than 8
                // bytes on platform 4.
                fixedPinBuffer = new byte[16];
                for (int i = 0; i < 16; i++)
                    fixedPinBuffer[i] = (byte) 0x00;
                System.arraycopy(data, 0, fixedPinBuffer, 0, data.length);
                break;
            case 4:
                fixedPinBuffer = new byte[8];
                for (int i = 0; i < 8; i++)
                    fixedPinBuffer[i] = (byte) 0xFF;
                System.arraycopy(data, 0, fixedPinBuffer, 0, data.length);
                break;
        }
        return fixedPinBuffer;
    }

    /**
     * Sends an apdu over the card connection and collects its response.
     *
     * @return response of the current apdu.
     * @throws GMMException     thrown when there is a general error related to GMM.
     */
    public final byte[] apduTransceive2(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) throws GMMException {
        if (logger != null) {
            new StringBuilder("apduTransceive(byte cla ").append(HexUtil.toHex(cla))
                    .append(", byte ins ").append(HexUtil.toHex(ins)).append(", byte p1 ")
                    .append(HexUtil.toHex(p1)).append(", byte p2 ")
                    .append(HexUtil.toHex(p2)).append(", byte[] data ")
                    .append(HexUtil.toHex(data)).append(", byte le ")
                    .append(HexUtil.toHex(le)).append(")");
        }

        currentApdu = new ApduCommand(new byte[]{cla, ins, p1, p2});

        if (data != null && data.length > 0) {
            if (data.length < 256) {
                currentApdu.setData(data);
            } else {
                throw new GMMException("Data length is above maximum allowed per transaction.");
            }
        }

        byte[] command;

        // An Le of zero means no Le byte is sent at all, not a request for 256 bytes.
        if (le != 0) {
            currentApdu.setExpectedLength((int) le);
            command = currentApdu.toBytes();
        } else {
            command = currentApdu.getDataWithoutLe();
        }

        currentApdu.setResponse(connection.transmitSecure(command));
        return receiveResponse();
    }

    private byte[] receiveResponse() throws GMMException {
        statusWord = StatusWord.SW_UNKNOWN.code;
        // 0x61XX means more data is waiting; GET RESPONSE is repeated with Le set to XX until
        // another status arrives.
        if ((currentApdu.statusWord >> 8) == 0x61) {
            // The combined response must fit in 8196 bytes.
            byte[] finalResponse = new byte[8196];
            int off = 0;
            byte[] getResponseHeader = getResponseCommand;
            if (currentApdu.response != null) {
                ByteUtils.copy(currentApdu.response, 0, finalResponse, off, currentApdu.response.length);
                off += currentApdu.response.length;
            }

            while ((currentApdu.statusWord >> 8) == 0x61) {
                // 24832 is 0x6100, so this leaves the low byte, the count of bytes still
                // available.
                int remaining = currentApdu.statusWord - 24832;
                currentApdu = new ApduCommand(getResponseHeader);
                currentApdu.setExpectedLength(remaining);
                currentApdu.setResponse(connection.transmit(currentApdu.toBytes()));
                if (currentApdu.response != null) {
                    ByteUtils.copy(currentApdu.response, 0, finalResponse, off, currentApdu.response.length);
                    off += currentApdu.response.length;
                }
            }

            byte[] finalResult = new byte[off];
            ByteUtils.copy(finalResponse, 0, finalResult, 0, off);
            statusWord = currentApdu.statusWord;
            return finalResult;
        } else if ((currentApdu.statusWord >> 8) == 0x6C) {
            // 27648 is 0x6C00; the command is resent with the exact Le the card reported and then
            // processed again.
            currentApdu.setExpectedLength((int) currentApdu.statusWord - 27648);
            currentApdu.setResponse(connection.transmit(currentApdu.toBytes()));
            statusWord = currentApdu.statusWord;
            return receiveResponse();
        } else {
            statusWord = currentApdu.statusWord;
            return currentApdu.response;
        }
    }

    public static StatusException statusToException(short s) {
        StatusWord sa = StatusWord.fromCode(s);
        StatusException es = new StatusException(sa.description);
        es.status = sa;
        return es;
    }
}
