/*
 * Contract for biometric matching. Each method returns whether the query matches at the requested
 * false accept rate, and it reports failures as PBBiometryException with its biometry error code.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

/**
 * Matches a template against a reference template, or against a finger enrolled on the card.
 */
public interface PBBiometryVerifier {

	boolean verifyTemplate(PBBiometryTemplate query, PBBiometryTemplate reference, PBBiometryVerifyConfig.PBFalseAcceptRate far) throws PBBiometryException;

	boolean verifyTemplateSmartcard(PBBiometryTemplate query, PBBiometryFinger finger, PBBiometryVerifyConfig.PBFalseAcceptRate far) throws PBBiometryException;
}
