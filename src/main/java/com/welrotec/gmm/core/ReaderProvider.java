package com.welrotec.gmm.core;

import com.welrotec.idgo800.internal.reader2.ReaderLifecycle;

/**
 * {@code ReaderProvider} is a mediator between the system components such as
 * reader hardware and target {@code Card2} instance
 * <p>
 * Each implementation provider represents a different hardware reader such as
 * NFC, USB, BLE or microSD reader
 */
public interface ReaderProvider extends ReaderLifecycle {

    /**
     * Initializes the reader provider
     *
     * @throws GMMException GMMException
     */
    void initialize() throws GMMException;

    /**
     * Discovers the target smart card instance based on the given ATR
     */
    Card2 findCard(byte[] atr);

    /**
     * Closes the reader provider
     *
     * @throws GMMException GMMException
     */
    void release() throws GMMException;

    /**
     * Get reader Info
     *
     * @return reader info
     */
    ReaderInfo2 getDescriptor();

    /**
     * Gets the {@code Card2} interfaces for each detected card.
     */
    Card2[] getCards();

    /**
     * Adds a new reader listener
     *
     * @param listener listener
     *
     */
    void addListener(ReaderListener listener);

    /**
     * Removes a registered reader listener
     *
     * @param listener listener
     *
     */
    void removeListener(ReaderListener listener);

    /**
     * {@code ReaderListener} interface
     */
    interface ReaderListener {

        /**
         * This delivers the ATR of a detected card.
         */
        void onAtr(byte[] atr);

        /**
         * Fired on new card detection
         */
        void onCardDetected(byte[] atr, Card2 card);
    }
}
