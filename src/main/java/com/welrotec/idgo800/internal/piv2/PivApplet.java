/*
 * Drives the PIV applet through the shared CardApplet base. initialize selects the applet by its
 * identifier and throws on any status but SW_NO_ERROR. The command methods then build APDUs from
 * channelBits plus fixed instruction bytes and send them through transmitApdu. PINs are either
 * padded on the host and sent directly, or collected by the reader's own PIN pad through one
 * private helper. General authenticate sends payloads up to 255 bytes as one APDU and larger ones
 * as two commands whose last reply goes through receiveResponse.
 */
package com.welrotec.idgo800.internal.piv2;

import com.welrotec.card.core.CardException2;
import com.welrotec.card.core.CardType;
import com.welrotec.card.core.StatusWord;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.applet.CardApplet;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.apdu2.ApduCommand;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

public final class PivApplet extends CardApplet {
    //region Instance Constants
    private static final byte[] applicationId = {
            (byte) 0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01, 0x00,
    };
    //endregion

    public PivApplet(CardType cardType, ExtendedReader reader) {
        super(cardType, reader);
    }

    @Override
    public final void initialize() throws GMMException, CardException2 {
        // Assigned before the base initialize call, so appletAid already holds this identifier
        // when that call runs.
        appletAid = applicationId;
        super.initialize();
        // Only on OMAPI or ICC connections, an extra command with instruction 0xAA goes out ahead
        // of the select; its result is not checked.
        if (isOmapiOrIcc) transmitApdu(channelBits, (byte) 0xAA, (byte) 0x61, (byte) 0x01, null);
        selectApplet2((byte) 0x00, applicationId);
        // SW_NO_ERROR falls through; every other status becomes a CardException2 carrying both the
        // enum and the raw code.
        StatusWord sw = StatusWord.fromCode(getStatusWord());
        switch (sw) {
            default:
                CardException2 e = new CardException2(sw.description);
                e.status = sw;
                e.statusCode = getStatusWord();
                throw e;
            case SW_NO_ERROR:
                break;
        }
    }

    @Override
    public final void checkCardState() throws GMMException, CardException2 {
        super.checkCardState();
    }

    //region Commands
    public final byte[] getData2(byte[] dataTemplate) throws GMMException, CardException2 {
        if (logger != null) {
            new StringBuilder("[GET DATA - DATA OBJECTS] getData(byte[] dataTemplate ").append(HexUtil.toHex(dataTemplate))
                    .append(", byte le ").append(HexUtil.toHex((byte) 0x00)).append(")");
        }
        // GET DATA with instruction 0xCB and P1P2 3FFF; the caller's template is the data field
        // and the reply bytes are returned unchanged.
        return transmitApdu(channelBits, (byte) 0xCB, (byte) 0x3F, (byte) 0xFF, dataTemplate);
    }

    public final byte[] verifyPin(byte p2, byte[] pin) throws GMMException, CardException2 {
        // Only the global and application PIN may be verified here; CARD_UNBLOCK_PIN and any other
        // byte are refused before anything is sent.
        if (p2 != PinReference.GLOBAL_PIN.code && p2 != PinReference.CARD_HOLDER_APPLICATION_PIN.code)
            throw new IllegalArgumentException("invalid PIN reference");
        byte[] data;
        // An empty PIN sends VERIFY with no data. A PIN of 1 to 8 bytes is padded with 0xFF to
        // eight, e.g. 31 32 33 34 becomes 31 32 33 34 FF FF FF FF. Longer PINs are refused.
        if (pin.length == 0) {
            data = new byte[0];
        } else if (pin.length > 0 && pin.length <= 8) {
            data = new byte[8];
            ByteUtils.fill(data, 0, (byte) 0xFF, 8);
            ByteUtils.copy(pin, 0, data, 0, pin.length);
        } else throw new IllegalArgumentException("invalid PIN length");
        return transmitApdu(channelBits, (byte) 0x20, (byte) 0x00, p2, data);
    }

    /**
     * Returns a new array holding a followed by b, e.g. 3 and 4 bytes give 7; neither may be null.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        ByteUtils.copy(a, 0, r, 0, a.length);
        ByteUtils.copy(b, 0, r, a.length, b.length);
        return r;
    }

    public final byte[] changeReferenceData(byte p2, byte[] oldPin, byte[] newPin) throws GMMException, CardException2 {
        if (p2 != PinReference.GLOBAL_PIN.code && p2 != PinReference.CARD_HOLDER_APPLICATION_PIN.code)
            throw new IllegalArgumentException("invalid PIN reference");
        // Unlike verifyPin, no padding is added: the old and new PIN go to the card exactly as
        // passed, back to back.
        return transmitApdu(channelBits, (byte) 0x24, (byte) 0x00, p2, concat(oldPin, newPin));
    }

    public final byte[] resetRetryCounter(byte p2, byte[] puk, byte[] newPin) throws GMMException, CardException2 {
        // P2 is not checked here, unlike in the verify and change methods.
        return transmitApdu(channelBits, (byte) 0x2C, (byte) 0x00, p2, concat(puk, newPin));
    }

    // The reader collects the PIN (PC/SC part 10 verify and modify blocks, the APDU last); its
    // reply is the 2-byte status word. Only USB and BLE readers take it, others give null.
    private byte[] sendPinPad(byte[] block) throws GMMException, CardException2 {
        if (!pinPadSupported) throw new CardException2("this device not supporting pin pad");
        // Cleared because this exchange uses no ApduCommand.
        currentCommand = null;
        String key = device.getReaderProvider().getDescriptor().typeKey;
        if (ReaderType.USB.key.equals(key) || ReaderType.BLE.key.equals(key)) {
            // 30000 is passed to sendCommand as its timeout.
            return device.sendCommand(block, 30000);
        }
        return null;
    }

    public final byte[] verifyPINPad(byte p2) throws GMMException, CardException2 {
        // The last 13 bytes form the APDU the reader completes: CLA from channelBits, INS 0x20, P1
        // 0, the given P2, Lc 8 and eight 0xFF filler bytes.
        byte[] block = {0x00, 30, (byte) 0x82, 0x06, 0x00, 0x08, 0x04, 0x02, 0x01, 0x04, 0x09, 0x00, 0x00, 0x00, 0x00,
                channelBits, 0x20, 0x00, p2, 0x08, -1, -1, -1, -1, -1, -1, -1, -1};
        return sendPinPad(block);
    }

    public final byte[] changeReferenceDataPINPad(byte p2) throws GMMException, CardException2 {
        // Here the APDU is INS 0x24 with Lc 0x10 and sixteen 0xFF filler bytes, room for an old
        // and a new PIN of eight bytes each.
        byte[] block = {0x01, 30, (byte) 0x82, 0x06, 0x00, 0x00, 0x08, 0x08, 0x04, 0x03, 0x02, 0x03, 0x04, 0x09, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00,
                channelBits, 0x24, 0x00, p2, 0x10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        return sendPinPad(block);
    }

    public final byte[] generalAuthenticate2(byte algorithmRef, byte keyRef, byte[] data) throws GMMException, CardException2 {
        byte classBits = 0;
        byte cla ;
        byte[] response = null;
        byte[] cla_ins_p1p2 ;

        if (logger != null) {
            new StringBuilder("[GENERAL AUTHENTICATION] generalAuthenticate(byte algoRef ").append(HexUtil.toHex(algorithmRef))
                    .append(", byte keyRef ").append(HexUtil.toHex(keyRef)).append(", byte[] data )");
            new StringBuilder("data = ").append(HexUtil.toHex(data));
        }

        try {
            // Only this one-APDU path checks the algorithm reference: 0x00 to 0x04 and 0x08 to
            // 0x0D pass, anything else throws.
            if (data.length <= 255) {
                switch (algorithmRef) {
                    case 0x08:
                    case 0x09:
                    case 0x0A:
                    case 0x0B:
                    case 0x0C:
                    case 0x0D:
                    case 0x03:
                    case 0x02:
                    case 0x04:
                    case 0x01:
                    case 0x00:
                        break;
                    default:
                        throw new CardException2("invalid algorithm reference");
                }

                classBits = channelBits;
                response = transmitApdu(classBits, (byte) 0x87, algorithmRef, keyRef, data);
            } else {

                // Longer payloads are encoded once as a full APDU and then sent in two parts cut
                // from that encoding.
                cla_ins_p1p2 = new byte[]{
                        channelBits, (byte) 0x87, algorithmRef, keyRef
                };

                currentCommand = new ApduCommand(cla_ins_p1p2);

                currentCommand.setData(data);
                cla = currentCommand.getHeaderByte(0);

                // The whole encoded APDU is held in response for now. The copies below skip its
                // first 5 bytes as header.
                response = currentCommand.toBytes();

                // The first part goes with a changed CLA: bit 0x80 is toggled on OMAPI or ICC
                // connections, bit 0x10 otherwise, so CLA 0x00 becomes 0x80 or 0x10.
                if (isOmapiOrIcc) {
                    currentCommand.setCla((byte) (cla ^ 0x80));
                } else {
                    currentCommand.setCla((byte) (cla ^ 0x10));
                }

                // The first part carries exactly 138 bytes, taken from offsets 5 to 142 of the
                // encoding.
                byte[] dataField = new byte[138];
                ByteUtils.copy(response, 5, dataField, 0, 138);

                currentCommand.setData(dataField);
                byte[] apduCommand = currentCommand.toBytes();
                currentCommand.setResponse(device.transmit(apduCommand));

                // The original CLA is restored for the last part, which takes every encoded byte
                // from offset 143. For example, a 308-byte encoding leaves 165 bytes.
                currentCommand.setCla(cla);

                dataField = new byte[response.length - 5 - 138];
                ByteUtils.copy(response, 143, dataField, 0, response.length - 5 - 138);
                currentCommand.setData(dataField);

                // Only OMAPI or ICC connections set an expected length on the last part.
                if (isOmapiOrIcc) {
                    currentCommand.setExpectedLength(0x00);
                }

                response = device.transmit(currentCommand.toBytes());
                currentCommand.setResponse(response);
                // The result comes from the last part's reply; the first part's reply is not part
                // of it.
                response = receiveResponse();
            }

            return response;
        } catch (Exception ioe) {
            throw new CardException2("error occurs while performing general authentication", ioe);
        }
    }
    //endregion
}
