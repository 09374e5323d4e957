package com.welrotec.idgo800.ble;

import com.welrotec.idgo800.ReaderInfo;

/**
 * This interface is used for pairing to a BLE reader. User need to provide an object of
 * this interface when user calls the BLE_Start() method of the {@link BlePairingAPI} class.
 */
public interface BlePairingListener {
	/** Enumeration of pairing errors */
	public enum ErrorEvent {
		/** Error occurs while scanning for readers */
		Scanning,

		/** Error occurs while pairing to a reader */
		Pairing
	}

	/**
	 * This method is called when the Bluetooth adapter is disabled and must be enabled by the user.
	 */
	public void onEnableBluetoothAdapter();

	/**
	 * This method is called when scanning for readers is started
	 */
	public void onScanStarted();

	/**
	 * This method is called after some BLE readers are detected. This method may be called many times
	 * while the pairing process is not stopped.
	 * 
	 * @param readers 		an array of {@link ReaderInfo} objects that hold the information of the BLE readers in pairing mode
	 * 						in vicinity. {@link BlePairingAPI} class provides API to get the current list of BLE readers
	 * 						in pairing mode. This method provides means to be notified when the list is updated.
	 */
	public void onReadersFound(ReaderInfo []readers);

	/**
	 * This method is called to get the pairing code from the user.
	 * When called, this method normally displays a dialog that allows user to enter the pairing code.
	 */
	public void onGetPairingCode();

	/**
	 * This method is called when a BLE reader has been paired successfully
	 * 
	 *  @param ID	the ID of the reader that is just paired successfully
	 *  @param name	the name of the reader that is just paired successfully
	 */
	public void onReaderPaired(String ID, String name);

	/**
	 * This method is called when an error occurs during scanning or pairing phase.
	 * 
	 * @param event	an {@link ErrorEvent} value that indicates the step during which the error occurs.
	 * @param error the code of the error.
	 */
	public void onError(ErrorEvent event, int error);
}
