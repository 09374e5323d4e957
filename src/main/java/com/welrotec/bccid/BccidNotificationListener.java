package com.welrotec.bccid;

/**
 * BCCID Uses JAVA Listener Pattern to notify Android of events received always with identifier of device.
 */
public interface BccidNotificationListener
{
	/**
	 * This function is called to indicate a smart card insertion.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot The slot of the event.
	 */
	void onSlotInEvent(String aIdentifier, BccidSlot aSlot);
	
	/**
	 * This function is called to indicate a smart card removal.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot The slot of the event.
	 */
	void onSlotOutEvent(String aIdentifier, BccidSlot aSlot);
	
	/**
	 * This function is called to indicate a battery event.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aLevel The level of battery.
	 */
	void onBatteryEvent(String aIdentifier, int aLevel);
	
	/**
	 * This function is called to indicate a key pressed event.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aKey The key pressed.
	 */
	void onKeyPressedEvent(String aIdentifier, BccidKeyPressed aKey);
	
	/**
	 * This function is called to indicate a new RSSI value
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aRssi The new RSSI value.
	 */
	void onRssiEvent(String aIdentifier, int aRssi);
	
	/**
	 * This function is called to indicate device IN.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 */
	void onDeviceInEvent(String aIdentifier);
	
	/**
	 * This function is called to indicate device OUT.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 */
	void onDeviceOutEvent(String aIdentifier);
}
