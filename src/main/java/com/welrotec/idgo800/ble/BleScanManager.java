package com.welrotec.idgo800.ble;

import android.content.Context;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ManagedReaderProvider;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.ble.BleReaderProvider;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.reader.BleReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The scan manager is responsible to manage scanning for BLE devices. It handles multiple clients so you can
 * start and stop scanning from multiple source in the application.
 */
public class BleScanManager {
    private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "BleScanManager");
    public static final int INFINITE_TIMEOUT = -1;

    private static final BleScanManager instance = new BleScanManager();
    private boolean scanning = false;
    private BleReaderProvider provider;
    private HashMap<String, ReaderFound> readersFound = new HashMap<>();
    private HashMap<OnScanEventListener, ScanTimeoutTask> timeoutTasks = new HashMap<>();
    private BleScanner scanner = null;
    private boolean alwaysScanOn = false;

    /**
     * Get the manager singleton instance.
     */
    public static BleScanManager getsInstance() { return instance; }

    /**
     * Start scanning without any timeout.
     * @see #stopAlwaysScan()
     */
    public synchronized void startAlwaysScan() throws IDGoException {
        // While a reader scan session is active, the background scanner stays off; removeListener
        // restarts it when that session ends.
        if (scanning) {
            return;
        }
        // A running scanner is kept as is, so repeated calls never stack a second scan.
        if (scanner != null && scanner.getScanState() == BleScanner.ScanState.Running) {
            return;
        }

        // A fresh scanner is made each time because startScan throws unless the scanner is in the
        // Stopped state.
        scanner = new BleScanner();
        scanner.startScan(BleScanner.ScanMethod.AutoSystemApi);

        // Start polling the known readers.
        ReaderManager.getInstance().startPolling();
    }


    /**
     * Stop the scanning started with {@link #startAlwaysScan()}.
     */
    public synchronized void stopAlwaysScan() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
    }

    /**
     * Start the scan.
     * The timeout can be set to zero or negative to scan forever. A timeout episode is
     * triggered when the time elapsed is after timeout value milli-seconds.
     * @param listener The listener
     * @param timeoutMillis The timeout value in milli-seconds. Set it to -1 for no timeout.
     * @throws GMMException
     */
    public synchronized void startReaderScan(OnScanEventListener listener, long timeoutMillis) throws GMMException {
        logger.v("Starting scan. listener=", listener, " timeout=", timeoutMillis);

        // stop scanning on ble scanner.
        if (scanner != null && scanner.getScanState() == BleScanner.ScanState.Running) {
            stopAlwaysScan();
        }

        // Reuse previously started scan process
        if (scanning) {
            logger.v("Scan is running. register listener=", listener);
            ScanTimeoutTask task = timeoutTasks.get(listener);
            if (task != null) {
                // The same listener with the same timeout returns early, keeping the task and its
                // remaining time.
                if (task.timeoutMillis != timeoutMillis) {
                    timeoutTasks.remove(task);
                    task.cancel();
                }
                else {
                    return;
                }
            }
            // A timeout of zero or less creates a task with no timer, so the listener stays until
            // stopScan is called.
            task = new ScanTimeoutTask(listener, timeoutMillis);
            timeoutTasks.put(listener, task);
            // no need to start the reader provider.
            return;
        }
        else {
            if (provider == null) {
                ReaderProvider found = GmmUtils.getProvider(ReaderType.BLE);
                // Fails with GMMException when the BLE provider is absent or of another type;
                // nothing is started then.
                if (found != null && found instanceof BleReaderProvider) {
                    provider = (BleReaderProvider)found;
                }
                else {
                    logger.i("No valid BLE reader provider found! provider=", found);
                    throw new GMMException("No valid BLE reader provider found!");
                }
            }
            provider.initialize();
            provider.start();
        }
        // Set only after the provider has started, so a throw from initialize or start leaves no
        // session marked as running.
        scanning = true;
        ScanTimeoutTask task = new ScanTimeoutTask(listener, timeoutMillis);
        timeoutTasks.put(listener, task);
    }

    /**
     * Stop the scan for the current listener if registered. Otherwise, it is ignored.
     */
    public void stopScan(OnScanEventListener listener) throws GMMException {
        removeListener(listener, false);
    }


    /**
     * Runs both for an explicit stop and from a timer expiry; timeout selects whether the listener
     * is told it was removed.
     */
    private void removeListener(OnScanEventListener listener, boolean timeout) throws GMMException {
        synchronized(this) {
            logger.v("Stopping scan for listener=",listener);

            synchronized(this) {
                if (!scanning) {
                    return;
                }
                if (provider == null) {
                    return;
                }
                if (!timeoutTasks.containsKey(listener)) {
                    logger.v("Listener ", listener, " is not registered!");
                    return;
                }
                // Cancelling the task stops its private Timer, so a stopped listener gets no late
                // timeout callback.
                ScanTimeoutTask task = timeoutTasks.remove(listener);
                if (task != null) {
                    task.cancel();
                }
                // The provider is stopped only when the last registered listener leaves; other
                // listeners keep the session alive.
                if (timeoutTasks.size() == 0) {
                    try {
                        provider.stop();
                    } catch (Exception ignore) {
                    } finally {
                        // Clearing the provider in finally means the next startReaderScan looks it
                        // up again, even if stop threw.
                        provider = null;
                        scanning = false;
                    }
                    try {
                        // Hands scanning back to the background scanner when the always-scan
                        // option is on, since starting a reader scan stopped it.
                        if (isAlwaysScanOn()) {
                            startAlwaysScan();
                        }
                    } catch (IDGoException ignore) {
                    }
                }
            }
            // Outside of the inner synchronized block
            if (timeout) {
                // The callback receives the state after removal: false when this was the last
                // listener and the session ended.
                listener.onListenerRemovedOnTimeout(scanning);
            }
        }
    }

    /**
     * To set always scan ON or OFF
     * @param alwaysScanOn The new always scan mode
     */
    public void setAlwaysScanOn(boolean alwaysScanOn) {
        this.alwaysScanOn = alwaysScanOn;
    }

    public boolean isAlwaysScanOn() {
        return alwaysScanOn;
    }

    /**
     * Start to scan if the always scan option is on, or stop scanning.
     */
    public void startScanIfAlwaysScanModeOn(boolean alwaysScanMode) throws GMMException {
        if (alwaysScanMode) {
            if (alwaysScanOn) {
                try {
                    startAlwaysScan();
                } catch (IDGoException ignored) {
                }
            }
        } else {
            stopAlwaysScan();
            ReaderManager.getInstance().stopPolling();
        }

    }

    /**
     * Try to find the reader by the readerID.
     * @param readerID The reader ID or null to scan for any reader available.
     * @return The reader if found otherwise null.
     */
    public BleReader scanForBleReader(String readerID, boolean pairingMode, long timeout) {
        BleReader bleReader = null;
        // start measures the whole call for the log, including listener setup.
        final long start = CardUtils.currentMillis();
        OnScanEventListener listener = new OnScanEventListener() {
            @Override
            public void onListenerRemovedOnTimeout(boolean stillInUse) {
                // Nothing to do.
            }
        };
        try {
            final long now = CardUtils.currentMillis();
            startReaderScan(listener, timeout);
            // Polls every 200 ms until a matching reader shows up or the timeout runs out; at
            // least one poll always happens.
            do {
                Thread.sleep(200);
                // provider is read without the lock and may become null if another caller ends the
                // session meanwhile.
                if (provider != null) {
                    // Scan for the specific ReaderID
                    bleReader = BleDeviceUtils.getPreferredDevice(provider, readerID, pairingMode);
                }
            } while (bleReader == null && CardUtils.currentMillis() < now + timeout);
            // Skipped when an exception occurs earlier in the try, since any failure jumps
            // straight to the catch.
            stopScan(listener);
        }
        catch (Exception ignore) {
        }
        logger.v("End of smart scan (", CardUtils.currentMillis() - start, " ms). Reader found: ", bleReader);
        return bleReader;
    }

    /**
     * Callers get GMMException rather than an empty array when no session is running.
     */
    private synchronized Card2[] getScanningReaders() throws GMMException {
        if (provider == null) {
            throw new GMMException("No scanning in progress");
        }
        return provider.getCards();
    }

    /**
     * Get readers that are currently in pairing mode. Pairing mode is the
     * fact that the reader is turned ON and the signal is higher than the configured RSSI threshold.
     * @return The list of readers in pairing mode.
     * @throws GMMException
     */
    public HashSet<ReaderInfo> getReadersInPairingMode() throws GMMException {
        final Context context = IDGoMain.getContext();
        Card2[] readers = getScanningReaders();
        final int threshold = AppPreferences.getBleRssiPairing(context);
        HashSet<ReaderInfo> result = new HashSet<>();
        for (Card2 reader : readers) {
            // Each reader file is read as raw bytes; the first byte of the pairing state is 1 when
            // pairing is enabled.
            final byte[] pairingEnabledState = reader.readFile("BLE_PAIRING_ENABLED_STATE");
            final boolean pairingMode = pairingEnabledState[0] == 1;
            // Only readers whose first RSSI byte is strictly above the stored threshold count;
            // with threshold -70 a reading of -70 is excluded and -69 is included.
            if (pairingMode && threshold < reader.readFile("BLE_RSSI_IDENTIFIER")[0]) {
                final byte[] iccId = reader.readFile("READER_IDENTIFIER");
                final byte[] bleName = reader.readFile("READER_DEVICE_NAME");
                final ReaderInfo info = new ReaderInfo(8, iccId, HexUtil.readString(bleName));
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Get a reader attached to a device.
     * @param readerID Not null.
     * @return The reader with this ID or null if it is not available.
     */
    public BleReader getReaderWithID(byte[] readerID) throws GMMException {
        // A local copy keeps the null check and the lookup on the same provider even if a session
        // ends in between.
        final BleReaderProvider provider = this.provider;
        if (provider == null) {
            return null;
        }
        final Card2 card = provider.findCard(readerID);
        if (card == null) {
            logger.i("Reader with id=", HexUtil.readString(readerID), " is not available!");
            return null;
        }
        return BleReader.create(card);
    }

    /**
     * This method may return null if there is no scanning in progress.
     * @return The scanning provider or null.
     */
    public ManagedReaderProvider getProvider() {
        return provider;
    }

    private class ReaderFound {
        public ReaderFound(String address, String name) {
            this.address = address;
            this.name = name;
            lastSeen = 0;
        }
        String address;
        String name;
        long lastSeen;
    }
    /**
     * The TimerTask class that will be called when the scanning process of a
     * reader must be stopped. It notifies the listener at execution time. It needs
     * to be cancelled in case a valid condition triggers the call on the listener.
     */
    private class ScanTimeoutTask extends TimerTask {
        final long timeoutMillis;
        final OnScanEventListener listener;
        Timer timer;
        public ScanTimeoutTask(OnScanEventListener listener, long timeoutMillis) {
            this.listener = listener;
            this.timeoutMillis = timeoutMillis;
            // The timer is scheduled inside the constructor, so creating a task with a positive
            // timeout already arms it.
            if (timeoutMillis > 0) {
                timer = new Timer();
                timer.schedule(this, timeoutMillis);
            }
        }
        @Override
        public void run() {
            try {
                // Runs on the Timer thread and removes the listener through the same path as
                // stopScan, flagged as a timeout.
                removeListener(listener, true);
            }
            catch (Exception ignore) {
            }
        }
        @Override
        public boolean cancel() {
            // Each task owns its Timer, so cancelling also ends that timer's thread.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            return super.cancel();
        }
    }
    /**
     * Listener for scan session notifications.
     */
    public interface OnScanEventListener {
        /**
         * Callback notification for the removal of a listener when a scan session is over. Note
         * that this event is inside the scan manager so you are free to restart another scan.
         * @param scanning true if we are still scanning. false otherwise.
         */
        void onListenerRemovedOnTimeout(boolean scanning);
    }
}
