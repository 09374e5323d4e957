/*
 * Only one mode is defined, leaving the device connectable after teardown.
 */
package com.welrotec.bccid;

/**
 * How Bccid.deviceTeardown leaves the device.
 */
public enum BccidDisconnectRequestMode
{
	BCCID_DISCONNECT_REQUEST_MODE_STAY_CONNECTABLE
}
