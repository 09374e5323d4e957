/*
 * Mutable holder for one int code that crosses a Parcel as a single int, so writer and reader must
 * agree on its position.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;

/**
 * Error code of a biometry call, carried back in the reply parcel.
 */
public class BiometryErrorCode {

	private int errorCode;

	public BiometryErrorCode() {
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(errorCode);
	}

	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
	}
}
