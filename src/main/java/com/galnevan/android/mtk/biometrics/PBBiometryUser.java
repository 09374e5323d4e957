/*
 * Wraps a numeric user id that is sent through a Parcel as a single int. Equality and hashing both
 * depend on the id alone, so two instances with the same id work as the same map key.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

public class PBBiometryUser implements Parcelable {

	public static final Parcelable.Creator<PBBiometryUser> CREATOR = new Parcelable.Creator<PBBiometryUser>() {
		public PBBiometryUser createFromParcel(Parcel in) {
			return new PBBiometryUser(in);
		}

		public PBBiometryUser[] newArray(int size) {
			return new PBBiometryUser[size];
		}
	};

	private int id;

	public int getId() {
		return id;
	}

	/**
	 * Creates a new instance of this class and initializes it using the given
	 * parameters.
	 * 
	 * @param id
	 *            The user id
	 */
	public PBBiometryUser(int id) {
		this.id = id;
	}

	private PBBiometryUser(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
	}

	public void readFromParcel(Parcel in) {
		id = in.readInt();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PBBiometryUser)) {
			return false;
		}
		PBBiometryUser bu = (PBBiometryUser) o;
		return getId() == bu.getId();
	}

	@Override
	public int hashCode() {
		// The hash is the id itself, so user 42 hashes to 42, which keeps hashing consistent with
		// equals.
		return getId();
	}

}
