package com.welrotec.idgo800.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.welrotec.card.core.CardModuleFactory;
import com.welrotec.card.core.CardType;
import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.reader.ExtendedReader;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

/**
 * Provide GMM utilities.
 */
public final class GmmUtils {
    protected static ConditionalLog logger = new SilentLog((byte) 0);

    private static final IDGoLogger.LogChannel gmmLogger = IDGoLogger.createLevel(0, "GmmUtils");

    // GMM discovery service
    static ReaderService gmmManager = null;

    /** the current configured card module */
    private static CardModule cardModule = null;

    /** discovery service connection */
    private static ServiceConnection serviceConnection = null;

    /** discovery service state */
    public static boolean connected = false;

    /** current BLE reader */
    public static BleReader bleReader = null;

    /** the selected device */
    private static ExtendedReader device = null;

    /** the selected device identifier */
    private static byte[] readerIdentifier = null;

    /**
     * Get GMM discovery service.
     * @return The GMM discovery service
     */
    public static GMMDiscoveryService getDiscoveryService() {
        // Throws ClassCastException if the bound service is a ReaderService that is not a
        // GMMDiscoveryService; returns null before the service has connected.
        return (GMMDiscoveryService) gmmManager;
    }

    /**
     * Get the required reader provider.
     * @param type The reader type
     * @return The provider
     */
    public static ReaderProvider getProvider(ReaderType type) {
        // Copied to a local so a concurrent disconnect that clears the field cannot cause a null
        // dereference between the check and the call.
        ReaderService manager = gmmManager;
        if (manager != null) {
            // Looks the provider up by enum name, while getReaders uses the type key; the two
            // lookups agree only if name and key match.
            return manager.getReaderProvider(type.name());
        }
        return null;
    }

    /**
     * Get the GMM reader type for specified reader type code
     * @param readerType The reader type code
     * @return The correspondent GMM reader type
     */
    public static ReaderType toReaderType(int readerType) {
        // Codes 3 and 6 both map to OMAPI, so toReaderType(getTypeCode(t)) does not always return
        // the code passed in. Code 0 (software) and 7 have no reader type and return null.
        switch (readerType) {
        case 0 :
            return null;
        case 1 :
            return ReaderType.NFC;
        case 2 :
            return ReaderType.USB;
        case 3 :
            return ReaderType.OMAPI;
        case 4 :
            return ReaderType.ANDROID_ICC;
        case 5 :
            return ReaderType.MICRO_SD;
        case 6 :
            return ReaderType.OMAPI;
        case 8 :
            return ReaderType.BLE;
        // none for other types
        }
        return null;
    }

    /**
     * Get the reader type code for specified GMM reader
     * @param reader The GMM reader
     * @return The correspondent reader type code
     */
    public static int getReaderTypeCode(Card2 reader) {
        // Throws NullPointerException if the reader has no provider or descriptor; an unknown key
        // gives -2.
        return getTypeCode(reader.getReaderProvider().getDescriptor().typeKey);
    }

    /**
     * Get the reader type code for specified GMM reader type key
     * @param type The GMM reader type key
     * @return The correspondent reader type code, or -2 if unknown
     */
    public static int getTypeCode(String type) {
        if (type == null) {
            return -2;
        }
        if (type.equals(ReaderType.NFC.key)) {
            return 1;
        }
        if (type.equals(ReaderType.USB.key)) {
            return 2;
        }
        if (type.equals(ReaderType.OMAPI.key)) {
            // OMAPI always maps back to 6, never 3, although toReaderType accepts both codes.
            return 6;
        }
        if (type.equals(ReaderType.ANDROID_ICC.key)) {
            return 4;
        }
        if (type.equals(ReaderType.MICRO_SD.key)) {
            return 5;
        }
        if (type.equals(ReaderType.BLE.key)) {
            return 8;
        }
        return -2;
    }

    /**
     * Get the GMM devices corresponding to the specified type.
     * @param type The reader type code
     * @return The GMM devices corresponding to the specified type
     * @throws IDGoException if the discovery service or the provider is not available
     */
    public static Card2[] getReaders(int type) throws IDGoException {
        ReaderType readerType = toReaderType(type);
        if (readerType == null) {
            // Returns null for a code without a reader type, such as 0 for software, rather than
            // throwing, so callers must handle both null and an empty array.
            return null;
        }

        ReaderService manager = gmmManager;
        if (manager == null) {
            // Error 1: the discovery service is not bound yet or has disconnected.
            throw new IDGoException(1);
        }
        ReaderProvider provider = manager.getReaderProvider(readerType.key);
        if (provider == null) {
            // Error 14: the service does not hold a provider for this type.
            throw new IDGoException(14);
        }
        Card2[] readers = provider.getCards();
        if (readers == null) {
            // A present provider with no cards gives an empty array, so callers can tell "no
            // readers" apart from "unsupported type" (null).
            readers = new Card2[0];
        }
        return readers;
    }

    /**
     * Start GMM Reader Discovery Service.
     */
    public static void startDiscoveryService() {
        logger.d("IDGo800_GmmUtils", "Start GMM Reader Discovery Service...");

        try {
            // A non-null connection means binding was already requested; it does not mean
            // onServiceConnected has run. Check connected or gmmManager for that.
            if (serviceConnection != null) {
                logger.d("IDGo800_GmmUtils", "Already connected to GMM Reader Discovery Service");
            } else {
                logger.d("IDGo800_GmmUtils", "Creates new GMM Reader Discovery Service connection...");

                final Context context = IDGoMain.getContext();
                try {
                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            try {
                                logger.d("IDGo800_GmmUtils", "Service connected: " + service);
                                // Only an in-process LocalBinder can be unwrapped. A foreign or
                                // null binder leaves gmmManager null, so later waits run out their
                                // full timeout.
                                if (service == null || !(service instanceof ReaderService.LocalBinder)) {
                                    logger.w("IDGo800_GmmUtils",
                                            "Service is not a DiscoveryService object!");
                                    return;
                                }
                                ReaderService.LocalBinder localBinder = (ReaderService.LocalBinder) service;
                                gmmManager = localBinder.getService();
                                // Both fields are set before initializeProviders runs, so other
                                // threads can see the manager before its providers are ready.
                                connected = true;

                                // Runs the soft-PKI warm-up and the BLE scan start on the thread
                                // pool, because onServiceConnected is delivered on the main
                                // thread.
                                new AsyncTask<Object, Object, Object>() {
                                    @Override
                                    protected Object doInBackground(Object... params) {
                                        try {
                                            // Creating, initialising and releasing a module
                                            // straight away only exercises init; the module is not
                                            // kept.
                                            CardModule cm = new CardModuleSoftPKI();
                                            cm.init(context);
                                            cm.release();

                                            if (CardUtils.hasBluetoothLe(context)) {
                                                if (AppPreferences.isBleReaderEnabled(context)) {
                                                    // Passing true starts the scan only when always-scan
                                                    // mode is on; stopDiscoveryService passes false to
                                                    // turn it back off.
                                                    boolean alwaysScan = true;
                                                    BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(alwaysScan);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // ignore
                                        }
                                        return null;
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                ((GMMDiscoveryService) gmmManager).initializeProviders(context, true, null, -1);
                                logger.d("IDGo800_GmmUtils", "GMM Reader Discovery Service Started!");
                            } catch (Exception ex) {
                                logger.e("IDGo800_GmmUtils",
                                        "onServiceConnected()" + ex.toString());
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName className) {
                            logger.d("IDGo800_GmmUtils", "GMM Reader Discovery Service Stopped!");
                            // Shuts down a service that dropped unexpectedly. serviceConnection
                            // stays set, so a later start will not create a new connection.
                            if (gmmManager != null) {
                                gmmManager.shutdown();
                            }
                            gmmManager = null;
                            connected = false;
                        }
                    };

                    // This call and the one below both run on the first start, so bindService is
                    // called twice with the same connection.
                    context.bindService(new Intent(context, GMMDiscoveryService.class),
                            serviceConnection, Context.BIND_AUTO_CREATE);

                } catch (Exception e) {
                    logger.e("IDGo800_GmmUtils", e.toString());
                }
            }

            // Bind service
            Context context = IDGoMain.getContext();
            // Reached on every call, including when a connection already exists. It re-binds the
            // stored connection; if creating it failed above, the field is still null and this
            // throws, which the outer catch logs.
            context.bindService(new Intent(context, GMMDiscoveryService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            logger.e("IDGo800_GmmUtils", e.toString());
        }
    }

    /**
     * Stop GMM Reader Discovery Service.
     */
    public static void stopDiscoveryService() {
        logger.d("IDGo800_GmmUtils", "Stop GMM Reader Discovery Service...");
        try {
            // Throws, and is logged, when nothing is bound or serviceConnection is null. The state
            // is still cleared below, so a stop is always safe to repeat.
            IDGoMain.getContext().unbindService(serviceConnection);
        } catch (Exception e) {
            logger.e("IDGo800_GmmUtils", e.toString());
        }

        if (gmmManager != null) {
            gmmManager.shutdown();
        }
        gmmManager = null;
        connected = false;
        // Clearing the connection lets the next startDiscoveryService create a fresh
        // ServiceConnection.
        serviceConnection = null;

        try {
            // Passing false stops an always-scan BLE scan started at connection time.
            BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(false);
        } catch (Exception ex2) {
            // ignore
        }
    }

    /**
     * Set the card module.
     *
     * @param cardModule
     *            The card module
     */
    public static void setCardModule(CardModule cardModule) {
        // Only stores the reference; it does not release a module set earlier.
        GmmUtils.cardModule = cardModule;
    }

    /**
     * Get the card module.
     *
     * @return The card module
     */
    public static CardModule getCardModule() {
        return cardModule;
    }

    /**
     * Return the GMM device corresponding to the specified reader type.
     * @param readerType The reader type code, -1 for any supported reader
     * @param checkTimeoutMs The max duration to check for the reader presence
     * @return The reader
     */
    public static ExtendedReader discoverReader(int readerType, long checkTimeoutMs) {
        // Every failure, including one from a reader's connect, is caught and turns into a null
        // return.
        try {
            long startTime = CardUtils.currentMillis();
            // The wait for the service is fixed at 2000 ms. checkTimeoutMs applies only to the
            // per-type waits, and it is counted from this same startTime, so time spent here
            // reduces it.
            long timeoutTime = startTime + 2000L;

            // Wait for gmm service (timeout 2s)
            logger.d("IDGo800_GmmUtils", "Wait for discovery service...");
            // Polls every 100 ms. After the timeout it carries on with gmmManager null;
            // getProvider then returns null and the provider-based branches find no reader.
            while (gmmManager == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (CardUtils.currentMillis() > timeoutTime) {
                    break;
                }
            }
            logger.d("IDGo800_GmmUtils", "Discovery service state: " + (gmmManager != null));

            // Cleared first so a reader from an earlier call is never left as the current BLE
            // reader.
            bleReader = null;
            Context context = IDGoMain.getContext();
            // This local hides the static device field, which this method never updates.
            ExtendedReader device = null;
            // With -1, readers are tried in a fixed order and the first one that connects wins; a
            // failure at any step just moves on to the next type.
            if (readerType == -1) {
                // Any supported device: BLE, NFC, USB, microSD, then OMAPI

                if (CardUtils.hasBluetoothLe(context)) {
                    // With BT LE, we only connect if correctly paired
                    if (AppPreferences.isBleReaderEnabled(context)) {
                        try {
                            final BleReader ebr;
                            long timeout = AppPreferences.getBleScanTimeout(context);
                            ebr = BleScanManager
                                    .getsInstance()
                                    .scanForBleReader(null, false, timeout);
                            // The reader is activated so its identifier and pairing state can be
                            // read; an unpaired reader is deactivated again below.
                            if (ebr != null) {
                                // connect to the reader
                                ebr.activate();

                                String bleId = HexUtil.readString(ebr.readFile("READER_IDENTIFIER"));
                                // reset BLE secure pairing state means reset the host info
                                if (ebr.readFile("BLE_SECURE_PAIRING_STATE")[0] == (byte) 0x00
                                        && BleDeviceUtils.isExistBlePairedDevice(bleId)) {
                                    BleDeviceUtils.removeBlePairedDevicesList(bleId);
                                }
                                // if paired, we can continue
                                if (BleDeviceUtils.isExistBlePairedDevice(bleId)) {
                                    ebr.connect();

                                    // register the reader
                                    BleDeviceUtils.setLastConnectedDevice(
                                            bleId, HexUtil.readString(ebr.readFile("READER_DEVICE_NAME")));
                                    // if it came here, the current host was paired
                                    device = ebr;
                                    bleReader = ebr;

                                } else {
                                    // we ensure the reader is not active
                                    ebr.deactivate();
                                }
                            }
                        } catch (Exception e) {
                            try {
                                // bleReader is set only after a successful connect, so an error
                                // before that finds it null. That throws, is ignored, and leaves
                                // an activated ebr undeactivated.
                                bleReader.deactivate();
                            } catch (Exception ex) {
                                // ignore
                            } finally {
                                bleReader = null;
                            }
                            device = null;
                        }
                    }
                }

                if ((device == null)) {
                    // Not paired or not connect-able, we try NFC
                    if (CardUtils.hasNfc(context)) {
                        if (AppPreferences.isNfcReaderEnabled(context)) {
                            try {
                                device = discoverFirstReader(ReaderType.NFC);
                                if (device != null) {
                                    // connect to the reader
                                    device.connect();
                                }
                            } catch (Exception e) {
                                // NFC reader not available
                                device = null;
                            }
                        }
                    }
                }

                if ((device == null)) {
                    // No NFC reader found, we try USB
                    if (CardUtils.hasUsbHost(context)) {
                        if (AppPreferences.isUsbReaderEnabled(context)) {
                            try {
                                device = discoverFirstReader(ReaderType.USB);
                                if (device != null) {
                                    // connect to the reader
                                    device.connect();
                                }
                            } catch (Exception e) {
                                // USB reader not available
                                device = null;
                            }
                        }
                    }
                }

                // MicroSD is tried only when a card is reported present; otherwise the search goes
                // straight to OMAPI.
                if ((device == null) && CardUtils.isCardPresent2(context)) {
                    // No USB reader found, we try MICROSD
                    if (AppPreferences.isMicrosdReaderEnabled(context)) {
                        try {
                            device = discoverFirstReader(ReaderType.MICRO_SD);
                            if (device != null) {
                                // connect to the reader
                                device.connect();
                            }
                        } catch (Exception e) {
                            // MICROSD not supported
                            device = null;
                        }
                    }
                }

                // OMAPI is tried last. Unlike the other types it is only activated, not connected.
                if ((device == null) && AppPreferences.isOmapiReaderEnabled(context)
                        && (CardUtils.hasOmapiService(context) || DeviceUtils
                                .isAndroidIccApiAvailable(context))) {
                    // finally, try OMAPI on service devices
                    ReaderType readerTypeInUse;
                    // OMAPI is preferred, with the Android ICC API as the fallback; if neither
                    // check passes it still tries OMAPI.
                    if (DeviceUtils.isSupportOMAPI(context)) {
                        readerTypeInUse = ReaderType.OMAPI;
                    } else if (DeviceUtils.isAndroidIccApiAvailable(context)) {
                        readerTypeInUse = ReaderType.ANDROID_ICC;
                    } else {
                        readerTypeInUse = ReaderType.OMAPI;
                    }
                    try {
                        device = discoverFirstReader(readerTypeInUse);
                    } catch (Exception e) {
                        // OMAPI not supported
                        device = null;
                    }
                }
            } else if ((readerType == 0) && AppPreferences.isSoftPkiEnabled(context)) {
                device = GMMDiscoveryService.getSoftwareDevice();
            } else if (readerType == 1) {
                // Check reader type
                if (CardUtils.hasNfc(context)) {
                    if (AppPreferences.isNfcReaderEnabled(context)) {
                        device = waitForReader(ReaderType.NFC, startTime, checkTimeoutMs);
                    }
                }

            } else if (readerType == 2) {
                // Check reader type
                if (CardUtils.hasUsbHost(context)) {
                    if (AppPreferences.isUsbReaderEnabled(context)) {
                        device = waitForReader(ReaderType.USB, startTime, checkTimeoutMs);
                    }
                }
            } else if (readerType == 3 || readerType == 4) {
                // Check reader type
                if ((CardUtils.hasOmapiService(context) || DeviceUtils.isAndroidIccApiAvailable(context))) {
                    if (AppPreferences.isOmapiReaderEnabled(context)) {
                        device = waitForReader(DeviceUtils.isSupportOMAPI(context) ? ReaderType.OMAPI : ReaderType.ANDROID_ICC, startTime, checkTimeoutMs);
                    }
                }

            } else if (readerType == 5) {
                // Check reader type
                if (CardUtils.isCardPresent2(context)) {
                    if (AppPreferences.isMicrosdReaderEnabled(context)) {
                        device = waitForReader(ReaderType.MICRO_SD, startTime, checkTimeoutMs);
                    }
                }
            } else if (readerType == 8) {
                // For a specific BLE request no pairing check is made, unlike the -1 search.
                if (CardUtils.hasBluetoothLe(context)) {
                    if (AppPreferences.isBleReaderEnabled(context)) {
                        final BleReader ebr = BleScanManager
                                .getsInstance()
                                .scanForBleReader(null, false,
                                        AppPreferences.getBleScanTimeout(context));
                        bleReader = ebr;
                        if (bleReader != null) {
                            // connect to the reader
                            ebr.activate();
                            // register reader
                            BleDeviceUtils
                                    .setLastConnectedDevice(HexUtil.readString(ebr.readFile("READER_IDENTIFIER")), HexUtil.readString(ebr.readFile("READER_DEVICE_NAME")));

                        }
                        // The reader is returned activated but not connected; null if the scan
                        // found nothing.
                        device = ebr;
                    }
                }
            }
            return device;
        } catch (Exception e) {
            logger.e("IDGo800_GmmUtils", e.toString());
        }
        return null;
    }

    /**
     * Discover the first reader for specified type
     * @param type The reader type
     * @return The reader or null if not found
     */
    private static ExtendedReader discoverFirstReader(ReaderType type) {
        // Returns null when the service is down or the type has no provider.
        ReaderProvider provider = getProvider(type);
        if (provider == null) {
            return null;
        }
        ExtendedReader device = null;

        try {
            provider.initialize();

            // Only the first card is used; any further readers of the same type are ignored.
            Card2[] reader = provider.getCards();
            if ((reader != null) && (reader.length > 0)) {
                device = ExtendedReader.wrap(reader[0]);
                device.activate();
            }
        } catch (GMMException e) {
            // Only GMMException is caught here; other exceptions pass to the caller, and
            // discoverReader catches them per type.
            device = null;
        }
        return device;
    }

    /**
     * Wait for a reader of the specified type and activate it.
     * @param type The reader type
     * @param startTime The time the wait started at, in ms
     * @param checkTimeoutMs The max duration to check for the reader presence
     * @return The activated reader, or null if none was detected
     */
    private static ExtendedReader waitForReader(ReaderType type, long startTime, long checkTimeoutMs)
            throws GMMException {
        ReaderProvider provider = getProvider(type);
        if (provider == null) {
            return null;
        }
        try {
            provider.initialize();
        } catch (GMMException e) {
            return null;
        }

        logger.d("IDGo800_GmmUtils", "Waiting for " + type + " reader...");
        ExtendedReader reader = null;
        // Polls every 200 ms until a card appears or startTime + checkTimeoutMs passes. For
        // example, a start at 10000 with a 3000 ms limit keeps checking until just after 13000. A
        // zero or negative limit still checks at least once.
        while (reader == null) {
            Card2[] readers = provider.getCards();
            if ((readers != null) && (readers.length != 0)) {
                reader = ExtendedReader.wrap(readers[0]);
            } else if (CardUtils.currentMillis() > startTime + checkTimeoutMs) {
                break;
            } else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        if (reader != null) {
            try {
                // A card seen but failing to activate counts as no reader.
                reader.activate();
                logger.d("IDGo800_GmmUtils", "Reader detected. Reader=" + reader);

            } catch (GMMException e) {
                // no reader
                reader = null;
            }
        } else {
            logger.w("IDGo800_GmmUtils", "No reader detected!");
        }
        return reader;
    }

    /**
     * Activate the reader with the specified identifier.
     * @param type The reader type
     * @param readerId The reader identifier
     * @return The activated reader
     * @throws GMMException
     */
    private static ExtendedReader connectReader(ReaderType type, byte[] readerId) throws GMMException {
        ReaderProvider provider = getProvider(type);
        // Throws NullPointerException if no provider exists for this type, for example while the
        // service is down; the public caller catches it.
        provider.initialize();

        // If the card is not found, the result depends on how ExtendedReader.wrap treats null.
        // There is no wait loop, and startTime below is unused.
        Card2 bgmReader = provider.findCard(readerId);
        ExtendedReader reader = ExtendedReader.wrap(bgmReader);

        long startTime = CardUtils.currentMillis();

        logger.d("IDGo800_GmmUtils", "Wait for reader...");
        reader.activate();
        logger.d("IDGo800_GmmUtils", "Reader detected.");
        return reader;
    }

    /**
     * Discover the reader with the specified identifier.
     *
     * @param readerId
     *                   The reader identifier
     * @return The reader, or null if not found
     */
    public static ExtendedReader discoverReaderByIdentifier(byte[] readerId) {
        try {
            long startTime = CardUtils.currentMillis();
            long timeoutTime = startTime + 2000L;

            // Wait for gmm service (timeout 2s)
            logger.d("IDGo800_GmmUtils", "Wait for discovery service...");
            // Unlike discoverReader, an interrupt here ends the search; the outer catch turns it
            // into a null return.
            while (gmmManager == null) {
                Thread.sleep(100);
                if (CardUtils.currentMillis() > timeoutTime) {
                    break;
                }
            }
            logger.d("IDGo800_GmmUtils", "Discovery service state: " + (gmmManager != null));

            bleReader = null;

            // Throws, and so returns null, if the reader manager has no reader with this identifier.
            int providerType = ReaderManager.getInstance().getReaderInfo(readerId).getType();
            if (providerType == 0) {
                logger.d("IDGo800_GmmUtils", "Device: Software");
                return GMMDiscoveryService.getSoftwareDevice();
            } else if (providerType == 1) {
                return connectReader(ReaderType.NFC, readerId);
            } else if (providerType == 2) {
                return connectReader(ReaderType.USB, readerId);
            } else if (providerType == 4) {
                // Type 4 connects through the OMAPI provider holding the reader, else Android ICC; types 3 and 6 fall through to null.
                return connectReader(getProvider(ReaderType.OMAPI) != null && getProvider(ReaderType.OMAPI).findCard(readerId) != null ? ReaderType.OMAPI : ReaderType.ANDROID_ICC, readerId);
            } else if (providerType == 5) {
                return connectReader(ReaderType.MICRO_SD, readerId);
            } else if (providerType == 8) {
                logger.d("IDGo800_GmmUtils", "Device: BLE");
                Context context = IDGoMain.getContext();
                final BleReader ebr;
                long timeout = AppPreferences.getBleScanTimeout(context);
                ebr = BleScanManager
                        .getsInstance()
                        .scanForBleReader(HexUtil.readString(readerId), false, timeout);
                bleReader = ebr;
                if (bleReader != null) {
                    // connect to the reader
                    ebr.activate();
                    // register reader
                    BleDeviceUtils.setLastConnectedDevice(
                            HexUtil.readString(ebr.readFile("READER_IDENTIFIER")), HexUtil.readString(ebr.readFile("READER_DEVICE_NAME")));
                }
                return ebr;
            }
        } catch (Exception e) {
            logger.e("IDGo800_GmmUtils", e.toString());
        }
        return null;
    }

    public static ExtendedReader getDevice() {
        return device;
    }

    public static void setDevice(ExtendedReader device) {
        GmmUtils.device = device;
    }

    /**
     * Get the reader identifier.
     *
     * @return The reader identifier
     */
    public static byte[] getReaderIdentifier() {
        return readerIdentifier;
    }

    /**
     * Set the reader identifier.
     *
     * @param readerIdentifier
     *            The reader identifier
     */
    public static void setReaderIdentifier(byte[] readerIdentifier) {
        GmmUtils.readerIdentifier = readerIdentifier;
    }

    /**
     * Check whether identifier for specified reader is equal to the
     * application one.
     *
     * @param reader
     *            The reader to check
     * @return True if the specified reader has the expected identifier
     */
    public static boolean matchesReaderIdentifier(ExtendedReader reader) {
        try {
            // Compares the first length bytes, where length is the stored identifier's length, so
            // a longer new ID with the same prefix also matches.
            byte[] formerId = GmmUtils.readerIdentifier;
            byte[] newId = reader.readFile("READER_IDENTIFIER");

            // Read before the null check; a null stored ID throws NullPointerException here, and
            // the catch turns that into false.
            int length = GmmUtils.readerIdentifier.length;
            int startIndex = 0;

            if (formerId == null || newId == null) {
                return false;
            }
            // Empty IDs never match, and neither does a new ID shorter than the stored one.
            if (formerId.length <= 0 || newId.length <= 0 || length < 0 ||
                    formerId.length < startIndex + length || newId.length < startIndex + length) {
                return false;
            }

            for (int i = 0; i < length; i++) {
                if (formerId[i + startIndex] != newId[i + startIndex]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // in case operation has failed, assume not equal
            return false;
        }
    }

    /**
     * Create the PKI module.
     *
     * @param device
     *            The reader
     * @param type
     *            The card module type, -1 to try all supported types
     * @return The correct card module (CardModule)
     */
    public static CardModule createCardModule(ExtendedReader device, int type) {
        CardModule cardModule = null;

        try {
            // With -1, card types are tried in the order MD, NET, PIV, then software PKI; the
            // first whose init succeeds is returned.
            if (type == -1) {
                try {
                    cardModule = CardModuleFactory.create(CardType.MD, device);
                    // If init fails, the catch drops the half-built module without releasing it
                    // before the next type is tried.
                    cardModule.init(IDGoMain.getContext());
                } catch (Exception ex2) {
                    cardModule = null;
                    logger.e("IDGo800_GmmUtils", CardType.MD.name() + ": " + ex2.toString());
                }

                if (cardModule == null) {
                    try {
                        cardModule = CardModuleFactory.create(CardType.NET, device);
                        cardModule.init(IDGoMain.getContext());
                    } catch (Exception ex3) {
                        cardModule = null;
                        logger.e("IDGo800_GmmUtils", CardType.NET.name() + ": " + ex3.toString());
                    }
                }

                if (cardModule == null) {
                    try {
                        cardModule = CardModuleFactory.create(CardType.PIV, device);
                        cardModule.init(IDGoMain.getContext());
                    } catch (Exception ex3) {
                        cardModule = null;
                        logger.e("IDGo800_GmmUtils", CardType.PIV.name() + ": " + ex3.toString());
                    }
                }

                // Software PKI is the last fallback, only when enabled; its errors are not logged.
                if (cardModule == null && AppPreferences.isSoftPkiEnabled(IDGoMain.getContext())) {
                    try {
                        cardModule = new CardModuleSoftPKI();
                        cardModule.init(IDGoMain.getContext());
                    } catch (Exception ex) {
                        cardModule = null;
                    }
                }
            } else if (type == 0 && AppPreferences.isSoftPkiEnabled(IDGoMain.getContext())) {
                cardModule = new CardModuleSoftPKI();
                cardModule.init(IDGoMain.getContext());
            } else if (type == 1) {
                cardModule = CardModuleFactory.create(CardType.MD, device);
                cardModule.init(IDGoMain.getContext());
            } else if (type == 2) {
                cardModule = CardModuleFactory.create(CardType.NET, device);
                cardModule.init(IDGoMain.getContext());
            } else if (type == 3) {
                cardModule = CardModuleFactory.create(CardType.PIV, device);
                cardModule.init(IDGoMain.getContext());
            }
        } catch (Exception e) {
            // A failure for an explicit type gives null rather than an exception.
            cardModule = null;
            logger.e("IDGo800_GmmUtils", e.toString());
        }

        return cardModule;
    }

    /**
     * Sets the logger for the utils.
     *
     * @param conditionalLogger The conditional logger
     */
    public static void setLogger(ConditionalLog conditionalLogger) {
        if (conditionalLogger != null) {
            // Stores a clone, so later changes to the caller's logger do not affect this class. A
            // null argument keeps the current logger.
            logger = (ConditionalLog) conditionalLogger.clone();
        }
    }
}
