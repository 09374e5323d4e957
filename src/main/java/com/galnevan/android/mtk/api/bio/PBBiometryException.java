/*
 * Checked exception holding an int biometry error code fixed at construction. It carries no
 * message and no cause.
 */
package com.galnevan.android.mtk.api.bio;

/**
 * A failed biometry operation with its biometry error code (see DisplayStrings).
 */
public class PBBiometryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int biometryError;

	public PBBiometryException(int biometryError) {
		this.biometryError = biometryError;
	}

	public int getBiometryError() {
		return biometryError;
	}
}
