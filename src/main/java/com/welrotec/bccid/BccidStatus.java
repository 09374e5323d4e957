/*
 * Three slot states, each combining card presence with activation.
 */
package com.welrotec.bccid;

/**
 * State of a slot, as returned by Bccid.slotStatus.
 */
public enum BccidStatus
{
	CARD_PRESENT_AND_ACTIVE,
	CARD_PRESENT_AND_INACTIVE,
	NO_CARD_PRESENT
}
