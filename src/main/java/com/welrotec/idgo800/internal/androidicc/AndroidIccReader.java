/*
 * Exposes the phone's SIM card, through TelephonyManager, as a card reader. The required call
 * order is activate, then setResponse with an applet AID to open a logical channel, then transmit
 * or transmitSecure. Those two methods pass through the base class's lock and open/connected
 * checks into sendRaw, which splits each APDU into header, length and hex data for
 * iccTransmitApduLogicalChannel. The opened flag and channelResponse are changed only under
 * stateLock. disconnect or deactivate closes the channel again.
 */
package com.welrotec.idgo800.internal.androidicc;

import android.content.Context;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ManagedCard;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReader;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import org.spongycastle.util.encoders.Hex;

public final class AndroidIccReader extends AbstractReader implements ManagedCard {

    /**
     * Result of the last channel open; the reader counts as connected only while this is non-null
     * and its channel number is not -1.
     */
    private IccOpenLogicalChannelResponse channelResponse;
    private boolean opened;

    private TelephonyManager telephony;
    /**
     * Guards opened and channelResponse; it is distinct from the base class lock that transmit
     * holds.
     */
    private final Object stateLock;

    protected AndroidIccReader(final AbstractReaderProvider paramReaderProvider, final Context context) {

        super(paramReaderProvider);

        // create object
        this.stateLock = new Object();
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // initialize
        this.identifier = "Android Icc Reader".getBytes();
        // The friendly name is the same text followed by the hex form of the identifier bytes,
        // which are that text's own bytes.
        this.friendlyName = "Android Icc Reader" + HexUtils.toHex(this.identifier);

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final boolean isConnected() {
        // A failed open can leave a response whose channel is -1, so checking for null alone would
        // wrongly report a connection.
        return (this.channelResponse != null) && (this.channelResponse.getChannel() != -1);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    // not applicable for this reader provider
    // setResponse API takes care of the connection and return
    @Override
    public final void connect() throws GMMException {
        // Only checks state: it throws code 3 before activate and otherwise returns without
        // opening any channel.
        synchronized (this.stateLock) {
            if (!this.opened) {
                throw new GMMException(3, "Reader not open yet");
            }
            if (this.isConnected()) {
                return;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void setResponse(final byte[] aid) throws GMMException {
        // The AID is checked before taking the lock, so a null or empty AID fails even on a reader
        // that is not open.
        if ((aid == null) || (aid.length == 0))
            throw new IllegalArgumentException("aid cannot be null or empty");

        synchronized (this.stateLock) {

            if (!this.opened)
                throw new GMMException(3, "Reader not open yet");

            // While a channel is open, a call with another AID changes nothing until disconnect
            // clears channelResponse.
            if (this.isConnected()) {
                return;
            }

            // open a logical channel for the given aid; the select response
            // is kept in the channelResponse variable
            this.channelResponse = this.telephony.iccOpenLogicalChannel(HexUtils
                    .toHex(aid));

            // Both failure paths throw code 3004; a -1 channel stays stored, so isConnected stays
            // false and a later call tries again.
            if (this.channelResponse == null) {

                throw new GMMException(3004, "Error while opening logical channel");

            } else if (this.channelResponse.getChannel() == -1) {

                new StringBuilder("failed to open the logical channel. GetChannel:")
                        .append(this.channelResponse.getChannel())
                        .append(" Status:").append(this.channelResponse.getStatus());

                throw new GMMException(3004, "Error while opening logical channel");
            }

            // On success the applet's SELECT response is read from the channel result.
            byte[] response = this.channelResponse.getSelectResponse();
            new StringBuilder("Response:").append(HexUtils.toHex(response));

        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void disconnect() throws GMMException {

        synchronized (this.stateLock) {
            if (this.isConnected()) {
                // Closes by channel number and drops the response, so the next setResponse opens a
                // fresh channel.
                this.telephony.iccCloseLogicalChannel(this.channelResponse.getChannel());
                this.channelResponse = null;
            }
            return;
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void activate() throws GMMException {
        synchronized (this.stateLock) {
            // Opening only sets the flag; no channel is opened until setResponse.
            this.opened = true;
            return;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void deactivate() throws GMMException {

        synchronized (this.stateLock) {
            // Deactivating a reader that is not open is a no-op.
            if (!this.opened) {
                return;
            }
            if (this.isConnected()) {
                this.telephony.iccCloseLogicalChannel(this.channelResponse.getChannel());
                this.channelResponse = null;
            }

            // Cleared after the channel is closed, so any later transmit fails with code 3.
            this.opened = false;
            return;
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final byte[] transmit(final byte[] paramArrayOfByte)
            throws GMMException {

        // wrapCommand here returns its input unchanged, so this and transmitSecure send the same
        // bytes.
        return this.transmit(paramArrayOfByte, true);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final byte[] transmitSecure(final byte[] paramArrayOfByte)
            throws GMMException {

        return this.transmit(paramArrayOfByte, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final byte[] wrapCommand(final byte[] data) throws GMMException { return data; }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final byte[] sendRaw(final byte[] data) throws GMMException {
        // parse the apdu
        final Apdu apdu = new Apdu(data);

        // Extract the header bytes and convert to ints from unsigned bytes.
        final int cla = 0x00FF & apdu.getHeaderByte(0);
        // Masking turns signed bytes into 0-255, e.g. INS (byte)0xA4, which is -92, becomes 164 as
        // the API expects.
        final int ins = 0x00FF & apdu.getHeaderByte(1);
        final int p1 = 0x00FF & apdu.getHeaderByte(2);
        final int p2 = 0x00FF & apdu.getHeaderByte(3);

        // Extract either absence or size of data and convert to hex
        // string for transmit Api
        int lc = -1;
        String dataString = "";
        // Data and response fields decide the length argument; with neither present, lc stays -1
        // and the data string stays empty.
        byte[] dataBytes = apdu.data;
        if (dataBytes != null) {
            // With a data field, lc is its length and the bytes go as hex text, e.g. two bytes
            // give lc 2.
            lc = 0x00FF & dataBytes.length;
            dataString = HexUtils.toHex(dataBytes);
        } else if (apdu.response != null) {
            // No data: P3 carries the expected length.
            lc = apdu.response.length;
        }

        // INS=0xa4, P1=0x04 is a SELECT by AID command
        if (apdu.getHeaderByte(1) == (byte) 0xa4 && apdu.getHeaderByte(2) == 0x04) {

            // SELECT by AID (INS A4, P1 04) is refused because setResponse already selected the
            // applet when opening the channel; other SELECT forms pass through.
            throw new GMMException(3006, "Applet already selected");

        }

        // Send the apdu to secure element
        final String responseHexString = this.telephony
                .iccTransmitApduLogicalChannel(
                        this.channelResponse.getChannel(), cla, ins, p1, p2, lc,
                        dataString);

        // The returned hex string holds the response data with the status word appended, decoded
        // here to raw bytes.
        return Hex.decode(responseHexString);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final boolean isOpen() {
        // Reflects only the activate/deactivate flag, not whether a channel is open.
        return this.opened;
    }

	/////////////////////////////////////////////////////////////////////////////

	@Override
	public final byte[] getAtr() {
		/* NOT HANDLED */
		return null;
	}

}
