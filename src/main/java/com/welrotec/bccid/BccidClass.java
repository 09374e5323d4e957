/*
 * Single-constant enum: automatic selection is the only voltage class defined.
 */
package com.welrotec.bccid;

/**
 * Card voltage class of Bccid.slotConnect.
 */
public enum BccidClass
{
	BCCID_CLASS_AUTO
}
