/*
 * Sends APDUs for one logical channel of an MTKCard through the factory's default PCSC instance.
 * It rewrites the class byte so the card routes the command to that channel, and it rethrows PCSC
 * failures as CardException.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.api.smartcardio.CardChannel;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CommandAPDU;
import com.galnevan.android.mtk.api.smartcardio.ResponseAPDU;

/**
 * PC/SC implementation of smartcardio: a channel of an MTKCard.
 */
final class MTKChannel extends CardChannel {

    private final MTKCard card;
    private final int channel;

    MTKChannel(MTKCard card, int channel) {
        this.card = card;
        this.channel = channel;
    }

    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        PCSC pcsc = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        byte[] apdu = command.getBytes();
        // ISO 7816-4 class byte: channels 1 to 3 in bits 1-2, channels 4 to 19 in bits 1-4 with bit 7 set
        if (channel > 0 && channel < 4) {
            // Mask 0xBC clears bit 0x40 and the two low bits before the channel goes in. For
            // example, CLA 0x00 on channel 2 becomes 0x02. Channel 0 skips both branches and
            // leaves the byte untouched.
            apdu[0] = (byte) ((apdu[0] & 0xBC) | channel);
        } else if (channel >= 4) {
            // Mask 0xB0 clears bit 0x40 and the low nibble. For example, CLA 0x00 on channel 5
            // becomes 0x40 | 1 = 0x41.
            apdu[0] = (byte) ((apdu[0] & 0xB0) | 0x40 | (channel - 4));
        }
        try {
            return new ResponseAPDU(pcsc.transmit(card.cardId, apdu));
        } catch (PCSCException e) {
            // The PCSC error code is passed on to CardException alongside the cause.
            throw new CardException("transmit failed", e, e.code);
        }
    }
}
