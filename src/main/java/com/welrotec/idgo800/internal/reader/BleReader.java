/*
 * Wraps a BLE reader channel in the ExtendedReader event layer and adds an idle auto-disconnect.
 * Every read, exchange and command resets an idle timestamp held by an inner job, whose background
 * thread checks it once per second and calls deactivate once the idle time passes the timeout.
 * activate sets the BCCID connection parameters for this reader and then starts the job, and
 * deactivate stops it. Exchanges with a per-call timeout raise the disconnect deadline for that
 * call only. The pseudo-file BLE_MULTI_HOST_TIMEOUT reads or sets the idle timeout in seconds
 * instead of reaching the device, and sendCommand frames commands whose first byte is 0 or 1
 * before sending them.
 */
package com.welrotec.idgo800.internal.reader;

import com.welrotec.bccid.Bccid;
import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.exception.BccidException;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.LogicalChannel;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.IDGoLogger.LogChannel;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;

/**
 * Custom class representing readers. Encapsulates BCCID library.
 *
 */
public final class BleReader extends ExtendedReader {

    private static final LogChannel LOG2 = IDGoLogger.createLevel(0, "BleReaderExt");

    /**
     * 带自动断开连接功能的蓝牙Reader
     */
    public static BleReader create(Card2 reader) throws GMMException {
        return new BleReader(reader);
    }

    /**
     * One job per reader; its idle timestamp and timeouts are shared by every exchange method and
     * by the job's own worker thread.
     */
    private final AutoDisconnectJob autoDisconnect = new AutoDisconnectJob();
    private LogicalChannel         channel;

    private BleReader(Card2 reader) throws GMMException {
        super(reader);

        // The same Card2 object is kept as a LogicalChannel so file access and framed commands go
        // to it directly, bypassing the ExtendedReader wrappers; the cast throws
        // ClassCastException unless the given card implements LogicalChannel.
        channel = (LogicalChannel) reader;
    }

    @Override
    public final void activate() throws GMMException {
        // The base activation runs first, so reader-connected events and status are sent before
        // the connection parameters are set; the readFile call below goes through this class's
        // override and so also stamps the idle timer.
        super.activate();

        // Connection parameters
        try {
            Bccid.getLibrarySharedInstance().deviceParameterSet(HexUtil.readString(readFile("READER_IDENTIFIER")), BccidParameters.CONNECTION, new byte[] { 0x10, 0, 0x10, 0, 0, 0, 0x32, 0 });
        } catch (BccidException e) {
            // BCCID failures are wrapped so callers only have to handle GMMException.
            throw new GMMException("Failed to open connection", e);
        }

        // Start the auto-disconnect job
        autoDisconnect.start();
    }

    @Override
    public final void deactivate() throws GMMException {
        // The base class sends the disconnect events first; stopping afterwards only clears the
        // job's thread field, so the worker exits on its next one-second tick. The worker itself
        // also calls this method when it times out.
        super.deactivate();

        autoDisconnect.stop();
    }

    @Override
    public final byte[] readFile(String fid) throws GMMException {
        try {
            autoDisconnect.setExtraTimeout(0);

            // Pseudo-file answered locally with the current deadline from getTimeoutMs in whole
            // seconds, e.g. 45000 ms reads as 45, and integer division makes 45999 ms read as 45
            // too.
            if (fid.equals("BLE_MULTI_HOST_TIMEOUT")) {
                int timeoutS = (int) (autoDisconnect.getTimeoutMs() / 1000L);
                return ByteUtils.intToBytes(timeoutS);
            } else {
                return channel.readFile(fid);
            }
        } finally {
            // Runs even when the read throws, so a failed read still counts as activity.
            autoDisconnect.resetIdleTimer();
        }
    }

    @Override
    public final void writeFile(String fid, byte[] value) throws GMMException {
        // Writing this pseudo-file changes the idle timeout instead of the device: the value is
        // decoded as an int from offset 0, 0 or less stops the job, and values under 30 are raised
        // to 30 s (see setTimeout).
        if (fid.equals("BLE_MULTI_HOST_TIMEOUT")) {
            try {
                int timeoutS = ByteUtils.bytesToInt(value, 0);
                autoDisconnect.setTimeout(timeoutS);
            } catch (Exception e) {
                LOG2.error("Failed to set property '%s' -> %s", fid, e);
                // Any decode or timer error is logged and rethrown wrapped in GMMException.
                throw new GMMException(e);
            }
        } else {
            // Other files go straight to the channel; unlike readFile, this path does not touch
            // the idle timer.
            channel.writeFile(fid, value);
        }
    }

    @Override
    public final byte[] transmit(byte[] command) throws GMMException {
        return exchangeInternal(command, false);
    }

    @Override
    public final byte[] transmitSecure(byte[] apdu) throws GMMException {
        return exchangeInternal(apdu, true);
    }

    /**
     * Exchanges data through the wrapped reader while holding off the auto-disconnect timer.
     */
    private byte[] exchangeInternal(byte[] data, boolean isSecure) throws GMMException {
        // Stays null if the exchange throws, which the log in finally reports as "null".
        byte[] apduResp = null;

        // The timer is reset before the exchange so that a long wait is measured from its start,
        // and again afterwards so the idle period restarts when the response arrives; getElapsedMs
        // in the log therefore gives the exchange time.
        try {
            // Reset timeout
            autoDisconnect.resetIdleTimer();
            if (isSecure) {
                apduResp = super.transmitSecure(data);
            } else {
                apduResp = super.transmit(data);
            }
        } finally {
            LOG2.d("Time used for exchange data: %sms response: %s", autoDisconnect.getElapsedMs(), apduResp != null ? apduResp.length + " bytes" : "null");
            autoDisconnect.resetIdleTimer();
        }

        return apduResp;
    }

    @Override
    public final byte[] transmit(byte[] arg0, int timoutS) throws GMMException {
        LOG2.d("Exchange data with timeout=%ss", timoutS);
        return transmitInternal(arg0, timoutS, false);
    }

    @Override
    public final byte[] transmitRaw(byte[] arg0, int timoutS) throws GMMException {
        LOG2.d("Exchange (Raw) data with timeout=%ss", timoutS);
        return transmitInternal(arg0, timoutS, true);
    }

    /**
     * Like exchangeInternal but with a caller timeout in seconds. The extra timeout lifts the
     * disconnect deadline during the call: timoutS 90 with the default 30 s gives max(30000,
     * 90000) = 90000 ms, and the reset in finally clears it back to zero. resetIdleTimer also
     * clears the extra timeout, so it must come before setExtraTimeout.
     */
    private byte[] transmitInternal(byte[] arg0, int timoutS, boolean isRaw) throws GMMException {
        byte[] apduResp = null;

        try {
            autoDisconnect.resetIdleTimer();
            autoDisconnect.setExtraTimeout(timoutS);
            if (isRaw) {
                apduResp = super.transmitRaw(arg0, timoutS);
            } else {
                apduResp = super.transmit(arg0, timoutS);
            }
        } finally {
            LOG2.d("Exchange data time used: %sms Response: %s", autoDisconnect.getElapsedMs(), apduResp != null ? apduResp.length + " bytes" : "null");
            autoDisconnect.resetIdleTimer();
        }

        return apduResp;
    }

    /**
     * Sends a command through the channel, framing it first when its first byte is 0 or 1; the
     * timer and extra-timeout handling matches transmitInternal. A GMMException with error code
     * 4003 becomes the fixed two-byte response FF F0 instead of being thrown.
     */
    @Override
    public final byte[] sendCommand(byte[] arg0, int timoutS) throws GMMException {
        byte[] apduResp = null;

        try {
            // Reset timeout
            autoDisconnect.resetIdleTimer();
            autoDisconnect.setExtraTimeout(timoutS);

            // Pack the command into the reader's secure command frame; other commands are sent as they are
            byte[] packedCmd = arg0;
            // Type 0 frame: the output is 9 bytes longer than the input, and byte 4 is the input
            // length plus 4, so a 30-byte input gives a 39-byte frame with length byte 34. Input
            // bytes 1 to 14 fill frame bytes 5 to 19, with byte 1 written twice and bytes 9 and 10
            // in swapped order.
            if (arg0[0] == 0) {
                packedCmd = new byte[arg0.length + 9];
                packedCmd[0] = (byte) 0xFF;
                packedCmd[1] = (byte) 0xC2;
                packedCmd[2] = 0x01;
                packedCmd[3] = 0x06;
                packedCmd[4] = (byte) (arg0.length + 4);

                packedCmd[5] = arg0[1];
                packedCmd[6] = arg0[1];
                packedCmd[7] = arg0[2];
                packedCmd[8] = arg0[3];
                packedCmd[9] = arg0[4];
                packedCmd[10] = arg0[5];
                packedCmd[11] = arg0[6];
                packedCmd[12] = arg0[7];
                packedCmd[13] = arg0[8];
                packedCmd[14] = arg0[10];
                packedCmd[15] = arg0[9];
                packedCmd[16] = arg0[11];
                packedCmd[17] = arg0[12];
                packedCmd[18] = arg0[13];
                packedCmd[19] = arg0[14];
                // The trailing block length is input byte 19 plus 5, and that many bytes are
                // copied from input offset 15 to frame offset 24; e.g. byte 19 = 6 copies 11
                // bytes, input 15..25 to frame 24..34.
                packedCmd[20] = (byte) (arg0[19] + 0x05);
                packedCmd[21] = (byte) 0x00;
                packedCmd[22] = (byte) 0x00;
                packedCmd[23] = (byte) 0x00;
                ByteUtils.arrayCopy(arg0, 15, packedCmd, 24, arg0[19] + 0x05);
            } else if (arg0[0] == 1) {
                packedCmd = new byte[arg0.length + 9];
                packedCmd[0] = (byte) 0xFF;
                packedCmd[1] = (byte) 0xC2;
                packedCmd[2] = 0x01;
                packedCmd[3] = 0x07;
                packedCmd[4] = (byte) (arg0.length + 4);

                packedCmd[5] = arg0[1];
                packedCmd[6] = arg0[1];
                packedCmd[7] = arg0[2];
                packedCmd[8] = arg0[3];
                packedCmd[9] = arg0[4];
                packedCmd[10] = arg0[5];
                packedCmd[11] = arg0[6];
                packedCmd[12] = arg0[7];
                packedCmd[13] = arg0[8];
                packedCmd[14] = arg0[9];
                packedCmd[15] = arg0[10];
                packedCmd[16] = arg0[11];
                packedCmd[17] = arg0[13];
                packedCmd[18] = arg0[12];
                packedCmd[19] = arg0[14];
                packedCmd[20] = arg0[15];
                packedCmd[21] = arg0[16];
                packedCmd[22] = arg0[17];
                packedCmd[23] = arg0[18];
                packedCmd[24] = arg0[19];

                // The trailing block length is input byte 24 plus 5, copied from input offset 20
                // to frame offset 29; e.g. byte 24 = 0 copies 5 bytes, input 20..24 to frame
                // 29..33.
                packedCmd[25] = (byte) (arg0[24] + 0x05);
                packedCmd[26] = (byte) 0x00;
                packedCmd[27] = (byte) 0x00;
                packedCmd[28] = (byte) 0x00;
                ByteUtils.arrayCopy(arg0, 20, packedCmd, 29, arg0[24] + 0x05);
            }

            LOG2.i("PPDU_CMD - IN: %s", HexUtil.toHex(packedCmd));
            apduResp = channel.transmit(packedCmd);
            LOG2.i("PPDU_CMD - OUT: %s", HexUtil.toHex(apduResp));
        } catch (GMMException e) {
            LOG2.error("Error in exchanging APDU: %s", e);
            // Only error code 4003 is absorbed; any other code is rethrown after logging, and
            // finally still resets the timer.
            if (e.errorCode != 4003) {
                throw e;
            }

            apduResp = new byte[] { (byte) 0xFF, (byte) 0xF0 };
        } finally {
            LOG2.d("SecureCmd ExchangeData time used: %sms", autoDisconnect.getElapsedMs());
            autoDisconnect.resetIdleTimer();
        }

        return apduResp;
    }

    public final void reset() throws GMMException {
        channel.open();
    }

    public final void sendHostData(byte[] hostData) throws GMMException {
        channel.selectApplet(hostData);
    }

    /**
     * Get the Bccid library's client ID
     *
     * @return Client ID set to the BCCID library.
     */
    public static byte[] getClientId() {
        // Returns null when getting the shared BCCID instance or its client identifier throws; the
        // error is only logged.
        byte[] clientId = null;

        try {
            Bccid bccid = Bccid.getLibrarySharedInstance();
            clientId = bccid.getLibraryClientIdentifier();
        } catch (Exception e) {
            LOG2.error("Error when getting Bccid client id: %s", e);
        }
        return clientId;
    }

    /**
     * Idle watchdog used by the exchange methods on the caller's thread and by its own worker
     * thread, which polls lastActivity against getTimeoutMs.
     */
    private final class AutoDisconnectJob implements Runnable {
        private Thread thread    = null;
        /**
         * Millisecond timestamp from CardUtils.currentMillis of the last reset; the deadline is
         * lastActivity plus getTimeoutMs.
         */
        private long   lastActivity = 0;
        private long   timeoutMs = 30_000; // Default is 30s
        /**
         * Per-call timeout in ms, set by setExtraTimeout and cleared by every resetIdleTimer.
         */
        private long   extraMs   = 0;

        @Override
        public final void run() {
            // Polls once a second, so a stop or a timeout is acted on up to about one second late;
            // interrupts are swallowed and the loop goes on.
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // stop() sets thread to null, which ends this loop without deactivating.
                if (thread == null) {
                    LOG2.d("AutoDisconnectJob finished. thread=%s timeout=%sms", thread, getTimeoutMs());
                    break;
                }

                // On timeout the whole reader is deactivated, which also calls stop; the loop
                // breaks whether or not that throws, so one worker deactivates at most once. With
                // the default 30000 ms and no activity since time t, this fires on the first tick
                // after t + 30000.
                if (CardUtils.currentMillis() > lastActivity + getTimeoutMs()) {
                    LOG2.d("Automatic disconnection! Time elapsed: %sms", getElapsedMs());
                    try {
                        deactivate();
                    } catch (Exception e) {
                        LOG2.error(e);
                    }
                    break;
                }
            }
        }

        final long getTimeoutMs() {
            // The longer of the base and per-call timeouts decides, so a short per-call timeout
            // never shortens the deadline, e.g. max(60000, 5000) = 60000.
            return Math.max(timeoutMs, extraMs);
        }

        public final void resetIdleTimer() {
            lastActivity = CardUtils.currentMillis();
            extraMs = 0;
        }

        public final void setExtraTimeout(int timeoutS) {
            // Zero or negative values leave extraMs unchanged.
            if (timeoutS > 0) {
                extraMs = timeoutS * 1000L;
            }
        }

        public final synchronized void start() {
            setTimeout(30); // Default timeout is 30s
        }

        /**
         * 0 or less stops the watchdog. Other values are converted to ms and raised to at least
         * 30000, e.g. 10 gives 30000 and 120 gives 120000. startThread then resets the idle clock
         * and starts a worker only if none is running, so calling this while running only changes
         * the timeout.
         */
        public final synchronized void setTimeout(int timeoutS) {
            if (timeoutS <= 0) {
                stop();
                return;
            }

            timeoutMs = timeoutS * 1000L;

            // Enforce a minimum of 30s
            if (timeoutMs < 30_000) {
                timeoutMs = 30_000;
                LOG2.d("AutoDisconnectJob enforcing min timeout (was %ss)", timeoutS);
            }

            startThread();
        }

        private synchronized void startThread() {
            resetIdleTimer();
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }

        public final synchronized void stop() {
            thread = null; // Will cause thread to exit on the next iteration of its loop
        }

        /**
         * Time since the last reset; the exchange methods log it before their final reset, so it
         * reads as the call duration.
         */
        public final long getElapsedMs() {
            return CardUtils.currentMillis() - lastActivity;
        }
    }
}
