package com.welrotec.idgo800.internal.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.ByteUtils;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReader;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.io.IOException;

import org.spongycastle.util.encoders.Hex;

/**
 * NFC Android implementation for reader.
 * 
 */
final class NfcReader extends AbstractReader {

    private final Object stateLock = new Object();

    private final Tag tag;

    private IsoDep isoDep = null;

    private byte[] historicalBytes = null;

    /**
     * Initializes a new instance of the NfcReader class.
     * 
     * @param reader the originating reader provider.
     * @param tag the platform tag association.
     */
    NfcReader(final AbstractReaderProvider reader, final Tag tag) {
        super(reader);

        boolean isIsoDep = false;

        if (tag != null) {
        	
        	final String[] techList = tag.getTechList();
        	int length = techList.length;
        	
    		for (int i = 0; i < length; i++) {
    		
				final String tech = techList[i];
				
				if (tech != null) {
					if (tech.equals(android.nfc.tech.IsoDep.class.getName())) {
						isIsoDep = true;
					} else if (tech.equals(android.nfc.tech.NfcA.class.getName())){
						isIsoDep = true;
					}
					
				}
			}
        }
        
        if (!isIsoDep) {
            throw new IllegalArgumentException("Unsupported format");
        }

        // Pass a reference to the platform tag association.
        this.tag = tag;
        this.identifier = HexUtils.toHex(tag.getId()).getBytes();
        this.friendlyName = "NFC-IsoDep-" + new String(identifier);
    }

    @Override
    public final void activate() throws GMMException {
        synchronized (this.stateLock) {

            // If already opened just return
            if (this.isOpen())
                return;

            // Acquire access to the NFC IsoDep interface.
            this.isoDep = IsoDep.get(tag);
            if (this.isoDep == null) {
                throw new GMMException("Failed to acquire IsoDep.");
            }

            // Pass any existing timeout parameter to the Android implementation.
            this.isoDep.setTimeout((int) this.getTimeout());
        }
    }
    
    @Override
    protected final boolean isOpen() {
        return this.isoDep != null;
    }
    
    @Override
    public final void connect() throws GMMException {
    	
        // We must be open.
        if (!isOpen())
            throw new GMMException(3, "Reader not open yet");

        // Ensure the timeout parameter is actually set.
        this.isoDep.setTimeout((int) this.getTimeout());
        
        // Establish the connection
        try {
    	    synchronized (this.stateLock) {
                // if we are already connected just return
                if (this.isConnected())
                    return;

                this.isoDep.connect();

                // Fetch the historical bytes...we use as ATR.
                this.historicalBytes = isoDep.getHistoricalBytes();
    	    }
        } catch (final IOException exception) {
            // Treat this exception as non-fatal.
            exception.toString();
        }

        if (DeviceUtils.isIcsMr1()) {
            new StringBuilder("current operation timeout ").append(isoDep.getTimeout());
        }

        // we must consider to have failed if the underlying IsoDep API is not connected
        if (!isoDep.isConnected()) {
            throw new GMMException("IsoDep tag should be connected but it is not.");
        }
    }

    @Override
    public final void setResponse(byte[] aid) throws GMMException {
    	
        if (aid == null || aid.length == 0)
            throw new IllegalArgumentException("aid should not be null or empty");

        // We must be open.
        if (!isOpen())
            throw new GMMException(3, "Reader not open yet");

        // if not already connected we connect
        if (!isConnected())
            this.connect();

        // Ensure the timeout parameter is actually set.
        this.isoDep.setTimeout((int) this.getTimeout());

        // Build the SELECT APDU.
        this.response = new Apdu(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00});
        this.response.setData(aid);
        this.response.setExpectedLength(0);

        // Transmit the SELECT APDU to the smart card.
        byte[] recvBuffer = this.transmit(this.response.toBytes());
        this.response.setResponse(recvBuffer);

        // Fetch more response bytes if necessary.
        this.fetchFullResponse();
    }

    @Override
    public final void disconnect() throws GMMException {
        try {
            synchronized (this.stateLock) {
                // Discard the historical bytes stored since we are disconnecting from the target.
                // getAtr returns the historical bytes as a replacement of the ATR.
                this.historicalBytes = null;

                if (this.isoDep != null) {
                    this.isoDep.close();
                }
            }
        } catch (final IOException exception) {
            new StringBuilder("error while trying to disconnect to NFC tag: ").append(exception.toString());
        }
    }

    @Override
    public final void deactivate() throws GMMException {

        // If not already opened just return
        if (!this.isOpen())
            return;

        // If already connected, make sure to properly disconnect the tag
        if (this.isConnected())
            this.disconnect();

        // Just reset members.
        synchronized (this.stateLock) {
            this.isoDep = null;
        }

    }

	@Override
    public final byte[] getAtr() {
        return this.historicalBytes;
    }

    @Override
    public final boolean isConnected() {
        final IsoDep isoDep = this.isoDep;
        return isoDep != null && isoDep.isConnected();
    }

    @Override
    public final byte[] transmit(byte[] b) throws GMMException {

        return this.transmit(b, true);

    }

	@Override
    public final byte[] transmitSecure(byte[] b) throws GMMException {

        return this.transmit(b, false);

    }

	@Override
	protected final byte[] wrapCommand(byte[] b) throws GMMException {
		
		final Apdu apdu = new Apdu(b);
        byte[] wraped = apdu.toBytes();
        
        // Data field present but no Le byte?
        if (wraped.length >= 5) {
        	
			if (wraped.length == 5 + (wraped[4] & 0x000000FF)) {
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
    protected final byte[] sendRaw(byte[] b) throws GMMException {
		
        if (!isConnected())
            throw new GMMException("NFC device not connected");

        try {
            final long now = System.currentTimeMillis();
            new StringBuilder("").append(HexUtils.toHex(b));

            // Apply the current timeout; writeFile may have changed it.
            isoDep.setTimeout((int)this.getTimeout());

            new StringBuilder("timeout for operation: ").append(isoDep.getTimeout()).append("");

            final byte[] d = this.isoDep.transceive(b);
            new StringBuilder("").append(HexUtils.toHex(d)).append(" (")
                    .append(System.currentTimeMillis() - now).append("");
            return d;
        } catch (final IOException exception) {
            throw new GMMException("error while transceiving data using NFC device", exception);
        }
    }

    @Override
    public final String toString() {
        return "NfcReader[" + "name=" + this.friendlyName + Hex.toHexString(this.identifier) + ",timeout=" + this.getTimeout() + "]";
    }

	@Override
	public final void writeFile(String property, byte[] value) throws GMMException, IllegalArgumentException {
		
		if (property == null || property.length() == 0)
			throw new IllegalArgumentException("Invalid length or value of property parameter");
		
		if ("READER_EXCHANGE_DATA_TIMEOUT".equals(property)) {
			
			/**
			 * We allow to modify the value of the timeout for exchanging data.
			 */
			
			if (value == null || value.length > 4) {
				throw new IllegalArgumentException("Invalid value length of READER_EXCHANGE_DATA_TIMEOUT");
			}

			int intValue = 0;

			try {
				intValue = ByteUtils.bytesToInt(value);

			} catch (final ArrayIndexOutOfBoundsException exception) {
				throw new IllegalArgumentException("Invalid value for Reader_EXCHANGE_DATA_TIMEOUT");
			} catch (final ArithmeticException exception) {
				throw new IllegalArgumentException("Invalid value for Reader_EXCHANGE_DATA_TIMEOUT");
			}

			// Negative or 0 values are rejected
			if (intValue <= 0) {
				throw new IllegalArgumentException(
						"Invalid value for Reader_EXCHANGE_DATA_TIMEOUT. Negative value or 0 timeout is not valid");
			}
			
			// Then update the internal timeout value
			this.timeout = intValue;
			
			if (!this.isOpen()) {
				this.activate();
			}
			final IsoDep isoDep = this.isoDep;
			if (isoDep == null) {
			    throw new GMMException("Failed to acquire IsoDep.");
			}

			isoDep.setTimeout((int) this.getTimeout());

			new StringBuilder("timeout for operation: ").append(this.isoDep.getTimeout()).append("");
		} else {
			throw new GMMException(6, "Unsupported property set/get for the reader");
		}
	}
	
	@Override
	public final byte[] readFile(String property) throws GMMException {
		
		if (property == null || property.length() == 0)
			throw new IllegalArgumentException("Invalid length or value of property parameter");
		
		if ("READER_EXCHANGE_DATA_TIMEOUT".equals(property)) {
			
			/**
			 * We allow to read the value of the timeout for exchanging data.
			 */
			
			if (!this.isOpen()) {
				this.activate();
			}
			
			final byte[] data = new byte[4];
			ByteUtils.intToBytes(isoDep.getTimeout(), data);
			
			return data;

		} else if ("READER_FRIENDLY_NAME".equals(property)) {
			
	        return this.friendlyName.getBytes();
	        
		} else if ("READER_IDENTIFIER".equals(property)) {
			
	        return this.identifier;
	        
		} else {
			throw new GMMException(6, "Unsupported property set/get for the reader");
		}
	}

}
