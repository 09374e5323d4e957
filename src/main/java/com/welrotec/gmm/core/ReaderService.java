package com.welrotec.gmm.core;

import android.app.Service;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.welrotec.gmm.core.internal.omapi.OmapiReaderProviderImp;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.internal.androidicc.AndroidIccReaderProvider;
import com.welrotec.idgo800.internal.ble.BleReaderProvider;
import com.welrotec.idgo800.internal.microsd.MicrosdReaderProvider;
import com.welrotec.idgo800.internal.nfc.NfcReaderProvider;
import com.welrotec.idgo800.internal.reader2.ReaderLogger;
import com.welrotec.idgo800.internal.usb.UsbReaderProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code ReaderService}
 *
 */
public abstract class ReaderService extends Service {

    /**
     * Specifies this meta data named {@link #METADATA_DISCOVERY_SERVICE} is set to indicate that this service provides discovery
     * service capability
     */
    public static final String METADATA_DISCOVERY_SERVICE = "com.welrotec.gmm.core.actions.DISCOVERY_SERVICE";


    // Fields
    private final ReaderLogger logger = ReaderLogger.getInstance(this.getClass());

    private final IBinder binder = new LocalBinder();

    /**
     * The map is keyed by ReaderType.key, with at most one provider per technology.
     */
    private final Map<String, ReaderProvider> readerProviders = new ConcurrentHashMap<String, ReaderProvider>();

    public final class LocalBinder extends Binder {
        public ReaderService getService() { return ReaderService.this; }
    }

    /**
     * Reader service lifecycle event <br>
     * <p>
     * Initializes all readers provider, detects type of reader available on
     * current device
     **/
    @Override
    public void onCreate() {
        ReaderProvider readerProvider;

        // NFC is registered only if the device reports support and a default adapter also exists.
        if (DeviceUtils.isNfcSupported(this)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                readerProvider = NfcReaderProvider.getInstance(this);
                this.readerProviders.put(ReaderType.NFC.key, readerProvider);
                // The result is ignored, so NFC is registered even when the radio is switched off.
                nfcAdapter.isEnabled();
            }
        }

        if (DeviceUtils.isUsbHostSupported(this)) {
            // A failure to create the USB provider is swallowed, so the USB key is simply left out
            // of the map.
            try {
                readerProvider = UsbReaderProvider.getInstance(this);
                this.readerProviders.put(ReaderType.USB.key, readerProvider);
            } catch (Exception e) {
                e.toString();
            }
        }

        // BLE needs both Bluetooth support and the API level that DeviceUtils.isJellyBeanMr2
        // checks.
        if (DeviceUtils.isBluetoothSupported(this) && DeviceUtils.isJellyBeanMr2()) {
            readerProvider = BleReaderProvider.getInstance(this);
            this.readerProviders.put(ReaderType.BLE.key, readerProvider);
        }
        
        if(DeviceUtils.isSupportOMAPI(this)) {
            readerProvider = OmapiReaderProviderImp.getInstance(this);
            this.readerProviders.put(ReaderType.OMAPI.key, readerProvider);
        }

        if(DeviceUtils.isSupportMicroSD(this)) {
            // As with USB, a failure to create the microSD provider just leaves that provider out.
            try {
                readerProvider = MicrosdReaderProvider.getInstance(this);
                this.readerProviders.put(ReaderType.MICRO_SD.key, readerProvider);
            } catch (Exception e) {

            }
        }
        
        if (DeviceUtils.isAndroidIccApiAvailable(this)) {
            readerProvider = AndroidIccReaderProvider.getInstance(this);
            this.readerProviders.put(ReaderType.ANDROID_ICC.key, readerProvider);
        }

        // Providers are opened only after every supported one has been registered.
        for (ReaderProvider provider : this.readerProviders.values()) {
            provider.open();
        }
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restarts the service after it is killed; redelivery hands the last intent back on
        // that restart.
        return START_REDELIVER_INTENT | START_STICKY;
    }

    /**
     * Binds a client to reader service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Release all reader providers
     **/
    @Override
    public void onDestroy() {
    	// Each provider opened in onCreate is closed here, before the service itself is torn down.
    	for (ReaderProvider provider : readerProviders.values()) {
    		provider.close();
        }

        super.onDestroy();
    }

    /**
     * Finalize the reader service
     **/
    public void shutdown() {}

    /**
     * Gets all reader providers associated to current service
     *
     * @return reader providers as new array instance
     **/
    public ReaderProvider[] getReaderProviders() {
        // This returns a snapshot; providers added later do not show up in the returned array.
        return (ReaderProvider[]) readerProviders.values().toArray(
                new ReaderProvider[readerProviders.size()]);
    }

    /**
     * Gets the target reader provider instance
     *
     * @param type reader provider type
     *
     * @return type specified reader provider or null if not found
     **/
    public ReaderProvider getReaderProvider(String type) {
        // Both null and "" return null and never reach the map.
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        return this.readerProviders.get(type);
    }

    /**
     * Gets the product version code (numeric value only)
     *
     * @return the release version code
     **/
    public int getVersionCode() {
        // Each part is packed into two decimal digits, so 2.1.0 gives 2*10000 + 1*100 + 0 = 20100.
        String version = "2.1.0";
        String[] tokens = version.split("[.]");
        int major = 0;
        int minor = 0;
        int patch = 0;

        if (tokens != null && tokens.length >= 3) {
            major = Integer.valueOf(tokens[0]);
            minor = Integer.valueOf(tokens[1]);
            patch = Integer.valueOf(tokens[2]);
        }

        // A minor or patch value of 100 or more would run into the next field.
        return major * 10000 + minor * 100 + patch;
    }

    /**
     * Gets the product version name (string value only)
     *
     * @return the release version name
     **/
    public String getVersionName() {
        return "2.1.0";
    }
}
