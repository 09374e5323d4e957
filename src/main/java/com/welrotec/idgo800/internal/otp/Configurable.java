/*
 * Declares the single action that the OTP PIN-pad screen runs.
 */
package com.welrotec.idgo800.internal.otp;

/**
 * Callback run from the OTP PIN-pad screen: verifies the PIN on the reader's PIN pad.
 */
public interface Configurable {

    void confirm() throws Exception;
}
