/*
 * Parcelable wrapper for a template byte array. writeToParcel writes the array and CREATOR reads
 * it back with createByteArray, so a round trip keeps its contents, including null.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A biometric template: its data bytes.
 */
public class PBBiometryTemplate implements Parcelable {

	public static final Parcelable.Creator<PBBiometryTemplate> CREATOR = new Parcelable.Creator<PBBiometryTemplate>() {
		public PBBiometryTemplate createFromParcel(Parcel in) {
			return new PBBiometryTemplate(in.createByteArray());
		}

		public PBBiometryTemplate[] newArray(int size) {
			return new PBBiometryTemplate[size];
		}
	};

	private final byte[] data;

	public PBBiometryTemplate(byte[] data) {
		// The array is kept by reference, not copied, so later changes by the caller show through.
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(data);
	}
}
