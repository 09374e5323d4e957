/*
 * Holds three fixed 15-byte salt arrays as interface constants visible to classes in this package.
 */
package util.obsulate.keystore;

interface CipherConstants {
	public static final byte[] saltBytesA = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	};
	public static final byte[] saltBytesB = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	};
	public static final byte[] saltBytesC = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	};
}
