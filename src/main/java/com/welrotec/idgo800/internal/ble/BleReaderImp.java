/*
 * Adapts one reader reached through a Bccid instance to the reader and logical-channel
 * abstraction. activate runs device setup and sets the opened flag. connect requires that flag,
 * powers slot 0, keeps the ATR, and pushes the idle timeout to the device. APDUs go through the
 * inherited transmit logic, which relies on wrapCommand and sendRaw. open and selectApplet run the
 * two secure-pairing steps. readFile and writeFile map property names either to Bccid device
 * parameters or to values held by the descriptor.
 */
package com.welrotec.idgo800.internal.ble;

import com.welrotec.bccid.Bccid;
import com.welrotec.bccid.BccidClass;
import com.welrotec.bccid.BccidDeviceDescriptor;
import com.welrotec.bccid.BccidDisconnectRequestMode;
import com.welrotec.bccid.BccidMode;
import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.BccidSlot;
import com.welrotec.bccid.BccidStatus;
import com.welrotec.bccid.exception.BccidException;
import com.welrotec.gmm.core.Apdu;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.LogicalChannel;
import com.welrotec.gmm.core.utils.ByteUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReader;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

/**
 * Most state changes synchronize on the inherited lock. The pairing-mode and mark methods
 * synchronize on the instance itself instead.
 */
final class BleReaderImp extends AbstractReader implements LogicalChannel {
	final private Bccid bccid;
	BccidDeviceDescriptor descriptor;
	final Object descriptorLock = new Object();

	/**
	 * Set by activate or markOpened and cleared by deactivate or markClosed. connect and
	 * setResponse refuse to run without it, and readFile uses it to choose between live device
	 * values and the descriptor's snapshot.
	 */
	boolean opened = false;

	/**
	 * Null until a connect succeeds; cleared again only after a successful slot disconnect.
	 */
	private byte[] atr = null;

	/**
	 * Holds 1 or 2; the pairing-mode methods report each change to listeners.
	 */
	private int readerState = 1;

	// Idle timeout used in case of no activity on this reader
	// Set to default of 3 minutes
	private long idleTimeout = 3*60*1000;

	boolean initialized = false;

	/**
	 * Null arguments are rejected before any Bccid call. The friendly name is read from the device
	 * first and falls back to the descriptor's name when that read throws BccidException.
	 */
	BleReaderImp(AbstractReaderProvider provider, Bccid bccid, BccidDeviceDescriptor descriptor) {
		super(provider);

		if (bccid == null || descriptor == null) {
			throw new NullPointerException();
		}
		this.bccid = bccid;
		this.descriptor = descriptor;
		try {
			friendlyName = new String(bccid.deviceParameterGet(new String(descriptor.getIdentifier()), BccidParameters.FRIENDLY_NAME));
		} catch (BccidException e) {
			friendlyName = descriptor.getFriendlyName();
		}
		identifier = descriptor.getIdentifier().getBytes();
	}

	@Override
	public byte[] getAtr() {
		return atr;
	}

	@Override
	public boolean isConnected() {
		// Only CARD_PRESENT_AND_ACTIVE counts as connected. Every other status, and any
		// BccidException, yields false, so callers can test without handling errors.
		boolean retVal = false;
		try {
			BccidStatus status = bccid.slotStatus(descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0);
			switch (status) {
			case CARD_PRESENT_AND_ACTIVE:
				retVal = true;
				break;
			default:
				break;
			}
		} catch (BccidException e) {
		}

		return retVal;
	}

	@Override
	public void activate() throws GMMException {
		synchronized (lock) {
			// Repeated calls return early, so deviceSetup runs at most once while opened stays
			// true.
			if (opened == true) {
				return;
			}
			// opened becomes true only if deviceSetup returns normally. On BccidException the
			// method returns without throwing and opened stays false, so a later connect fails
			// with code 3.
			try {
				bccid.deviceSetup(descriptor.getIdentifier());
				opened = true;
			} catch (BccidException e) {
				new StringBuilder().append("failed to device setup: ")
				.append(e.getErrorCode().getCode())
				.append(", description:").append(e.getErrorCode().getDescription());
			}
			return;
		}
	}

	@Override
	protected boolean isOpen() {
		return opened;
	}

	@Override
	public void connect() throws GMMException {
		synchronized (lock) {
			// sanity check, prevent from application misbehaved
			if (opened == false) {
				throw new GMMException(3, "Reader not open yet");
			}

			// An already active slot is kept as is, together with the ATR from the earlier
			// connect.
			if (isConnected()) {
				return;
			}

			// set up a decent connection config initially...
			try {
				// The connection parameter is written only when the device reports none (null or
				// empty); an existing value is left alone. Failures here do not stop the connect.
				byte[] efConnection = bccid.deviceParameterGet(descriptor.getIdentifier(), BccidParameters.CONNECTION);
				if (efConnection == null || efConnection.length == 0) {
					byte[] desiredConnection = {16, 0, 16, 0, 0, 0, 50, 0};
					bccid.deviceParameterSet(descriptor.getIdentifier(), BccidParameters.CONNECTION, desiredConnection);
				}
			} catch (BccidException e) {
				new StringBuilder().append("failed to set up parameter for device ").append(descriptor.getIdentifier());
			}

			try {
				// Uses ISO mode with automatic class on slot 0. Failure becomes code 4001 and
				// carries the device identifier.
				atr = bccid.slotConnect(descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0, BccidMode.BCCID_MODE_ISO,
						BccidClass.BCCID_CLASS_AUTO);
				new StringBuilder().append("[BLE] ATR: ").append(HexUtils.toHex(atr));
			} catch (BccidException e) {
				throw new GMMException(4001, "Error while trying to establish connection to reader " + descriptor.getIdentifier() + ", " + e.toString());
			}

			try {
				byte[] efTimeout = bccid.deviceParameterGet(descriptor.getIdentifier(), BccidParameters.TIMEOUT);
				if (efTimeout != null && efTimeout.length > 0) {
					new StringBuilder().append("current setting for reader idle timeout ")
					.append(efTimeout[0]).append(" minutes");

					// set reader timeout using application set timeout
					int timeoutInMinute = (int) (getSecondaryTimeout() / (60 * 1000));
					if (efTimeout[0] != timeoutInMinute) {
						if (timeoutInMinute <= 256 && timeoutInMinute > 0) {
							bccid.deviceParameterSet(descriptor.getIdentifier(), BccidParameters.TIMEOUT, new byte[] { (byte) timeoutInMinute });
						} else {
							throw new IllegalArgumentException("invalid idle timeout");
						}
					}
				}
			} catch (BccidException e) {
			}
		}
	}

	@Override
	public long getSecondaryTimeout() {
		// fall back to the default when the idle timeout is negative
		if (idleTimeout < 0) {
			idleTimeout = 3*60*1000;
		}
		return idleTimeout;
	}

	@Override
	public void setResponse(byte[] aid) throws GMMException {
		if (aid == null || aid.length == 0) {
			throw new IllegalArgumentException("aid should not be null or empty");
		}

		// sanity check, prevent from application misbehaved
		if (opened == false) {
			throw new GMMException(3, "Reader not open yet");
		}

        // Connects on demand, so a caller only has to activate first.
        if (!isConnected()) {
            connect();
        }
        // Builds an ISO 7816 SELECT by name (CLA 00, INS A4, P1 04, P2 00) with the AID as data
        // and Le 0. The reply is stored in the inherited response object, and fetchFullResponse
        // then handles any remaining data.
        response = new Apdu(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 });
        response.setData(aid);
        response.setExpectedLength(0);

        final byte[] responseApduResult = transmit(response.toBytes());

        response.setResponse(responseApduResult);

        fetchFullResponse();
    }

	@Override
	public void disconnect() throws GMMException {
		// Checked before taking the lock. When nothing is connected, the method returns and leaves
		// atr untouched.
		if (!isConnected()) {
			return;
		}

		synchronized (lock) {
			try {
				bccid.slotDisconnect(descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0);
			} catch (BccidException e) {
				new StringBuilder().append("Failure in disconnect api! BCCIDException Code:").append(e.getErrorCode().getCode())
						.append(" Description: ").append(e.getErrorCode().getDescription());
				throw new GMMException(4002, e);
			}

			// Reached only after slotDisconnect succeeds; on failure code 4002 is thrown and atr
			// keeps its value.
			atr = null;
		}
	}

	/**
	 * align with disconnect() and activate() in this class
	 */
	@Override
	public void deactivate() throws GMMException {
		synchronized (lock) {
			try {
				// if opened is true then device setup already called
				if (opened) {
					if (isConnected()) {
						// disconnect takes the same lock again, which Java monitors allow. Its
						// GMMException is not caught here, so it propagates and opened stays true.
						disconnect();
					}
					BccidDisconnectRequestMode mode = BccidDisconnectRequestMode.BCCID_DISCONNECT_REQUEST_MODE_STAY_CONNECTABLE;

					bccid.deviceTeardown(descriptor.getIdentifier(), mode);
				}
			} catch (BccidException e) {
				if (e.getErrorCode() != null) {
					e.getErrorCode().getDescription();
				}
			}

			// Cleared even when teardown threw BccidException.
			opened = false;
		}
	}

	@Override
	public byte[] transmit(final byte[] msg) throws GMMException {
		// transmit and transmitSecure both delegate to the inherited two-argument transmit and
		// differ only in the boolean passed.
		return transmit(msg, true);
	}

	@Override
	public byte[] transmitSecure(final byte[] msg) throws GMMException {
		return transmit(msg, false);
	}

	@Override
	protected byte[] wrapCommand(final byte[] command) throws GMMException {
		final Apdu apduCommand = new Apdu(command);

		byte[] commandBytes;
		byte lc;
		// a command that carries data but no Le gets Le = 0x00
		commandBytes = apduCommand.toBytes();
		if (commandBytes.length >= 5) {
            lc = commandBytes[4];
            // Masking reads Lc as unsigned, so 0x80 to 0xFF count as 128 to 255 rather than
            // negative.
            if (commandBytes.length == (5 + (lc & 0xff))) {
                apduCommand.setExpectedLength(0);
                commandBytes = apduCommand.toBytes();
            }
        }


		// a header-only command gets Le = 0x00 as well
		if (commandBytes.length == 4) {
			apduCommand.setExpectedLength(0);
			commandBytes = apduCommand.toBytes();
		}

		return commandBytes;
	}

	@Override
	protected byte[] sendRaw(final byte[] apdu) throws GMMException {
		try {
			new StringBuilder().append("[BLE] APDU - IN: ").append(HexUtils.toHex(apdu));
			// Everything goes to slot 0; a BccidException becomes code 4003.
			byte[] result = bccid.slotTransmit(descriptor.getIdentifier(), BccidSlot.BCCID_SLOT_0, apdu);
			new StringBuilder().append("[BLE] APDU - OUT: ").append(HexUtils.toHex(result));
			return result;
		} catch (BccidException e) {
			new StringBuilder().append("Failure in transcieve api! BCCIDException Code:").append(e.getErrorCode().getCode())
					.append(" Description: ").append(e.getErrorCode().getDescription());
			throw new GMMException(4003, e);
		}
	}

	@Override
	public void open() throws GMMException {
		synchronized (lock) {
			try {
				// First pairing step. The 4007 GMMException is not a BccidException, so the catch
				// below does not handle it and it reaches the caller.
				if (!descriptor.isPairingEnabled()) {
					throw new GMMException(4007, "Please enable the pairing mode in the reader");
				}

				bccid.deviceSecurePairingInitialize(descriptor.getIdentifier());
			} catch (BccidException e) {
				// A BccidException without an error code ends the call silently; otherwise it
				// becomes code 4006 with the description.
				if (e.getErrorCode() == null) {
					return;
				}
				new StringBuilder().append("securePairingInitialize:").append(e.getErrorCode().getDescription());
				throw new GMMException(4006, "securePairingInitialize:" + e.getErrorCode().getDescription());
			}
		}
	}

	@Override
	public void selectApplet(byte[] secureCode) throws GMMException {
		// Checked before the lock, so an invalid code never reaches the device.
		if (secureCode == null || secureCode.length == 0) {
			throw new IllegalArgumentException("[BLE] secureCode cannot be null");
		}

		synchronized (lock) {
			try {
				if (!descriptor.isPairingEnabled()) {
					throw new GMMException(4007, "Please enable the pairing mode in the reader.");
				}

				bccid.deviceSecurePairingFinalize(descriptor.getIdentifier(), secureCode);
			} catch (BccidException e) {
				// A failed finalize tears the device down and clears opened before reporting code
				// 4005, or before returning silently when the error code is null.
				deactivate();
				if (e.getErrorCode() == null) {
					return;
				}
				new StringBuilder().append("securePairingFinalize:").append(e.getErrorCode().getDescription());
				throw new GMMException(4005, "securePairingFinalize:" + e.getErrorCode().getDescription());
			}
		}
	}

	@Override
	public byte[] readFile(String property) throws GMMException {

		if ((null == property) || (property.length() == 0)) {
			throw new IllegalArgumentException("Invalid length or value of property parameter");
		}

		byte[] retVal = null;
		try {
			// Each case either fills retVal directly or picks a parameter; a chosen parameter is
			// read from the device after the switch.
			BccidParameters parameter = null;
			switch (property) {
			case "READER_IDENTIFIER":
				retVal = identifier;
				break;
			case "BLE_CONNECTION":
				parameter = BccidParameters.CONNECTION;
				break;
			case "READER_FRIENDLY_NAME":
				// The live device value is used once opened; before that, the descriptor's copy is
				// returned.
				if (opened) {
					parameter = BccidParameters.FRIENDLY_NAME;
				} else {
					retVal = descriptor.getFriendlyName().getBytes();
				}
				break;
			case "BLE_WHITE_LIST":
				parameter = BccidParameters.WHITE_LIST;
				break;
			case "BLE_SECURE_PAIRING_STATE":
				if (opened) {
					parameter = BccidParameters.SECURE_PAIRING_STATE;
				} else {
					retVal = new byte[] { (byte) (descriptor.isSecurelyPaired()?1:0) };
				}
				break;
			case "READER_CHARACTERISTICS":
				parameter = BccidParameters.CHARACTERISTICS;
				break;
			case "READER_BATTERY_LEVEL":
				parameter = BccidParameters.BATTERY_LEVEL;
				break;
			case "BLE_SERIAL_NUMBER":
				parameter = BccidParameters.SERIAL_NUMBER;
				break;
			case "BLE_INFORMATION_MODEL":
				parameter = BccidParameters.INFORMATION_MODEL;
				break;
			case "READER_HARDWARE_REVISION":
				parameter = BccidParameters.HARDWARE_REVISION;
				break;
			case "READER_SOFTWARE_REVISION":
				parameter = BccidParameters.SOFTWARE_REVISION;
				break;
			case "READER_FIRMWARE_REVISION":
				parameter = BccidParameters.FIRMWARE_REVISION;
				break;
			case "READER_MANUFACTURER":
				parameter = BccidParameters.MANUFACTURER;
				break;
			case "READER_PIN_PAD_SUPPORTED":
				// Returns 1 when the lowercased device name contains a fixed substring, otherwise
				// 0.
				retVal = new byte[] { (byte) (descriptor.getDeviceName().toLowerCase().contains("ezio")?1:0) };
				break;
			case "BLE_IDLE_TIMEOUT": {
				// Returned as 4 bytes of milliseconds, for example 180000 by default; the byte
				// order is whatever ByteUtils.intToBytes writes.
				int timeoutInMS = (int) getSecondaryTimeout();
				byte[] buffer = new byte[4];
				ByteUtils.intToBytes(timeoutInMS, buffer);
				retVal = buffer;
			}
			break;
			case "BLE_PAIRING_ENABLED_STATE":
				retVal = new byte[] { (byte) (descriptor.isPairingEnabled()?1:0) };
				break;

				case "BLE_CLIENT_IDENTIFIER":
					retVal = bccid.getLibraryClientIdentifier();
					break;
				case "BLE_RSSI_IDENTIFIER":
					// while the reader is not opened, the RSSI is taken from the descriptor
					if (!opened) {
						int rssi = descriptor.getRssi();
						byte[] rssiBuffer = new byte[4];
						ByteUtils.intToBytes(rssi, rssiBuffer);
						retVal = rssiBuffer;
					} else {
						parameter = BccidParameters.RSSI;
					}
					break;
				case "READER_DEVICE_NAME": {
					String deviceName = descriptor.getDeviceName();
					retVal = deviceName != null ? deviceName.getBytes() : null;
				}
					break;
				default:
					// Unknown names raise code 6, which is not caught below.
					throw new GMMException(6, "Unsupported property set/get for the reader");
			}

			if (parameter != null) {
				retVal = bccid.deviceParameterGet(descriptor.getIdentifier(), parameter);
			}
		} catch (BccidException e) {
			// A BccidException without an error code makes the read return null instead of
			// throwing.
			if (e.getErrorCode() == null) {
				return null;
			}
			e.getErrorCode().getDescription();
			new StringBuilder().append("Failure in getReaderProperty! BCCIDException Code:").append(e.getErrorCode().getCode())
					.append(" Description: ").append(e.getErrorCode().getDescription());

			throw new GMMException(4004, e);
		}

		return retVal;
	}

	@Override
	public void writeFile(final String property, final byte[] value) throws GMMException, IllegalArgumentException {
		if ((null == property) || (property.length() == 0)) {
			throw new IllegalArgumentException("Invalid length or value of property parameter");
		}

		try {
			// A null value is always rejected; an empty value is accepted only for
			// READER_FRIENDLY_NAME.
			if ((null == value) || (!"READER_FRIENDLY_NAME".equals(property) && (value.length == 0))) {
				throw new IllegalArgumentException("Setting a null value is not permitted");
			}

			BccidParameters parameter = null;
			switch (property) {
			case "BLE_CONNECTION":
				parameter = BccidParameters.CONNECTION;
				break;
			case "READER_FRIENDLY_NAME":
				parameter = BccidParameters.FRIENDLY_NAME;
				break;
			case "BLE_WHITE_LIST_DELETE_ITEM":
				parameter = BccidParameters.WHITE_LIST_DELETE_ITEM;
				break;
			case "BLE_IDLE_TIMEOUT":
				parameter = BccidParameters.TIMEOUT;
				// Only values of 2 to 4 bytes are accepted; ByteUtils.bytesToInt turns them into a
				// millisecond count.
				if (value.length > 4 || value.length < 2) {
					throw new IllegalArgumentException("Timeout value with length < 2 || greater than > 2 is not permitted");
				}
				long msTimeout = ByteUtils.bytesToInt(value);
				if (msTimeout < 0) {
					throw new IllegalArgumentException("Invalid value for BLE_IDLE_TIMEOUT. Negative value timeout is not valid");
				}

				// convert given value from ms to minute as BCCID is accepting in minutes
				int timeoutInMinutes = (int) (msTimeout / (60 * 1000));

				byte[] buffer = new byte[4];
				ByteUtils.intToBytes(timeoutInMinutes, buffer);
				bccid.deviceParameterSet(descriptor.getIdentifier(), parameter, buffer);

				// updating local timeout field
				idleTimeout = timeoutInMinutes * (60 * 1000);
				return;
			default:
				throw new GMMException(6, "Unsupported property set/get for the reader");
			}

			// Every other supported property writes the caller's bytes unchanged.
			bccid.deviceParameterSet(descriptor.getIdentifier(), parameter, value);
		} catch (BccidException e) {
			// A BccidException without an error code makes the write end silently.
			if (e.getErrorCode() == null) {
				return;
			}
			e.getErrorCode().getDescription();
			new StringBuilder().append("Failure in setReaderProperty. BCCIDException Code:").append(e.getErrorCode().getCode())
					.append(" Description: ").append(e.getErrorCode().getDescription());

			throw new GMMException(4004, e);
		}
	}

	public synchronized void enterPairingMode() {
		// Listeners get the old and new state before the field changes; from state 1 this reports
		// onProgress(1, 2).
		for (Card2.StatusListener statusListener : listeners) {
			statusListener.onProgress(readerState, 2);
		}

		readerState = 2;
	}

	public synchronized void exitPairingMode() {
		for (Card2.StatusListener statusListener : listeners) {
			statusListener.onProgress(readerState, 1);
		}

		readerState = 1;
	}

	/**
	 * Sets the flag directly, with no Bccid call, and locks on the instance rather than on lock.
	 */
	synchronized void markOpened() {
		opened = true;
	}

	synchronized void markClosed() {
		opened = false;
	}

	@Override
	public String toString() {
		// Built only from descriptor values, with no device call, so it works whether or not the
		// reader is opened.
		String deviceName = "deviceName=" + descriptor.getDeviceName();
		String friendlyName = ",friendlyName=" + descriptor.getFriendlyName();
		String identifier = ",id=" +  descriptor.getIdentifier();
		String rssi = ",rssi=" +  descriptor.getRssi();
		String isPairingEnabled = ",isPairingEnabled=" + descriptor.isPairingEnabled();
		String isSecurelyPaired = ",isSecurelyPaired=" + descriptor.isSecurelyPaired();

		return "BleReaderImp[" + deviceName + friendlyName + identifier + rssi + isPairingEnabled + isSecurelyPaired + "]";
	}
}
