/*
 * Holds one process-wide SLF4J logger. The class passed on the first getInstance call fixes the
 * logger's name, and later calls return that same instance whatever class they pass.
 */
package com.welrotec.idgo800.internal.reader2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public final class ReaderLogger {

    protected static ReaderLogger instance;
    protected Logger logger;

    public static synchronized ReaderLogger getInstance(final Class<?> clazz) {
        if (instance == null) {
            instance = new ReaderLogger(clazz);
        }
        return instance;
    }

    private ReaderLogger(final Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
        return;
    }


}
