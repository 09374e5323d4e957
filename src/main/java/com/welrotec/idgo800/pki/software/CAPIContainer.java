/*
 * Holds the RSA and EC keys of one numbered software-card container and persists them. The flags
 * and public parts go to the public storage under Container_<index>, rewritten in full by every
 * SetPubKey. RSA private parts go to the given key storage, under Key_<index>_2 for signature and
 * Key_<index>_1 for exchange. GetPrivKey loads the private parts and ReleasePrivKey drops them, so
 * private keys are held in memory only between those two calls.
 */
package com.welrotec.idgo800.pki.software;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Key container of the software card. The public parts are kept in the public storage, the RSA
 * private parts in the key storage of the container's PIN (none when the key is in the Android
 * KeyStore). Key specs: 1 RSA exchange, 2 RSA signature, 3-5 EC signature, 6-8 EC exchange.
 */
public class CAPIContainer {
	/**
	 * _isUsed becomes true with the first public key set; each Obkg flag records whether the last
	 * key of its kind was created on the card.
	 */
	public boolean _isUsed, _isSignatureObkg, _isExchangeObkg;
	public RSAPubParameters _rsaSignaturePubKey = new RSAPubParameters(), _rsaExchangePubKey = new RSAPubParameters();
	public RSAPrivParameters _rsaSignaturePrivKey = new RSAPrivParameters(), _rsaExchangePrivKey = new RSAPrivParameters();
	public ECPubParameters _ecSignaturePubKey = new ECPubParameters(), _ecExchangePubKey = new ECPubParameters();

	/**
	 * Part of every storage id this container uses.
	 */
	private final byte index;

	/* reset: an empty container, saved; else the saved container */
	public CAPIContainer(byte index, boolean reset) {
		this.index = index;
		// With reset, the fresh field values are written at once, replacing any saved record of
		// this index.
		if (reset) {
			save();
			return;
		}
		byte[] data = PublicSecureStorage.GetData("Container_" + index);
		// A missing record leaves the container empty and unused.
		if (data == null) {
			return;
		}
		// A read error is logged, and the fields read up to that point keep their values.
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			_isUsed = in.readBoolean();
			_isSignatureObkg = in.readBoolean();
			_isExchangeObkg = in.readBoolean();
			for (RSAPubParameters k : new RSAPubParameters[] {_rsaSignaturePubKey, _rsaExchangePubKey}) {
				k.Exponent = read(in);
				k.Modulus = read(in);
				k.hardwareId = read(in);
			}
			for (ECPubParameters k : new ECPubParameters[] {_ecSignaturePubKey, _ecExchangePubKey}) {
				k.Qx = read(in);
				k.Qy = read(in);
				k.hardwareId = read(in);
			}
		} catch (IOException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CAPI", e.toString());
		}
	}

	private static void write(DataOutputStream out, byte[] b) throws IOException {
		// Each array is stored as a signed 16-bit length, -1 for null, followed by its bytes; read
		// mirrors this, so the field order here and in the constructor must stay the same.
		out.writeShort(b == null ? -1 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private static byte[] read(DataInputStream in) throws IOException {
		int len = in.readShort();
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: three flags; exponent, modulus and hardware id of the signature RSA key,
			// then of the exchange one; then Qx, Qy and hardware id of the signature EC key, then
			// of the exchange one.
			out.writeBoolean(_isUsed);
			out.writeBoolean(_isSignatureObkg);
			out.writeBoolean(_isExchangeObkg);
			for (RSAPubParameters k : new RSAPubParameters[] {_rsaSignaturePubKey, _rsaExchangePubKey}) {
				write(out, k.Exponent);
				write(out, k.Modulus);
				write(out, k.hardwareId);
			}
			for (ECPubParameters k : new ECPubParameters[] {_ecSignaturePubKey, _ecExchangePubKey}) {
				write(out, k.Qx);
				write(out, k.Qy);
				write(out, k.hardwareId);
			}
			PublicSecureStorage.SetData("Container_" + index, bytes.toByteArray());
		} catch (IOException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CAPI", e.toString());
		}
	}

	public void SetPubKey(byte keySpec, boolean createdOnCard, RSAPubParameters key) {
		// Only key spec 2 is signature; every other spec, 1 included, goes to exchange.
		if (keySpec == 2) {
			_rsaSignaturePubKey = key;
			_isSignatureObkg = createdOnCard;
		} else {
			_rsaExchangePubKey = key;
			_isExchangeObkg = createdOnCard;
		}
		_isUsed = true;
		save();
	}

	public void SetPubKey(byte keySpec, boolean createdOnCard, ECPubParameters key) {
		// Specs up to 5 are signature and higher ones exchange; the created-on-card flag is shared
		// with the RSA key of the same kind.
		if (keySpec <= 5) {
			_ecSignaturePubKey = key;
			_isSignatureObkg = createdOnCard;
		} else {
			_ecExchangePubKey = key;
			_isExchangeObkg = createdOnCard;
		}
		_isUsed = true;
		save();
	}

	/* Keeps the private parts in the open key storage; nothing for a key in the Android KeyStore */
	public void SetPrivKey(byte keySpec, boolean createdOnCard, RSAPrivParameters key, PrivateSecureStorage keyStore) {
		// A key without P is taken to be held in the Android KeyStore, and nothing is written.
		if (key.P == null) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Stored in the order D, DP, DQ, InverseQ, P, Q, which loadPrivKey reads back in the
			// same order.
			for (byte[] b : new byte[][] {key.D, key.DP, key.DQ, key.InverseQ, key.P, key.Q}) {
				write(out, b);
			}
			// Spec 2 is stored under the signature id and every other spec under the exchange id,
			// the two ids GetPrivKey reads.
			keyStore.SetData("Key_" + index + "_" + (keySpec == 2 ? 2 : 1), bytes.toByteArray());
		} catch (IOException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_CAPI", e.toString());
		}
	}

	private static RSAPrivParameters loadPrivKey(PrivateSecureStorage keyStore, String id) {
		RSAPrivParameters key = new RSAPrivParameters();
		byte[] data = keyStore.GetData(id);
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				key.D = read(in);
				key.DP = read(in);
				key.DQ = read(in);
				key.InverseQ = read(in);
				key.P = read(in);
				key.Q = read(in);
			} catch (IOException e) {
				// A corrupt record yields an empty key rather than a partly filled one.
				return new RSAPrivParameters();
			}
		}
		return key;
	}

	/* Loads the private parts; P stays null when there are none */
	public void GetPrivKey(PrivateSecureStorage keyStore) {
		_rsaSignaturePrivKey = loadPrivKey(keyStore, "Key_" + index + "_2");
		_rsaExchangePrivKey = loadPrivKey(keyStore, "Key_" + index + "_1");
	}

	public void ReleasePrivKey() {
		// reset runs on both keys before they are replaced with new empty objects; GetPrivKey must
		// run again before a private key is used.
		_rsaSignaturePrivKey.reset();
		_rsaExchangePrivKey.reset();
		_rsaSignaturePrivKey = new RSAPrivParameters();
		_rsaExchangePrivKey = new RSAPrivParameters();
	}
}
