package com.welrotec.idgo800;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.welrotec.card.core.ProviderManager;
import com.welrotec.card.core.SilentLog;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.apdu.ApduAPI;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.config.ConfigAPI;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.DeviceAdminReceiver;
import com.welrotec.idgo800.internal.EventDispatcher;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.TagActivity;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.nfc.NfcReaderProvider;
import com.welrotec.idgo800.internal.reader.ExtendedReader;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.otp.OtpAPI;
import com.welrotec.idgo800.pki.MdAPI;
import com.welrotec.idgo800.pki.PkiAPI;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;
import com.welrotec.idgo800.ui.UiAPI;
import com.welrotec.jce.provider.GPKICryptoSession;

/**
 * Basic functions of IDGo 800.
 * <p>
 * This class provides helper functions of IDGo 800 such as the resource
 * initialization, initiate communication with card.
 */
public class IDGoMain {
    /** Class constant for logging */
    private static SilentLog sdkLogger = new SilentLog((byte) 0);
    /**
     * All static state below is shared process-wide; refCount and started pair the initialize and
     * release calls.
     */
    private static final IDGoLogger.LogChannel mainLogger = IDGoLogger.createLevel(0, "IDGoMain");
    private static Context appContext = null;
    private static boolean started = false;
    private static int refCount = 0;
    private static byte[] appSignature = null;
    private static int logFlags = 0;

    /*
     * Set logger.
     */
    private static void setLoggers() {
        // A null log file is treated as an empty name, so the test below only has to compare
        // strings.
        String file = (null == sdkLogger.getFile()) ? "" : sdkLogger.getFile();
        try {
            // The logger is reconfigured and pushed to every API only when its mode, level or file
            // differs from the fixed target state of enabled mode, level -1 and an empty file;
            // repeated calls are then no-ops. logFlags is not consulted here.
            if (((true != sdkLogger.getMode()) ||
                    (-1 != sdkLogger.getLevel())) || !"".equals(file)) {

                sdkLogger.setMode(true);
                sdkLogger.setLevel(-1);
                sdkLogger.setFile("");

                MdAPI.setLogger(sdkLogger);
                PkiAPI.setLogger(sdkLogger);
                ApduAPI.setLogger(sdkLogger);
                OtpAPI.setLogger(sdkLogger);
                ConfigAPI.setLogger(sdkLogger);
                UiAPI.setLogger(sdkLogger);
                GMMDiscoveryService.setLogger(sdkLogger);
                GmmUtils.setLogger(sdkLogger);
                BleDeviceUtils.setLogger(sdkLogger);
                UiServiceLauncher.setLog(sdkLogger);
                UIActivity.setLogger(sdkLogger);
                TagActivity.setLog(sdkLogger);
                GPKICryptoSession.setLogger(sdkLogger);
                DeviceAdminReceiver.setLogger(sdkLogger);
                CardModuleSoftPKI.setLogger(sdkLogger);
                NetSoftDevice.setLogger(sdkLogger);
            }
        } catch (Exception e) {
            // A failure while wiring loggers is logged and swallowed, so initialization carries
            // on.
            sdkLogger.e("IDGo800_Main", e.toString());
        }
    }

    /**
     * Initializes all IDGo 800 resources and initiate communication with card.
     * <p>
     * The Android application MUST first use the IDGo800.Main.initialize() function
     * of IDGo 800 to initiate
     * communication with the card.
     *
     * @param context - Activity context.
     */
    public static void initialize(final Context context) {
        // The application context is stored rather than the activity, so the static field does not
        // hold an activity alive; it is refreshed on every call.
        appContext = context.getApplicationContext();
        /* Start the GMM Discovery Service */
        if (!started) {
            setLoggers();
            sdkLogger.d("IDGo800_Main", "Starts MMW Discovery Service...");
            ProviderManager.addProvider(null);
            GmmUtils.startDiscoveryService();
            UiServiceLauncher.setContext(appContext);
        } else {
            sdkLogger.d("IDGo800_Main", "MMW Discovery Service already started.");
        }
        IDGoMain.refCount++;
        started = true;

        try {
            // Applying the always-scan setting is best effort; any exception is dropped so
            // initialize itself never throws.
            setBleScanAlways(false);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Initializes IDGo 800 resources with the IDGo license and initiate communication with card.
     * <p>
     * The Android application must first call the IDGoMain.initialize() function
     * of IDGo 800 to initiate communication with the card.
     *
     * @param context      - Activity context.
     * @param appSignature - IDGo license signature of the Android application.
     */
    public static void initialize(final Context context, final byte[] appSignature) {
        initialize(context);
        // The signature is set after the shared initialize, and every call replaces the previous
        // value.
        IDGoMain.appSignature = appSignature;
        try {
            setBleScanAlways(false);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Initializes IDGo 800 resources with the given configuration.
     * <p>
     * Various configuration options can be passed via the config object.
     * Here's an example with two options:
     * <code>
     * IDGoMainConfig mainConfig = new IDGoMainConfig.Builder(context)
     * .setEventsListener(eventsListener)
     * .enableBleScanAlways()
     * .build();
     * IDGoMain.initialize(mainConfig);
     * </code>
     * </p>
     *
     * @param config IDGo 800 configuration object.
     */
    public static void initialize(final IDGoMainConfig config) throws IDGoException {
        // Runtime permissions are checked before any service starts, so a failure throws without
        // changing refCount.
        config.getPermissionManager().assertRuntime();
        initialize(config.getContext());
        appSignature = config.getAppSignature();
        EventDispatcher.getInstance().addListener(config.getEventsListener());
        // Unlike the other overloads, a failure here is raised to the caller as an IDGoException.
        setBleScanAlways(config.isBleScanAlways());
    }

    /**
     * Sets IDGo 800 log mode.
     *
     * @param enable enable or disable logs
     * @param full   it produces full logs.
     */
    public static void enableLogs(final boolean enable, final boolean full) {
        if (enable) {
            if (full) {
                // Full logging sets 63 (0x3F, six flag bits) while normal logging sets 31 (0x1F,
                // five bits).
                logFlags = 63;
            } else {
                logFlags = 31;
            }
        } else {
            logFlags = 0;
        }
        setLoggers();
    }

    /**
     * Accessor for current application context.
     *
     * @return the current Context registered for IDGo
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * Accessor for current application signature.
     *
     * @return the application signature for IDGo.
     */
    public static byte[] getAppSignature() {
        return appSignature;
    }

    /**
     * Checks if IDGo has been initialized.
     *
     * @return true if IDGo is initialized and the discovery service is started, else false.
     */
    public static boolean isInitialized() {
        return started && GMMDiscoveryService.m_isStarted;
    }

    /**
     * Checks if a reader device list is available
     *
     * @return true reader list available else false
     */
    public static boolean isReaderListAvailable() {
        return GMMDiscoveryService.m_isReaderListAvailable;
    }

    /**
     * Sets a NFC card
     *
     * @param intent the intent embedding the NFC connection.
     */
    public static void setNfcCard(final Intent intent) {
        // Notify the NFC provider of a new intent
        ReaderProvider nfc_provider = GmmUtils.getProvider(ReaderType.NFC);
        if (nfc_provider != null) {
            NfcReaderProvider provider = (NfcReaderProvider) nfc_provider;
            provider.handleIntent(intent);
        }

        // Get the tag from the intent
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            GMMDiscoveryService.setNfcTag(intent, tag);
        }
    }

    /**
     * Close a previous communication resource with card. It should be called when
     * the Android activity or application is stopped.
     */
    public static void release() {
        // Teardown runs only when the count falls exactly to 0; an extra release() makes the count
        // negative, and the next initialize then will not reach 1.
        if (--IDGoMain.refCount == 0) {
            IDGoMain.closeDefaultDevice();

            GmmUtils.stopDiscoveryService();

            started = false;

            EventDispatcher.getInstance().clearListeners();
            BleScanManager.getsInstance().stopAlwaysScan();
            ProviderManager.removeProvider();
        }
        // This is logged on every call, even when resources stay in use for other callers.
        sdkLogger.i("IDGo800_Main", "----- IDGo800 Released! -----");
    }

    /**
     * Registers a new listener of {@link EventsListener} events.
     * <p>
     * Before you register a listener, the SDK must be initialized. The registered listener will
     * receive
     * events until you unregister it with {@link #unregisterEventsListener(EventsListener)}.
     *
     * @param listener - The listener to register.
     * @throws IDGoException
     */
    public static void registerEventsListener(EventsListener listener) throws IDGoException {
        // The SDK must be initialized and the discovery service must be running, or GE_NO_SERVICE
        // is thrown.
        if (!isInitialized()) {
            throw new IDGoException(IDGoErrors.GE_NO_SERVICE);
        }

        EventDispatcher.getInstance().addListener(listener);
    }

    /**
     * Stops a listener of {@link EventsListener} events.
     *
     * @param listener - The listener to unregister.
     */
    public static void unregisterEventsListener(EventsListener listener) {
        EventDispatcher.getInstance().removeListener(listener);
    }

    /**
     * Enables or disables the always-on scan for Bluetooth readers.
     *
     * @param bleScanAlways true/false to activate the scan
     * @throws IDGoException
     */
    public static void setBleScanAlways(boolean bleScanAlways) throws IDGoException {
        BleScanManager.getsInstance().setAlwaysScanOn(bleScanAlways);
        // The scan flag is always recorded; scanning starts only if BLE readers are enabled in the
        // preferences and the SDK is initialized.
        if (AppPreferences.isBleReaderEnabled(appContext)) {
            try {
                if (isInitialized()) {
                    BleScanManager.getsInstance().startScanIfAlwaysScanModeOn(bleScanAlways);
                }
            } catch (GMMException e) {
                throw new IDGoException(IDGoErrors.GE_DEVICE_ERROR, e);
            }
        }
    }

    /**
     * Get the array of supported reader type by the SDK.
     *
     * @return array of the SDK supported reader type
     */
    public static int[] getSupportedReaderTypes() {
        // This returns the map's values in its key iteration order.
        // One copy of the values is read, so a discovery run clearing the map meanwhile can't break it.
        Object[] types = GMMDiscoveryService.m_supportedReaderTypes.values().toArray();
        int[] readerTypes = new int[types.length];
        for (int index = 0; index < types.length; index++) {
            readerTypes[index] = (Integer) types[index];
        }
        return readerTypes;
    }

    /**
     * Get the list of available connected readers.
     *
     * @return array of {@link ReaderInfo}
     */
    public static ReaderInfo[] getAvailableReaders() {
        return ReaderManager.getInstance().getReaders();
    }

    /**
     * Allocates the default device card.
     *
     * @param deviceUID Identifier of the smartcard device.
     * @return true or false
     */
    public static boolean openDefaultDevice(final byte[] deviceUID) {
        ExtendedReader reader = GmmUtils.getDevice();
        // Any open reader is deactivated first, so at most one default device is held at a time.
        if (reader != null) {
            // Closes the previous reader
            closeDefaultDevice();
        }

        try {
            reader = null;
            // The device and the identifier are cleared before discovery, so a failed discovery
            // leaves no stale device behind.
            GmmUtils.setDevice(reader);
            GmmUtils.setReaderIdentifier(null);

            // Discover the new reader to use
            reader = GmmUtils.discoverReaderByIdentifier(deviceUID);
            GmmUtils.setDevice(reader);

            // Check if a card was discovered to set the reader Id
            reader = GmmUtils.getDevice();
            // The identifier is recorded only when a reader was really set, so getDefaultDeviceId
            // stays null on failure.
            if (reader != null) {
                GmmUtils.setReaderIdentifier(deviceUID);
                return true;
            }
        } catch (Exception e) {
            sdkLogger.e("IDGo800_Main", "openDefaultDevice: " + e.toString());
        }

        return false;
    }

    /**
     * Returns the allocated card device ID
     *
     * @return byte array of the default device id
     */
    public static byte[] getDefaultDeviceId() {
        return GmmUtils.getReaderIdentifier();
    }

    /**
     * Clears the GMM card module allocation.
     */
    public static void closeDefaultDevice() {
        try {
            ExtendedReader reader = GmmUtils.getDevice();
            if (reader != null) {
                reader.deactivate();
            }
        } catch (Exception e) {
            sdkLogger.e("IDGo800_Main", "closeDefaultDevice: " + e.toString());
        }

        // Both are cleared even when deactivate failed.
        GmmUtils.setDevice(null);
        GmmUtils.setReaderIdentifier(null);
    }

    /**
     * Gets the current IDGo 800 SDK build version.
     *
     * @return the version of the IDGo 800 SDK.
     */
    public static String getSdkBuildVersion() {
        return IDGoConstants.IDGO800_SDK_BUILD_VERSION;
    }

    /**
     * Gets the current IDGo 800 SDK version.
     *
     * @return the version of the IDGo 800 SDK.
     */
    public static String getSdkVersion() {
        return IDGoConstants.IDGO800_SDK_VERSION;
    }
}
