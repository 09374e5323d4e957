/*
 * Only slot 0 is defined, matching readers with a single slot.
 */
package com.welrotec.bccid;

/**
 * Card slot of a BCCID device; the readers have one.
 */
public enum BccidSlot
{
	BCCID_SLOT_0
}
