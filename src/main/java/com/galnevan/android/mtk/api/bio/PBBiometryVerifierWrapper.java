/*
 * Exposes a PBBiometryVerifier through the IPBBiometryVerifier.Stub binder interface. Each method
 * turns the false accept rate string into a PBFalseAcceptRate constant by name and passes the call
 * on to the one wrapped verifier.
 */
package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryVerifier;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

/**
 * PBBiometryVerifierWrapper wrapper class for PBBiometryVerifier. A PBBiometryException
 * is not thrown to the caller; its biometry error is stored in the given
 * BiometryErrorCode and false is returned instead.
 */
public class PBBiometryVerifierWrapper extends IPBBiometryVerifier.Stub{
	private final PBBiometryVerifier verifier;

	public PBBiometryVerifierWrapper(PBBiometryVerifier bioVerifier) {
		verifier = bioVerifier;
	}

	@Override
	public boolean verifyTemplate(PBBiometryTemplate inputTemplate,
			PBBiometryTemplate referenceTemplate, String falseAcceptRate,
			BiometryErrorCode serviceExcecption) throws RemoteException {
		try {
			// valueOf needs the exact enum constant name, and a string naming no constant raises
			// IllegalArgumentException, which this catch does not handle.
			return verifier.verifyTemplate(inputTemplate, referenceTemplate,
					PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(falseAcceptRate));
		} catch (PBBiometryException e) {
			serviceExcecption.setErrorCode(e.getBiometryError());
		}
		// Reached only after the verifier threw, so callers must read the error code to tell a
		// failure from a plain non-match.
		return false;
	}

	@Override
	public boolean verifyTemplateSmartcard(PBBiometryTemplate style,
			PBBiometryFinger idx, String rate, BiometryErrorCode serviceExcecption)
			throws RemoteException {
		try {
			// Same rate conversion and error reporting as verifyTemplate; the template and finger
			// are passed through unchanged.
			return verifier.verifyTemplateSmartcard(
					style,
					idx,
					PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(rate));
		} catch (PBBiometryException e) {
			serviceExcecption.setErrorCode(e.getBiometryError());
		}
		return false;
	}
}
