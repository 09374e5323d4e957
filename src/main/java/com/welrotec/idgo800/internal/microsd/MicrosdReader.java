/*
 * Drives a microSD secure element through the terminal library as an AbstractReader. Calls run in
 * order: activate obtains the terminal instance, connect opens the channel and reads the ATR,
 * transmit and setResponse send APDUs down to sendRaw, and disconnect and deactivate unwind that
 * state. The terminal reference, the connected and card-present flags and the ATR are shared state
 * guarded by stateLock. isOpen looks only at the terminal reference, while isConnected also needs
 * the flag that connect sets after reading the ATR.
 */
package com.welrotec.idgo800.internal.microsd;

import android.content.Context;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReader;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;
import com.dravozo.sfclibrary.SfcTerminal;
import com.dravozo.sfclibrary.exceptions.TerminalException;
import com.dravozo.sfclibrary.exceptions.TerminalInUseException;
import com.dravozo.sfclibrary.exceptions.TerminalNotConnectedException;

/**
 * Reader backed by a microSD secure element terminal.
 */
final class MicrosdReader extends AbstractReader {

    /**
     * Guards terminal, connected, cardPresent and atr across activate, connect, disconnect,
     * deactivate and sendRaw.
     */
    private final Object stateLock = new Object();

    /**
     * sendRaw checks this before any command goes out; it is set and cleared together with
     * connected.
     */
    private boolean cardPresent;

    private SfcTerminal terminal;

    private boolean connected = false;

    /**
     * Null until connect reads it, and set back to null on disconnect.
     */
    private byte[] atr = null;

    /**
     * Constructor. Creates a new MicrosdReader instance.
     */
    MicrosdReader(final AbstractReaderProvider provider) {
        super(provider);

        // The identifier is the byte form of a fixed label, so every instance reports the same
        // identifier and friendly name.
        this.identifier = "MICROSD-Swissbit".getBytes();
        this.friendlyName = "MICROSD-Swissbit";
    }

    @Override
    public final byte[] getAtr() {
        return this.atr;
    }

    @Override
    protected final boolean isOpen() {
        return this.terminal != null;
    }

    @Override
    public final boolean isConnected() {
        // The terminal check keeps this false once deactivate has dropped the terminal.
        return this.terminal != null && connected;
    }

    @Override
    public final void activate() throws GMMException {
        // The isOpen check runs under the lock, so two concurrent activations obtain the terminal
        // only once.
        synchronized (this.stateLock) {

            // If already opened just return
            if (this.isOpen())
                return;

            // Without a provider there is no context to open the terminal with, so activation
            // fails.
            if (this.provider != null) {
                try {
                    final Context context = this.provider.context.getApplicationContext();
                    this.terminal = SfcTerminal.getInstance(context);

                    new StringBuilder("[MicroSD] getLibVersion(): ").append(SfcTerminal.getLibVersion())
                            .append(", getTerminalVersion(): ").append(SfcTerminal.getTerminalVersion());

                } catch (TerminalException e) {
                    // Any TerminalException from getInstance is reported as a GMMException without
                    // the original exception as cause.
                    e.toString();
                    throw new GMMException("Failed to open");
                }

            } else
                throw new GMMException("Reader provider cannot be null");
        }
    }

    @Override
    public final void connect() throws GMMException {
        // Holding stateLock for the whole sequence keeps sendRaw from seeing the flags partway
        // through a connect.
        synchronized (this.stateLock) {

            // we have to be open
            if (!this.isOpen())
                throw new GMMException(3, "Reader not open yet");

            // if we are already connected just return
            if (this.isConnected())
                return;

            // Start in unconnected state
            this.connected = false;
            // Start without card...
            this.cardPresent = false;

            // Now connect
            try {
                // Both terminal exceptions become GMMException code 0 and leave both flags false.
                this.terminal.connect();
            } catch (TerminalNotConnectedException e1) {
                throw new GMMException(0, e1);
            } catch (TerminalInUseException e1) {
                throw new GMMException(0, e1);
            }

            // Fetch the ATR of what we just connected to
            try {
                // If the ATR cannot be read the flags stay false, so the reader counts as
                // disconnected and sendRaw refuses commands.
                this.atr = this.terminal.getAtr();
                new StringBuilder("").append(HexUtils.toHex(atr));
            } catch (TerminalNotConnectedException e) {
                throw new GMMException("[MicroSD]: ATR error...", e);
            }

            // The flags are set only after the ATR is stored, so a connected reader has already
            // fetched its ATR.
            this.connected = true;
            this.cardPresent = true;

        }

    }

    @Override
    public final void setResponse(byte[] aid) throws GMMException {
        // Requires a non-empty AID, and connects on demand, so it can be called right after
        // activate.
        if (aid == null || aid.length == 0)
            throw new IllegalArgumentException("aid should not be null or empty");

        if (!isConnected())
            connect();

        // Build the SELECT APDU
        this.response = new Apdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00});
        // The header 00 A4 04 00 is an ISO 7816-4 SELECT by name; the AID is the data field and
        // expected length 0 asks for the card's full reply.
        this.response.setData(aid);
        this.response.setExpectedLength(0);

        // Sent through the same transmit path as caller APDUs, and the raw reply is stored on the
        // APDU.
        byte[] recvBuffer = this.transmit(this.response.toBytes());
        this.response.setResponse(recvBuffer);

        // Fetch more data if applicable...
        this.fetchFullResponse();
    }

    @Override
    public final byte[] transmit(byte[] b) throws GMMException {

        // Delegates to the inherited two-argument transmit with true; transmitSecure differs only
        // by passing false.
        return this.transmit(b, true);

    }

    @Override
    public final byte[] transmitSecure(byte[] b) throws GMMException {

        return this.transmit(b, false);

    }

    @Override
    protected final byte[] wrapCommand(byte[] b) throws GMMException {
        // Re-encodes the command with expected length 0 when no Le is given. Example: 00 A4 04 00
        // 02 3F 00 is 7 bytes and byte 4 is 2, so 7 == 5 + 2 marks a data field without Le. A
        // header-only 00 A4 04 00 also gets Le 0, and any other length returns the plain encoding.
        final Apdu apdu = new Apdu(b);
        byte[] wraped = apdu.toBytes();

        // Data field present but no Le byte?
        if (wraped.length >= 5) {
            // The mask reads the signed length byte as 0 to 255, so a length byte of 0x80 counts
            // as 128 rather than -128.
            if (wraped.length == (5 + (wraped[4] & 0x00FF))) {
                apdu.setExpectedLength(0);
                wraped = apdu.toBytes();
            }
        }

        // Header-only command: set the expected length to 0.
        if (wraped.length == 4) {
            apdu.setExpectedLength(0);
            wraped = apdu.toBytes();
        }

        return wraped;
    }

    @Override
    public final void disconnect() throws GMMException {
        // Flags are cleared under the lock before the terminal is disconnected, so sendRaw rejects
        // commands from this point on.
        synchronized (this.stateLock) {
            if (!this.isConnected())
                return;

            this.connected = false;
            this.cardPresent = false;

            if (this.terminal != null)
                this.terminal.disconnect();

            this.atr = null;
        }
    }

    @Override
    public final void deactivate() throws GMMException {
        // These checks run outside stateLock; disconnect takes the lock itself, and the terminal
        // is dropped afterwards so a later activate must obtain it again.
        if (!this.isOpen())
            return;

        if (this.isConnected())
            this.disconnect();

        // Reset members
        synchronized (this.stateLock) {
            this.terminal = null;
        }
    }

    @Override
    protected final byte[] sendRaw(byte[] b) throws GMMException {

        new StringBuilder("").append(HexUtils.toHex(b));

        // Holding the lock during the exchange serialises commands against each other and against
        // connect and disconnect.
        synchronized (this.stateLock) {

            // The flag is only set once connect() has fetched the ATR.
            if (!this.cardPresent)
                throw new GMMException(5, "SecureElement is not present");

            // Now send the command
            try {
                // Both terminal exception types are reported as error code 2001 with the original
                // exception as cause.
                final byte[] recvBuffer = this.terminal.transmit(b);
                new StringBuilder("").append(HexUtils.toHex(recvBuffer));
                return recvBuffer;
            } catch (TerminalNotConnectedException e) {
                throw new GMMException(2001, e);
            } catch (TerminalException e) {
                throw new GMMException(2001, e);
            }
        }
    }
}
