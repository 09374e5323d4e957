package com.welrotec.bccid;

/**
 * PIN verification flow of Bccid.slotSecurePinEntry.
 */
public enum BccidSpeMode
{
}
