/*
 * Plain holder for the byte arrays of an RSA private key; the arrays are null until set and are
 * wiped through reset.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.codec.ByteUtils;

/*
 * RSA private key components
 */
public class RSAPrivParameters {
	public byte[] D, DP, DQ, InverseQ, P, Q;
	
	public RSAPrivParameters() {
		D = null;
		DP = null;
		DQ = null;
		InverseQ = null;
		P = null;
		Q = null;
	}
	
	/**
	 * Passes each component to ByteUtils.wipe and leaves the field references unchanged.
	 */
	public void reset() {
		ByteUtils.wipe(D);
		ByteUtils.wipe(DP);
		ByteUtils.wipe(DQ);
		ByteUtils.wipe(InverseQ);
		ByteUtils.wipe(P);
		ByteUtils.wipe(Q);
	}
}
