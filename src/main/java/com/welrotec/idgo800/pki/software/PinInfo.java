/*
 * Reads and writes one role's PIN information as a fixed 12-byte record in PublicSecureStorage
 * under "PinInfo_" plus the role index, so role 2 uses "PinInfo_2". One constructor only loads and
 * the other sets and saves at once, so a record is changed by building a new object.
 */
package com.welrotec.idgo800.pki.software;

import com.welrotec.idgo800.internal.codec.ByteUtils;

/*
 * PIN information of a role (type, purpose, update permission, cache policy), kept in the
 * public storage in the layout of card property 7
 */
public class PinInfo {
	public byte _type, _purpose, _updatePermission, _cachePolicyType;
	public int _cachePolicyInfo, _flags;

	/* Loads the saved record of the role */
	public PinInfo(byte roleIndex) {
		byte[] data = PublicSecureStorage.GetData("PinInfo_" + roleIndex);
		// A missing record, or one of any other length, leaves every field at zero.
		if (data != null && data.length == 12) {
			_type = data[0];
			_purpose = data[1];
			_updatePermission = data[2];
			_cachePolicyType = data[3];
			_cachePolicyInfo = ByteUtils.readInt(data, 4);
			_flags = ByteUtils.readInt(data, 8);
		}
	}

	/* Sets and saves the record of the role */
	public PinInfo(byte roleIndex, byte type, byte purpose, byte updatePermission, byte cachePolicyType, int cachePolicyInfo, int flags) {
		_type = type;
		_purpose = purpose;
		_updatePermission = updatePermission;
		_cachePolicyType = cachePolicyType;
		_cachePolicyInfo = cachePolicyInfo;
		_flags = flags;
		// Bytes 0 to 3 hold the byte fields, then two 4-byte ints at offsets 4 and 8, the offsets
		// the loading constructor reads.
		byte[] data = new byte[12];
		data[0] = type;
		data[1] = purpose;
		data[2] = updatePermission;
		data[3] = cachePolicyType;
		ByteUtils.writeInt(cachePolicyInfo, data, 4);
		ByteUtils.writeInt(flags, data, 8);
		PublicSecureStorage.SetData("PinInfo_" + roleIndex, data);
	}
}
