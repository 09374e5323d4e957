package com.welrotec.bccid;

/**
 * Combination of information about a device discovered through scanning.
 */
public class BccidDeviceDescriptor
{
	/**
	 * Library uses this argument to target the desired device.
	 */
	public String identifier;
	
	/**
	 * Friendly name of this device.
	 */
	public String friendlyName;
	
	/**
	 * True of the device is securely paired, false otherwise.
	 */
	public boolean isSecurelyPaired;
	
	/**
	 * Hardware Device’s name 
	 */
	public String deviceName;
	
	/**
	 * True the device is in pairing mode, false otherwise.
	 */
	public boolean isPairingEnabled;
	
	/**
	 * The current RSSI value.
	 */
	public int rssi;
	
	/**
	 * True the device is in pairing mode, false otherwise.
	 */
	public boolean isPairingEnabled()
	{
		// Returns the flag captured at construction. The field is public, so it may have been
		// changed since.
		return isPairingEnabled;
	}
	
	/**
	 * Library uses this argument to target the desired device.
	 */
	public String getIdentifier()
	{
		// May be null if the constructor received null. No check is made here.
		return identifier;
	}
	
	/**
	 * Friendly name of this device.
	 */
	public String getFriendlyName()
	{
		//when friendly name is not available, default is the device name
		return (friendlyName != null && friendlyName.length() != 0) ? friendlyName : deviceName;
	}
	
	/**
	 * True of the device is securely paired, false otherwise.
	 */
	public boolean isSecurelyPaired()
	{
		return isSecurelyPaired;
	}
	
	/**
	 * Hardware Device’s name.
	 */
	public String getDeviceName()
	{
		// Also serves as the fallback for getFriendlyName when the friendly name is null or empty.
		return deviceName;
	}
	
	/**
	 * The current RSSI value.
	 */
	public int getRssi()
	{
		return rssi;
	}

	/**
	 * Stores each argument as given. No argument is validated, copied or defaulted; only the
	 * friendly-name getter falls back to another field.
	 */
	public BccidDeviceDescriptor(final String aIdentifier,
			final String aFriendlyName, 
			final boolean aIsSecurelyPaired,
			final String aDeviceName,
			final boolean aIsPairingEnabled,
			final int aRssi)
	{
		identifier = aIdentifier;
		friendlyName = aFriendlyName;
		isSecurelyPaired = aIsSecurelyPaired;
		deviceName = aDeviceName;
		isPairingEnabled = aIsPairingEnabled;
		rssi = aRssi;
	}
}
