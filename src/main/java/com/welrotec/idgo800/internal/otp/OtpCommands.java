/*
 * Sends OTP applet commands over a CardSession, one APDU per method through send, which throws
 * when the status word is not 9000. selectApplication must come first: it records the AID that
 * reselect selects again before verifying the PIN, and on readers other than OMAPI or ICC it
 * connects before SELECT. GET DATA goes through the session's readOtp instead of send, and confirm
 * bypasses the APDU layer, handing a prepared block straight to the reader connection.
 */
package com.welrotec.idgo800.internal.otp;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.cardmodule.BaseCardModule;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.apdu.CardSession;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

/**
 * Commands of the OTP applet. The code names no applet id and no APDU for the PIN change, unblock
 * and OTP/OCRA computation, so these use plain ISO 7816-4 forms with the applet's class byte 80:
 * SELECT 00 A4 04 00 aid; CHANGE REFERENCE DATA 80 24 00 01 old|new; RESET RETRY COUNTER
 * 80 2C 00|01 01 puk[|new]; INTERNAL AUTHENTICATE 80 88 format mode (0 OTP, 1 OCRA, 2 OCRA mutual)
 * with the challenge or server data as data.
 */
public class OtpCommands implements Configurable {

    /** Proprietary (category F) AID: F0 "OTP". */
    public static final byte[] DEFAULT_AID = {(byte) 0xF0, 'O', 'T', 'P'};

    public CardSession session;
    /**
     * Set only by selectApplication, so reselect needs a selection made first.
     */
    private byte[] aid;

    public OtpCommands(CardType type, ExtendedReader reader) {
        session = new CardSession(type, reader);
    }

    private byte[] send(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) throws StatusException, GMMException {
        byte[] resp = session.apduTransceive2(cla, ins, p1, p2, data, le);
        // Any word other than 9000, 61xx and 63Cx included, is turned into an exception by
        // CardSession.statusToException.
        if (session.statusWord != StatusWord.SW_NO_ERROR.code) {
            throw CardSession.statusToException(session.statusWord);
        }
        return resp;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public void selectApplication(byte[] aid) throws StatusException, GMMException {
        // The reader's descriptor key decides the path taken.
        String key = session.connection.getReaderProvider().getDescriptor().typeKey;
        if (ReaderType.OMAPI.key.equals(key) || ReaderType.ANDROID_ICC.key.equals(key)) {
            // OMAPI and ICC readers open the applet by AID
            session.connection.setResponse(aid);
        } else {
            session.connection.connect();
            // SELECT by name (P1 04), first or only occurrence (P2 00), with Le 0.
            send((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, aid, (byte) 0);
        }
        this.aid = aid;
    }

    public byte[] getData(DataObject obj, byte length) throws StatusException, GMMException {
        return session.readOtp(obj, length);
    }

    public void reselect(byte[] pin) throws StatusException, GMMException {
        selectApplication(aid);
        session.verifyPin(pin);
    }

    public void changePin(byte[] oldPin, byte[] newPin) throws StatusException, GMMException {
        // The data is the old PIN followed by the new PIN, with no separator or lengths.
        send((byte) 0x80, (byte) 0x24, (byte) 0x00, (byte) 0x01, concat(oldPin, newPin), (byte) 0);
    }

    public void unblockPin(UnblockMode mode, byte[] puk, byte[] newPin) throws StatusException, GMMException {
        // P1 00 sends the PUK and then the new PIN; P1 01 sends the PUK alone. Both name reference
        // 01 in P2.
        if (mode == UnblockMode.WITH_NEW_PIN) {
            send((byte) 0x80, (byte) 0x2C, (byte) 0x00, (byte) 0x01, concat(puk, newPin), (byte) 0);
        } else {
            send((byte) 0x80, (byte) 0x2C, (byte) 0x01, (byte) 0x01, puk, (byte) 0);
        }
    }

    public byte[] computeOtp2(OutputFormat format) throws StatusException, GMMException {
        // P1 is the output format code and P2 the mode: 0 here for OTP, with no data.
        return send((byte) 0x80, (byte) 0x88, format.code, (byte) 0x00, null, (byte) 0);
    }

    public byte[] computeOcraResponse(OutputFormat format, byte[] challenge) throws StatusException, GMMException {
        return send((byte) 0x80, (byte) 0x88, format.code, (byte) 0x01, challenge, (byte) 0);
    }

    public byte[] computeOcraMutualChallengeResponse2(OutputFormat format, byte[] serverData) throws StatusException, GMMException {
        return send((byte) 0x80, (byte) 0x88, format.code, (byte) 0x02, serverData, (byte) 0);
    }

    /**
     * Verifies the PIN on the reader's PIN pad (VERIFY 80 20 00 01 with eight bytes the reader
     * fills in); USB and BLE readers only.
     */
    @Override
    public void confirm() throws Exception {
        byte[] block = {0x00, 30, (byte) 0x82, (byte) 0x06, 0x00,
                (byte) 0x08,
                (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x04, (byte) 0x09,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x80,
                (byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x08, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // 30000 is handed to sendCommand as its timeout; the reply ends in the status word.
        byte[] resp = session.connection.sendCommand(block, 30000);
        // A missing reply, or one shorter than a status word, is reported as NotSupported.
        if (resp == null || resp.length < 2) {
            throw new CardException2(CardException2.ErrorCode.NotSupported);
        }
        // The last two bytes, high byte first, form the status: a reply ending 90 00 gives 0x9000.
        BaseCardModule.checkStatusWord((short) (((resp[resp.length - 2] & 0xFF) << 8) | (resp[resp.length - 1] & 0xFF)));
    }
}
