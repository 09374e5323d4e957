/*
 * Stand-in for org.simalliance.openmobileapi.Channel (SIM secure-element service, see SEService):
 * commands go to the reader's card.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {
    private final Reader reader;
    private final byte[] selectResponse;
    private boolean closed;

    Channel(Reader reader, byte[] selectResponse) {
        this.reader = reader;
        this.selectResponse = selectResponse;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        // Passes every command through, SELECT and MANAGE CHANNEL included, while the real Channel
        // rejects those with IllegalArgumentException.
        return reader.process(command);
    }

    public byte[] getSelectResponse() {
        return selectResponse;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
