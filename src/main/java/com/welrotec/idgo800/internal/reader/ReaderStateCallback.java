package com.welrotec.idgo800.internal.reader;

import com.welrotec.gmm.core.Card2;
import com.welrotec.idgo800.EventsListener.CardEvent;
import com.welrotec.idgo800.internal.EventDispatcher;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.codec.HexUtil;

/**
 * Callback on reader state events, card insertion and removal. The reader type have to be stored and returned when events are dispatched.
 *
 */
public final class ReaderStateCallback implements Card2.StatusListener {
    private static final IDGoLogger.LogChannel LOG            = IDGoLogger.createLevel(0, "ReaderCallback");

    private final int                          readerType;
    private final byte[]                       readerId;

    /**
     * Listener for card insertion/removal events.
     *
     * @param readerType
     *            {@link GmmUtils} type code
     */
    public ReaderStateCallback(int readerType, byte[] readerId) {
        this.readerType = readerType;
        this.readerId = readerId;
    }

    @Override
    public final void onProgress(int previousState, int currentState) {
        // Exceptions are only logged so a failure while building or sending an event never reaches
        // the reader library's callback caller.
        try {
            LOG.d("onReader state changed. readerId=%s preState=%s curState=%s", HexUtil.readString(readerId), previousState, currentState);

            CardEvent evt = null;
            // State 2 is reported as card inserted and 1 as removed; other states send no event.
            if (currentState == 2) {
                evt = CardEvent.CardInserted;
            } else if (currentState == 1) {
                evt = CardEvent.CardRemoved;
            }

            if (evt != null) {
                // Events carry the type and identifier given at creation, not values read from the
                // reader at event time.
                EventDispatcher.getInstance().onCardEvent(this.readerType, this.readerId, evt);
            }
        } catch (Exception e) {
            LOG.error("Error when identifying event: %s", e);
        }
    }
}
