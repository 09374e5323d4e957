package com.welrotec.idgo800.ble;

/**
 * This class contains information about the BLE reader.<br><br>
 *
 * An object of this class is returned when user call the BLE_GetPairedDeviceInfo() method of the {@link BlePairingAPI} class.
 */
public class BleDeviceInfo {
	/**
	 * Fields are protected and set directly by BlePairingAPI in the same package; only m_name and
	 * m_id are set before the reader is reached, so the rest stay null (battery 0) when it is not
	 * found or reading fails.
	 */
	protected String m_name;
	protected String m_id;
	protected int    m_batteryLevel;
	protected String m_firmwareVersion;
	protected String m_hardwareVersion;
	protected String m_softwareVersion;
	protected String m_manufacturer;
	protected String m_model;
	protected String m_serialNumber;

	/** Empty constructor */
	public BleDeviceInfo() {
	}

	/**
	 * Get the name of the BLE reader
	 * 
	 * @return the name of the BLE reader
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Get the ID of the BLE reader
	 * 
	 * @return the ID of the BLE reader
	 */
	public String getIdentifier() {
		return m_id;
	}

	/**
	 * Get the battery level of the BLE reader
	 * 
	 * @return the battery level of the BLE reader
	 */
	public int getBatteryLevel() {
		// The value is the first byte of the reader's battery file widened to int, so it lies in
		// -128..127, not 0..255.
		return m_batteryLevel;
	}

	/**
	 * Get the firmware version of the BLE reader
	 * 
	 * @return the firmware version of the BLE reader in string format
	 */
	public String getFirmwareVersion() {
		return m_firmwareVersion;
	}

	/**
	 * Get the hardware version of the BLE reader
	 * 
	 * @return the hardware version of the BLE reader in string format
	 */
	public String getHardwareVersion() {
		return m_hardwareVersion;
	}

	/**
	 * Get the software version of the BLE reader
	 * 
	 * @return the software version of the BLE reader in string format
	 */
	public String getSoftwareVersion() {
		return m_softwareVersion;
	}

	/**
	 * Get the manufacturer of the BLE reader
	 * 
	 * @return the manufacturer of the BLE reader in string format
	 */
	public String getManufacturer() {
		return m_manufacturer;
	}

	/**
	 * Get the model of the BLE reader
	 * 
	 * @return the model of the BLE reader in string format
	 */
	public String getModel() {
		return m_model;
	}

	/**
	 * Get the serial number of the BLE reader
	 * 
	 * @return the serial number of the BLE reader in string format
	 */
	public String getSerialNumber() {
		return m_serialNumber;
	}
}
