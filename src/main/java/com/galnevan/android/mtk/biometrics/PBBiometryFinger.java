package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A finger is identified by its position and owning user. The parcel form is the position name
 * followed by the user parcelable.
 */
public class PBBiometryFinger implements Parcelable {

	public static final Parcelable.Creator<PBBiometryFinger> CREATOR = new Parcelable.Creator<PBBiometryFinger>() {
		public PBBiometryFinger createFromParcel(Parcel in) {
			return new PBBiometryFinger(in);
		}

		public PBBiometryFinger[] newArray(int size) {
			return new PBBiometryFinger[size];
		}
	};

	/**
	 * The {@code PBFingerPosition} enum is used to identify the position of the
	 * finger associated with a {@code PBBiometryFinger} instance.
	 */
	public enum PBFingerPosition {
		/** No/unknown finger position */
		PBFingerPositionUnknown,
		/** Right thumb finger position */
		PBFingerPositionRightThumb,
		/** Right index finger position */
		PBFingerPositionRightIndex,
		/** Right middle finger position */
		PBFingerPositionRightMiddle,
		/** Right ring finger position */
		PBFingerPositionRightRing,
		/** Right little finger position */
		PBFingerPositionRightLittle,
		/** Left thumb finger position */
		PBFingerPositionLeftThumb,
		/** Left index finger position */
		PBFingerPositionLeftIndex,
		/** Left middle finger position */
		PBFingerPositionLeftMiddle,
		/** Left ring finger position */
		PBFingerPositionLeftRing,
		/** Left little finger position */
		PBFingerPositionLeftLittle
	};

	/**
	 * The position of the finger associated with this {@code PBBiometryFinger}.
	 */
	private PBFingerPosition position;
	private PBBiometryUser user;

	/**
	 * Gets the finger position associated with this finger.
	 * 
	 * @return Returns the finger position.
	 */
	public PBFingerPosition getPosition() {
		return position;
	}

	public PBBiometryUser getUser() {
		return user;
	}

	/**
	 * Creates a new instance of this class and initializes it using the given
	 * parameters.
	 * 
	 * @param position
	 *            The finger position
	 * @param user
	 *            The user the finger belongs to
	 */
	public PBBiometryFinger(PBFingerPosition position, PBBiometryUser user) {
		this.position = position;
		this.user = user;
	}

	private PBBiometryFinger(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The position is sent by enum name, so renaming a constant breaks parcels written with
		// the old name. valueOf on the reading side throws for an unknown name. The position must
		// be non-null here.
		dest.writeString(position.toString());
		dest.writeParcelable(user, flags);
	}

	public void readFromParcel(Parcel in) {
		position = PBFingerPosition.valueOf(in.readString());
		// PBBiometryUser's class loader is needed so the receiving process can instantiate the
		// user.
		user = in.readParcelable(PBBiometryUser.class.getClassLoader());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PBBiometryFinger)) {
			return false;
		}
		PBBiometryFinger bf = (PBBiometryFinger) o;
		// Fingers are equal only when both have a user, the positions match and the users are
		// equal. A finger with no user is never equal to any finger.
		return (bf.getUser() != null) && (getUser() != null) && (getPosition() == bf.getPosition()) && ((getUser() == null) || (getUser().equals(bf.getUser())));
	}

	@Override
	public int hashCode() {
		// The hash joins the position name and user id, e.g. "PBFingerPositionRightIndex" + 7
		// gives "PBFingerPositionRightIndex7". Equal fingers share both parts, so it agrees with
		// equals. Position and user must be non-null.
		return new StringBuilder().append(position.toString()).append(user.getId()).toString().hashCode();
	}

}
