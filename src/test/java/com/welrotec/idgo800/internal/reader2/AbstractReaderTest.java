/*
 * Checks that AbstractReader.fetchFullResponse follows a 6C retry and then a 61xx GET RESPONSE
 * chain until 90 00, rebuilding a 300-byte answer. ChainingCard scripts the card in sendRaw and
 * stubs the other abstract members.
 */
package com.welrotec.idgo800.internal.reader2;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractReaderTest {

    /** A card that asks for Le 16 with 6C 10, then hands out a 300-byte answer through 61xx and GET RESPONSE. */
    private static final class ChainingCard extends AbstractReader {
        final byte[] answer = new byte[300];
        int sent;

        ChainingCard() {
            super(new AbstractReaderProvider(new ReaderService() {}, ReaderType.USB) {
                public ReaderInfo2 getDescriptor() { return null; }
                public void handleIntent(Intent intent) {}
                public void open() {}
                public void close() {}
            });
            for (int i = 0; i < answer.length; i++) answer[i] = (byte) i;
        }

        protected byte[] sendRaw(byte[] c) {
            int le = c[c.length - 1] & 0xFF;
            if (c[1] == (byte) 0xA4 && le != 16) return new byte[] { 0x6C, 16 };
            // Worked through: the SELECT with Le 00 gets 6C 10. Resent with Le 16, it returns
            // bytes 0 to 15 and 61 00, because the 284 bytes left cap at 256, whose low byte is 0.
            // A GET RESPONSE with Le 00 then takes 256 bytes and gets 61 1C, and one with Le 28
            // takes the last 28 bytes and gets 90 00.
            int n = Math.min(c[1] == (byte) 0xA4 ? 16 : le == 0 ? 256 : le, answer.length - sent);
            // Copying two bytes past the data leaves room for the status word. On the last chunk
            // the range runs past the end of answer, and copyOfRange pads it with zeros.
            byte[] r = Arrays.copyOfRange(answer, sent, sent + n + 2);
            sent += n;
            int left = answer.length - sent;
            r[n] = (byte) (left == 0 ? 0x90 : 0x61);
            r[n + 1] = (byte) (left == 0 ? 0 : Math.min(left, 256));
            return r;
        }

        protected byte[] wrapCommand(byte[] c) { return c; }
        protected boolean isOpen() { return true; }
        public boolean isConnected() { return true; }
        public byte[] getAtr() { return null; }
        public void connect() {}
        public void disconnect() {}
        public void activate() {}
        public void deactivate() {}
        public byte[] transmit(byte[] c) throws com.welrotec.gmm.core.GMMException { return transmit(c, true); }
        public byte[] transmitSecure(byte[] c) throws com.welrotec.gmm.core.GMMException { return transmit(c, false); }
        public void setResponse(byte[] aid) {}
    }

    @Test
    public void fetchFullResponseFollows6CAnd61() throws Exception {
        ChainingCard card = new ChainingCard();
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00, 0x00 };
        card.response = new Apdu(select);
        // fetchFullResponse works from the stored response, so the response is seeded with the
        // command and the card's first answer before the call.
        card.response.setResponse(card.transmit(select));

        assertArrayEquals(card.answer, card.fetchFullResponse());
    }
}
