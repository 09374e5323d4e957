/*
 * Only one protocol mode, ISO, is defined for slot connections.
 */
package com.welrotec.bccid;

/**
 * Protocol mode of Bccid.slotConnect.
 */
public enum BccidMode
{
	BCCID_MODE_ISO
}
