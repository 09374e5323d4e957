/*
 * Keeps track of compatible USB card readers on Android, wrapping each permitted device in a
 * UsbSmartCardReader that is stored in the shared readers map under lock and announced to
 * registered listeners. refreshDevices loads the devices matched by the filter resource, attaches
 * those already permitted and requests permission for the rest. The permission result and attach
 * and detach events come in as intents, which handleIntent dispatches to the attach, detach or
 * rescan path. close() unregisters the receiver that open() created, so open() must run first. A
 * single provider is shared through getInstance.
 */
package com.welrotec.idgo800.internal.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.CryptoCard;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A USB reader provider is a service in charge of providing access to USB readers.
 */
public final class UsbReaderProvider extends AbstractReaderProvider {
	/**
	 * Created lazily by getInstance and never reset, so every caller gets the same provider.
	 */
	private static UsbReaderProvider instance;

	/**
	 * Scanning here means readers that already have permission are registered as soon as the
	 * provider is built.
	 */
	private UsbReaderProvider(ReaderService readerService) {
		super(readerService, ReaderType.USB);
		refreshDevices();
	}

	/**
	 * Synchronized so that concurrent first calls build only one provider; later calls return it
	 * and ignore their readerService argument.
	 */
	public static synchronized UsbReaderProvider getInstance(ReaderService readerService) {
		if (instance == null) {
			instance = new UsbReaderProvider(readerService);
		}
		return instance;
	}

	@Override
	public ReaderInfo2 getDescriptor() {
		// A new map and descriptor are built on each call, with every capability flag set to true.
		Map<String, Object> readerExtra = new HashMap<String, Object>();
		readerExtra.put("READER_EXCHANGE_DATA_TIMEOUT", true);
		readerExtra.put("PROVIDER_CALLBACKS", true);
		readerExtra.put("READER_CALLBACKS", true);
		readerExtra.put("READER_ATR", true);
		readerExtra.put("READER_PIN_PAD_SUPPORTED", true);
		readerExtra.put("READER_IDENTIFIER", true);
		readerExtra.put("READER_EXCLUSIVE_LOCK", true);
		readerExtra.put("READER_CHECK_SE_INTERVAL", true);

		return new ReaderInfo2("com.welrotec.gmm.core.internal.usb.UsbReaderProviderImp",
				Build.VERSION.RELEASE, "Android", ReaderType.USB.key, readerExtra);
	}

	// BroadcastReceiver
	private UsbEventReceiver receiver;

	/**
	 * Action of the permission PendingIntent built in refreshDevices; open() adds it to the filter
	 * so the result is delivered back here.
	 */
	private static final String ACTION_USB_PERMISSION = "com.welrotec.gmm.permission.USB_PERMISSION";

	@Override
	public void handleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_USB_PERMISSION.equals(action)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Attaches only when the intent reports a grant and UsbManager confirms it; any other
			// outcome goes through the detach path keyed by the device name.
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
					&& ((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(device)) {
				"USB permission granted for device ".concat(device.getDeviceName());
				try {
					onDeviceAttached(device);
				} catch (GMMException e) {
					e.getMessage();
				}
			} else {
				"USB permission denied for device ".concat(device.getDeviceName());
				onDeviceDetached(device);
			}
		}

		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			onDeviceDetached((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
		}

		// An attach event triggers a full rescan instead of handling only the one device, because
		// the rescan clears and rebuilds the readers map.
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			refreshDevices();
		}
	}

	@Override
	public void open() {
		receiver = new UsbEventReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// From Android 13 the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void close() {
		context.unregisterReceiver(receiver);
	}

	@Override
	public void initialize() throws GMMException {
		super.initialize();
		refreshDevices();
	}

	/**
	 * The map key is the READER_IDENTIFIER file read from the card, decoded with the platform
	 * default charset; a null device raises GMMException 1008.
	 */
	private void onDeviceAttached(UsbDevice device) throws GMMException {
		if (device == null) {
			throw new GMMException(1008, "USB device is null or not opened");
		}

		"onUsbDeviceAttached() ".concat(device.toString());

		CryptoCard card = new UsbSmartCardReader(this, device);

		byte[] readerName = card.readFile("READER_IDENTIFIER");

		// The map is cleared before the put, so it holds one reader at a time; when several
		// permitted devices are found, the last one attached remains.
		synchronized (lock) {
			if (readers != null) {
				readers.clear();
				readers.put(new String(readerName), card);

				for (ReaderProvider.ReaderListener listener : listeners) {
					if (listener != null) {
						listener.onCardDetected(readerName, card);
					}
				}
			}
		}
	}

	/**
	 * A null device raises IllegalArgumentException.
	 */
	private void onDeviceDetached(UsbDevice device) {
		if (device == null) {
			throw new IllegalArgumentException("usb device should not be null");
		}

		"onUsbDeviceDetached() ".concat(device.toString());

		String deviceName = device.getDeviceName();
		synchronized (lock) {
			// A GMMException from deactivate is swallowed, so removal and listener notification
			// still run.
			try {
				Card2 card = readers.get(deviceName);
				if (card != null) {
					card.deactivate();
				}
			} catch (GMMException e) {
				e.toString();
			}
			if (readers != null) {
				readers.remove(deviceName);

				for (ReaderProvider.ReaderListener listener : listeners) {
					if (listener != null) {
						// Listeners receive the device name bytes through onAtr.
						listener.onAtr(deviceName.getBytes());
					}
				}
			}
		}
	}

	/**
	 * Parse or IO errors leave devices null, so the map is cleared and nothing is added.
	 */
	private void refreshDevices() {
		List<UsbDevice> devices = null;
		try {
			devices = UsbFilterParser.loadMatchingDevices(context, "/filter_usb.xml");
		} catch (XmlPullParserException e) {
			new StringBuilder("Failed to parse filter_sub.xml: ").append(e.getMessage());
		} catch (IOException e) {
			new StringBuilder("Failed to parse filter_sub.xml: ").append(e.getMessage());
		}

		synchronized (lock) {
			readers.clear();

			if (devices != null && devices.size() > 0) {
				for (UsbDevice device : devices) {
					StringBuilder buffer = new StringBuilder();
					buffer.append("[Compatible USB card reader found!]\n");
					buffer.append("DeviceId ").append(device.getDeviceId()).append("\n");
					buffer.append("DeviceName ").append(device.getDeviceName()).append("\n");
					buffer.append("DeviceProtocol ").append(device.getDeviceProtocol()).append("\n");
					buffer.append("DeviceSubclass ").append(device.getDeviceSubclass()).append("\n");
					buffer.append("ProductId ").append(device.getProductId()).append("\n");
					buffer.append("VendorId ").append(device.getVendorId()).append("\n");
					buffer.toString();

					UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

					// Without permission the device is not attached now; the answer arrives later
					// as an ACTION_USB_PERMISSION intent handled by handleIntent.
					if (!usbManager.hasPermission(device)) {
						// request for USB permission
						Intent intent = new Intent(ACTION_USB_PERMISSION);
						// Limiting the intent to this package lets the not-exported receiver get
						// it.
						intent.setPackage(context.getPackageName());
						// The PendingIntent uses request code 0 and is mutable on Android 12 and
						// later so the system can add the result, so repeated requests reuse the
						// same broadcast.
						usbManager.requestPermission(device,
								PendingIntent.getBroadcast(context, 0, intent,
										Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
												? PendingIntent.FLAG_MUTABLE : 0));
					} else {
						try {
							onDeviceAttached(device);
						} catch (GMMException e1) {
							e1.toString();
						}
					}
				}
			}
		}
	}
}
