package com.welrotec.idgo800.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.AppIntegrityChecker;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.reader.BleReader;

import java.util.HashSet;

/**
 * This class provides API for the BLE pairing process. Following is the typical use case of this class:<br>
 * <li>	1. Initialize by calling {@link #BLE_Init()}.
 * <li>	2. Start the pairing process by calling {@link #BLE_Start(BlePairingListener)}.
 * <li> 	3. If Bluetooth is disabled, the method {@link BlePairingListener#onEnableBluetoothAdapter()} is called. After enabling it, call {@link #BLE_NextStep(byte[])} with a null data to resume scanning.
 * <li>	4. Wait for the result through the {@link BlePairingListener#onReadersFound(ReaderInfo[])}.
 * <li>	5. Optionally, call {@link #BLE_GetReadersInPairingMode()} to get readers whose pairing modes are enabled in vicinity.
 * <li>	6. Call {@link #BLE_NextStep(byte[])} with the ID of the selected reader.
 * <li>	7. For ezio readers, wait for {@link BlePairingListener#onGetPairingCode()}, then call {@link #BLE_NextStep(byte[])} with the pairing code.
 * <li>	8. Wait for the result through the {@link BlePairingListener#onReaderPaired(String, String)}.
 * <li>	9. Call {@link #BLE_Abort()} to release the SDK resources when task is done.
 * 
 * @see BlePairingListener
 * @see BleDeviceInfo
 */
public class BlePairingAPI {
	/**
	 * Codes used in this class: 2 bad argument, 3 missing listener or data, 10 no BLE, 17 pairing
	 * not started, 18 reader not found, 500 Bluetooth off, 501 pairing failed.
	 */
	private int lastError = 0; 
	private BlePairingListener listener = null;
	private BleScanManager scanManager;
	private BleReader reader = null;
	private BleScanManager.OnScanEventListener scanListener = new BleScanManager.OnScanEventListener() {
		@Override
		public void onListenerRemovedOnTimeout(boolean unused) {
		}
	};

	/**
	 * Replaced rather than cleared on each scan start, on abort and on each check-task update, so
	 * a caller holding the old set never sees it change.
	 */
	private HashSet<ReaderInfo> foundReaders = new HashSet<ReaderInfo>();
	private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "BlePairingAPI");
	private CheckReadersTask readersTask;

	/** Enumeration of the different pairing steps */
	public enum PairingStep {
		/** Pairing task is stopped */
		Stopped, 
		
		/** Pairing task is initialized */
		Initialized, 
		
		/** Scanning task is going to start */
		StartScanning, 
		
		/** Pairing task is in error state */
		ErrorState, 
		
		/** Pairing task is scanning for readers in pairing mode */
		Scanning, 
		
		/** Pairing task is pairing to a reader */
		Pairing, 
		
		/** Pairing task is paired with a reader */
		Paired }

	/**
	 * Read by the background check task while the caller's thread changes it; the task stops as
	 * soon as it sees any step other than Scanning.
	 */
	private PairingStep pairingStep = PairingStep.Stopped;

	/** Initialize the BLE pairing process. */
	public boolean BLE_Init() {
		return initialize(IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
	}

	/**
	 * @deprecated This method has been replaced by the BLE_Init() method
	 */
	@Deprecated
	public boolean BLE_Init(String appname, byte []signature) {
		if (appname == null)
			appname = IDGoMain.getContext().getPackageName();

		if (signature == null)
			signature = IDGoMain.getAppSignature();

		return initialize(appname, signature);
	}

	/**
	 * The caller must pass the integrity check before any state is set; on failure lastError keeps
	 * the checker's code and the step stays unchanged.
	 */
	private boolean initialize(String appname, byte []signature) {
		new StringBuilder().append("BLE_Init(").append(appname).append(", ").
		append(HexUtil.toHex(signature)).append(")").toString();

		lastError = AppIntegrityChecker.validateCaller(appname, signature, IDGoMain.getContext());

		if (lastError != 0)
			return false;
		
		listener = null;
		scanManager = BleScanManager.getsInstance();
		pairingStep = PairingStep.Initialized;
		
		return true;
	}

	/** Finalize the BLE pairing process and release the SDK resources */
	public void BLE_Finalize() {
		// Unlike BLE_Abort, this leaves any connected reader and the current step as they are.
		stopScanning();
		lastError = 0;
		listener = null;
	}

	/** Get the last error code of the {@link BlePairingAPI} */
	public int BLE_GetLastError() {
		new StringBuilder().append("Return last error=").append(lastError).toString();
		return lastError;
	}

	/** Start the pairing process */
	public boolean BLE_Start(BlePairingListener listener) {
		lastError = 0;
		new StringBuilder().append("BLE_Start(").append(listener).append(")").toString();

		if (listener == null) {
			lastError = 3;
			new StringBuilder().append("No listener. Last error=").append(lastError).toString();
			return false;
		}

		if (!DeviceUtils.isBluetoothLowEnergySupported(IDGoMain.getContext())) {
			lastError = 10;
			new StringBuilder().append("Device does not support BLE. Last error=").append(lastError).toString();
			return false;
		}

		this.listener = listener;
		// Set before the adapter check so that, after ErrorState, BLE_NextStep(null) resumes
		// through waitForBluetoothEnabled.
		pairingStep = PairingStep.StartScanning;

		// Now check if Bluetooth is enabled
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			this.listener.onEnableBluetoothAdapter();
			lastError = 500;
			pairingStep = PairingStep.ErrorState;
			new StringBuilder().append("Bluetooth is not enabled. Last error=").append(lastError).toString();
			return false;
		}

		// With Bluetooth on, the step is StartScanning, so this call starts the scan at once.
		return BLE_NextStep(null);
	}

	/** Abort the pairing process. 
	 * This should be called by user when the pairing process is finished or stopped. */
	public boolean BLE_Abort() {
		lastError = 0;
		new StringBuilder().append("BLE_Abort(). Current step: ").append(pairingStep).toString();

		stopScanning();

		// Close any connected reader
		if (reader != null) {
			try {
				reader.deactivate();
			} catch (GMMException e) {
				new StringBuilder().append("Ignore error: ").append(e).toString();
			} 
			
			// Cleared even when deactivate fails, so the next pairing attempt always looks up a
			// fresh reader.
			reader = null;
		}
		
		listener = null;
		// Back to Initialized, not Stopped, so BLE_Start can be called again without a new
		// BLE_Init.
		pairingStep = PairingStep.Initialized;
		foundReaders = new HashSet<ReaderInfo>();
		
		return true;
	}

	/** Get the current pairing step */
	public PairingStep BLE_GetPairingStep() {
		return pairingStep;
	}

	/**
	 * Perform the next step in the pairing process.
	 * In the first step, <i>data</i> should be set to null.
	 * In the second step, <i>data</i> should be set to the ID of the reader with which you want to pair.
	 * In the third step, the method {@link BlePairingListener#onGetPairingCode()} will be called to get the pairing code from user.
	 * In the fourth step, <i>data</i> should be set to the pairing code that is input by the user.
	 */
	public boolean BLE_NextStep(byte[] data) {
		lastError = 0;
		new StringBuilder().append("BLE_NextStep(). Current step: ").append(pairingStep).toString();

		// Each successful step advances pairingStep, so the same call with different data drives
		// the whole flow: null starts scanning, a reader ID starts pairing, a code completes it.
		switch (pairingStep) {
		case Stopped:
		case Initialized:
		case Paired:
			lastError = 17;
			new StringBuilder().append("Pairing not started! Last error: ").append(lastError).toString();
			return false;

		case ErrorState:
			return waitForBluetoothEnabled();

		case StartScanning:
			return startScanning();

		case Scanning:
			return startPairing(data);

		case Pairing:
			return completePairing(data);

		default:
			new StringBuilder().append("Invalid step: ").append(pairingStep).toString();
			return false;
		}
	}

	/**
	 * Blocks the calling thread for up to 3000 ms, polling every 500 ms, so about 7 checks at
	 * most; an interrupt only cuts one sleep short.
	 */
	private boolean waitForBluetoothEnabled() {
		// Wait for 3s in max for Bluetooth activation
		long tsStart = CardUtils.currentMillis();
		boolean isEnabled;
		final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

		while (true) {
			isEnabled = mAdapter.isEnabled();
			// The timeout is measured from the start, so a slow isEnabled call shortens the
			// remaining wait rather than extending it.
			if (isEnabled || CardUtils.currentMillis() - tsStart >= 3000) {
				break;
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException x) {
			}
		}

		// If BT adapter still not enabled, notify error
		if (!isEnabled) {
			// The step stays ErrorState, so the caller can enable Bluetooth and call
			// BLE_NextStep(null) again.
			listener.onEnableBluetoothAdapter();
			lastError = 500;
			return false;
		}
		
		// BT adapter is now enabled
		pairingStep = PairingStep.StartScanning;
		
		return BLE_NextStep(null);
	}

	private boolean startScanning() {
		// Set before the scan starts so the check task, which exits when the step is not Scanning,
		// keeps running.
		pairingStep = PairingStep.Scanning;
		return startReaderScan();
	}

	private boolean startReaderScan() {
		try {
			foundReaders = new HashSet<ReaderInfo>();
			scanManager.startReaderScan(scanListener, -1);

		} catch (Exception e) {
			lastError = CardException2.errorCodeOf(e).code;
			listener.onError(BlePairingListener.ErrorEvent.Scanning, lastError); // Error during scanning
			return false;
		} 

		// The checking task is already running
		if (readersTask != null && readersTask.getStatus() == AsyncTask.Status.RUNNING)
			return true;

		readersTask = new CheckReadersTask();
		readersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		listener.onScanStarted(); // Scan is started

		return true;
	}

	private void stopScanning() {
		if (readersTask != null) {
			// cancel(false) does not interrupt the task; it stops at its next loop check, up to
			// about one second later.
			readersTask.cancel(false);
			readersTask = null;
		}

		try {
			if (scanManager != null) {
				scanManager.stopScan(scanListener);
			}
		} catch (GMMException e) {
		} 
	}

	private boolean startPairing(byte[] readerID) {
		try {
			if (readerID == null) {
				lastError = 3;
				new StringBuilder().append("Null id of the reader to pair with. Last error=").
				append(lastError).toString();
				return false;
			}
	
			reader = scanManager.getReaderWithID(readerID);
			if (reader == null) {
				lastError = 18;
				new StringBuilder().append("No reader is found with the input id. Last error: ").append(lastError).toString();
				return false;
			}
	
			// Scanning stops before the reader is reset and read, and the check task then exits.
			stopScanning();
	
			reader.reset();
	
			// The pairing code is asked from the user only for ezio readers; other readers use a fixed code
			String mode = HexUtil.readString(reader.readFile("READER_DEVICE_NAME"));
			if (mode.toLowerCase().contains("ezio")) {
				pairingStep = PairingStep.Pairing;
				listener.onGetPairingCode();
				return true;
	
			} else {
				pairingStep = PairingStep.Pairing;
				// Non-ezio readers skip onGetPairingCode and go straight on with the fixed code
				// through completePairing.
				return BLE_NextStep("123456".getBytes());
			}
		} catch (GMMException e) {
			lastError = CardException2.fromException(e).errorCode.code;
			new StringBuilder().append("Error when starting pairing. Last error=").append(lastError).toString();
			
			// On failure the flow drops back to Scanning and restarts the scan, so the caller can
			// pick a reader again; the reader field keeps the failed reader.
			startScanning();
			return false;
		} 
	}

	private boolean completePairing(byte[] pairingCode) {
		if (pairingCode == null) {
			lastError = 3;
			new StringBuilder().append("No pairing code is provided. Last error=").append(lastError).toString();
			return false;
		}

		try {
			// Both files are read before sendHostData, since the reader is deactivated right after
			// it.
			String identifier = HexUtil.readString(reader.readFile("READER_IDENTIFIER"));
			// Stored form is "1_" + identifier + "_" + device name, e.g. "1_ABC_X" for identifier
			// ABC and name X; BLE_GetPairedDevices relies on this prefix.
			String fullName = "1_" + identifier + "_" + 
					HexUtil.readString(reader.readFile("READER_DEVICE_NAME"));
			
			reader.sendHostData(pairingCode);

			// Close the reader, ignoring any error
			try {
				reader.deactivate();
				reader = null;
			} catch (Exception e) {
				new StringBuilder().append("Ignore device close error: ").append(e).toString();
			} 

			BleDeviceUtils.setLastConnectedDevice(identifier, fullName);

			// An already paired identifier keeps its list entry; only the last connected device is
			// updated.
			if (!BleDeviceUtils.isExistBlePairedDevice(identifier))
				BleDeviceUtils.addBlePairedDevicesList(fullName);

			pairingStep = PairingStep.Paired;
			listener.onReaderPaired(identifier, BleDeviceUtils.getLastConnectedDeviceName());
			return true;

		} catch (GMMException e) {
			lastError = 501;
			new StringBuilder().append("Error when starting pairing. Last error=").append(lastError).toString();
			// Like startPairing, a failure returns to Scanning with a fresh reader scan.
			startScanning();
			return false;
		} 
	}

	/** Get a list of BLE readers in pairing mode. During the pairing process, the method 
	 *  {@link BlePairingListener#onReadersFound(ReaderInfo[])} will be called many times. The user
	 *  can call this method to get the complete list of detected readers.
	 *  
	 *  @return an array of ReaderInfo object, empty if the pairing process is not scanning
	 */
	public ReaderInfo[] BLE_GetReadersInPairingMode() {
		if (pairingStep != PairingStep.Scanning)
			return new ReaderInfo[0];
		
		HashSet<ReaderInfo> readers = foundReaders;
		// Snapshot of the last set the check task found; it can lag the listener's latest
		// onReadersFound by up to a second.
		return readers.toArray(new ReaderInfo[readers.size()]);
	}

	/** Get the list of BLE devices that are already paired
	 *  
	 *  @return an array of String or null if no paired device is found
	 */
	public String[] BLE_GetPairedDevices() {
		String []devices = null;
		String []blePairedDevicesList = BleDeviceUtils.getBlePairedDevicesList();
		
		if (blePairedDevicesList != null) {
			devices = new String[blePairedDevicesList.length];
			for (int i = 0; i < devices.length; i++) {
				// Takes characters 2 to 18 of each "1_..." entry, so it assumes a 17-character
				// identifier after the "1_" prefix; a shorter entry throws
				// StringIndexOutOfBoundsException.
				devices[i] = blePairedDevicesList[i].substring(2, 19);
			}
		}
		
		return devices;
	}

	/** Change the name of a paired BLE device
	 *  
	 *  @param identifier	the identifier of the BLE device
	 *  @param name			the new name of the device
	 *  
	 *  @return true if the name is updated successfully or false otherwise 
	 */
	public boolean BLE_ChangePairedDeviceName(String identifier, String name) {
		lastError = 0;
		
		new StringBuilder().append("BLE_ChangePairedDeviceName(")
		.append(identifier).append(", ").append(name).append(")").toString();
		
		if (identifier == null || identifier.length() == 0) {
			lastError = 2;
			new StringBuilder().append("Invalid device id. Last error=").append(lastError).toString();
			return false;
		}
		
		if (name == null || name.length() == 0) {
			lastError = 2;
			new StringBuilder().append("Invalid new device name. Last error=").append(lastError).toString();
			return false;
		}
		
		if (!BleDeviceUtils.isExistBlePairedDevice(identifier)) {
			lastError = 18;
			new StringBuilder().append("Device is not found in the paired list. Last error=").append(lastError).toString();
			return false;
		}
		
		BleDeviceUtils.changeBlePairedDevicesList(identifier, name);
		
		return true;
	}

	/** Get the detailed information of a paired BLE device
	 *  
	 *  @param identifier the identifier of the BLE device
	 *  
	 *  @return an object of BleDeviceInfo class containing the detailed information of the BLE device,
	 *  or null if the identifier is empty
	 */
	public BleDeviceInfo BLE_GetPairedDeviceInfo(String identifier) {
		lastError = 0;
		BleDeviceInfo deviceInfo = new BleDeviceInfo();

		new StringBuilder().append("BLE_GetPairedDeviceInfo(")
		.append(identifier).append(")").toString();

		if (identifier == null || identifier.length() == 0) {
			lastError = 2;
			new StringBuilder().append("Invalid device id. Last error=").append(lastError).toString();
			return null;
		}
		
		deviceInfo.m_name = BleDeviceUtils.getBlePairedDeviceName(identifier);
		deviceInfo.m_id = identifier;
		boolean shouldRelease = false;
		ReaderProvider provider = GmmUtils.getProvider(ReaderType.BLE);
		BleReader reader = null;

		try {
			// A cached reader is reused only if its identifier file matches; reading it can throw,
			// which goes to the catch below and drops the cache.
			if (GmmUtils.bleReader != null && HexUtil.readString(GmmUtils.bleReader.readFile("READER_IDENTIFIER")).
					equals(identifier)) {
				reader = GmmUtils.bleReader;
				
			} else {
				reader = BleDeviceUtils.smartScanBle(provider, identifier, false, AppPreferences.getBleScanTimeout(IDGoMain.getContext()));
				// Only a reader found by this scan is deactivated and its provider released; the
				// cached reader stays open.
				shouldRelease = true;
			}

			// When no reader is found, the result has only the name and identifier set.
			if (reader == null)
				return deviceInfo;

			reader.activate();
			deviceInfo.m_batteryLevel = reader.readFile("READER_BATTERY_LEVEL")[0];
			deviceInfo.m_manufacturer = HexUtil.readString(reader.readFile("READER_MANUFACTURER"));
			deviceInfo.m_model = HexUtil.readString(reader.readFile("BLE_INFORMATION_MODEL"));
			deviceInfo.m_serialNumber = HexUtil.readString(reader.readFile("BLE_SERIAL_NUMBER"));
			deviceInfo.m_firmwareVersion = HexUtil.readString(reader.readFile("READER_FIRMWARE_REVISION"));
			deviceInfo.m_softwareVersion = HexUtil.readString(reader.readFile("READER_SOFTWARE_REVISION"));
			deviceInfo.m_hardwareVersion = HexUtil.readString(reader.readFile("READER_HARDWARE_REVISION"));

			if (shouldRelease) {
				if (reader != null)
					reader.deactivate();
				
				if (provider != null)
					provider.release();
			}

		} catch (Exception e) {
			try {
				if (reader != null)
					reader.deactivate();
				if (provider != null)
					provider.release();
			} catch (Exception ex) {
				new StringBuilder().append("BLE teardown: ").append(ex.getMessage()).toString();
			}
			
			// Drop the cached reader when it failed
			if (!shouldRelease) {
				// Only the cached reader is dropped on failure; a scanned reader was already
				// deactivated above.
				GmmUtils.bleReader = null;
			}
			
			e.toString();
		} 

		// Errors during reading are swallowed; the result then holds whatever fields were read
		// before the failure and lastError stays 0.
		return deviceInfo;
	}

	/** Forget a paired BLE device. 
	 *  After this call, WelrotecIDGo800SDK will not include the device
	 *  in the list of paired devices.
	 *  
	 *  @param identifier	the identifier of the BLE device
	 *  
	 *  @return true if the device is forgotten successfully or false otherwise 
	 */
	public boolean BLE_ForgetPairedDevice(String identifier) {
		lastError = 0;
		
		new StringBuilder().append("BLE_ForgetPairedDevice(")
		.append(identifier).append(")").toString();

		if (identifier == null || identifier.length() == 0) {
			lastError = 2;
			new StringBuilder().append("Invalid device id. Last error=").append(lastError).toString();
			return false;
		}
		
		if (!BleDeviceUtils.isExistBlePairedDevice(identifier)) {
			lastError = 18;
			new StringBuilder().append("Device is not found in the paired list. Last error=").append(lastError).toString();
			return false;
		}
		
		try {
			ReaderProvider provider = GmmUtils.getProvider(ReaderType.BLE);
			BleReader reader = BleDeviceUtils.smartScanBle(provider, identifier, false, AppPreferences.getBleScanTimeout(IDGoMain.getContext()));
			
			if (reader != null) {
				reader.activate();

				byte []whitelist = reader.readFile("BLE_WHITE_LIST");
				byte []index = new byte[1];

				new StringBuilder().append("White list: ").append(HexUtil.toHex(whitelist)).toString();
				
				// Each white list entry is 7 bytes: an index followed by a 6-byte client ID
				for (int i = 0; i < whitelist.length/7; i++) {
					byte []clientID = BleReader.getClientId();
					if (ByteUtils.regionEquals(clientID, 0, whitelist, i*7 + 1, 6)) {
						index[0] = whitelist[i*7];
						reader.writeFile("BLE_WHITE_LIST_DELETE_ITEM", index);
					}
				}

				reader.deactivate();
				provider.release();
			}
			
		} catch (Exception e) {
			new StringBuilder().append("Ignore the failure: ").append(e).toString();
		} 
		
		// The local entry is always removed and true returned, even when the reader was not found
		// or clearing its white list failed.
		BleDeviceUtils.removeBlePairedDevicesList(identifier);

		return true;
	}

	/**
	 * Polls the scan manager about once a second while the step is Scanning and reports changes
	 * only; listener callbacks run on the pool thread, not the UI thread.
	 */
	private class CheckReadersTask extends AsyncTask<Void, BleReader, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Gives the scan 3000 ms to collect readers before the first check.
				Thread.sleep(3000);
			} catch (Exception e) {
				// An interrupted wait does not stop the checking
			} 

			while (true) {
				if (pairingStep != PairingStep.Scanning || 
						isCancelled())
					break;

				try {
					if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						pairingStep = PairingStep.ErrorState;
						lastError = 500;
						// Moves the flow to ErrorState, so BLE_NextStep then waits for the adapter
						// instead of scanning.
						listener.onEnableBluetoothAdapter(); // Bluetooth is disabled
						break;
					}

					HashSet<ReaderInfo> newFoundReaders = scanManager.getReadersInPairingMode();

					// Set equality by mutual containsAll; an unchanged set produces no callback.
					boolean change = (!newFoundReaders.containsAll(foundReaders) ||
							!foundReaders.containsAll(newFoundReaders));

					if (change) {
						if (IDGoLogger.isBleLoggingEnabled()) {
							for (ReaderInfo readerInfo : newFoundReaders) {
								new StringBuilder().append("Reader info: ").append(readerInfo.getIdentifier())
								.append(" Name: ").append(readerInfo.getName()).toString();
							}
						}

						listener.onReadersFound(newFoundReaders.toArray(new ReaderInfo[newFoundReaders.size()])); // New readers are found
					}

					foundReaders = newFoundReaders;

				} catch (Exception e) {
					// Check again at once, without waiting
					new StringBuilder().append("AsyncTask exception: ").append(e.toString()).toString();
					// Skips the 1000 ms sleep, so repeated failures loop without a pause until the
					// step changes or the task is cancelled.
					continue;
				} 

				try {
					Thread.sleep(1000); // checks in every second
				} catch (Exception e) {
				} 
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(BleReader... values) {
			super.onProgressUpdate(values);
		}
	}
}
