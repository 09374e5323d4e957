/*
 * Holds the coordinates of an EC public point and the hardware id stored with them.
 */
package com.welrotec.idgo800.pki.software;

/*
 * EC public key components
 */
public class ECPubParameters {
	public byte[] Qx, Qy;
	public byte[] hardwareId;
}
