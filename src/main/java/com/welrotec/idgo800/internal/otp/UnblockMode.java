/*
 * Selects the P1 and the data of OtpCommands.unblockPin: the PUK alone, or the PUK with a new PIN.
 */
package com.welrotec.idgo800.internal.otp;

/**
 * Unblock the PIN with the PUK alone, or with the PUK and a new PIN.
 */
public enum UnblockMode {
    WITHOUT_NEW_PIN,
    WITH_NEW_PIN
}
