/*
 * Feeds EventDispatcher an out-of-order, repeated event sequence for one reader and checks what a
 * listener gets. Tracing the sequence: ReaderConnected gains a ReaderAttached before it, and
 * CardConnected gains a CardInserted. The repeated ReaderConnected and CardInserted are dropped.
 * ReaderDetached is preceded by CardDisconnected, ReaderDisconnected and CardRemoved, and the
 * CardRemoved sent after it is dropped. That gives eight events.
 */
package com.welrotec.idgo800.internal;

import static com.welrotec.idgo800.SdkExample.waitFor;
import static org.junit.Assert.assertEquals;

import com.welrotec.idgo800.EventsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    /** Missing steps are inserted, repeats dropped: listeners always see a whole reader/card life. */
    @Test
    public void dispatchKeepsReaderAndCardStates() throws Exception {
        final List<Object> got = new CopyOnWriteArrayList<>();
        EventsListener l = new EventsListener() {
            public void onReaderEvent(int type, byte[] id, ReaderEvent e) { got.add(e); }
            public void onCardEvent(int type, byte[] id, CardEvent e) { got.add(e); }
            public void onErrorEvent(int type, byte[] id, ErrorEvent e) { got.add(e); }
            public void onIDGoStarted(int[] types) { }
        };
        // A singleton, so the listener is removed before asserting to keep it out of other tests.
        EventDispatcher d = EventDispatcher.getInstance();
        d.addListener(l);
        byte[] id = "R1".getBytes();
        d.onReaderEvent(4, id, EventsListener.ReaderEvent.ReaderConnected);
        d.onCardEvent(4, id, EventsListener.CardEvent.CardConnected);
        d.onReaderEvent(4, id, EventsListener.ReaderEvent.ReaderConnected);
        d.onCardEvent(4, id, EventsListener.CardEvent.CardInserted);
        d.onReaderEvent(4, id, EventsListener.ReaderEvent.ReaderDetached);
        d.onCardEvent(4, id, EventsListener.CardEvent.CardRemoved);
        // Delivery is asynchronous, so the test waits until all eight expected events are in.
        waitFor(() -> got.size() >= 8);
        d.removeListener(l);
        assertEquals(Arrays.asList(EventsListener.ReaderEvent.ReaderAttached, EventsListener.ReaderEvent.ReaderConnected,
                EventsListener.CardEvent.CardInserted, EventsListener.CardEvent.CardConnected,
                EventsListener.CardEvent.CardDisconnected, EventsListener.ReaderEvent.ReaderDisconnected,
                EventsListener.CardEvent.CardRemoved, EventsListener.ReaderEvent.ReaderDetached), got);
    }
}
