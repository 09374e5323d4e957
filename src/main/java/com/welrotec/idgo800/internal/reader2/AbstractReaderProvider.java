/*
 * Base for reader providers. It holds the parent service, the readers of its type keyed by name in
 * a concurrent map, and a listener set. The lock guards the listener set and the release loop.
 * findCard resolves a reader by turning identifier bytes into the map key, and release deactivates
 * every registered reader.
 */
package com.welrotec.idgo800.internal.reader2;

import android.content.Intent;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractReaderProvider implements ReaderProvider {

    public final ReaderService context;
    public final Map<String, Card2> readers;
    public final Object lock;
    public final ReaderLogger logger;

    protected final ReaderType readerType;
    public final Set<ReaderListener> listeners;

    /////////////////////////////////////////////////////////////////////////////////////////////

    public AbstractReaderProvider(final ReaderService parentService, final ReaderType readerType) {

        // ensure the parent service is not null
        if (parentService == null) {
            // A provider cannot exist without its parent service.
            throw new NullPointerException();
        }

        // store the parent service
        this.context = parentService;

        // get the reader logger
        this.logger = ReaderLogger.getInstance(this.getClass());

        // create the private lock object
        this.lock = new Object();

        // create the readers map for card objects
        this.readers = new ConcurrentHashMap<>();

        this.readerType = readerType;

        // listeners
        this.listeners = new LinkedHashSet<ReaderListener>();
    }

    /**
     * Default hook with nothing to set up; subclasses override it when they need work before use.
     */
    @Override
    public void initialize() throws GMMException {
        // by default, do nothing.
        // override if needed
        return;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void release() throws GMMException {
        synchronized (this.lock) {

            for (final Card2 card : this.readers.values()) {

                try {
                    // A failing reader is skipped so the remaining readers are still deactivated.
                    card.deactivate();
                } catch (GMMException err) {
                    new StringBuilder("error while trying to close reader ").append(err.toString());
                }

            }

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final Card2[] getCards() {

        // Returns a snapshot array, so later map changes do not affect it.
        return this.readers.values().toArray(new Card2[readers.size()]);

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final Card2 findCard(final byte[] identifier) {

        if ((identifier == null) || (identifier.length == 0)) {

            throw new IllegalArgumentException("Reader Identifier should not be null or empty");
        }
        // Bytes become the key using the platform default charset; an unknown identifier gives
        // null.
        return this.readers.get(new String(identifier));
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    abstract public void handleIntent(final Intent intent);

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void addListener(final ReaderListener listener) {

        synchronized (this.lock) {

            // The listener set is not thread-safe, so add and remove both hold the lock; adding
            // the same listener twice keeps one entry.
            this.listeners.add(listener);

        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void removeListener(final ReaderListener listener) {

        synchronized (this.lock) {

            this.listeners.remove(listener);

        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

}
