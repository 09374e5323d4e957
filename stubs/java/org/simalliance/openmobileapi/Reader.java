/*
 * Stand-in for org.simalliance.openmobileapi.Reader (SIM secure-element service, see SEService).
 * The reader holds a SIM card that answers APDUs by these rules: SELECT by AID (A4, P1 04) 90 00;
 * UPDATE BINARY (D6) writes its data at offset P1P2 of a 1024-byte memory; READ BINARY (B0) returns
 * Le bytes (00 = 256) from offset P1P2; past the memory 6B 00; short or wrong length 67 00; any other
 * INS 6D 00. The host takes the SIM out by clearing present.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reader {
    private final String name;
    private final byte[] memory = new byte[1024];
    private final List<Session> sessions = new ArrayList<Session>();
    public volatile boolean present = true;

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSecureElementPresent() {
        return present;
    }

    public synchronized Session openSession() throws IOException {
        if (!present) {
            throw new IOException("secure element not present");
        }
        Session session = new Session(this);
        sessions.add(session);
        return session;
    }

    public synchronized void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }

    synchronized byte[] process(byte[] c) {
        if (c.length < 4) {
            return sw(0x6700);
        }
        int offset = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
        int n = c.length > 4 ? c[4] & 0xFF : 0;
        switch (c[1]) {
            case (byte) 0xA4:
                return sw(c[2] == 0x04 ? 0x9000 : 0x6A86);
            case (byte) 0xD6:
                if (c.length < 5 + n) {
                    return sw(0x6700);
                }
                if (offset + n > memory.length) {
                    return sw(0x6B00);
                }
                System.arraycopy(c, 5, memory, offset, n);
                return sw(0x9000);
            case (byte) 0xB0:
                if (n == 0) {
                    n = 256;
                }
                if (offset + n > memory.length) {
                    return sw(0x6B00);
                }
                byte[] r = Arrays.copyOfRange(memory, offset, offset + n + 2);
                r[n] = (byte) 0x90;
                r[n + 1] = 0;
                return r;
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }
}
