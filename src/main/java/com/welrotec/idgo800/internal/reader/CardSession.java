/*
 * Holds a reader's type code, a copy of its identifier and a connected flag, and reports card
 * connect and disconnect events for them through the EventDispatcher singleton. ExtendedReader
 * creates one per wrapped reader and calls the mark methods from connect, setResponse, disconnect
 * and deactivate.
 */
package com.welrotec.idgo800.internal.reader;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.EventsListener.CardEvent;
import com.welrotec.idgo800.internal.EventDispatcher;

final class CardSession {
    int    readerId;   // Reader type code
    byte[] atr;        // Reader identifier
    boolean connected = false;

    CardSession(int readerType, byte[] clientId) {
        this.readerId = readerType;

        // Cloned so later changes to the caller's array do not alter the identifier sent with
        // events.
        this.atr = clientId.clone();
    }

    /**
     * Dispatches on every call whatever the previous flag value; callers decide when to call.
     */
    final void markConnected() {
        connected = true;
        dispatcher().onCardEvent(this.readerId, this.atr, CardEvent.CardConnected);
    }

    final void markDisconnected() {
        connected = false;
        dispatcher().onCardEvent(this.readerId, this.atr, CardEvent.CardDisconnected);
    }

    static EventsListener dispatcher() {
        return EventDispatcher.getInstance();
    }

    private static final EventsListener NO_OP_LISTENER = new EventsListener() {
        @Override
        public final void onCardEvent(int readerType, byte[] clientId, CardEvent event) {
        }

        @Override
        public final void onIDGoStarted(int[] sdkVersion) {
        }

        @Override
        public final void onReaderEvent(int readerType, byte[] clientId, ReaderEvent event) {
        }

        @Override
        public final void onErrorEvent(int readerType, byte[] clientId, ErrorEvent event) {
        }
    };

}
