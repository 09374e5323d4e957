/*
 * Runs a system Bluetooth LE scan and records each paired device it sees in the shared
 * ReaderManager reader table, dispatching a reader-attached event the first time an address is
 * added. startScan picks one of two callback implementations behind the private Scanner interface,
 * marks the state Running and starts a timer that stops and restarts the underlying scan every 30
 * seconds while the state stays Running. stopScan stops the scan, cancels that timer and returns
 * the state to Stopped. startScan may only be called while Stopped. Scan callbacks and the timer
 * run on other threads and lock either ReaderManager or this object.
 */
package com.welrotec.idgo800.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoException;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.EventDispatcher;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class uses the system BLE scanner APIs to report readers found nearby.
 * It removes common code that exist in the manager and focus solely on the scanning process.
 * This component works with multiple interface.
 */
public class BleScanner {
    private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "BleScanner");
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private Timer restartTimer;
    private Scanner scanner;

    public synchronized void startScan(ScanMethod scanMethod) throws IDGoException {
        // Starting twice without stopScan throws code 17, so callers such as the scan manager
        // check getScanState first.
        if (scanState != ScanState.Stopped) {
            throw new IDGoException(17);
        }
        this.context = IDGoMain.getContext();
        this.scanMethod = scanMethod;
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // With the adapter off, code 500 is thrown and the state stays Stopped.
        if (!bluetoothAdapter.isEnabled()) {
            throw new IDGoException(500);
        }
        // AutoSystemApi uses the deprecated callback below API 21 (Lollipop) and the
        // BluetoothLeScanner callback from 21 on; BccidLib is rejected.
        switch (scanMethod) {
            case AutoSystemApi:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    scanner = new BleScannerOldApi();
                }
                else {
                    scanner = new BleScannerNewApi();
                }
                break;
            case OldSystemApi:
                scanner = new BleScannerOldApi();
                break;
            case BccidLib:
                throw new UnsupportedOperationException();
            default:
                scanner = null;
                break;
        }
        // A failed start throws code 502 with the state still Stopped, so no restart timer is
        // created.
        final boolean res = scanner.startScan();
        if (res) {
            scanState = ScanState.Running;
        }
        else {
            throw new IDGoException(502);
        }
        logger.v("Scanner ", scanner, " start result: ", (res ? "OK" : "FAILED"));
        restartTimer = new Timer();
        // Every 30 seconds, after a first 30-second delay, the system scan is stopped and started
        // again.
        restartTimer.schedule(new MyTimerTask(), 30000, 30000);
    }

    public synchronized void stopScan() {
        logger.v("Stop scanning. Scanner=", scanner);
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        // Cancel and purge end the timer thread. Every step here checks for null, so calling
        // stopScan while already stopped is harmless.
        if (restartTimer != null) {
            restartTimer.cancel();
            restartTimer.purge();
            restartTimer = null;
        }
        // The restart task re-reads this state under the same lock, so a stop that lands between
        // its stop and restart blocks prevents the restart.
        scanState = ScanState.Stopped;
    }

    public ScanState getScanState() { return scanState; }

    // Modern API call
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class BleScannerNewApi extends ScanCallback implements Scanner {
        private BluetoothLeScanner leScanner;

        @Override
        public boolean startScan() {
            boolean res = false;
            try {
                // Checked again because the timer calls this later, when the adapter may have been
                // turned off; the false result is then ignored by the timer.
                if (!bluetoothAdapter.isEnabled()) {
                    return false;
                }
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                leScanner.startScan(this);
                res = true;
            } catch (Exception e) {
                logger.w(e);
            }
            return res;
        }

        @Override
        public void stopScan() {
            // Any exception while stopping, for example with the adapter off, is swallowed so
            // stopScan always completes.
            try {
                if (leScanner != null) {
                    leScanner.stopScan(this);
                    leScanner.flushPendingScanResults(this);
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            final String address = device.getAddress();
            // Only addresses accepted by isExistBlePairedDevice are recorded; other advertisements
            // are dropped.
            if (BleDeviceUtils.isExistBlePairedDevice(address)) {
                boolean newReaderFound = false;
                final ReaderManager rm = ReaderManager.getInstance();
                // Lookup and insert happen under the ReaderManager lock, so two callbacks for the
                // same address create one entry and only one of them raises the event. lastSeen is
                // refreshed on every sighting. The event is dispatched after the lock is released.
                synchronized(rm) {
                    ReaderManager.ReaderEntry entry = rm.readers.get(address);
                    if (entry == null) {
                        entry = rm.new ReaderEntry(address, 8);
                        rm.readers.put(address, entry);
                        newReaderFound = true;
                    }
                    entry.lastSeen = CardUtils.currentMillis();
                }
                if (newReaderFound) {
                    // The address string's bytes, in the platform default charset, serve as the
                    // reader id of the attach event.
                    EventDispatcher.getInstance().onReaderEvent(8, address.getBytes(), EventsListener.ReaderEvent.ReaderAttached);
                }
            }
        }

        @Override
        public void onScanFailed(int i) {
            super.onScanFailed(i);
            // An error event is sent with no details; the state stays Running, so the next timer
            // tick tries the scan again.
            EventDispatcher.getInstance().onErrorEvent(8, null, null);
            logger.w(this, " onScanFailed: error=", i);
        }
    }

    // deprecated API call
    private class BleScannerOldApi implements BluetoothAdapter.LeScanCallback, Scanner {
        @Override
        public boolean startScan() {
            return bluetoothAdapter.startLeScan(this);
        }

        @Override
        public void stopScan()
        {
            try {
                bluetoothAdapter.stopLeScan(this);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String address = device.getAddress();
            // Same bookkeeping as the newer callback: first sighting of a paired address adds an
            // entry and raises one attach event, later sightings only update lastSeen.
            if (BleDeviceUtils.isExistBlePairedDevice(address)) {
                boolean newReaderFound = false;
                final ReaderManager rm = ReaderManager.getInstance();
                synchronized(rm) {
                    ReaderManager.ReaderEntry entry = rm.readers.get(address);
                    if (entry == null) {
                        entry = rm.new ReaderEntry(address, 8);
                        rm.readers.put(address, entry);
                        newReaderFound = true;
                    }
                    entry.lastSeen = CardUtils.currentMillis();
                }
                if (newReaderFound) {
                    EventDispatcher.getInstance().onReaderEvent(8, address.getBytes(), EventsListener.ReaderEvent.ReaderAttached);
                }
            }
        }

    }

    private interface Scanner {
        boolean startScan();
        void stopScan();
    }

    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Stop and restart take the lock separately, so stopScan can run between them; the
            // second block re-checks the state so a stopped scanner is not restarted, and the
            // restart result is ignored.
            synchronized(BleScanner.this) {
                if (scanner != null) {
                    scanner.stopScan();
                }
            }
            synchronized(BleScanner.this) {
                if (BleScanner.this.scanState == ScanState.Running) {
                    if (scanner != null) {
                        scanner.startScan();
                    }
                }
            }
        }
    }

    /**
     * Set to Running only by a successful startScan and back to Stopped only by stopScan.
     */
    private ScanState scanState = ScanState.Stopped;
    private ScanMethod scanMethod;

    public enum ScanState {
        Stopped,
        Running,
    }

    public enum ScanMethod {
        OldSystemApi,
        AutoSystemApi,
        BccidLib,
    }

}
