/*
 * Declares the callback interface through which the library reports reader, card and error events,
 * each tagged with an int reader type and the reader's identifier bytes, plus the list of
 * supported reader types at startup.
 */
package com.welrotec.idgo800;

public interface EventsListener {
    enum ReaderEvent {
        ReaderAttached,
        ReaderDetached,
        ReaderConnected,
        ReaderDisconnected;
    }

    enum CardEvent {
        CardInserted,
        CardRemoved,
        CardConnected,
        CardDisconnected;
    }

    enum ErrorEvent {
    }

    void onReaderEvent(int readerType, byte readerIdentifier[], ReaderEvent readerEvent);

    void onCardEvent(int readerType, byte readerIdentifier[], CardEvent cardEvent);

    void onErrorEvent(int readerType, byte readerIdentifier[], ErrorEvent errorEvent);

    /**
     * Receives the reader type codes found in the first discovery run, one entry per type.
     */
    void onIDGoStarted(int readerTypes[]);
}
