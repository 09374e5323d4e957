package com.welrotec.bccid;

/**
 * Key reported by BccidNotificationListener.onKeyPressedEvent.
 */
public enum BccidKeyPressed
{
}
