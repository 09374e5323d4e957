/*
 * Bridges a BLE smart-card reader library into the reader-provider framework: library scan and
 * notification callbacks become Messages that are handled one at a time on a dedicated
 * HandlerThread. That handler adds, updates and removes BleReaderImp entries in the inherited
 * readers map and tells the registered listeners. Every change to readers made here happens while
 * holding the inherited lock. A caller is expected to call open() to watch Bluetooth adapter
 * state, initialize() to set the library up, start() and stop() to control scanning, release() to
 * tear down, and close() to unregister the receiver. Adapter on/off transitions clear readers
 * through handleIntent.
 */
package com.welrotec.idgo800.internal.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.welrotec.bccid.Bccid;
import com.welrotec.bccid.BccidDeviceDescriptor;
import com.welrotec.bccid.BccidKeyPressed;
import com.welrotec.bccid.BccidNotificationListener;
import com.welrotec.bccid.BccidParameters;
import com.welrotec.bccid.BccidScanListener;
import com.welrotec.bccid.BccidSlot;
import com.welrotec.bccid.exception.BccidError;
import com.welrotec.bccid.exception.BccidException;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ManagedReaderProvider;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.ByteUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.util.HashMap;
import java.util.Map;

public final class BleReaderProvider extends AbstractReaderProvider implements ManagedReaderProvider {
	/**
	 * Single shared provider, created on the first getInstance call and never reset in this class.
	 */
	private static BleReaderProvider instance;
	final Bccid bccid;
	/**
	 * True between a successful start() and the next stop(), successful release() or initialize();
	 * writes go through the synchronized setScanning.
	 */
	private boolean scanning = false;

	/**
	 * Bound to its own HandlerThread, so all posted events are processed one at a time, in posting
	 * order, on that thread.
	 */
	private final EventHandler handler;
	private final StateReceiver stateReceiver;

	/**
	 * Synchronized so that concurrent first calls build only one provider; later calls return that
	 * instance and ignore their service argument.
	 */
	public static synchronized BleReaderProvider getInstance(final ReaderService service) {
		if (instance == null) {
			instance = new BleReaderProvider(service);
		}
		return instance;
	}

	private BleReaderProvider(final ReaderService service) {
		super(service, ReaderType.BLE);
		setScanning(false);

		// The thread must be started before its looper is handed to the handler, because a
		// HandlerThread has no looper until it runs.
		final HandlerThread thread = new HandlerThread("BleReaderProviderImp", 1);
		thread.start();
		this.handler = new EventHandler(this, thread.getLooper());

		bccid = Bccid.getLibrarySharedInstance();

		// A library error while reading version details is ignored, so construction still
		// completes.
		try {
			final StringBuilder sb = new StringBuilder();
			sb.append("BCCID library version: ").append(bccid.getLibraryVersion());
			sb.append("\nLibrary client ID: ").append(new String(bccid.getLibraryClientIdentifier()));
		} catch (final BccidException e) {
		}

		// The listener is installed once here; initialize() and start() do not install it again.
		bccid.setNotificationListener(new NotificationListener());

		// Created here but only registered in open(); close() unregisters this same instance.
		stateReceiver = new StateReceiver(this);
	}

	@Override
	public final ReaderInfo2 getDescriptor() {
		final Map<String, Object> capabilities = new HashMap<String, Object>();
		capabilities.put("READER_CALLBACKS", true);
		capabilities.put("READER_EXCLUSIVE_LOCK", true);
		capabilities.put("PROVIDER_CALLBACKS", true);
		capabilities.put("READER_IDENTIFIER", true);
		capabilities.put("READER_FRIENDLY_NAME", true);
		capabilities.put("READER_ATR", true);

		capabilities.put("READER_MANUFACTURER", true);
		capabilities.put("READER_SOFTWARE_REVISION", true);
		capabilities.put("READER_FIRMWARE_REVISION", true);
		capabilities.put("READER_HARDWARE_REVISION", true);
		capabilities.put("BLE_INFORMATION_MODEL", true);
		capabilities.put("BLE_SERIAL_NUMBER", true);
		capabilities.put("READER_BATTERY_LEVEL", true);

		capabilities.put("BLE_CLIENT_IDENTIFIER", true);
		capabilities.put("BLE_CONNECTION", true);
		capabilities.put("BLE_PAIRING_ENABLED_STATE", true);
		capabilities.put("BLE_SECURE_PAIRING_STATE", true);
		capabilities.put("BLE_WHITE_LIST", true);
		capabilities.put("BLE_WHITE_LIST_DELETE_ITEM", true);
		capabilities.put("READER_CHARACTERISTICS", true);
		capabilities.put("BLE_RSSI_IDENTIFIER", true);
		capabilities.put("BLE_IDLE_TIMEOUT", true);
		capabilities.put("READER_PIN_PAD_SUPPORTED", true);

		return new ReaderInfo2(
				"com.welrotec.gmm.core.internal.ble.BleReaderProviderImp",
				bccid.getLibraryVersion(),
				"WELROTEC-MSG",
				ReaderType.BLE.key,
				capabilities);
	}

	@Override
	public final void handleIntent(final Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
			switch (state) {
			case BluetoothAdapter.STATE_OFF:
				if (previousState == BluetoothAdapter.STATE_TURNING_OFF) {
					synchronized (lock) {
						readers.clear();
					}
				}
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				break;
			case BluetoothAdapter.STATE_ON:
				if (previousState == BluetoothAdapter.STATE_TURNING_ON) {
					synchronized (lock) {
						readers.clear();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void open() {
        // Listens for adapter state broadcasts, which StateReceiver forwards to handleIntent.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		context.registerReceiver(stateReceiver, intentFilter);
	}

    @Override
    public final void close() {
    	// Must follow open(), because Android's unregisterReceiver throws IllegalArgumentException
    	// for a receiver that is not registered.
    	context.unregisterReceiver(stateReceiver);
    }

    private synchronized void setScanning(boolean scanning) {
    	this.scanning = scanning;
    }

    @Override
	public final void initialize() throws GMMException {
    	super.initialize();
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// Open dialog to have user to enable Bluetooth
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Needed because context need not be an Activity, and Android rejects starting an
			// activity from a non-Activity context without this flag.
			enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(enableBtIntent);
			throw new GMMException("[BLE] Bluetooth is OFF!");
		}

		// Resets the scanning flag and drops known readers before setting the library up; an
		// already-set-up library counts as success, so repeated initialize calls do not fail.
		try {
			setScanning(false);

			synchronized (lock) {
				readers.clear();
			}
			bccid.librarySetup(context);
		} catch (final BccidException e) {
			final BccidError error = e.getErrorCode();
			if (error != BccidError.BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP) {
				throw new GMMException(error.getCode(), e);
			}
		}
	}

	@Override
	public final void release() throws GMMException {
		super.release();
		try {
			bccid.libraryTeardown();
			setScanning(false);

			synchronized (lock) {
				readers.clear();
			}
		} catch (final BccidException e) {
			final BccidError error = e.getErrorCode();
			if (error != BccidError.BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP) {
				throw new GMMException(error.getCode(), e);
			}
		}
	}

	@Override
	public final void start() throws GMMException {
		if (scanning) {
			return;
		}

		try {
			synchronized (lock) {
				final Map<String, Card2> cards = readers;
				for (final String key : cards.keySet()) {
					final Card2 card = cards.get(key);
					if (null != card && card instanceof BleReaderImp) {
						final BleReaderImp uReader = (BleReaderImp) card;
						if (!uReader.opened) {
							cards.remove(key);
						}
					}
				}
			}
			bccid.libraryScanningStart(new ScanListener());
		} catch (final BccidException e) {
			throw new GMMException(e.getErrorCode().getCode(), e);
		}
		// Set only after scanning has started, so a library failure leaves scanning false and a
		// later start() tries again.
		setScanning(true);
	}

	@Override
	public final void stop() throws GMMException {
		// Cleared before the library call, so the flag is false even if stopping throws.
		setScanning(false);
		try {
			bccid.libraryScanningStop();
		} catch (final BccidException e) {
			throw new GMMException(e.getErrorCode().getCode(), e);
		}

	}

	/**
	 * Turns each library notification into a Message carrying the device identifier and posts it
	 * to handler, so the reader map is changed only on the handler thread. Key-press and RSSI
	 * events are ignored, and slot events drop their slot argument.
	 */
	private final class NotificationListener implements BccidNotificationListener {
		@Override
		public final void onDeviceInEvent(final String deviceId) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.DEVICE_IN_EVENT;
			msg.obj = deviceId;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onDeviceOutEvent(final String deviceId) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.DEVICE_OUT_EVENT;
			msg.obj = deviceId;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onSlotInEvent(final String deviceId, final BccidSlot slot) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.SLOT_IN_EVENT;
			msg.obj = deviceId;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onSlotOutEvent(final String deviceId, final BccidSlot slot) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.SLOT_OUT_EVENT;
			msg.obj = deviceId;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onKeyPressedEvent(final String deviceId, final BccidKeyPressed keyPressed) {
		}

		@Override
		public final void onBatteryEvent(final String deviceId, final int batteryLevel) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.BATTERY_LEVEL_EVENT;
			// Only the level is posted; this message does not carry the device identifier.
			msg.obj = batteryLevel;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onRssiEvent(final String deviceId, final int rssi) {
		}

	}

	/**
	 * Posts scan results to handler: found and state-update messages carry the full descriptor,
	 * dropped messages only the identifier.
	 */
	private final class ScanListener implements BccidScanListener {
		@Override
		public final void onDeviceFound(final String scanningId, final BccidDeviceDescriptor descr) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.SEND_DEVICE_FOUND;
			msg.obj = descr;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onDeviceDropped(final String deviceId) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.SEND_DEVICE_DROPPED;
			msg.obj = deviceId;
			BleReaderProvider.this.handler.sendMessage(msg);
		}

		@Override
		public final void onDeviceStateUpdate(final String deviceId, final BccidDeviceDescriptor descr) {
			Message msg = BleReaderProvider.this.handler.obtainMessage();
			msg.what = EventHandler.SEND_DEVICE_STATE_UPDATE;
			msg.obj = descr;
			BleReaderProvider.this.handler.sendMessage(msg);
		}
	}

    /**
     * Dispatches posted events by their what code. Each code is a distinct single-bit value that
     * is compared for equality, so the codes only need to be unique.
     */
    private final class EventHandler extends Handler {
    	private static final int DEVICE_IN_EVENT = 1 << 12;
    	private static final int DEVICE_OUT_EVENT = 1 << 16;
    	private static final int SLOT_IN_EVENT = 1 << 20;
    	private static final int SLOT_OUT_EVENT = 1 << 24;
    	private static final int BATTERY_LEVEL_EVENT = 1 << 28;

    	private static final int SEND_DEVICE_FOUND = 1 << 0;
    	private static final int SEND_DEVICE_DROPPED = 1 << 4;
    	private static final int SEND_DEVICE_STATE_UPDATE = 1 << 8;

	    /**
	     * Passed to every BleReaderImp this handler creates.
	     */
	    private final AbstractReaderProvider provider;

	    EventHandler(AbstractReaderProvider provider, Looper looper) {
	    	super(looper);
	    	this.provider = provider;
	    }

	    @Override
	    public final void handleMessage(final Message message) {
	        super.handleMessage(message);
	        // A found device always gets a new BleReaderImp, which replaces any entry with the
	        // same identifier, and each non-null listener is told. A GMMException from readFile
	        // skips only that one listener.
	        if (message.what == SEND_DEVICE_FOUND) {
	            final BccidDeviceDescriptor descr = (BccidDeviceDescriptor) message.obj;
	            if (null != descr) {
	                final String identifier = descr.getIdentifier();
	                final StringBuilder sb = new StringBuilder();
	                sb.append("BLE [").append("\n");
	                sb.append("     getDeviceName: ").append(descr.getDeviceName()).append("\n");
	                sb.append("     getName: ").append(descr.getFriendlyName()).append("\n");
	                sb.append("     getIdentifier: ").append(identifier).append("\n");
	                sb.append("     getRssi: ").append(descr.getRssi()).append("\n");
	                sb.append("     isPairingEnabled: ").append(descr.isPairingEnabled()).append("\n");
	                sb.append("     isSecurelyPaired: ").append(descr.isSecurelyPaired()).append("\n");
	                sb.append("     ]");
					final Card2 card = new BleReaderImp(this.provider, bccid, descr);
	                synchronized (lock) {
		                readers.put(identifier, card);
		                
		                // notify the card has been detected
		                for (ReaderListener listener : listeners) {
		                	if (listener != null) {
		    					try {
									listener.onCardDetected(card.readFile("READER_IDENTIFIER"), card);
								} catch (GMMException e) {
								}
		                	}
		                }
	                }
	            }
	        } else if (message.what == SEND_DEVICE_DROPPED) {
	        	handleDeviceDropped(message);
	        } else if (message.what == SEND_DEVICE_STATE_UPDATE) {
	            final BccidDeviceDescriptor descr = (BccidDeviceDescriptor) message.obj;
	            if (null != descr) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("BLE [").append("\n");
                    sb.append("     getDeviceName: ").append(descr.getDeviceName()).append("\n");
                    sb.append("     getName: ").append(descr.getFriendlyName()).append("\n");
                    sb.append("     getIdentifier: ").append(descr.getIdentifier()).append("\n");
                    sb.append("     getRssi: ").append(descr.getRssi()).append("\n");
                    sb.append("     isPairingEnabled: ").append(descr.isPairingEnabled()).append("\n");
                    sb.append("     isSecurelyPaired: ").append(descr.isSecurelyPaired()).append("\n");
                    sb.append("     ]");
	                synchronized (lock) {
	                	final String identifier = descr.getIdentifier();
	                	final Card2 card = readers.get(identifier);
	                	if (null != card && (card instanceof BleReaderImp)) {
	                		final BleReaderImp uReader = (BleReaderImp) card;
	                		if (descr == null) {
	                			throw new NullPointerException("[BLE] descriptor is null!");
	                		}
	                		synchronized (uReader.descriptorLock) {
	                			uReader.descriptor = descr;
	                		}
	                	}
	                }
	            }
	        } else if (message.what == DEVICE_IN_EVENT) {
	            handleDeviceIn(message);
	        } else if (message.what == DEVICE_OUT_EVENT) {
	            handleDeviceOut(message);
	        } else if (message.what == SLOT_IN_EVENT) {
	            // Slot events look the reader up by the identifier's bytes in the platform default
	            // charset and switch its pairing mode; unknown devices are ignored.
	            final String identifier = (String) message.obj;
	            synchronized (lock) {
		            final Card2 card = findCard(identifier.getBytes());
	                if (null != card && (card instanceof BleReaderImp)) {
	                	((BleReaderImp) card).enterPairingMode();
	                }
	            }
	        } else if (message.what == SLOT_OUT_EVENT) {
	            final String identifier = (String) message.obj;
	            synchronized (lock) {
		            final Card2 card = findCard(identifier.getBytes());
	                if (null != card && (card instanceof BleReaderImp)) {
	                	((BleReaderImp) card).exitPairingMode();
	                }
	            }
	        } else {
	            final int msgId = message.what;
	        } // end else
	    } // end handleMessage

		/**
		 * Marks a known BleReaderImp as initialized, which lets a later device-out event remove
		 * it. A reader that is not opened is removed at once and listeners get onAtr with the
		 * identifier bytes, while an opened reader stays. If the identifier is not in readers,
		 * cardOpened stays false, so listeners are still notified.
		 */
		private void handleDeviceDropped(final Message message) {
			final String identifier = (String) message.obj;

			if (null == identifier) {
				return;
			}

			boolean cardOpened;
			synchronized (lock) {
				cardOpened = false;
				final Card2 card = readers.get(identifier);
				if (null != card && (card instanceof BleReaderImp)) {
					final BleReaderImp uReader = (BleReaderImp) card;
					uReader.initialized = true;
					cardOpened = uReader.opened;
					if (!cardOpened) {
						readers.remove(identifier);
					}
				}
				
				// Notify all listeners if the card was removed from provider, because is closed.
				for (ReaderListener listener : listeners) {
					if (listener != null && !cardOpened) {
						listener.onAtr(identifier.getBytes());
					}
				}
			}
		}

		/**
		 * A known reader is only marked opened. Otherwise a descriptor is built from values
		 * queried from the library, and a new, already opened BleReaderImp is stored and announced
		 * the same way as a found device.
		 */
		private void handleDeviceIn(final Message message) {
			synchronized (lock) {
				final String identifier = (String) message.obj;
				final Card2 card = findCard(identifier.getBytes());
				if (null != card && (card instanceof BleReaderImp)) {
					final BleReaderImp uReader = (BleReaderImp) card;
					uReader.markOpened();
				} else {
					String friendlyName = "";
					String deviceModelName = "";
					int rssi = 0;
					boolean isPairingEnabled = true;
					
					try {
						// This one-second pause runs while lock is held, so other threads waiting
						// on lock are delayed as well; an interrupt ends the pause early and is
						// otherwise dropped.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
						
					// Each value is used only when its length fits: RSSI needs exactly 4 bytes,
					// and the secure-pairing value exactly 1 byte, where 0 gives false and
					// anything else gives true. A BccidException skips the remaining reads,
					// leaving the defaults of empty names, RSSI 0 and pairing true.
					try {
						byte[] value;
						value = bccid.deviceParameterGet(identifier, BccidParameters.FRIENDLY_NAME);
						if (value != null && value.length > 0) {
							friendlyName = new String(value);
						}
						value = bccid.deviceParameterGet(identifier, BccidParameters.DEVICE_NAME);
						if (value != null && value.length > 0) {
							deviceModelName = new String(value);
						}
						value = bccid.deviceParameterGet(identifier, BccidParameters.RSSI);
						if (value != null && value.length == 4) {
							rssi = ByteUtils.bytesToInt(value);
						}
						value = bccid.deviceParameterGet(identifier, BccidParameters.SECURE_PAIRING_STATE);
						if (value != null && value.length == 1) {
							isPairingEnabled = (value[0] == 0) ? false : true;
						}
					} catch (final BccidException e) {
					}

					// The fifth argument is the constant false rather than a value read from the
					// device.
					final BccidDeviceDescriptor descr = new BccidDeviceDescriptor(
							identifier,
							friendlyName,
							isPairingEnabled,
							deviceModelName,
							false,
							rssi
							);
	                final StringBuilder sb = new StringBuilder();
	                sb.append("BLE [").append("\n");
	                sb.append("     getDeviceName: ").append(descr.getDeviceName()).append("\n");
	                sb.append("     getName: ").append(descr.getFriendlyName()).append("\n");
	                sb.append("     getIdentifier: ").append(identifier).append("\n");
	                sb.append("     getRssi: ").append(descr.getRssi()).append("\n");
	                sb.append("     isPairingEnabled: ").append(descr.isPairingEnabled()).append("\n");
	                sb.append("     isSecurelyPaired: ").append(descr.isSecurelyPaired()).append("\n");
	                sb.append("     ]");
	                final Card2 newCard = new BleReaderImp(this.provider, bccid, descr);
					final BleReaderImp uReader = (BleReaderImp) newCard;
					// Marked opened before it is stored, so the pruning pass in start() keeps it.
					uReader.markOpened();
	                readers.put(identifier, newCard);
	                
	                // notify the card has been detected
	                for (ReaderListener listener : listeners) {
	                	if (listener != null) {
	    					try {
								listener.onCardDetected(newCard.readFile("READER_IDENTIFIER"), newCard);
							} catch (GMMException e) {
							}
	                	}
	                }
				}
			}
		}
	    
		/**
		 * Marks a known reader closed and removes it only if a drop was already handled for it
		 * (initialized is true); listeners are then sent onAtr. For example, an out event after a
		 * drop removes the reader and notifies, while an out event with no prior drop keeps the
		 * reader, now closed, and notifies nobody.
		 */
		private void handleDeviceOut(final Message message) {
			final String identifier = (String) message.obj;
			synchronized (lock) {
				boolean cardWasRemoved = false;
				final Card2 card = findCard(identifier.getBytes());
				if (null != card && (card instanceof BleReaderImp)) {
					final BleReaderImp uReader = (BleReaderImp) card;
					uReader.markClosed();
					cardWasRemoved = uReader.initialized;
					if (cardWasRemoved) {
						readers.remove(identifier);
					}
				}
				
				// Notify all listeners if the card was removed from provider, because is closed.
				for (ReaderListener listener : listeners) {
					if (listener != null && cardWasRemoved) {
						listener.onAtr(identifier.getBytes());
					}
				}
			}
		}
    }
}
