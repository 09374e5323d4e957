/*
 * Holds the EC private scalar S; reset wipes it through ByteUtils.wipe, which accepts null.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.codec.ByteUtils;

/*
 * EC private key component
 */
public class ECPrivParameters {
	public byte[] S;

	public void reset() {
		ByteUtils.wipe(S);
	}
}
