/*
 * Stands for one named reader and handles card connection and presence polling through the default
 * PCSC handler. connect caches the last MTKCard and returns it again while it stays valid and the
 * protocol fits; otherwise it connects a new card. Every presence check goes through statusChange,
 * which asks PCSC for the reader state starting from a known state and returns the new state word.
 * The wait methods call it repeatedly, feeding back the last state, until the card-present
 * threshold is crossed, the state stops changing or the time runs out.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import com.galnevan.android.mtk.api.smartcardio.Card;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardNotPresentException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;

/**
 * PC/SC implementation of smartcardio.
 *
 */
final class MTKTerminal extends CardTerminal {

    private String name = "N/A";
    /**
     * The last card handed out by connect; each fresh connect replaces it.
     */
    MTKCard card = null;
    long cardId = 0;

    MTKTerminal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Card connect(String protocol) throws CardException {
        // Reuse covers "*" and a case-insensitive match with the cached card's protocol string;
        // for example, a card on "T=1" is returned for "t=1".
        if ((card != null) && card.isValid() &&
                (protocol.equalsIgnoreCase("*") ||
                protocol.equalsIgnoreCase(card.getProtocol()))) {
            return card;
        }
        // Only a valid card whose protocol differs gets here, since the matching cases have
        // already returned.
        if ((card != null) && card.isValid() &&
                (!protocol.equalsIgnoreCase(card.getProtocol()))){
            throw new CardException("Card is already connected to using a different protocol",
                    -2146435057);
        }

        // Cleared first, so that a failing constructor leaves no stale card in the cache.
        card = null;
        try {
            card = new MTKCard(this, protocol);
        } catch (PCSCException e) {
            // no smart card / card removed
            if(e.code == -2146435060 || e.code == -2146434967)
                throw new CardNotPresentException("No smart card in the reader slot", e, -2146435060);
            throw new CardException("MTKCard failed", e, e.code);
        }
        return card;
    }

    /**
     * Makes one getStatusChange call that starts from state and returns the new state word. On the
     * timeout error it returns the given state unchanged, and callers read that as no change.
     */
    @SuppressWarnings("boxing")
    private int statusChange(long timeout, int state) throws CardException {
        int[] initialStates = new int[1];
        int[] state_status = new int[1];
        String[] readerNames = new String[1];
        long myTimeout = timeout;
        // a timeout of 0 means wait without limit
        if (timeout == 0) {
            myTimeout = -1L;
        }

        readerNames[0] = name;
        initialStates[0] = state;
        state_status[0] = state;

        PCSC pcsc  = MTKTerminals.getFactoryDefaultPcsc();
        PCSC.validatePCSC(pcsc);
        try {
            state_status = pcsc.getStatusChange(myTimeout, state_status, readerNames);
        } catch (PCSCException e) {
            // timeout
            if (e.code == -2146435062) {
                return state;
            }
            // reader unavailable
            if (e.code == -2146435049) {
                throw new CardException("Reader not available",e.code);
            }
            throw new CardException("getStatusChange", e, e.code);
        }
        return state_status[0];
    }

    public boolean isCardPresent() throws CardException {
        int result;
        // A short poll from state 0 gives the current state word; a result of 0 is reported as
        // absent.
        result = statusChange(1, 0);
        if (result == 0) {
            return false;
        }
        // 32: card present state bit
        if (result >= 32) {
            return true;
        }
        return false;
    }

    /**
     * Takes a first snapshot, and if no card is present yet, each round waits for a change from
     * the last state seen. It stops when a card is present, when the state is unchanged (the
     * timeout path in statusChange) or when the time is used up.
     */
    public boolean waitForCardPresent(long timeout) throws CardException {
        int result;
        long baseTime;
        if (timeout < 0L) {
            throw new IllegalArgumentException("Negative timeout not allowed");
        }
        result = statusChange(1, 0);
        if (result == 0) {
            return false;
        }
        if (result >= 32) {
            return true;
        }
        baseTime = System.currentTimeMillis();
        long currTimeout = timeout;
        while (currTimeout >= 0) {
            int firstResult = result;
            result = statusChange(currTimeout, result);
            if (result == firstResult) {
                return false;
            }
            if (result >= 32) {
                return true;
            }
            if (timeout == 0) {
                // With no limit, the next call also waits without limit, because statusChange maps
                // 0 to an unlimited wait.
                currTimeout = 0;
            } else {
                // Subtracts the total time since baseTime each round. With timeout 1000, rounds
                // ending 300 ms and 700 ms after baseTime leave 700 and then 0.
                currTimeout -= (System.currentTimeMillis() - baseTime);
                if (currTimeout == 0) {
                    // An exact 0 would mean no limit in statusChange, so it becomes -1, which ends
                    // the loop.
                    currTimeout = -1;
                }
            }
        }
        return false;
    }

    public boolean waitForCardAbsent(long timeout) throws CardException {
        int result;
        long baseTime;
        if (timeout < 0L) {
            throw new IllegalArgumentException("Negative timeout not allowed");
        }
        // This first call passes timeout 0, which statusChange turns into an unlimited wait.
        result = statusChange(0, 0);
        if (result == 0) {
            return false;
        }
        // A state word above 4 and below 32 counts as absent here. For example, 18 returns true at
        // once, while 2 or 40 falls through to the waiting loop.
        if ((result < 32) &&
                (result > 4)) {
            return true;
        }
        baseTime = System.currentTimeMillis();
        long currTimeout = timeout;
        while (currTimeout >= 0) {
            int firstResult = result;
            result = statusChange(currTimeout, result);
            if (result == firstResult) {
                return false;
            }
            // Inside the loop, any changed state below 32 counts as absent, with no lower bound as
            // in the check above.
            if (result < 32) {
                return true;
            }
            if (timeout == 0) {
                currTimeout = 0;
            } else {
                currTimeout -= (System.currentTimeMillis() - baseTime);
                if (currTimeout == 0) {
                    currTimeout = -1;
                }
            }
        }
        return false;
    }

}
