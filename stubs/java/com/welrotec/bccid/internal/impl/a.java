/*
 * Stand-in for the BLE CCID reader library's implementation (the maker's outside code that
 * Bccid.getLibrarySharedInstance() loads by this name; in the product it drives the readers over
 * GATT through a native core). Pure Java: it never touches BccidCoreManager or any native code.
 * It holds the readers in radio range (added with addDevice), reports them to a scan, keeps each
 * reader's parameters and white list of paired hosts, runs the pairing steps, connects and tears
 * down, and holds in each slot a card that answers APDUs by its own plain ISO 7816 rules. The
 * reader's PIN pad (frames FF C2 01 06/07) takes the digits the user types with keys(...).
 */
package com.welrotec.bccid.internal.impl;

import android.content.Context;

import com.welrotec.bccid.Bccid;
import com.welrotec.bccid.BccidClass;
import com.welrotec.bccid.BccidDeviceDescriptor;
import com.welrotec.bccid.BccidDisconnectRequestMode;
import com.welrotec.bccid.BccidMode;
import com.welrotec.bccid.BccidNotificationListener;
import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.BccidScanListener;
import com.welrotec.bccid.BccidSlot;
import com.welrotec.bccid.BccidSpeMode;
import com.welrotec.bccid.BccidStatus;
import com.welrotec.bccid.exception.BccidError;
import com.welrotec.bccid.exception.BccidException;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class a extends Bccid
{
	private static final SecureRandom sRandom = new SecureRandom();
	private static final a sInstance = new a();

	private final byte[] mClientId = new byte[6];
	private final Map<String, Device> mDevices = new LinkedHashMap<>();
	private final LinkedList<String> mKeys = new LinkedList<>();
	private boolean mSetup;
	private BccidNotificationListener mNotify;
	private BccidScanListener mScan;

	private a()
	{
		sRandom.nextBytes(mClientId);
	}

	/** Factory called by reflection from Bccid. */
	public static Bccid a()
	{
		return sInstance;
	}

	/** A reader in radio range, with the card in its slot. */
	public static final class Device
	{
		public final String id;
		public final Map<BccidParameters, byte[]> params = new EnumMap<>(BccidParameters.class);
		public boolean pairingMode;
		/** The code the reader shows (or has fixed) for secure pairing. */
		public String pairingCode = "123456";
		public boolean cardIn = true;
		public byte[] atr = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };
		public byte[] pin = "1234".getBytes();
		public int pinTries = 3;
		/** AIDs of the card's applications, for SELECT. */
		public final List<byte[]> aids = new ArrayList<>();
		public final Map<Integer, byte[]> data = new LinkedHashMap<>();
		boolean setUp, pairing, active, verified;

		Device(String aId)
		{
			id = aId;
		}

		int rssi()
		{
			final byte[] r = params.get(BccidParameters.RSSI);
			return (r[0] & 0xFF) | (r[1] & 0xFF) << 8 | (r[2] & 0xFF) << 16 | r[3] << 24;
		}
	}

	/**
	 * A reader comes into range (id: upper-case MAC "AA:BB:CC:DD:EE:FF"); a running scan reports it.
	 */
	public static Device addDevice(String aId, String aDeviceName, int aRssi, boolean aPairingMode)
	{
		final Device d = new Device(aId);
		d.pairingMode = aPairingMode;
		d.params.put(BccidParameters.DEVICE_NAME, aDeviceName.getBytes());
		d.params.put(BccidParameters.FRIENDLY_NAME, aDeviceName.getBytes());
		d.params.put(BccidParameters.INFORMATION_MODEL, aDeviceName.getBytes());
		d.params.put(BccidParameters.RSSI, new byte[] { (byte) aRssi, (byte) (aRssi >> 8), (byte) (aRssi >> 16), (byte) (aRssi >> 24) });
		d.params.put(BccidParameters.CONNECTION, new byte[0]);
		d.params.put(BccidParameters.TIMEOUT, new byte[] { 3 });
		d.params.put(BccidParameters.WHITE_LIST, new byte[0]);
		d.params.put(BccidParameters.BATTERY_LEVEL, new byte[] { 100 });
		d.params.put(BccidParameters.SERIAL_NUMBER, aId.replace(":", "").getBytes());
		d.params.put(BccidParameters.MANUFACTURER, "BCCID stand-in".getBytes());
		d.params.put(BccidParameters.HARDWARE_REVISION, "1.0".getBytes());
		d.params.put(BccidParameters.SOFTWARE_REVISION, "1.0".getBytes());
		d.params.put(BccidParameters.FIRMWARE_REVISION, "1.0".getBytes());
		synchronized (sInstance)
		{
			sInstance.mDevices.put(aId, d);
			if (sInstance.mScan != null)
			{
				sInstance.mScan.onDeviceFound(aId, sInstance.describe(d));
			}
		}
		return d;
	}

	/** The reader goes out of range: a running scan drops it, a connected one goes out. */
	public static void removeDevice(String aId)
	{
		synchronized (sInstance)
		{
			final Device d = sInstance.mDevices.remove(aId);
			if (d == null)
			{
				return;
			}
			if (sInstance.mScan != null)
			{
				sInstance.mScan.onDeviceDropped(aId);
			}
			if (d.setUp && sInstance.mNotify != null)
			{
				sInstance.mNotify.onDeviceOutEvent(aId);
			}
		}
	}

	/** A card is put in (true) or taken out of the reader's slot. */
	public static void insertCard(String aId, boolean aIn)
	{
		synchronized (sInstance)
		{
			final Device d = sInstance.mDevices.get(aId);
			d.cardIn = aIn;
			d.active = false;
			d.verified = false;
			if (sInstance.mNotify != null)
			{
				if (aIn)
				{
					sInstance.mNotify.onSlotInEvent(aId, BccidSlot.BCCID_SLOT_0);
				}
				else
				{
					sInstance.mNotify.onSlotOutEvent(aId, BccidSlot.BCCID_SLOT_0);
				}
			}
		}
	}

	/** The reader's battery level changes. */
	public static void battery(String aId, int aLevel)
	{
		synchronized (sInstance)
		{
			sInstance.mDevices.get(aId).params.put(BccidParameters.BATTERY_LEVEL, new byte[] { (byte) aLevel });
			if (sInstance.mNotify != null)
			{
				sInstance.mNotify.onBatteryEvent(aId, aLevel);
			}
		}
	}

	/** What the user types on the PIN pads, one entry per PIN the reader asks for. */
	public static void keys(String... aEntries)
	{
		synchronized (sInstance)
		{
			sInstance.mKeys.addAll(Arrays.asList(aEntries));
		}
	}

	private static BccidException error(BccidError aError)
	{
		return new BccidException(aError);
	}

	private boolean paired(Device aDevice)
	{
		final byte[] wl = aDevice.params.get(BccidParameters.WHITE_LIST);
		for (int i = 0; i + 7 <= wl.length; i += 7)
		{
			if (Arrays.equals(Arrays.copyOfRange(wl, i + 1, i + 7), mClientId))
			{
				return true;
			}
		}
		return false;
	}

	private BccidDeviceDescriptor describe(Device aDevice)
	{
		return new BccidDeviceDescriptor(aDevice.id, new String(aDevice.params.get(BccidParameters.FRIENDLY_NAME)), paired(aDevice),
				new String(aDevice.params.get(BccidParameters.DEVICE_NAME)), aDevice.pairingMode, aDevice.rssi());
	}

	private Device device(String aId) throws BccidException
	{
		if (!mSetup)
		{
			throw error(BccidError.BCCID_ERROR_LIBRARY_STATE_NOT_SETUP);
		}
		final Device d = mDevices.get(aId);
		if (d == null)
		{
			throw error(BccidError.BCCID_ERROR_DEVICE_NOT_FOUND);
		}
		return d;
	}

	private Device setUp(String aId) throws BccidException
	{
		final Device d = device(aId);
		if (!d.setUp)
		{
			throw error(BccidError.BCCID_ERROR_DEVICE_NOT_SETUP);
		}
		return d;
	}

	@Override
	public synchronized void librarySetup(Context context) throws BccidException
	{
		if (mSetup)
		{
			throw error(BccidError.BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP);
		}
		mSetup = true;
	}

	@Override
	public synchronized void libraryTeardown() throws BccidException
	{
		if (!mSetup)
		{
			throw error(BccidError.BCCID_ERROR_LIBRARY_STATE_NOT_SETUP);
		}
		mScan = null;
		for (Device d : mDevices.values())
		{
			d.setUp = d.pairing = d.active = d.verified = false;
		}
		mSetup = false;
	}

	@Override
	public String getLibraryVersion()
	{
		return "1.0-stand-in";
	}

	@Override
	public synchronized void setNotificationListener(BccidNotificationListener aListener)
	{
		mNotify = aListener;
	}

	@Override
	public synchronized void libraryScanningStart(BccidScanListener aListener) throws BccidException
	{
		if (!mSetup)
		{
			throw error(BccidError.BCCID_ERROR_LIBRARY_STATE_NOT_SETUP);
		}
		mScan = aListener;
		for (Device d : mDevices.values())
		{
			aListener.onDeviceFound(d.id, describe(d));
		}
	}

	@Override
	public synchronized void libraryScanningStop() throws BccidException
	{
		mScan = null;
	}

	@Override
	public synchronized void deviceSecurePairingInitialize(String aIdentifier) throws BccidException
	{
		final Device d = device(aIdentifier);
		if (!d.pairingMode)
		{
			throw error(BccidError.BCCID_ERROR_SECURE_PAIRING_FAILED);
		}
		d.pairing = true;
	}

	@Override
	public synchronized void deviceSecurePairingFinalize(String aIdentifier, byte[] aSecretCode) throws BccidException
	{
		final Device d = device(aIdentifier);
		final boolean ok = d.pairing && Arrays.equals(aSecretCode, d.pairingCode.getBytes());
		d.pairing = false;
		if (!ok)
		{
			throw error(BccidError.BCCID_ERROR_SECURE_PAIRING_FAILED);
		}
		if (!paired(d))
		{
			// A white-list entry is [index, 6-byte client ID]; the index is one above the highest.
			final byte[] wl = d.params.get(BccidParameters.WHITE_LIST);
			int index = 0;
			for (int i = 0; i < wl.length; i += 7)
			{
				index = Math.max(index, (wl[i] & 0xFF) + 1);
			}
			final byte[] grown = Arrays.copyOf(wl, wl.length + 7);
			grown[wl.length] = (byte) index;
			System.arraycopy(mClientId, 0, grown, wl.length + 1, 6);
			d.params.put(BccidParameters.WHITE_LIST, grown);
		}
		// A reader leaves pairing mode once paired.
		d.pairingMode = false;
		if (mScan != null)
		{
			mScan.onDeviceStateUpdate(d.id, describe(d));
		}
	}

	@Override
	public void deviceSecurePairing(String aIdentifier) throws BccidException
	{
		throw error(BccidError.BCCID_ERROR_NOT_SUPPORTED);
	}

	@Override
	public synchronized void deviceSetup(String aIdentifier) throws BccidException
	{
		final Device d = device(aIdentifier);
		// The reader accepts a connection only from a host in its white list.
		if (!paired(d))
		{
			throw error(BccidError.BCCID_ERROR_SECURE_PAIRING_FAILED);
		}
		d.setUp = true;
		if (mNotify != null)
		{
			mNotify.onDeviceInEvent(aIdentifier);
		}
	}

	@Override
	public synchronized void deviceTeardown(String aIdentifier, BccidDisconnectRequestMode aMode) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		d.setUp = d.active = d.verified = false;
		if (mNotify != null)
		{
			mNotify.onDeviceOutEvent(aIdentifier);
		}
	}

	@Override
	public void deviceAbort(String aIdentifier) throws BccidException
	{
		throw error(BccidError.BCCID_ERROR_NOT_SUPPORTED);
	}

	@Override
	public synchronized void deviceParameterSet(String aIdentifier, BccidParameters aSlot, byte[] aValue) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		switch (aSlot)
		{
		case FRIENDLY_NAME:
		case CONNECTION:
		case TIMEOUT:
			d.params.put(aSlot, aValue.clone());
			return;
		case WHITE_LIST_DELETE_ITEM:
			final ByteArrayOutputStream kept = new ByteArrayOutputStream();
			final byte[] wl = d.params.get(BccidParameters.WHITE_LIST);
			for (int i = 0; i + 7 <= wl.length; i += 7)
			{
				if (wl[i] != aValue[0])
				{
					kept.write(wl, i, 7);
				}
			}
			d.params.put(BccidParameters.WHITE_LIST, kept.toByteArray());
			return;
		default:
			throw error(BccidError.BCCID_ERROR_NOT_SUPPORTED);
		}
	}

	@Override
	public synchronized byte[] deviceParameterGet(String aIdentifier, BccidParameters aParmeters) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		if (aParmeters == BccidParameters.SECURE_PAIRING_STATE)
		{
			return new byte[] { (byte) (paired(d) ? 1 : 0) };
		}
		final byte[] value = d.params.get(aParmeters);
		if (value == null)
		{
			throw error(BccidError.BCCID_ERROR_PARAMETER_NOT_AVAILABLE);
		}
		return value.clone();
	}

	@Override
	public synchronized byte[] slotConnect(String aIdentifier, BccidSlot aSlot, BccidMode aMode, BccidClass aBccidClass) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		if (!d.cardIn)
		{
			throw error(BccidError.BCCID_ERROR_NO_CARD);
		}
		d.active = true;
		return d.atr.clone();
	}

	@Override
	public synchronized void slotDisconnect(String aIdentifier, BccidSlot aSlot) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		d.active = d.verified = false;
	}

	@Override
	public byte[] slotEscapeCommand(String aIdentifier, BccidSlot aSlot, byte[] aCommand) throws BccidException
	{
		throw error(BccidError.BCCID_ERROR_NOT_SUPPORTED);
	}

	@Override
	public byte[] slotSecurePinEntry(String aIdentifier, BccidSlot aSlot, BccidSpeMode aSpeMode, byte[] aCommand) throws BccidException
	{
		throw error(BccidError.BCCID_ERROR_NOT_SUPPORTED);
	}

	@Override
	public synchronized byte[] slotTransmit(String aIdentifier, BccidSlot aSlot, byte[] aCommand) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		if (!d.cardIn || !d.active)
		{
			throw error(BccidError.BCCID_ERROR_NO_CARD);
		}
		if (aCommand.length > 5 && aCommand[0] == (byte) 0xFF && aCommand[1] == (byte) 0xC2 && aCommand[2] == 0x01
				&& (aCommand[3] == 0x06 || aCommand[3] == 0x07))
		{
			return pinPad(d, aCommand);
		}
		return card(d, aCommand);
	}

	/**
	 * PC/SC part 10 PIN verify (06) and modify (07) structures: the reader takes the PIN(s) from
	 * its keys, writes them into the APDU in the structure's bmFormatString (binary, BCD or ASCII,
	 * at its position) and sends that APDU to the card.
	 */
	private byte[] pinPad(Device aDevice, byte[] aFrame)
	{
		final boolean modify = aFrame[3] == 0x07;
		final int fmt = aFrame[7] & 0xFF;
		final int offset = modify ? 29 : 24;
		final int length = (aFrame[offset - 4] & 0xFF) | (aFrame[offset - 3] & 0xFF) << 8;
		final byte[] apdu = Arrays.copyOfRange(aFrame, offset, offset + length);
		// Bits 6-3 of bmFormatString give the PIN's position, in bits unless bit 7 selects bytes,
		// so a position in bits is shifted down to bytes. Bit 2, the justification, is never read:
		// digits always go in left-justified, while a PC/SC part 10 reader can also right-justify
		// them.
		final int pos = ((fmt >> 3) & 0x0F) >> ((fmt & 0x80) != 0 ? 0 : 3);
		final String first = mKeys.poll();
		if (first == null)
		{
			return new byte[] { 0x64, 0x00 };
		}
		// Only the digits are written. bmPINBlockString and bmPINLengthFormat are not read, so no
		// PIN length goes into the block and no minimum or maximum from wPINMaxExtraDigit is
		// checked, unlike a PC/SC part 10 reader, which does both.
		put(apdu, 5 + (modify ? aFrame[10] : 0) + pos, first, fmt & 0x03);
		if (modify)
		{
			final String second = mKeys.poll();
			// bConfirmPIN bit 0: the new PIN is typed twice.
			final String confirm = (aFrame[14] & 0x01) != 0 ? mKeys.poll() : second;
			if (second == null || confirm == null)
			{
				return new byte[] { 0x64, 0x00 };
			}
			if (!second.equals(confirm))
			{
				return new byte[] { 0x64, 0x02 };
			}
			put(apdu, 5 + aFrame[11] + pos, second, fmt & 0x03);
		}
		return card(aDevice, apdu);
	}

	private static void put(byte[] aApdu, int aAt, String aDigits, int aType)
	{
		for (int i = 0; i < aDigits.length(); i++)
		{
			final int digit = aDigits.charAt(i) - '0';
			if (aType == 1)
			{
				final int b = aAt + i / 2;
				aApdu[b] = (byte) (i % 2 == 0 ? (digit << 4) | (aApdu[b] & 0x0F) : (aApdu[b] & 0xF0) | digit);
			}
			else
			{
				aApdu[aAt + i] = (byte) (aType == 2 ? aDigits.charAt(i) : digit);
			}
		}
	}

	/**
	 * The card: SELECT by one of its AIDs, GET CHALLENGE, VERIFY and CHANGE REFERENCE DATA against
	 * its PIN (padding 00/FF trimmed, 3 tries), PUT DATA / GET DATA by P1P2.
	 */
	private static byte[] card(Device aCard, byte[] aApdu)
	{
		if (aApdu.length < 4)
		{
			return new byte[] { 0x67, 0x00 };
		}
		final int lc = aApdu.length > 5 ? aApdu[4] & 0xFF : 0;
		if (aApdu.length > 5 && aApdu.length < 5 + lc)
		{
			return new byte[] { 0x67, 0x00 };
		}
		final byte[] body = Arrays.copyOfRange(aApdu, 5, 5 + lc);
		final int le = aApdu.length == 5 ? aApdu[4] & 0xFF : aApdu.length > 5 + lc ? aApdu[5 + lc] & 0xFF : 0;
		final int tag = (aApdu[2] & 0xFF) << 8 | (aApdu[3] & 0xFF);
		switch (aApdu[1])
		{
		case (byte) 0xA4:
			for (byte[] aid : aCard.aids)
			{
				if (aApdu[2] == 0x04 && Arrays.equals(aid, body))
				{
					aCard.verified = false;
					return new byte[] { (byte) 0x90, 0x00 };
				}
			}
			return new byte[] { 0x6A, (byte) 0x82 };
		case (byte) 0x84:
			final byte[] challenge = new byte[(le == 0 ? 256 : le) + 2];
			sRandom.nextBytes(challenge);
			challenge[challenge.length - 2] = (byte) 0x90;
			challenge[challenge.length - 1] = 0x00;
			return challenge;
		case 0x20:
			if (lc == 0)
			{
				return aCard.verified ? new byte[] { (byte) 0x90, 0x00 } : tries(aCard);
			}
			return checkPin(aCard, body);
		case 0x24:
			// The data is split in the middle, the first half being the old PIN and the second the
			// new one, so both must be padded to the same length. ISO 7816-4 sends old and new
			// reference data back to back with no such rule, and leaves the split to the card.
			final byte[] sw = checkPin(aCard, Arrays.copyOf(body, body.length / 2));
			if (sw[0] == (byte) 0x90)
			{
				aCard.pin = trim(Arrays.copyOfRange(body, body.length / 2, body.length));
			}
			return sw;
		case (byte) 0xDA:
			aCard.data.put(tag, body);
			return new byte[] { (byte) 0x90, 0x00 };
		case (byte) 0xCA:
			final byte[] value = aCard.data.get(tag);
			if (value == null)
			{
				return new byte[] { 0x6A, (byte) 0x88 };
			}
			final byte[] out = Arrays.copyOf(value, value.length + 2);
			out[value.length] = (byte) 0x90;
			return out;
		default:
			return new byte[] { 0x6D, 0x00 };
		}
	}

	private static byte[] checkPin(Device aCard, byte[] aPin)
	{
		if (aCard.pinTries == 0)
		{
			return new byte[] { 0x69, (byte) 0x83 };
		}
		if (Arrays.equals(trim(aPin), aCard.pin))
		{
			aCard.pinTries = 3;
			aCard.verified = true;
			return new byte[] { (byte) 0x90, 0x00 };
		}
		aCard.pinTries--;
		aCard.verified = false;
		return aCard.pinTries == 0 ? new byte[] { 0x69, (byte) 0x83 } : tries(aCard);
	}

	private static byte[] tries(Device aCard)
	{
		return new byte[] { 0x63, (byte) (0xC0 | aCard.pinTries) };
	}

	private static byte[] trim(byte[] aPin)
	{
		int n = aPin.length;
		while (n > 0 && (aPin[n - 1] == 0 || aPin[n - 1] == (byte) 0xFF))
		{
			n--;
		}
		return Arrays.copyOf(aPin, n);
	}

	@Override
	public synchronized BccidStatus slotStatus(String aIdentifier, BccidSlot aSlot) throws BccidException
	{
		final Device d = setUp(aIdentifier);
		return !d.cardIn ? BccidStatus.NO_CARD_PRESENT : d.active ? BccidStatus.CARD_PRESENT_AND_ACTIVE : BccidStatus.CARD_PRESENT_AND_INACTIVE;
	}

	@Override
	public byte[] getLibraryClientIdentifier() throws BccidException
	{
		return mClientId.clone();
	}
}
