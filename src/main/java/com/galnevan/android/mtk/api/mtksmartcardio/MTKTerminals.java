/*
 * Lists the readers known to a PCSC handler and waits for card changes on them. A static handler
 * set by initialize serves MTKCard and MTKTerminal through getFactoryDefaultPcsc, and the
 * factory's engineTerminals wraps that same handler. The public constructor instead builds its own
 * handler, which only list and waitForChange use. list rebuilds the terminal list on each call, so
 * waitForChange sees only the readers from the latest list call.
 */
package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.Context;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.TerminalFactorySpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PC/SC implementation of smartcardio.
 *
 */
public final class MTKTerminals extends CardTerminals {

    // Default service handler, used by the static API
    private static PCSC factoryDefaultPcsc;

    // Service handler, used by the non-static API
    private PCSC pcsc;

    final static TerminalFactorySpi factory = new TerminalFactorySpi() {
        protected CardTerminals engineTerminals() {
            // Reads factoryDefaultPcsc each time it is called, so it picks up the handler from the
            // latest initialize.
            return new MTKTerminals(factoryDefaultPcsc);
        }
    };

    List<CardTerminal> terminals;

    // constructor, used by the non-static API
    public MTKTerminals(Context context, PBInitializedCallback cb) {
        terminals = new ArrayList<CardTerminal>();
        pcsc = new PCSC(context, PCSC.SCOPE_SYSTEM, cb);
    }
    // private constructor, used by the static API
    private MTKTerminals(PCSC pcsc) {
        terminals = new ArrayList<CardTerminal>();
        this.pcsc = pcsc;
    }

    // static method to get the default handler, or throw an exception if the
    // default handler is not available.
    // used by the static API
    static PCSC getFactoryDefaultPcsc() throws CardException {
        if (factoryDefaultPcsc == null) {
            throw new CardException("MTKTerminals not properly initialized / service handler object is null");
        }
        return factoryDefaultPcsc;
    }

    public static void initialize(Context context, PBInitializedCallback cb) {
        // A later call replaces the handler that every MTKCard and MTKTerminal looks up.
        factoryDefaultPcsc = new PCSC(context, PCSC.SCOPE_SYSTEM, cb);
    }

    public static void close() {
        if (factoryDefaultPcsc == null) {
            return;
        }
        // The field still refers to the closed handler afterwards, so getFactoryDefaultPcsc keeps
        // returning it.
        factoryDefaultPcsc.close();
    }

    public static TerminalFactorySpi getFactory() {
        return factory;
    }

    public List<CardTerminal> list(State state) throws CardException {
        PCSC.validatePCSC(pcsc);
        // Cleared first, so terminals from earlier calls are dropped even if listReaders then
        // fails.
        terminals.clear();
        String[] readers;
        try {
            readers = pcsc.listReaders();
        } catch (PCSCException e) {
            // no readers available
            if (e.code == -2146435026) {
                // Returns before the list is filled, so terminals stays empty and waitForChange
                // will throw.
                return Collections.emptyList();
            }
            throw new CardException("listReaders failed", e, e.code);
        }
        for (String readerName : readers) {
            MTKTerminal t = new MTKTerminal(readerName);
            terminals.add(t);
        }
        // Insertion and removal are treated as the present and absent snapshots, because list only
        // looks at the current state.
        if (state == State.CARD_INSERTION) {
            state = State.CARD_PRESENT;
        } else if (state == State.CARD_REMOVAL) {
            state = State.CARD_ABSENT;
        }
        // Any other state returns every reader found.
        if ((state != State.CARD_ABSENT) && (state != State.CARD_PRESENT)) {
            return Collections.unmodifiableList(terminals);
        }
        List<CardTerminal> terms = new ArrayList<CardTerminal>();
        for (CardTerminal terminal : terminals) {
            // isCardPresent may run twice for one reader, once in each branch, and each run is a
            // separate PCSC poll.
            if (terminal.isCardPresent() && (state == State.CARD_PRESENT)) {
                terms.add(terminal);
            } else if (!terminal.isCardPresent() && (state == State.CARD_ABSENT)) {
                terms.add(terminal);
            }
        }
        if (terms.size() == 0) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(terms);
        }
    }

    public boolean waitForChange(long timeout) throws CardException {
        PCSC.validatePCSC(pcsc);
        if (terminals.size() == 0) {
            throw new CardException("No Terminals Available");
        }
        // Only the first reader is watched: if a card is present it waits for removal, otherwise
        // it waits for insertion.
        if (terminals.get(0).isCardPresent()) {
            return terminals.get(0).waitForCardAbsent(timeout);
        } else {
            return terminals.get(0).waitForCardPresent(timeout);
        }
    }
}
