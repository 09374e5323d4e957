/*
 * Declares open and close hooks for a reader's lifecycle.
 */
package com.welrotec.idgo800.internal.reader2;

public interface ReaderLifecycle {

    void open();

    void close();


}
