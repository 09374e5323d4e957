/*
 * Extends the trust record with the false accept rate actually reached. It grants only when the
 * record is valid and that rate is at or past the required one in PBFalseAcceptRate's declaration
 * order. The reached rate can be set after construction and is parceled after the base fields.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig.PBFalseAcceptRate;

public class PBBiometryTrustInternal extends PBBiometryTrust {

	public static final Parcelable.Creator<PBBiometryTrustInternal> CREATOR = new Parcelable.Creator<PBBiometryTrustInternal>() {
		public PBBiometryTrustInternal createFromParcel(Parcel in) {
			return new PBBiometryTrustInternal(in);
		}

		public PBBiometryTrustInternal[] newArray(int size) {
			return new PBBiometryTrustInternal[size];
		}
	};
	private PBFalseAcceptRate verifiedFar;

	@Override
	public boolean isGranted() {
		// With no reached rate yet there is no grant, whatever the validity flag says.
		if (verifiedFar == null) {
			return false;
		}
		// Enum compareTo uses declaration order. For example, if the required rate is declared
		// third, a reached rate declared fourth grants and one declared second does not.
		return isValid() && (verifiedFar.compareTo(getFalseAcceptRate()) >= 0);
	}

	public void setVerifiedFar(PBFalseAcceptRate verifiedFar) {
		this.verifiedFar = verifiedFar;
	}

	public PBBiometryTrustInternal(int id, String trusteeName, PBFalseAcceptRate far, PBFalseAcceptRate verifiedFar, byte[] blob, boolean valid) {
		super(id, trusteeName, far, blob, valid);
		this.verifiedFar = verifiedFar;
	}

	private PBBiometryTrustInternal(Parcel in) {
		super(in);
		// readValue returns null when writeValue was given null, so an unset rate survives the
		// round trip.
		Object o = in.readValue(getClass().getClassLoader());
		if (o == null) {
			this.verifiedFar = null;
		} else {
			this.verifiedFar = (PBFalseAcceptRate) o;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeValue(verifiedFar);
	}

}
