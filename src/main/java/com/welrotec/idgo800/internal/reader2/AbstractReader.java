package com.welrotec.idgo800.internal.reader2;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.utils.ByteUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base for readers: shared state and transmit checks; subclasses supply the channel via isOpen,
 * sendRaw and wrapCommand.
 */
public abstract class AbstractReader implements Card2 {

    public final AbstractReaderProvider provider;
    public final Set<StatusListener> listeners;
    public final ReaderLogger logger;
    public Apdu response;
    public long timeout;
    protected long secondaryTimeout;
    public String friendlyName;
    public byte[] identifier;
    /**
     * Private monitor guarding listeners and transmit, so callers cannot block the reader by
     * locking on it.
     */
    public final Object lock;

    @Override
    public final ReaderProvider getReaderProvider() {
        return this.provider;
    }

    @Override
    final public void setStatusListener(StatusListener paramStatusListener) {
        // Listeners accumulate in insertion order; a listener added twice is kept once.
        synchronized (this.lock) {
            this.listeners.add(paramStatusListener);
            return;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public AbstractReader(final AbstractReaderProvider paramReaderProvider) {

        // set default values
        this.timeout = 6000l;
        // Defaults in milliseconds; the getters restore them whenever a value is zero or negative.
        this.secondaryTimeout = 3000l;
        this.friendlyName = "";
        this.identifier = null;

        // ensure the provider is not null
        if (paramReaderProvider == null ) {
            // Checked after the defaults are set, so a null provider fails before any further
            // setup.
            throw new NullPointerException();
        }

        // store the provider
        this.provider = paramReaderProvider;

        // get the reader logger
        this.logger = ReaderLogger.getInstance(this.getClass());

        // initialize the listeners set
        this.listeners = new LinkedHashSet<StatusListener>();

        // create the private lock object
        this.lock = new Object();

    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public final long getTimeout() {

        // A zero or negative timeout is replaced by the default on read, e.g. a timeout of -1
        // returns 6000.
        if (timeout <= 0l) {
            this.timeout = 6000l;
        }

        return this.timeout;
    }

    public long getSecondaryTimeout() {
        // Same repair as getTimeout, with a default of 3000.
        if (this.secondaryTimeout <= 0l) {
            this.secondaryTimeout = 3000l;
        }

        return this.secondaryTimeout;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    // Set a property
    @Override
    public void writeFile(final String property, final byte[] value) throws GMMException, IllegalArgumentException {
        // No property can be written on this reader; every call fails with code 6.
        throw new GMMException(6, "Unsupported property set/get for the reader");
    }

    // Read back a property
    @Override
    public byte[] readFile(final String property) throws GMMException {

        // A null property name makes the string switch throw NullPointerException before any case
        // is tried.
        switch (property) {

            case "READER_IDENTIFIER":
                // May be null when a subclass never sets an identifier.
                return this.identifier;

            case "READER_FRIENDLY_NAME":
                // Encoded with the platform default charset.
                return this.friendlyName.getBytes();

        }

        // Any name other than the two handled ones falls through to here.
        throw new GMMException(6, "Unsupported property set/get for the reader");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public final byte[] transmit(final byte[] paramArrayOfByte, final boolean wrap)
            throws GMMException {
        // Four bytes is the shortest command, CLA INS P1 P2, so shorter input is rejected before
        // the lock is taken.
        if ((paramArrayOfByte == null) || (paramArrayOfByte.length == 0)
                || (paramArrayOfByte.length < 4))
            throw new IllegalArgumentException("Data is null or invalid length of data. Data too short");

        // The open and connected checks and the send happen under one lock, so another thread
        // cannot close the channel in between.
        synchronized (this.lock) {

            if (!isOpen())
                throw new GMMException(3, "Reader not open yet");
            if (!isConnected())
                throw new GMMException(1,
                        "Reader not connected. Please call the connect API first or make sure the reader is connected");

            // wrap true passes the command through wrapCommand; false sends the bytes unchanged.
            return sendRaw(wrap ? this.wrapCommand(paramArrayOfByte) : paramArrayOfByte);
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    // Sends the command bytes to the reader and returns the raw response
    protected abstract byte[] sendRaw(byte[] apducmd) throws GMMException;

    /////////////////////////////////////////////////////////////////////////////////////////////

    // To handle sw = 61 and sw = 6C of apdu packet.
    public final byte[] fetchFullResponse() throws GMMException {

        // resend the command while the card reports a wrong expected length
        while (this.response.statusWord >> 8 != 0x61) {

            // 108 is 0x6C; any status word not starting with 0x61 or 0x6C ends the method with the
            // current response data.
            if (this.response.statusWord >> 8 != 108) {
                // Precondition: response must be set before this call, otherwise statusWord access
                // throws NullPointerException.
                return this.response.response;
            }

            // Expected length wrong
            int newle = this.response.statusWord - 0x6c00;
            // Set the new expected length
            this.response.setExpectedLength(newle);
            // Resend the Apdu command to card
            byte[] respBytes = this.transmit(this.response.toBytes());
            // Store the new response
            this.response.setResponse(respBytes);

        }

        // send GET RESPONSE 0x00 0xC0 0x00 0x00 Le
        byte[] responseBuffer = new byte[8192 + 4];
        // GET RESPONSE header; Le is added per loop from SW2 of the previous reply.
        byte[] cmdBytes = { 0x00, (byte) 0xC0, 0x00, 0x00 };
        cmdBytes[0] |= 0x00;
        // Counts bytes gathered so far; all pieces are packed into responseBuffer from offset 0.
        int responseOffSet = 0;
        // Collect response copy from first response
        byte[] respBytes = this.response.response;
        if (respBytes != null) {
            // Data carried with the first 61xx reply comes first in the assembled result.
            ByteUtils.copyBytes(respBytes, 0, responseBuffer, 0, respBytes.length);
            responseOffSet += respBytes.length;
        }

        // check whether the applet has more response
        while (this.response.statusWord >> 8 == 0x61) {

            // fetch the le from SW2 after 0x61
            int newle = this.response.statusWord - 0x6100;
            // Each GET RESPONSE replaces response, so the next loop test reads the new status
            // word.
            this.response = new Apdu(cmdBytes);
            // newle is SW2, e.g. SW 0x6120 asks for 0x20 = 32 more bytes.
            this.response.setExpectedLength(newle);

            // get response from applet and set it to apdu.response
            respBytes = this.transmit(this.response.toBytes());
            this.response.setResponse(respBytes);

            // copy subsequent responses
            respBytes = this.response.response;
            if (respBytes != null) {
                ByteUtils.copyBytes(respBytes,  // source
                        0, // srcPos
                        responseBuffer, // dest (has the cumulative resp)
                        responseOffSet, // destPos
                        respBytes.length); // length
                // The 8196-byte buffer bounds the total; a longer chain runs past its end in
                // copyBytes.
                responseOffSet += respBytes.length;
            }

        }

        // Trims the buffer to the bytes actually received, e.g. 32 + 16 gives a 48-byte result.
        byte[] respCopy = new byte[responseOffSet];
        ByteUtils.copyBytes(responseBuffer, 0, respCopy, 0, responseOffSet);
        return respCopy;

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    protected abstract byte[] wrapCommand(byte[] apducmd) throws GMMException;

    /////////////////////////////////////////////////////////////////////////////////////////////

    protected abstract boolean isOpen();



}
