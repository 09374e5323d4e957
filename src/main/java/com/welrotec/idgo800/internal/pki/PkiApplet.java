/*
 * Exchanges raw payloads with the PKI applet by wrapping each one as the data field of an APDU
 * with the fixed chunkPrefix header. initialize stores the applet identifier and runs the base
 * setup. Except on OMAPI or ICC connections, it then selects the applet and requires a success
 * status. Payloads up to 255 bytes travel in one wrapped APDU. Longer ones are cut into fragments,
 * each starting with chunkHeader and two length fields, sent in order, and the response data of
 * all fragments is joined into one result. A separate method sends a PIN pad block to USB and BLE
 * readers.
 */
package com.welrotec.idgo800.internal.pki;

import com.welrotec.card.core.CardException2;
import com.welrotec.card.core.CardType;
import com.welrotec.card.core.StatusWord;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.applet.CardApplet;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.apdu2.ApduCommand;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

public final class PkiApplet extends CardApplet {

    private static final byte[] signature = {0x4D, 0x53, 0x43, 0x4D};
    /**
     * Header of every wrapping APDU: CLA 0x80, INS 0xC2, P1 and P2 zero.
     */
    private static final byte[] chunkPrefix = {-128, -62, 0, 0};
    /**
     * Starts each fragment built by transceiveChained; the two length fields follow at 4-byte
     * spacing.
     */
    private static final byte[] chunkHeader = {-40, -1, -1};

    public PkiApplet(CardType cardType, ExtendedReader reader) {
        super(cardType, reader);
    }

    @Override
    public final void initialize() throws GMMException, CardException2 {
        appletAid = signature;
        super.initialize();
        // On OMAPI or ICC connections no select is sent and no status is checked.
        if (isOmapiOrIcc) return;
        selectApplet2((byte) 0x00, signature);
        if (StatusWord.SW_NO_ERROR.code != getStatusWord()) {
            throw new CardException2("Failed to select PKI applet.");
        }
    }

    @Override
    public final void checkCardState() throws GMMException, CardException2 {
        super.checkCardState();
    }
    public final byte[] transceive(byte[] apdu) throws GMMException, CardException2 {
        if (apdu == null || apdu.length <= 0)
        {
            throw new IllegalArgumentException("invalid command payload");
        }

        // Both paths pass a fixed le of 5 on to each exchange.
        if (apdu.length <= 255)
        {
            return transceiveSingle(apdu, 5);
        }
        else
        {
            return transceiveChained(apdu, 5);
        }
    }

    public final byte[] transceiveWithLe(byte[] apdu, int le) throws GMMException, CardException2 {
        if (apdu == null || apdu.length <= 0)
        {
            throw new IllegalArgumentException("invalid command payload");
        }

        // Same split as transceive, but the caller's le reaches every exchange.
        if (apdu.length <= 255)
        {
            return transceiveSingle(apdu, le);
        }
        else
        {
            return transceiveChained(apdu, le);
        }
    }

    private byte[] transceiveChained(byte[] apdu, int le) throws GMMException, CardException2 {
        // Each frame moves 244 payload bytes. A 600-byte payload gives totalFrameNum 2 and remain
        // 112, so three frames carry 244, 244 and 112 bytes.
        int fragmentSize = 0xF4; //244
        int totalFrameNum = apdu.length / fragmentSize;
        int remain = apdu.length % fragmentSize;
        // The replies of all frames are gathered here, so their combined data must fit in 8196
        // bytes.
        byte[] recvBuf = new byte[8196];

        if (remain == fragmentSize)
        {
            totalFrameNum--;
        }

        final int len = 4;
        int offFragment = 0;
        int offApdu = 0;
        byte[] cmd ;
        int recvOff = 0;

        for (int frameNum = 0; frameNum <= totalFrameNum; frameNum++)
        {
            // Frame 0 fills its 255-byte command exactly: 3 header bytes, two 4-byte fields and
            // 244 payload bytes.
            if (frameNum == 0)
            {
                // True first fragment.
                cmd = new byte[255];

                // Prefix: 0xd8ffff
                ByteUtils.copy(chunkHeader, 0, cmd, 0, chunkHeader.length);
                // appDataLen
                ByteUtils.writeInt(apdu.length - 18, cmd, chunkHeader.length);
                // Frame 0's fields are the payload length minus 18 and 244 minus 18. For 600 bytes
                // these are 582 and 226, though all 244 bytes are copied.
                int firstFragmentLen = fragmentSize - 18;
                // frgDataLen
                ByteUtils.writeInt(firstFragmentLen, cmd, chunkHeader.length + len);
                // Data of frame
                ByteUtils.copy(apdu, offApdu, cmd, chunkHeader.length + len + len, fragmentSize);
                offApdu += fragmentSize;
                offFragment += firstFragmentLen;
            }
            else
            {
                // Intermediate or last fragment.
                if (frameNum == totalFrameNum)
                {
                    // Only the final frame shrinks, to the remainder.
                    fragmentSize = remain;
                }

                // Later frames are sized to fit: 11 header bytes plus the fragment, e.g. 255 for
                // 244 bytes or 123 for a 112-byte remainder.
                cmd = new byte[fragmentSize + 7 + len];
                // Prefix: 0xd8ffff
                ByteUtils.copy(chunkHeader, 0, cmd, 0, chunkHeader.length);
                // appDataLen
                ByteUtils.writeInt(offFragment, cmd, chunkHeader.length);
                // frgDataLen
                ByteUtils.writeInt(fragmentSize, cmd, chunkHeader.length + len);
                // Data of frame
                ByteUtils.copy(apdu, offApdu, cmd, chunkHeader.length + len + len, fragmentSize);
                offApdu += fragmentSize;
                // offFragment becomes the next frame's first field: 226 for frame 1 and 470 for
                // frame 2 in the 600-byte example.
                offFragment += fragmentSize;
            }

            // start transceiveSingle
            byte[] response = transceiveSingle(cmd, le);
            // A frame with a null reply adds nothing to the result.
            if (response != null)
            {
                ByteUtils.copy(response, 0, recvBuf, recvOff, response.length);
                recvOff += response.length;
            }
        }

        // Trimmed to the bytes actually received.
        byte[] result = new byte[recvOff];
        // write into response array;
        ByteUtils.copy(recvBuf, 0, result, 0, recvOff);

        return result;
    }

    /**
     * Sends the payload as data under the chunkPrefix header with no Le byte; le goes to
     * transmitRaw separately. Payloads of 256 bytes or more are refused, and the reply is read
     * through the base receiveResponse.
     */
    private byte[] transceiveSingle(byte[] apduCommand, int le) throws GMMException {
        byte[] cla_ins_p1p2 = new byte[]{chunkPrefix[0], chunkPrefix[1], chunkPrefix[2], chunkPrefix[3]};
        currentCommand = new ApduCommand(cla_ins_p1p2);

        if (apduCommand != null && apduCommand.length > 0) {
            if (apduCommand.length < 256) {
                currentCommand.setData(apduCommand);
            }
            else {
                throw new GMMException("Data length is above maximum allowed per transaction.");
            }
        }

        byte[] comByte;
        comByte = currentCommand.getDataWithoutLe();
        currentCommand.setResponse(device.transmitRaw(comByte, le));

        return receiveResponse();
    }

    //region	PIN Codec (start)

    public final byte[] startPinPadInput(byte p1) throws GMMException, CardException2 {
        // if not supporting pin pad, throw exception
        if ( (!pinPadSupported)) throw  new CardException2(
                "this device not supporting pin pad");
        // Passed to sendCommand as its timeout.
        int timeout = 30000;

        // PKI applet should be selected
        selectApplet2((byte) 0x00, "MSCM".getBytes());

        // Cleared because this exchange uses no ApduCommand.
        currentCommand = null;

        // CLA INS P1 P2, length byte, then the PIN pad data
        byte[] command = {0x00, 30, (byte) 0x82, (byte) 0x06, 0x00,
                (byte) 0x08,
                (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x04, (byte) 0x09,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x20, (byte) 0x00, p1, (byte) 0x08, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

        String reader = device.getReaderProvider().getDescriptor().typeKey;

        // USB and BLE readers get the same block; any other reader type returns null without
        // sending anything.
        if (reader.equals(ReaderType.USB.key)) {
            return device.sendCommand(command, timeout);
        }
        else if (reader.equals(ReaderType.BLE.key)) {
            return device.sendCommand(command, timeout);
        }
        else {
            return null;
        }
    }
    //endregion
}
