/*
 * Stand-ins for the reader hardware the Android host gives the SDK under Robolectric, each holding a
 * SmartCard stand-in:
 * - a USB CCID reader: UsbManager hands out its connection, which answers the CCID messages sent on
 *   the bulk endpoints (slot status, power on with the card's ATR, get/set parameters, XfrBlock with
 *   the card's answer to the APDU; anything else "command not supported");
 * - a SIM reached through TelephonyManager's logical channels: opening a channel sends SELECT by AID
 *   to the card, APDUs go to the card;
 * - the folder of a microSD secure flash card for the driver stand-in (stubs/native/secureflashcardplugin):
 *   the card is in while the folder holds an entry named sfccard. The SfcDriver preference names the folder,
 *   so the driver never scans the mount table.
 * install() comes before the discovery service is created: the SDK's reader providers live as long
 * as the process and keep the managers they got first (SdkExample.host() calls it).
 */
package com.welrotec.idgo800;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import com.galnevan.android.smartcardservice.SmartCard;

import java.io.File;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public final class ReaderHost {

	public static final File MICROSD = new File("target/microsd").getAbsoluteFile();
	/** The cards in the attached USB readers, by device name. */
	static final Map<String, SmartCard> USB = new ConcurrentHashMap<>();
	static final SmartCard SIM = new SmartCard("SIM".getBytes());
	private static Usb usb;
	private static Icc icc;

	/** USB host and the managers; external storage mounted with a microSD card in its folder. */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		if (usb == null) {
			usb = new Usb(app);
			icc = new Icc(app);
		}
		shadowOf(app).setSystemService(Context.USB_SERVICE, usb);
		shadowOf(app).setSystemService(Context.TELEPHONY_SERVICE, icc);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(MICROSD, "sfccard").mkdirs();
		app.getSharedPreferences("SfcDriver", 0).edit().putString("SfcDriver", MICROSD.getPath()).commit();
	}

	/** The microSD card is taken out and Android reports its media unmounted. */
	public static void removeMicrosd() {
		new File(MICROSD, "sfccard").delete();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(MICROSD)));
	}

	/** A CCID reader holding the card is plugged in (permission granted) and Android reports it. */
	public static UsbDevice attachUsbReader(String name, SmartCard card) {
		UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
		ccid.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16) });
		UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
		configuration.setInterfaces(new UsbInterface[] { ccid });
		UsbDevice device = new UsbDevice.Builder(name, 1000, 1, UsbConstants.USB_CLASS_CSCID, 0, 0, "m", "CCID reader", "1",
				new UsbConfiguration[] { configuration }, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
		USB.put(name, card);
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		return device;
	}

	/** The reader is unplugged and Android reports it. */
	public static void detachUsbReader(UsbDevice device) {
		USB.remove(device.getDeviceName());
		shadowOf(usb).removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	static final class Usb extends UsbManager {
		Usb(Context context) {
			super(context, null);
		}

		@Override
		public UsbDeviceConnection openDevice(UsbDevice device) {
			SmartCard card = USB.get(device.getDeviceName());
			return card == null ? null : new Ccid(device, card);
		}
	}

	/** The reader's side of the bulk endpoints: each message sent out is answered on the way in. */
	static final class Ccid extends UsbDeviceConnection {
		private final SmartCard card;
		private byte[] reply;

		Ccid(UsbDevice device, SmartCard card) {
			super(device);
			this.card = card;
		}

		/**
		 * This always gives true and ignores force, whereas the platform's claimInterface gives
		 * false when the interface cannot be claimed.
		 */
		@Override
		public boolean claimInterface(UsbInterface intf, boolean force) {
			return true;
		}

		@Override
		public boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Override
		public void close() {
		}

		/**
		 * The timeout is ignored. An OUT message is answered at once and its answer kept for the
		 * next IN transfer. An IN transfer with nothing pending returns -1 straight away instead
		 * of waiting out the timeout.
		 */
		@Override
		public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				reply = answer(Arrays.copyOf(buffer, length));
				return length;
			}
			if (reply == null)
				return -1;
			int n = Math.min(length, reply.length);
			System.arraycopy(reply, 0, buffer, 0, n);
			reply = null;
			return n;
		}

		private byte[] answer(byte[] m) {
			byte[] data = Arrays.copyOfRange(m, 10, 10 + ((m[1] & 0xFF) | (m[2] & 0xFF) << 8));
			switch (m[0]) {
			case 0x62: // IccPowerOn
				return message(0x80, m, card.atr(), 0, 0);
			case 0x6F: // XfrBlock: a PPS is confirmed as sent, an APDU goes to the card
				return message(0x80, m, data.length > 0 && data[0] == (byte) 0xFF ? data : card.process(data), 0, 0);
			// SetParameters changes nothing here: both commands answer the same fixed T=1
			// parameters, whatever the host sent.
			case 0x6C: // GetParameters, SetParameters: T=1
			case 0x61:
				return message(0x82, m, new byte[] { 0x11, 0x10, 0, 0x15, 0, (byte) 0xFE, 0 }, 0, 1);
			case 0x65: // GetSlotStatus
				return message(0x81, m, new byte[0], 0, 0);
			default:
				return message(0x81, m, new byte[0], 0x40, 0);
			}
		}

		/**
		 * bSlot (byte 5) stays 0 instead of echoing the command's slot, as a CCID reader's answer
		 * would.
		 */
		private static byte[] message(int type, byte[] command, byte[] data, int status, int last) {
			byte[] r = new byte[10 + data.length];
			r[0] = (byte) type;
			r[1] = (byte) data.length;
			r[2] = (byte) (data.length >> 8);
			r[6] = command[6];
			r[7] = (byte) status;
			r[9] = (byte) last;
			System.arraycopy(data, 0, r, 10, data.length);
			return r;
		}
	}

	/** The SIM's logical channels. */
	static final class Icc extends TelephonyManager {
		Icc(Context context) {
			super(context);
		}

		/**
		 * Every successful open reports channel 1, where the platform reports whichever channel
		 * was opened on the SIM.
		 */
		@Override
		public IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid) {
			byte[] r = SIM.process(HexFormat.of().parseHex(String.format("00A40400%02X%s", aid.length() / 2, aid)));
			boolean ok = r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
			return new IccOpenLogicalChannelResponse(ok ? 1 : -1, ok ? IccOpenLogicalChannelResponse.STATUS_NO_ERROR
					: IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT, r);
		}

		/**
		 * The channel argument is ignored: every APDU goes to the one SIM card, whatever channel
		 * it names.
		 */
		@Override
		public String iccTransmitApduLogicalChannel(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
			String apdu = String.format("%02X%02X%02X%02X", cla, ins, p1, p2) + (p3 < 0 ? "" : String.format("%02X", p3) + data);
			return HexFormat.of().withUpperCase().formatHex(SIM.process(HexFormat.of().parseHex(apdu)));
		}

		/**
		 * This always gives true and closes nothing, unlike the platform call, which closes the
		 * named channel.
		 */
		@Override
		public boolean iccCloseLogicalChannel(int channel) {
			return true;
		}
	}
}
