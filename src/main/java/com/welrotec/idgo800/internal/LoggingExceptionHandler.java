package com.welrotec.idgo800.internal;

/**
 * Provide an exception handler that forwards to the previous handler.
 */
final class LoggingExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    /** The previous handler */
    Thread.UncaughtExceptionHandler previousHandler;

    /** The handler instance */
    private static LoggingExceptionHandler INSTANCE = new LoggingExceptionHandler();

    /**
     * Private constructor for singleton.
     */
    private LoggingExceptionHandler() {
        // nothing
    }

    /**
     * Get the instance.
     *
     * @return The handler instance
     */
    public static LoggingExceptionHandler getInstance() {
        // The same handler is shared by every caller; previousHandler is a plain package-private
        // field, so it is shared too.
        return INSTANCE;
    }

    /**
     * Implement uncaughtException.
     *
     * @param thread
     *            The thread
     * @param throwable
     *            The exception
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // With no previous handler set, the exception is silently dropped.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
