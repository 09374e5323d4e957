/*
 * Drives a USB smart-card reader through Android's USB host API. activate looks for an interface
 * of the CSCID class (falling back to the last interface), picks its bulk-in, bulk-out and
 * interrupt endpoints, opens the device and claims the interface; connect then runs a fixed
 * power-up exchange and starts a scheduled poll of the interrupt endpoint. Every command is a
 * ten-byte header carrying the payload length in bytes 1 and 2 and a rolling counter in byte 6,
 * written on bulk-out and answered on bulk-in, with the payload starting at offset 10. writeBulk
 * sets a busy flag that readBulk clears, so each write must be followed by a read, and the polling
 * task skips a round while the flag is set. stateLock guards the open, connect and close
 * transitions, while the object's own monitor serialises the transfers.
 */
package com.welrotec.idgo800.internal.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.CryptoCard;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.ByteUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReader;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Package-private and final; one instance wraps exactly one UsbDevice, which the constructor
 * rejects when null, and as a CryptoCard its encrypt goes through the secure-command framing.
 */
final class UsbSmartCardReader extends AbstractReader implements CryptoCard {

    private final UsbDevice device;
    /**
     * These four are set by activate and reset to null by deactivate or when an endpoint is
     * missing.
     */
    private UsbInterface usbInterface;
    private UsbEndpoint bulkInEndpoint;
    private UsbEndpoint bulkOutEndpoint;
    private UsbEndpoint interruptEndpoint;
    /**
     * The only marker of the open state: isOpen is true exactly while this is non-null.
     */
    private UsbDeviceConnection connection;
    /**
     * Guards the open, connect, disconnect and close transitions and the cardPresent writes from
     * the polling task; the transfer methods synchronise on the instance instead.
     */
    private final Object stateLock = new Object();
    /**
     * True only after activate matched one of three product IDs; readFile reports it and
     * sendSecureCommand checks it.
     */
    private boolean pinPadSupported;

    /**
     * Increments on every stampSequence call and is written, cut to a byte, into byte 6 of each
     * outgoing frame, so it wraps after 256 commands.
     */
    private int commandCounter;
    /**
     * Poll period in seconds; writeFile accepts only 1 to 127.
     */
    protected int pollIntervalSeconds = 2;
    /**
     * Single-thread scheduler for the polling task; nothing in this class shuts it down, so
     * polling can be scheduled again after it was cancelled.
     */
    private final ScheduledExecutorService scheduler;
    private ScheduledFuture<?> pollFuture;
    /**
     * Set by writeBulk and cleared by readBulk; writeBulk waits while it is set and the polling
     * task skips a round, so another transfer does not take a command's reply.
     */
    private boolean transferBusy;

    /**
     * Set only at the end of initializeCard and cleared by disconnect; initializeCard also reads
     * it to tell a first connect from a re-initialisation.
     */
    private boolean connected;
    /**
     * ATR from the last power-on reply longer than ten bytes; getAtr returns this array itself,
     * not a copy.
     */
    private byte[] atr = null;

    /**
     * Tracks whether the last power-on or slot notification reported a card; the polling task acts
     * only when a notification differs from it.
     */
    private boolean cardPresent;
    private int cardState = 1; // always defined as SE disconnected at startup

    // <editor-fold desc="USB commands">
    private static final byte[] CMD_CARD_PRESENT = {0x65, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    /**
     * Fixed ten-byte frames; stampSequence overwrites byte 6 of these static arrays in place
     * before each send, so all instances share the same copies.
     */
    private static final byte[] CMD_POWER_ON = {0x62, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0};
    /**
     * Ten-byte header with length 4 in byte 1 followed by four payload bytes; initializeCard sends
     * it only when the device class is not 0xff.
     */
    private static final byte[] CMD_PPS = {0x6F, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x10, (byte) 0x96, 0x79};
    private static final byte[] CMD_GET_PARAMS = {0x6C, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
    /**
     * Header only; initializeCard copies it into a 15-byte frame, sets length 5 and fills the five
     * payload bytes.
     */
    private static final byte[] CMD_SET_PARAMS = {0x61, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0, 0x0, 0x0, 0x0};
    /**
     * sendRaw and sendSecureCommand copy these headers into a new frame and fill in length and
     * counter there, leaving these arrays unchanged.
     */
    private static final byte[] APDU_HEADER = {0x6F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0, 0x0, 0x0, 0x0};
    private static final byte[] SECURE_HEADER = {0x69, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0, 0x0, 0x0, 0x0};
    // </editor-fold>

    // <editor-fold desc="READER COMMANDS">

    UsbSmartCardReader(final AbstractReaderProvider provider, final UsbDevice device) {
        super(provider);
        if (device == null) {
            throw new NullPointerException();
        }
        this.device = device;
        // One scheduler per reader, created up front so connect can start polling with no further
        // setup.
        this.scheduler = Executors.newScheduledThreadPool(1);
        // friendlyName and identifier are inherited fields that readFile returns; product 4660 and
        // device 1002 would give USB-4660-1002.
        this.friendlyName = "USB-" + this.device.getProductId() + "-" + this.device.getDeviceId();
        this.identifier = this.device.getDeviceName().getBytes();
    }

    @Override
    public final boolean isConnected() {
        return this.connected;
    }

    @Override
    public final byte[] getAtr() {
        return this.atr;
    }

    @Override
    public final void activate() throws GMMException {
        synchronized (this.stateLock) {
            // A second activate while open returns at once and keeps the existing connection.
            if (this.isOpen()) {
                return;
            }
            // Accepts CSCID, per-interface or vendor-specific (0xff) device classes; class 0xff
            // also skips the PPS step in initializeCard.
            if (this.device.getDeviceClass() != UsbConstants.USB_CLASS_CSCID && this.device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE && this.device.getDeviceClass() != 0xff) {
                throw new GMMException(1002, "Usb not supported");
            }
            if (this.device.getInterfaceCount() <= 0) {
                throw new GMMException(1003, "Incompatible interface count: " + this.device.getInterfaceCount());
            }

            UsbInterface ui = null;
            // Stops at the first interface of class CSCID; if none matches, ui is left at the last
            // interface and only the endpoint checks below decide whether it is used.
            for (int i = 0; i < this.device.getInterfaceCount(); ++i) {
                ui = this.device.getInterface(i);
                if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                    break;
                }
            }

            // Three endpoints are the minimum because bulk in, bulk out and interrupt are all
            // required.
            if (ui == null || ui.getEndpointCount() < 3) {
                throw new GMMException(1003, "USB incompatible interface");
            }

            this.usbInterface = ui;

            // If several endpoints share a type and direction, the last one found is kept.
            for (int i = 0; i < this.usbInterface.getEndpointCount(); ++i) {
                final UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        this.bulkInEndpoint = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        this.bulkOutEndpoint = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    this.interruptEndpoint = endpoint;
                }
                new StringBuilder("endpoint getAddress ").append(endpoint.getAddress()).append(", getAttributes ")
                        .append(endpoint.getAttributes()).append(", getEndpointNumber ")
                        .append(endpoint.getEndpointNumber()).append(", getInterval ").append(endpoint.getInterval())
                        .append(", getMaxPacketSize ").append(endpoint.getMaxPacketSize());
            }

            // All endpoint fields are reset so a failed activate leaves no partial state; the
            // device has not been opened yet at this point.
            if (this.bulkInEndpoint == null || this.bulkOutEndpoint == null || this.interruptEndpoint == null) {
                this.usbInterface = null;
                this.bulkInEndpoint = null;
                this.bulkOutEndpoint = null;
                this.interruptEndpoint = null;
                throw new GMMException(1004, "Missing necessary USB endpoint for communication");
            }

            this.pinPadSupported = false;
            // Only these three product IDs enable the pin pad; any other reader reports none.
            if ((this.device.getProductId() == 13432) || (this.device.getProductId() == 13506) || this.device.getProductId() == 13507) {
                this.pinPadSupported = true;
            }

            // openDevice returns null when the device cannot be opened, which is reported as error
            // 1001.
            this.connection = ((UsbManager) this.provider.context.getSystemService("usb")).openDevice(this.device);
            if (this.connection == null) {
                throw new GMMException(1001, "USB Smart Card reader should be connected but it is not.");
            }

            // The true argument forces any kernel driver off the interface; on failure the
            // connection is closed and nulled so isOpen stays false.
            if (!this.connection.claimInterface(this.usbInterface, true)) {
                this.connection.close();
                this.connection = null;
                throw new GMMException(1001, "USB Smart Card reader should be connected but it is not.");
            }
        }
    }

    @Override
    public final void connect() throws GMMException {
        synchronized (this.stateLock) {
            // Requires activate first; once connected, a further call returns early, so this path
            // schedules polling at most once per connection.
            if (!this.isOpen()) {
                throw new GMMException(3, "Reader not open yet");
            }

            if (this.isConnected()) {
                return;
            }
            // Polling starts only after initializeCard returns, so if it throws no task is
            // scheduled.
            this.initializeCard();
            this.setPolling(true);
        }
    }

    // </editor-fold>

    @Override
    public final void setResponse(final byte[] aid) throws GMMException {
        // Selects an application by AID: a four-byte command header with the AID as data and
        // expected length 0, sent while holding stateLock.
        if (aid == null || aid.length == 0) {
            throw new IllegalArgumentException("aid should not be null or empty");
        }
        synchronized (this.stateLock) {
            if (!this.isOpen()) {
                throw new GMMException(3, "Reader not open yet");
            }
            // connect does nothing when already connected; Java monitors are reentrant, so taking
            // stateLock again inside it does not block.
            this.connect();

            final byte[] command = {0x00, (byte) 0xA4, 0x04, 0x00};

            // Kept in the inherited response field rather than a local, and filled with the reply
            // bytes before fetchFullResponse is called.
            this.response = new Apdu(command);
            this.response.setData(aid);
            this.response.setExpectedLength(0);

            final byte[] paramBytes = this.response.toBytes();
            byte[] responseBytes = this.transmit(paramBytes);
            this.response.setResponse(responseBytes);

            this.fetchFullResponse();
        }
    }

    @Override
    public final byte[] transmit(byte[] apdu) throws GMMException {
        // Both public send methods delegate to the inherited two-argument transmit; only the flag
        // differs, true here and false in transmitSecure.
        return this.transmit(apdu, true);
    }

    @Override
    public final byte[] transmitSecure(final byte[] command) throws GMMException {
        return this.transmit(command, false);
    }

    @Override
    public final void disconnect() throws GMMException {
        // Stops polling before clearing connected and the ATR, then releases the claimed interface
        // but keeps the connection, so isOpen stays true and only deactivate closes the device.
        synchronized (this.stateLock) {
            this.setPolling(false);
            this.connected = false;
            this.atr = null;
            if (this.connection != null) {
                this.connection.releaseInterface(this.usbInterface);
            }
        }
    }

    @Override
    public final void deactivate() throws GMMException {
        synchronized (this.stateLock) {
            // Not open means nothing to undo. Polling is cancelled before the connection is
            // closed, so a scheduled round cannot start on a handle that is going away.
            if (!this.isOpen()) {
                return;
            }
            this.setPolling(false);
            if (this.isConnected()) {
                this.disconnect();
            }

            // Closing and nulling the connection is what makes isOpen false; every endpoint field
            // and the pin pad flag are cleared after it.
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }

            this.usbInterface = null;
            this.bulkInEndpoint = null;
            this.bulkOutEndpoint = null;
            this.interruptEndpoint = null;
            this.pinPadSupported = false;
        }
    }

    @Override
    protected final boolean isOpen() {
        return this.connection != null;
    }

    @Override
    protected final byte[] wrapCommand(byte[] apduIn) throws GMMException {
        byte[] finalRes;
        Apdu command = new Apdu(apduIn);
        // Byte 4 is read unsigned; for 00 A4 04 00 02 3F 00 the length is 7 and 5 + 2 = 7, so the
        // expected length is set.
        if ((finalRes = command.toBytes()).length >= 5 && finalRes.length == 5 + (finalRes[4] & 0xFF)) {
            command.setExpectedLength(0);
            finalRes = command.toBytes();
        }

        if (finalRes.length == 4) {
            command.setExpectedLength(0);
            finalRes = command.toBytes();
        }
        return finalRes;
    }

    @Override
    protected final byte[] sendRaw(byte[] apdu) throws GMMException {
        byte[] buffer;
        byte[] result;
        // Bounds the retry loop below; each readBulk call inside it may itself wait up to three
        // times this value.
        long timeout = this.getTimeout();
        try {
            new StringBuilder("APDU - IN: ").append(HexUtils.toHex(apdu));
            buffer = new byte[apdu.length + APDU_HEADER.length];
            ByteUtils.copyBytes(APDU_HEADER, 0, buffer, 0, APDU_HEADER.length);
            ByteUtils.copyBytes(apdu, 0, buffer, APDU_HEADER.length, apdu.length);
            buffer[0x01] = (byte) apdu.length;
            buffer[0x02] = (byte) (apdu.length >> 8);
            this.stampSequence(buffer);

            new StringBuilder("APDU - IN (modified): ").append(HexUtils.toHex(buffer));

            this.writeBulk(buffer, this.getTimeout());
            result = null;
            long t0 = System.currentTimeMillis();
            // keep reading while the reader only reports a time extension
            while (System.currentTimeMillis() < t0 + timeout) {
                result = this.readBulk(timeout);
                // A frame of ten bytes or fewer whose byte 7 is 0x80 (-128 as a signed byte) does
                // not end the loop; a longer frame or any other byte 7 does, and a null read
                // sleeps 30 ms and retries.
                if (result != null && (result.length > 0xA || result[0x07] != -128)) {
                    break;
                }
                SystemClock.sleep(30);
            }

            // The ten-byte header is stripped and the rest returned; a 12-byte frame yields a
            // 2-byte reply.
            if (result != null) {
                new StringBuilder("APDU - OUT: ").append(HexUtils.toHex(result));
                buffer = new byte[result.length - 0xA];
                ByteUtils.copyBytes(result, 0xa, buffer, 0, buffer.length);
                new StringBuilder("APDU - OUT (modified): ").append(HexUtils.toHex(buffer));
                return buffer;
            }
            // Reached only when every read in the window returned null.
            throw new GMMException("operation timeout");
        } finally {
        }
    }

    @Override
    public final byte[] encrypt(final byte[] data) throws GMMException {
        // Uses the same exchange timeout as sendRaw.
        return this.sendSecureCommand(data, this.getTimeout());
    }

    /**
     * Sends data framed with the secure header after checking that the reader is open, connected
     * and of the accepted vendor ID, and maps the reply to a result.
     */
    private byte[] sendSecureCommand(byte[] buffer, long timeOut) throws GMMException {
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException("Data cannot be null");
        }

        if (!this.isOpen()) {
            throw new GMMException(3, "Reader not open yet");

        }

        if (!this.isConnected()) {
            throw new GMMException(1, "Reader not connected. Please call the connect API first or make sure the reader is connected");
        }
        try {

            new StringBuilder("[Secured] Command: ").append(HexUtils.toHex(buffer));

            // Only one vendor ID may send secure commands; any other reader gets error 0x3ED
            // before anything is written.
            if (this.device.getVendorId() != 2278) {
                throw new GMMException(0x3ed, "Vendor ID not supported");
            }
            // A single 0x04 byte is answered without USB traffic: null when the pin pad flag is
            // set, otherwise error 0x3EE.
            if (buffer.length == 1 && buffer[0] == 0x04) {
                if (this.pinPadSupported) {
                    return null;
                }
                throw new GMMException(0x3ee, "PinPad not supported");
            }

            // Same framing as sendRaw, with the secure header and its own counter stamp.
            final byte[] wrapped = new byte[buffer.length + SECURE_HEADER.length];
            ByteUtils.copyBytes(SECURE_HEADER, 0, wrapped, 0, SECURE_HEADER.length);
            ByteUtils.copyBytes(buffer, 0, wrapped, SECURE_HEADER.length, buffer.length);
            wrapped[0x01] = (byte) buffer.length;
            wrapped[0x02] = (byte) (buffer.length >> 8);
            this.stampSequence(wrapped);

            new StringBuilder("[Secured] Command USB: ").append(HexUtils.toHex(wrapped));
            this.writeBulk(wrapped, timeOut);
            long t0 = System.currentTimeMillis();
            // Retries on a null read or a frame of ten bytes or fewer with byte 7 equal to 0x80,
            // sleeping 100 ms between tries, until three times timeOut has passed since the first
            // read; the last buffer is then kept even if it is still such a frame.
            do {
                buffer = this.readBulk(timeOut);
                new StringBuilder("[Secured] Response USB (partially): ").append(HexUtils.toHex(buffer));
                if (buffer == null || (buffer.length <= 0x0A && buffer[0x07] == (byte) 0x80)) {
                    SystemClock.sleep(100);
                    if (System.currentTimeMillis() < t0 + (3 * timeOut)) {
                        continue;
                    }
                }
                break;
            } while (true);
            // Only a null final read counts as a timeout; a final waiting frame falls through to
            // the checks below.
            if (buffer == null) {
                throw new GMMException(2, "Communication timeout");
            }
            // A reply that starts with the secure header's own first byte is reported as secure
            // communication not supported.
            if (buffer.length > 1 && buffer[0] == SECURE_HEADER[0]) {
                throw new GMMException(0x3EF, "Secure communication not supported");
            }

            byte[] result;
            // A header-only frame with byte 8 equal to 239 or 240 becomes two bytes, 0xFF and that
            // byte (byte 8 = 240 gives FF F0); any other frame has its ten-byte header stripped.
            if (buffer.length == 0x0A && (buffer[0x08] == (byte) 239 || buffer[0x08] == (byte) 240)) {
                result = new byte[]{(byte) 255, buffer[0x08]};
            } else {
                result = new byte[buffer.length - 0xA];
                ByteUtils.copyBytes(buffer, 0xa, result, 0, result.length);
            }
            new StringBuilder("[Secured] Response USB: ").append(HexUtils.toHex(result));
            return result;
        } finally {
        }
    }

    /**
     * Writes the counter into byte 6 and then increments it; frames shorter than seven bytes are
     * left as they are, and the instance lock stops two threads from stamping the same value.
     */
    private synchronized void stampSequence(byte[] usbCommand) {
        try {
            if (usbCommand != null && usbCommand.length >= 0x7) {
                usbCommand[6] = (byte) this.commandCounter++;
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Runs the power-up exchange in fixed order: presence query, power-on, parameter read, PPS
     * where allowed, and parameter write, each as a write followed by a read with a 6000 ms
     * timeout. Only the power-on reply (presence and ATR) and the parameter-read reply (which
     * parameter frame to send) are inspected. connect and the polling task on card insertion both
     * call it.
     */
    private synchronized void initializeCard() throws GMMException {
        byte[] cmd = this.CMD_CARD_PRESENT;
        this.stampSequence(cmd);
        this.writeBulk(cmd, 6000);
        byte[] response = this.readBulk(6000);
        new StringBuilder("[Response] CMD_CARD_PRESENT: ").append(HexUtils.toHex(response));

        cmd = this.CMD_POWER_ON;
        this.stampSequence(cmd);
        this.writeBulk(cmd, 6000);
        response = this.readBulk(6000);
        new StringBuilder("[Response] CMD_POWER_ON: ").append(HexUtils.toHex(response));
        // A power-on reply of 10 bytes or fewer carries no ATR. That raises an error only when
        // connected is already true, which means a re-initialisation from the polling task. On the
        // first connect, initialisation continues.
        if (this.isConnected() && response != null && response.length <= 10) {
            this.cardPresent = false;
            throw new GMMException(5, "SecureElement is not present");
        }

        // Presence follows the power-on reply length alone: more than ten bytes means a card
        // answered. Otherwise the previous ATR is left in place.
        this.cardPresent = response != null && response.length > 10;
        if (response != null && response.length > 10) {
            // The ATR length is byte 1 of the reply, capped by the bytes after the header: a
            // 30-byte reply declaring 19 gives 19 bytes, one declaring 25 is cut to 20.
            final int atrLength = Math.min(response[0x01] & 0xFF, response.length - 0xA);
            this.atr = new byte[atrLength];
            ByteUtils.copyBytes(response, 0xa, this.atr, 0, this.atr.length);
        }

        // response is reused; from here on it holds the parameter-read reply that the branch below
        // inspects.
        byte[] buffer = CMD_GET_PARAMS;
        this.stampSequence(buffer);
        this.writeBulk(buffer, 6000);
        response = this.readBulk(6000);
        new StringBuilder("[Response] CMD_GET_PARAMS: ").append(HexUtils.toHex(response));

        // Readers of device class 0xff skip the PPS frame, and its reply is not examined.
        if (this.device.getDeviceClass() != 0xff) {
            buffer = CMD_PPS;
            this.stampSequence(buffer);
            this.writeBulk(buffer, 6000);
            final byte[] ppsResponse = this.readBulk(6000);
            new StringBuilder("[Response] CMD_PPS: ").append(HexUtils.toHex(ppsResponse));
        }

        // Defaults are sent when the parameter reply is missing, not 15 bytes, or has byte 10
        // equal to 0 or 150 or byte 13 equal to 0; otherwise the reader's own five parameter bytes
        // are echoed back with only the first forced to 150.
        if (response == null || response.length != 15 || response[0x0A] == (byte) 0 || response[0x0A] == (byte) 150 || response[0x0D] == (byte) 0) {
            // 15-byte frame: the ten-byte header with length 5, then payload bytes 150, 0, 0, 10
            // and 0.
            buffer = new byte[(CMD_SET_PARAMS.length + 5)];
            ByteUtils.copyBytes(CMD_SET_PARAMS, 0, buffer, 0, CMD_SET_PARAMS.length);
            buffer[0x01] = (byte) 5;
            buffer[0x02] = (byte) 0;
            buffer[0x0A] = (byte) 150;
            buffer[0x0B] = (byte) 0;
            buffer[0x0C] = (byte) 0;
            buffer[0x0D] = (byte) 10;
            buffer[0x0E] = (byte) 0;
            new StringBuilder("[Command] CMD_SET_PARAMS...").append(HexUtils.toHex(buffer));
            this.stampSequence(buffer);
            this.writeBulk(buffer, 6000);
            buffer = this.readBulk(6000);
            new StringBuilder("[Response] CMD_SET_PARAM: ").append(HexUtils.toHex(buffer));
        } else {
            buffer = new byte[(CMD_SET_PARAMS.length + 5)];
            ByteUtils.copyBytes(CMD_SET_PARAMS, 0, buffer, 0, CMD_SET_PARAMS.length);
            buffer[0x01] = (byte) 5;
            buffer[0x02] = (byte) 0;
            ByteUtils.copyBytes(response, 0x0A, buffer, CMD_SET_PARAMS.length, 5);
            buffer[0x0A] = (byte) 150;
            new StringBuilder("[Command] CMD_SET_PARAMS...").append(HexUtils.toHex(buffer));
            this.stampSequence(buffer);
            this.writeBulk(buffer, 6000);
            buffer = this.readBulk(6000);
            new StringBuilder("[Response] CMD_SET_PARAM: ").append(HexUtils.toHex(buffer));
        }
        // Set only after the last step; the absence error on re-initialisation leaves it
        // unchanged.
        this.connected = true;
    }

    /**
     * Waits in 30 ms steps while an earlier write still awaits its read; wait releases the
     * monitor, so readBulk can run and clear the flag. An interrupt ends the wait early and the
     * write goes ahead, marking the channel busy before sending the whole buffer.
     */
    private synchronized void writeBulk(byte[] buffer, long timeOut) {
        try {
            while (this.transferBusy) {
                this.wait(30);
            }
        } catch (InterruptedException e) {
            e.toString();
        }

        this.transferBusy = true;
        this.connection.bulkTransfer(this.bulkOutEndpoint, buffer, buffer.length, (int) timeOut);
    }

    /**
     * Polls bulk-in with a 512-byte buffer, each bulkTransfer limited to timeOut ms and followed
     * by a 30 ms sleep when nothing arrived, for up to three times timeOut overall (18000 ms for
     * 6000). The first positive read is returned trimmed to its length; time-out or interrupt
     * gives null, and every exit clears transferBusy.
     */
    private synchronized byte[] readBulk(long timeOut) {
        long t0 = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() < t0 + (3 * timeOut)) {
                final byte[] buffer = new byte[512];
                final int iBytesRead = this.connection.bulkTransfer(this.bulkInEndpoint, buffer, buffer.length, (int) timeOut);
                if (iBytesRead > 0) {
                    final byte[] out = new byte[iBytesRead];
                    ByteUtils.copyBytes(buffer, 0, out, 0, out.length);
                    this.transferBusy = false;
                    return out;
                }
                Thread.sleep(30);
            }
            this.transferBusy = false;
            return null;
        } catch (InterruptedException e) {
            e.toString();
            this.transferBusy = false;
            return null;
        }
    }

    /**
     * Builds the polling task and either schedules it at a fixed rate, first after 5 seconds and
     * then every pollIntervalSeconds as read at this call, or cancels the current schedule without
     * interrupting a round already running.
     */
    private synchronized void setPolling(final boolean engagePolling) {
        final Runnable task = new Runnable() {
            @Override
            public final void run() {
                UsbRequest interruptMsg;
                byte[] buffer;
                // A round does nothing unless connected, no command is in flight and the
                // connection still has a valid file descriptor.
                if (isConnected() && !transferBusy && UsbSmartCardReader.this.connection != null && UsbSmartCardReader.this.connection.getFileDescriptor() != -1) {
                    interruptMsg = new UsbRequest();
                    // Queues one ten-byte read on the interrupt endpoint, then blocks in
                    // requestWait until a queued request completes.
                    if (connection != null && interruptEndpoint != null && interruptMsg.initialize(connection, interruptEndpoint)) {
                        final long t0 = System.currentTimeMillis();
                        buffer = ByteBuffer.allocate(0xa).array();
                        if (interruptMsg.queue(ByteBuffer.wrap(buffer), 10)) {
                            if (connection != null) {
                                final UsbRequest request = connection.requestWait();
                                // A completion within 50 ms of queuing is ignored for this round.
                                if (System.currentTimeMillis() >= t0 + 50) {
                                    UsbEndpoint endpoint = request.getEndpoint();
                                    // 0x50: slot change notification, byte 1 tells card inserted (3) or removed (2)
                                    if (endpoint != null && endpoint.getType() == 3 && (int) buffer[0] == 80) {
                                        // Only changes are acted on: an insertion while no card is
                                        // recorded, or a removal while one is; repeats of the
                                        // known state are skipped.
                                        if (buffer[1] == (byte) 3 && !cardPresent) {
                                            synchronized (UsbSmartCardReader.this.stateLock) {
                                                UsbSmartCardReader.this.cardPresent = true;
                                            }

                                            // The power-up exchange is re-run on the polling
                                            // thread; any error it throws is caught here, so
                                            // listeners are still notified.
                                            try {
                                                UsbSmartCardReader.this.initializeCard();
                                            } catch (GMMException e) {
                                                new StringBuilder("card detection thread error ").append(e.toString());
                                            }
                                            // Listeners get (previous state, new state), with 2
                                            // meaning present and 1 absent; cardState is updated
                                            // only after all callbacks, so each sees the old value
                                            // first.
                                            for (final Card2.StatusListener l : UsbSmartCardReader.this.listeners) {
                                                l.onProgress(UsbSmartCardReader.this.cardState, 2);
                                            }
                                            UsbSmartCardReader.this.cardState = 2;
                                        } else if (buffer[1] == (byte) 2 && cardPresent) {
                                            synchronized (UsbSmartCardReader.this.stateLock) {
                                                UsbSmartCardReader.this.cardPresent = false;
                                            }
                                            for (final Card2.StatusListener l2 : UsbSmartCardReader.this.listeners) {
                                                l2.onProgress(UsbSmartCardReader.this.cardState, 1);
                                            }
                                            UsbSmartCardReader.this.cardState = 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        if (engagePolling) {
            if (!this.scheduler.isShutdown()) {
                // The first round starts 5 seconds after scheduling.
                this.pollFuture = this.scheduler.scheduleAtFixedRate(task, 5, this.pollIntervalSeconds, TimeUnit.SECONDS);
            }
        } else {
            // Only the scheduled poll is cancelled. The executor stays available, so calling
            // setPolling(true) after a disconnect or deactivate schedules the task again.
            if (this.pollFuture != null) {
                this.pollFuture.cancel(false);
                this.pollFuture = null;
            }
        }
    }

    @Override
    public final void writeFile(final String key, final byte[] data) throws GMMException, IllegalArgumentException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Invalid length or value of property parameter");
        }

        switch (key) {
            case "READER_CHECK_SE_INTERVAL":
                if (data == null || data.length <= 0) {
                    throw new IllegalArgumentException("Invalid value length of READER_CHECK_SE_INTERVAL");
                }
                // Only the first byte is used, so the interval ranges from 1 to 127 seconds. Zero
                // and negative values are rejected.
                if (data[0] <= 0) {
                    throw new IllegalArgumentException("Invalid value for READER_CHECK_SE_INTERVAL. Negative value or 0 interval is not valid");
                }
                // The new interval takes effect only when polling is next scheduled; a running
                // schedule keeps its old period.
                this.pollIntervalSeconds = data[0];
                break;
            case "READER_EXCHANGE_DATA_TIMEOUT":
                if (data == null || data.length != 4) {
                    throw new IllegalArgumentException("Invalid value length of READER_EXCHANGE_DATA_TIMEOUT");
                }
                // Converted by ByteUtils.bytesToInt and widened to long; only a positive result is
                // stored in the inherited timeout field, which getTimeout feeds to the transfers
                // as milliseconds.
                final long values = ByteUtils.bytesToInt(data);
                if (values <= 0) {
                    throw new IllegalArgumentException("Invalid value for Reader_EXCHANGE_DATA_TIMEOUT. Negative value or 0 timeout is not valid");
                }
                this.timeout = values;
                break;
            default:
                throw new GMMException(6, "Unsupported property set/get for the reader");
        }
    }

    @Override
    public final byte[] readFile(String key) throws GMMException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Invalid length or value of property parameter");
        }
        byte[] mess = null;
        switch (key) {
            case "READER_EXCHANGE_DATA_TIMEOUT":
                mess = new byte[4];
                ByteUtils.intToBytes((int) this.getTimeout(), mess);
                break;
            case "READER_FRIENDLY_NAME":
                mess = this.friendlyName.getBytes();
                break;
            case "READER_IDENTIFIER":
                // The stored identifier array itself is returned, not a copy.
                mess = this.identifier;
                break;
            case "READER_CHECK_SE_INTERVAL":
                mess = new byte[]{(byte) this.pollIntervalSeconds};
                break;
            case "READER_PIN_PAD_SUPPORTED":
                if (!this.isOpen()) {
                    throw new GMMException(3, "Reader not open yet");
                }
                mess = new byte[]{(byte) (!this.pinPadSupported ? 0 : 1)};
                break;
            default:
                throw new GMMException(6, "Unsupported property set/get for the reader");
        }

        return mess;
    }

}
