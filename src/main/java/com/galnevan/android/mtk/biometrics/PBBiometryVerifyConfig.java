package com.galnevan.android.mtk.biometrics;

/**
 * Verification settings.
 */
public class PBBiometryVerifyConfig {

	/**
	 * False accept rates, from the least to the most strict (1 in 100 ... 1 in 1000000).
	 */
	public enum PBFalseAcceptRate { PB_FAR_100, PB_FAR_1000, PB_FAR_10000, PB_FAR_100000, PB_FAR_1000000 }
}
