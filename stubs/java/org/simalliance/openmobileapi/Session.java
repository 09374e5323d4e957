/*
 * Stand-in for org.simalliance.openmobileapi.Session (SIM secure-element service, see SEService).
 * Opening a channel sends SELECT by AID to the reader's card; a refused SELECT throws
 * NoSuchElementException as the real service does.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class Session {
    private final Reader reader;
    private final List<Channel> channels = new ArrayList<Channel>();
    private boolean closed;

    Session(Reader reader) {
        this.reader = reader;
    }

    /**
     * Fixed bytes here; the real Session returns the card's ATR, or null if unavailable.
     */
    public byte[] getATR() {
        return new byte[] { 0x3B, 0x00 };
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized void closeChannels() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }

    void close() {
        closeChannels();
        closed = true;
    }

    public Channel openLogicalChannel(byte[] aid) throws IOException {
        return openChannel(aid);
    }

    /**
     * Identical to openLogicalChannel in this stub, unlike the real basic channel.
     */
    public Channel openBasicChannel(byte[] aid) throws IOException {
        return openChannel(aid);
    }

    private synchronized Channel openChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        byte[] select = new byte[aid.length + 6];
        select[1] = (byte) 0xA4;
        select[2] = 0x04;
        select[4] = (byte) aid.length;
        System.arraycopy(aid, 0, select, 5, aid.length);
        byte[] response = reader.process(select);
        if (response[response.length - 2] != (byte) 0x90 || response[response.length - 1] != 0) {
            throw new NoSuchElementException("applet not found");
        }
        Channel channel = new Channel(reader, response);
        channels.add(channel);
        return channel;
    }
}
