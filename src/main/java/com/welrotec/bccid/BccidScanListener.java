package com.welrotec.bccid;

/**
 * BCCID Uses JAVA Listener Pattern to notify scanned devices
 */
public interface BccidScanListener
{
	/**
	 * This function is call when new supported device is found.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aDescriptor The discovered device.
	 */
	void onDeviceFound(String aIdentifier, BccidDeviceDescriptor aDescriptor);
	
	/**
	 * This function is called to notify about the dropped device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 */
	void onDeviceDropped(String aIdentifier);
	
	/**
	 * This function is called to notify about the updated status of the device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aUpdatedDescriptor Updated state of the device.
	 */
	void onDeviceStateUpdate(String aIdentifier, BccidDeviceDescriptor aUpdatedDescriptor);
}
