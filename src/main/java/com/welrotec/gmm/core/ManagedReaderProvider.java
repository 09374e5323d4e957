package com.welrotec.gmm.core;

/**
 * {@code ManagedReaderProvider} defines the behavior of reader component to communicate
 * with a {@code ManagedCard} implementation
 *
 */
public interface ManagedReaderProvider extends ReaderProvider {
    /**
     * Start managed reader
     */
    void start() throws GMMException;

    /**
     * Stop managed reader
     */
    void stop() throws GMMException;
}
