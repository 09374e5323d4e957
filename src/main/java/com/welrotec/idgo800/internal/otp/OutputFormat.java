/*
 * Names the output formats for OTP and OCRA computation; only decimal, code 00, is defined.
 */
package com.welrotec.idgo800.internal.otp;

/**
 * Output format of an OTP or OCRA value; the code is sent as P1.
 */
public enum OutputFormat {
    OUTPUT_DECIMAL((byte) 0x00);

    public final byte code;

    OutputFormat(byte code) {
        this.code = code;
    }
}
