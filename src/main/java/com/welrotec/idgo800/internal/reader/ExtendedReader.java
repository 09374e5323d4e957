/*
 * Decorates a Card2 reader. Most calls delegate to the wrapped reader, while activate, deactivate,
 * connect, setResponse and disconnect also update ReaderManager status and send reader and card
 * events through CardSession and the EventDispatcher. Exchanges are timed in logs. Exchanges with
 * a per-call timeout raise the reader's exchange-data timeout, and for NFC the IsoDep timeout of
 * the tag found at activation, for that call, then set both to 5 s. sendCommand routes commands by
 * provider type to USB encryption or to BleReader framing.
 */
package com.welrotec.idgo800.internal.reader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.CryptoCard;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.IDGoLogger.LogChannel;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;

public class ExtendedReader implements Card2 {

    private LogChannel LOG = IDGoLogger.createLevel(0, "ReaderExt");

    /**
     * Original reader
     */
    public Card2  reader = null;

    // NFC标签，在activate时获取
    private Tag tag;

    // 详细状态信息
    private CardSession sessionState;
    /**
     * True when the reader type code is 1; together with a non-null tag it enables IsoDep timeout
     * changes.
     */
    private boolean     isNfc = false;

    /**
     * Default constructor for class members internal access.
     */
    public ExtendedReader() {
        this.reader = null;
        this.isNfc = false;
    }

    /**
     * Constructor for extended reader objects.
     */
    public ExtendedReader(Card2 reader) throws GMMException {
        // Must be set before getReaderType and getReaderIdentifier, since both read through the
        // wrapped reader.
        this.reader = reader;

        int type = this.getReaderType();
        this.isNfc = (type == 1);
        // OMAPI (6) events carry the type the reader list uses, 4.
        this.sessionState = new CardSession(type == 6 ? 4 : type, this.getReaderIdentifier());
    }

    public static ExtendedReader wrap(Card2 reader) throws GMMException {
        return new ExtendedReader(reader);
    }

    public final byte[] getReaderIdentifier() throws GMMException {
        return reader.readFile("READER_IDENTIFIER");
    }

    @Override
    public void activate() throws GMMException {
        reader.activate();

        LOG.d("Opened %s", this.reader);
        // The ReaderManager status uses this code from GmmUtils, while the event below uses the
        // code stored in the session.
        int type = GmmUtils.getReaderTypeCode(reader);
        CardSession.dispatcher().onReaderEvent(this.sessionState.readerId, this.sessionState.atr, EventsListener.ReaderEvent.ReaderConnected);

        final ReaderManager mgr = ReaderManager.getInstance();
        // Identifier bytes are read as text up to the first NUL to form the ReaderManager key.
        final String rid = HexUtils.toStringUntilNul(getReaderIdentifier());
        mgr.setReaderStatus(rid, type, ReaderManager.ReaderStatus.CONNECTED);

        // NFC readers: keep the tag to adjust IsoDep timeouts
        if (type == 1) {
            // The tag is looked up by the same key; it may be null, which transmitInternal checks.
            tag = mgr.findTag(rid);
            LOG.d("NFC tag: " + tag);
        }
    }

    @Override
    public void deactivate() throws GMMException {

        // If this reader is the globally selected device, the global identifier and device are
        // cleared before closing.
        if (GmmUtils.matchesReaderIdentifier(this)) {
            GmmUtils.setReaderIdentifier((byte[]) null);
            GmmUtils.setDevice((ExtendedReader) null);
        }

        reader.deactivate();

        LOG.d("Closed %s", this.reader);
        int type = GmmUtils.getReaderTypeCode(reader);
        ReaderManager.getInstance().setReaderStatus(HexUtils.toStringUntilNul(getReaderIdentifier()), type, ReaderManager.ReaderStatus.DETACHED);

        // Card disconnected is sent only after a connect, and reader disconnected is always the
        // last event sent here.
        if (this.sessionState.connected) {
            this.sessionState.markDisconnected();
        }
        CardSession.dispatcher().onReaderEvent(this.sessionState.readerId, this.sessionState.atr, EventsListener.ReaderEvent.ReaderDisconnected);
    }

    @Override
    public void connect() throws GMMException {
        // No event is sent when the reader is already connected.
        if (this.reader.isConnected()) {
            return;
        }

        this.reader.connect();

        LOG.d("Connected to: %s", this.reader);
        this.sessionState.markConnected();
    }

    @Override
    public void setResponse(byte[] key) throws GMMException {
        // Same guard and event as connect, but the link is set up through setResponse with the
        // given key.
        if (this.reader.isConnected()) {
            return;
        }

        this.reader.setResponse(key);

        LOG.d("Connected to: %s", this.reader);
        this.sessionState.markConnected();
    }

    @Override
    public void disconnect() throws GMMException {
        this.reader.disconnect();

        LOG.d("Disconnected: %s", this.reader);
        // Sends card disconnected unconditionally, unlike deactivate, which checks the flag.
        this.sessionState.markDisconnected();
    }

    @Override
    public byte[] transmit(byte[] command) throws GMMException {
        // The duration is logged in finally, so failed exchanges are timed too.
        long startMs = CardUtils.currentMillis();
        try {
            return this.reader.transmit(command);
        } finally {
            LOG.d("Time for exchangeData: %s", CardUtils.currentMillis() - startMs);
        }
    }

    @Override
    public byte[] transmitSecure(byte[] command) throws GMMException {
        long startMs = CardUtils.currentMillis();
        try {
            return this.reader.transmitSecure(command);
        } finally {
            LOG.d("Time for exchangeRawData: %s", CardUtils.currentMillis() - startMs);
        }
    }

    @Override
    public byte[] getAtr() {
        return this.reader.getAtr();
    }

    @Override
    public byte[] readFile(String fileIdentifier) throws GMMException {
        return this.reader.readFile(fileIdentifier);
    }

    @Override
    public ReaderProvider getReaderProvider() {
        return this.reader.getReaderProvider();
    }

    @Override
    public boolean isConnected() {
        return this.reader.isConnected();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.reader.setStatusListener(listener);
    }

    @Override
    public void writeFile(String fileIdentifier, byte[] value) throws GMMException {
        this.reader.writeFile(fileIdentifier, value);
    }

    public byte[] transmit(byte[] arg0, final int timeout) throws GMMException {
        // Logs milliseconds; the timeout argument is in seconds.
        LOG.d("Transmit with timeout: %s", timeout * 1000);
        return transmitInternal(arg0, timeout, false);
    }

    public byte[] transmitRaw(byte[] apdu) throws GMMException {
        // Without a timeout, a raw exchange is this class's secure exchange.
        return transmitSecure(apdu);
    }

    public byte[] transmitRaw(byte[] arg0, final int timeout) throws GMMException {
        LOG.d("Transmit raw APDU with timeout: %s", timeout * 1000);
        return transmitInternal(arg0, timeout, true);
    }

    private byte[] transmitInternal(byte[] arg0, final int timeout, final boolean isRaw) throws GMMException {
        // High timeout for data exchange
        try {
            // Seconds become ms, e.g. timeout 20 writes 20000; failures to set either timeout are
            // swallowed so the exchange still runs with the old value.
            reader.writeFile("READER_EXCHANGE_DATA_TIMEOUT", ByteUtils.encodeTimeout(timeout * 1000));
            if (isNfc && tag != null) {
                IsoDep.get(tag).setTimeout(timeout * 1000);
            }
        } catch (Exception e) {
            // Ignore
        }

        byte[] apduResp = null;
        long startMs = CardUtils.currentMillis();
        try {
            // Raw maps to transmitSecure on the wrapped reader, otherwise transmit.
            apduResp = (isRaw ? reader.transmitSecure(arg0) : reader.transmit(arg0));
        } finally {
            LOG.d("Time for exchange" + (isRaw ? "Raw" : "") + "Data: %s", CardUtils.currentMillis() - startMs);
        }

        // Reached only when the exchange returns normally; it sets both timeouts to 5000 ms, not
        // to whatever value they had before the call.
        try {
            // Reset the exchange timeout to 5s
            reader.writeFile("READER_EXCHANGE_DATA_TIMEOUT", ByteUtils.encodeTimeout(5000));
            if (isNfc && tag != null) {
                IsoDep.get(tag).setTimeout(5000);
            }
        } catch (Exception e) {
            // Ignore
        }

        return apduResp;
    }

    public byte[] sendCommand(byte[] arg0, int timeout) throws GMMException {
        LOG.i("CMD - IN: %s", HexUtils.toHex(arg0));

        byte[] apduResp = null;
        // The provider type key picks the path: a USB reader must implement CryptoCard and the
        // command goes to encrypt; a BLE reader must be a BleReader, which frames it; any other
        // type leaves the response null.
        if (reader.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.USB.name())) {
            apduResp = ((CryptoCard) reader).encrypt(arg0);
        } else if (reader.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.BLE.name())) {
            apduResp = ((BleReader) reader).sendCommand(arg0, timeout);
        }

        LOG.i("CMD - OUT: %s", HexUtils.toHex(apduResp));
        return apduResp;
    }

    public final int getReaderType() {
        // Maps the provider descriptor's type key string to the int code used in events and in
        // ReaderManager.
        return GmmUtils.getTypeCode(getReaderProvider().getDescriptor().typeKey);
    }
}
