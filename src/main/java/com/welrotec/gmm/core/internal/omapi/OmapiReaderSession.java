package com.welrotec.gmm.core.internal.omapi;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ProtectedCard;
import com.welrotec.gmm.core.utils.ByteUtils;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReader;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.Session;
import org.spongycastle.util.encoders.Hex;

/**
 * Card backed by an OMAPI {@link Reader}: a session is opened on the reader and a channel
 * is opened for each selected applet (a logical channel on SIM/UICC readers, a basic channel otherwise).
 */
final class OmapiReaderSession extends AbstractReader implements ProtectedCard {

    private final Reader reader;
    private Session seSession;
    private Channel channel;

    private final Object stateLock = new Object();

    private byte[] atr = null;
    private boolean appletSelected = false;
    private byte[] selectedAid;


    OmapiReaderSession(AbstractReaderProvider provider, Reader reader) {
        super(provider);
        if (reader == null) {
            throw new NullPointerException("OMAPI reader cannot be null");
        }
        this.reader = reader;
        String version = DeviceUtils.getSmartcardApiVersion(provider.context.getApplicationContext());
        friendlyName = this.reader.getName() + " " + version;
        // The identifier is the reader name in platform default charset bytes. It is the same
        // value the provider reads as "READER_IDENTIFIER".
        identifier = this.reader.getName().getBytes();
    }

    /**
     * Activates this session
     *
     */
    @Override
    public void activate() throws GMMException {
        synchronized (stateLock) {
            // This is idempotent: an open session is kept as is, not reopened.
            if (isOpen()) {
                return;
            }
            if (reader == null) {
                throw new GMMException("no available reader, close sessions failed...");
            }
            new StringBuilder("obtain new session via reader: ").append(reader.getName());
            try {
                seSession = reader.openSession();
            } catch (IOException e) {
                throw new GMMException(3002, e);
            }
        }
    }

    /**
     * Connect to the card presented in this reader
     *
     */
    @Override
    public void connect() throws GMMException {
        synchronized (stateLock) {
            if (!isOpen()) {
                throw new GMMException(3, "Reader not open yet");
            }
            //not really a connection
            atr = seSession.getATR();
            new StringBuilder("ATR response: ").append(HexUtils.toHex(atr));
            // Marks the session connected without opening a channel. sendRaw still requires a
            // SELECT by AID before any other APDU.
            appletSelected = true;
        }
    }

    /**
     * Connect to the card presented in this reader and try to connect to the content application,
     * using its AID
     *
     * @param aid The AID of the content application (as byte[])
     */
    @Override
    public void setResponse(byte[] aid) throws GMMException {
        if (aid == null || aid.length == 0) {
            throw new IllegalArgumentException("aid cannot be null or empty");
        }
        //first connect
        synchronized (stateLock) {
            if (!isOpen()) {
                throw new GMMException(3, "Reader not open yet");
            }
            //not really a connection
            atr = seSession.getATR();
            new StringBuilder("ATR response: ").append(HexUtils.toHex(atr));
            // The AID is stored only after openChannel succeeds, so if opening fails, selectedAid
            // stays unset.
            selectedAid = null;
            //now open the channel, according to the AID
            openChannel(aid);
            selectedAid = aid;
            //we're ready
            appletSelected = true;
        }
    }

    /**
     * Tells if the connection to the Reader is open.
     * <p>
     * Not synchronized, so it can be invoked by methods that already hold the lock
     * </p>
     */
    @Override
    protected boolean isOpen() {
        return seSession != null && !seSession.isClosed();
    }

    /**
     * Ends transaction with the card.
     *
     * @throws GMMException
     */
    @Override
    public void disconnect() throws GMMException {
        synchronized (stateLock) {
            atr = null;
            selectedAid = null;
            if (channel != null && !channel.isClosed()) {
                channel.close();
            }
            channel = null;
            //reset status
            appletSelected = false;
        }
    }

    /**
     * Deactivates this session.
     *
     * @throws GMMException
     */
    @Override
    public void deactivate() throws GMMException {
        // This check runs outside stateLock, so deactivate can still race with activate on another
        // thread.
        if (!isOpen()) {
            return;
        }
        //first disconnect the card
        if (isConnected()) {
            disconnect();
        }

        synchronized (stateLock) {
            // Close all the sessions opened on this reader
            seSession.closeChannels();
            new StringBuilder("Close all the sessions opened on this reader: ").append(reader.getName());
            // This closes every session on the reader, including ones this object did not open.
            reader.closeSessions();
            selectedAid = null;
            channel = null;
            seSession = null;
            appletSelected = false;
            selectedAid = null;
        }
    }

    /**
     * Check if this session is connected or not
     *
     * @return true if connected, false otherwise
     */
    @Override
    public boolean isConnected() {
        return appletSelected;
    }

    /**
     * Returns the ATR of the card connected to this reader
     *
     * @return the ATR stored as byte array or null if card not connected
     */
    @Override
    public byte[] getAtr() {
        return atr;
    }

    /**
     * Send a plain APDU command to the card
     *
     * @param command the APDU to send
     * @return the response in byte array
     */
    @Override
    public byte[] transmit(byte[] command) throws GMMException {
        return transmit(command, true);
    }

    /**
     * Send a secure APDU command to the card
     *
     * @param command the secure APDU to send
     * @return the response in byte array
     */
    @Override
    public byte[] transmitSecure(byte[] command) throws GMMException {
        return transmit(command, false);
    }


    @Override
    protected byte[] wrapCommand(byte[] command) throws GMMException {
        Apdu c = new Apdu(command);
        command = c.toBytes();

        // Commands shorter than 5 bytes have no Lc byte, so they are passed through unchanged.
        if ( command.length < 5 ) {
            return command;
        }

        //check for the length field
        if ( command.length == 5 + (command[4]&0xFF) ) {
            c.setExpectedLength(0);
            command = c.toBytes();
        }
        return command;
    }

    /**
     * Exchanging data with the card
     *
     * @param command the message that can be exchanged with the card
     * @return response the response of the card to the command (this cannot be <code>null</code>)
     * @throws GMMException in case of error
     * @see com.welrotec.idgo800.internal.reader2.AbstractReader#sendRaw(byte[])
     */
    @Override
    protected byte[] sendRaw(byte[] command) throws GMMException {
        new StringBuilder("[UICC-SIM] APDU - IN: ").append(HexUtils.toHex(command));
        byte[] commandResponse;

        // SELECT by AID: open a new channel on the requested applet
        if (command[1] == (byte) 0xA4 && command[2] == 0x04) {
            int aidLen = command[4];
            byte[] aid = new byte[aidLen];
            ByteUtils.copyBytes(command, 5, aid, 0, aidLen);
            selectedAid = null;
            commandResponse = openChannel(aid);
            selectedAid = aid;
        } else {
            //check if the requested applet has been successfully selected
            if (selectedAid == null) {
                // Non-SELECT commands need a prior AID selection. connect() alone does not set
                // one.
                throw new GMMException(4, "Applet not yet selected");
            } else {
                try {
                    commandResponse = channel.transmit(command);
                } catch (IOException e) {
                    throw new GMMException("error while transmitting data using UICC-SIM", e);
                }
            }
        }
        new StringBuilder("[UICC-SIM] APDU - OUT: ").append(HexUtils.toHex(commandResponse));
        return commandResponse;
    }

    private byte[] openChannel(byte[] aid) throws GMMException {
        // Any open channel is closed before a new one is opened, so only one channel per session
        // stays open.
        if (channel != null && !channel.isClosed()) {
            channel.close();
        }
        channel = null;
        channel = medium(reader, aid);
        if (channel == null || channel.isClosed()) {
            throw new GMMException("channel should be open but it's not...");
        }
        try {
            byte[] selectResponse = channel.getSelectResponse();
            new StringBuilder("resp to opening channel request: ").append(HexUtils.toHex(selectResponse));
            return selectResponse;
        } catch (IllegalStateException e) {
            // Both a missing select response and a denied access are reported as error 3003.
            throw new GMMException(3003, "Failed to get the select response");
        } catch (SecurityException e) {
            throw new GMMException(3003, "Failed to get the select response");
        }
    }

    private Channel medium(final Reader reader, byte[] aid) throws GMMException {
        try {
            // SIM/UICC readers get a logical channel, which leaves the basic channel free for the
            // modem. Other SEs use the basic channel.
            if (reader.getName().toUpperCase(Locale.US).contains("SIM") || reader.getName().toUpperCase(Locale.US).contains("UICC")) {
                // FOR SIM/UICC: Open a logical channel with applet
                new StringBuilder("SIM/UICC: Opening a logical channel with applet AID ").append(Hex.toHexString(aid));
                // This assigns the field directly, and openChannel then assigns the same value
                // again.
                channel = seSession.openLogicalChannel(aid);
            } else {
                // FOR Other SE: Open a basic channel
                new StringBuilder("Other SE: Opening a basic channel with applet AID ").append(Hex.toHexString(aid));
                channel = seSession.openBasicChannel(aid);
            }
        } catch (IllegalStateException e) {
            new StringBuilder("opening channel using OMAPI error: ").append(e.toString());
            // Every OMAPI failure maps to error 3003 with the cause kept.
            throw new GMMException(3003, e);
        } catch (IOException e) {
            new StringBuilder("opening channel using OMAPI error: ").append(e.toString());
            throw new GMMException(3003, e);
        } catch (NoSuchElementException e) {
            new StringBuilder("opening channel using OMAPI error: ").append(e.toString());
            throw new GMMException(3003, e);
        } catch (SecurityException e) {
            new StringBuilder("opening channel using OMAPI error: ").append(e.toString());
            throw new GMMException(3003, e);
        }

        return channel;
    }
}
