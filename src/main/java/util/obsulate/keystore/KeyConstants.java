/*
 * Holds three fixed 16-byte key arrays as interface constants visible to classes in this package.
 */
package util.obsulate.keystore;

interface KeyConstants {
	public static final byte[] keyBytesA = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	};
	public static final byte[] keyBytesB = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	};
	public static final byte[] keyBytesC = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	};
}
