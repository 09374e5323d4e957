/*
 * Holds a grant record made of an id, a trustee name, a required false accept rate, an optional
 * byte blob and a validity flag; subclasses decide through isGranted whether the record currently
 * applies. Only the validity flag can change after construction, and invalidate can only set it to
 * false. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * so a subclass appends its own fields after calling super.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig.PBFalseAcceptRate;

import java.util.Arrays;

public abstract class PBBiometryTrust implements Parcelable {

	protected final int id;
	protected final String trusteeName;
	protected final PBFalseAcceptRate far;
	protected final byte[] blob;
	protected boolean valid;

	public int getId() {
		return id;
	}

	public String getTrusteeName() {
		return trusteeName;
	}

	public PBFalseAcceptRate getFalseAcceptRate() {
		return far;
	}

	public byte[] getBlob() {
		return blob;
	}

	public boolean isValid() {
		return valid;
	}

	public void invalidate() {
		valid = false;
	}

	public abstract boolean isGranted();

	protected PBBiometryTrust(int id, String trusteeName, PBFalseAcceptRate far, byte[] blob, boolean valid) {
		this.id = id;
		this.trusteeName = trusteeName;
		this.far = far;
		this.blob = blob;
		this.valid = valid;
	}

	protected PBBiometryTrust(Parcel in) {
		id = in.readInt();
		trusteeName = in.readString();
		// The rate travels in its string form and is turned back with valueOf, which throws
		// IllegalArgumentException for a name the enum lacks.
		far = PBFalseAcceptRate.valueOf(in.readString());
		// The length written ahead of the bytes lets the array be sized before readByteArray fills
		// it, and -1 stands for a null blob. For example, a 3-byte blob writes 3 and then its
		// bytes, while a null blob writes only -1.
		int blobLength = in.readInt();
		if (blobLength >= 0) {
			blob = new byte[blobLength];
			in.readByteArray(blob);
		} else {
			blob = null;
		}
		valid = (in.readInt() == 1);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(trusteeName);
		dest.writeString(far.toString());
		if (blob == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(blob.length);
			dest.writeByteArray(blob);
		}
		dest.writeInt(valid ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PBBiometryTrust)) {
			return false;
		}
		PBBiometryTrust bt = (PBBiometryTrust) o;
		return (bt.getBlob() != null) && (getBlob() != null) && (getFalseAcceptRate() == bt.getFalseAcceptRate()) && ((getBlob() == null) || (Arrays.equals(getBlob(), bt.getBlob()) && (getId() == bt.getId())));
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode gives 0 for a null blob, so a record without a blob still hashes.
		return getFalseAcceptRate().hashCode() + Arrays.hashCode(getBlob()) + id;
	}

}
