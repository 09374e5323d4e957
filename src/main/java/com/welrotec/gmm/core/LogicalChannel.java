package com.welrotec.gmm.core;

/**
 * {@code LogicalChannel} describe the behavior of logical channel
 */
public interface LogicalChannel extends Card2 {
    /**
     * Initialize logical channel
     */
    void open() throws GMMException;

    /**
     * Select an applet by specifying AID
     */
    void selectApplet(byte[] aid) throws GMMException;
}
