package com.welrotec.gmm.core;

/**
 * Super interface of all cards
 */
public interface Card2 {

    /**
     * Gets the ATR of current card instance
     *
     * @return the ATR bytes
     */
    byte[] getAtr();

    /**
     * Get the Card Reader Provider
     */
    ReaderProvider getReaderProvider();

    /**
     * Reports the state that connect() sets and disconnect() clears.
     */
    boolean isConnected();

    /**
     * Connects to the remote card
     *
     */
    void connect() throws GMMException;

    /**
     * Disconnects from the remote card
     *
     */
    void disconnect() throws GMMException;


    /**
     * Activates card session
     *
     */
    void activate() throws GMMException;

    /**
     * Deactivate card session
     */
    void deactivate() throws GMMException;

    /**
     * Sends one raw command APDU to the card and returns the card's reply bytes.
     */
    byte[] transmit(byte data[]) throws GMMException;

    /**
     * Like transmit, it takes and returns raw APDU bytes.
     */
    byte[] transmitSecure(byte data[]) throws GMMException;


    /**
     * Reads the target file
     *
     * @param filename file path (relative)
     *
     * @return file content
     */
    byte[] readFile(String filename) throws GMMException;

    /**
     * Writes the target file
     *
     * @param filename file path
     * @param data     file content
     *
     */
    void writeFile(String filename, byte[] data) throws GMMException, IllegalArgumentException;
    
	/**
	 * The response bytes are passed in by the caller rather than read from the card.
	 */
	void setResponse(byte[] response) throws GMMException;

    /**
     * This registers a single listener for onProgress updates.
     */
    void setStatusListener(StatusListener listener);


    interface StatusListener {
        /**
         * steps counts the work done so far out of total.
         */
        void onProgress(int steps, int total);
    }
}
