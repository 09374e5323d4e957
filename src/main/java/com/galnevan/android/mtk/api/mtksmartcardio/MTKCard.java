/*
 * Represents one connection to a card in a reader, using the process-wide PCSC handler from
 * MTKTerminals. The constructor maps the requested protocol to a bit mask, connects in shared
 * mode, records the protocol that connect reports and reads the ATR. The card operations all reuse
 * the cardId handle from that connect. Each one fetches and validates the default handler again,
 * so MTKTerminals.initialize must run first or a CardException follows. Most methods rethrow
 * PCSCException as CardException with the native code.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.smartcardio.ATR;
import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;

/**
 * PC/SC implementation of smartcardio.
 *
 */
final class MTKCard extends Card {

    private String protocolString = "";
    private ATR atr;
    /**
     * Native handle returned by connect, passed to every PCSC call on this card and not changed
     * after construction.
     */
    long cardId;
    MTKTerminal terminal;
    private MTKChannel defaultChannel;
    protected int protocol;

    MTKCard(MTKTerminal terminal, String protocol) throws PCSCException, CardException {
        this.terminal = terminal;
        // A one-element array, so that after connect the code can read proto[0] to learn which
        // protocol was chosen.
        int[] proto = new int[1];
        // protocol bits: 1 = T=0, 2 = T=1
        if (protocol.equals("T=0")) {
            proto[0] = 1;
        } else if (protocol.equals("T=1")) {
            proto[0] = 2;
        } else if (protocol.equals("*")) {
            // "*" accepts either protocol: 3 has both bits set, and the choice comes back in
            // proto[0].
            proto[0] = 3;
        } else if (protocol.equals("T=CL")) {
            throw new PCSCException(-2146435068);
        } else {
            throw new PCSCException(-2146435068);
        }
        PCSC pcsc  = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        // share mode 2: shared
        cardId = pcsc.connect(terminal.getName(), 2,
                                            proto);
        // If proto[0] holds anything other than 1 or 2, protocolString stays empty and protocol
        // stays 0.
        if (proto[0] == 1) {
            this.protocolString = "T=0";
            this.protocol = 1;
        } else if (proto[0] == 2) {
            this.protocolString = "T=1";
            this.protocol = 2;
        }
        byte[] atrBytes = pcsc.status(cardId);
        atr = new ATR(atrBytes);
        // The basic channel is number 0 and is created once, so getBasicChannel returns this same
        // object every time.
        defaultChannel = new MTKChannel(this, 0);
    }

    public ATR getATR() {
        return atr;
    }

    public String getProtocol() {
        return new String(protocolString);
    }

    public CardChannel getBasicChannel() {
        return defaultChannel;
    }

    public CardChannel openLogicalChannel() throws CardException {
        byte[] b;
        PCSC pcsc  = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            // Sends the manage channel command over the connection. A good reply is exactly three
            // bytes: the new channel number followed by the two status bytes.
            b = pcsc.transmit(cardId , new byte[]{
                    (byte)0x00, (byte)0x70, (byte)0x00, (byte)0x00, (byte)0x01 });
        } catch (PCSCException e) {
            throw new CardException("Manage channel failed", e, e.code);
        }
        int len = b.length;
        if ((b == null) || (len != 3)) {
            throw new CardException(String.format("Illegal response length from card after manage channel",
                    Integer.valueOf(len)));
        }
        // For a three-byte reply, sw1 is b[1] and sw2 is b[2]. Any pair other than 90 00 is a
        // rejection; for example 6A 81 gives "SW=6a81".
        byte sw1 = b[len - 2];
        byte sw2 = b[len - 1];
        if ((sw1 != (byte)0x90) || (sw2 != (byte)0x00)) {
            throw new CardException(String.format("Card rejected manage channel SW=%02x%02x", sw1, sw2));
        }
        // The first reply byte is the channel number that the card assigned.
        byte cnum = b[0];
        return new MTKChannel(this, cnum);
    }

    /**
     * Pairs with endExclusive on the same cardId; the PC/SC transaction holds off other
     * connections that share the card until it ends.
     */
    public void beginExclusive() throws CardException {
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            pcsc.beginTransaction(cardId);
        } catch (PCSCException e) {
            throw new CardException("beginTransaction failed", e, e.code);
        }
    }

    public void endExclusive() throws CardException {
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            // disposition 0: leave card
            pcsc.endTransaction(cardId, 0);
        } catch (PCSCException e) {
            throw new CardException("endTransaction failed", e, e.code);
        }
    }

    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            return pcsc.control(cardId, controlCode, command);
        } catch (PCSCException e) {
            throw new CardException("control failed", e, e.code);
        }
    }

    public void disconnect(boolean reset) throws CardException {
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            // disposition 1: reset card, 0: leave card
            if (reset) {
                pcsc.disconnect(cardId, 1);
            } else {
                pcsc.disconnect(cardId, 0);
            }
        } catch (PCSCException e) {
            throw new CardException("disconnect failed", e, e.code);
        }
    }

    /**
     * Never throws: a missing handler and a failing status call both give false, and the status
     * failure is logged at debug level. MTKTerminal.connect relies on this to decide whether a
     * cached card can be reused.
     */
    boolean isValid() {
        PCSC pcsc;
        try {
            pcsc  = MTKTerminals.getFactoryDefaultPcsc();
            PCSC.validatePCSC(pcsc);
        } catch (CardException e) {
            return false;
        }
        try {
            pcsc.status(cardId);
            return true;
        } catch (PCSCException e) {
            PBLog.logD("MTKA API", "pcsc.status failed", e);
            return false;
        }
    }
}
