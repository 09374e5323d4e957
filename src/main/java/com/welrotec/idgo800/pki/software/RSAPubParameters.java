/*
 * Plain holder for an RSA exponent and modulus plus a hardware ID, all null until set.
 */
package com.welrotec.idgo800.pki.software;

/*
 * RSA public key components
 */
public class RSAPubParameters {
	public byte[] Exponent, Modulus;
	public byte[] hardwareId;
	
	public RSAPubParameters() {
		Exponent = null;
		Modulus = null;
		hardwareId = null;
	}
}
