/*
 * Presents a PIV card through the BaseCardModule interface: its data objects as a read-only
 * virtual file tree and its certificate keys as 24 numbered containers. Object reads go through
 * readObject, which sends GET DATA via PivApplet and keeps each response in a per-card cache; the
 * modulus, container-record and cmapfile builders all sit on top of it. PIN and challenge-response
 * checks set bits in the inherited state mask, and private-key operations test those bits before
 * sending GENERAL AUTHENTICATE. init must run first, since it binds the cache to the card's serial
 * number and sets the ready flag that later selects PIN references and allowed PIN operations.
 */
package com.welrotec.idgo800.internal.piv;

import android.content.Context;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.cardmodule.BaseCardModule;
import com.welrotec.card.core.cardmodule.CacheManager;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModuleData;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.CipherUtil;
import com.welrotec.idgo800.internal.codec.Digest;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.piv2.PivApplet;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.security.cert.X509Certificate;

/**
 * Every creation, deletion and write method here throws NotSupported, as does the DH agreement, so
 * only reading, PIN management and private-key use reach the card.
 */
public final class PivCardModule extends BaseCardModule {

	// private constants --------------------------------------------------------------------------

	private final static IDGoLogger.LogChannel LOG = IDGoLogger.createLevel(0, "CardModulePIV");

	// private member variables -------------------------------------------------------------------

	private PivApplet transport;
	/**
	 * Object data cached for the current card, keyed by the strings readObject builds; it is
	 * unbound from the card id by resetState, and its temporary items are dropped on logout.
	 */
	private List<CardModuleData> cache;
	/**
	 * Set by privateKeySign just before its inner privateKeyOperation call and cleared by
	 * privateKeyDecrypt; while true, privateKeyOperation accepts any key algorithm value instead
	 * of only 0x01. It stays true after a signature until the next decrypt.
	 */
	private boolean signing;

	/**
	 * The cache starts empty and is only bound to a card and loaded when init runs.
	 */
	public PivCardModule(CardType cardType, ExtendedReader reader) {
		super(cardType);
		cache = new ArrayList<CardModuleData>();
		signing = false;
		transport = new PivApplet(cardType, reader);
	}

	/**
	 * Splits on "/" when the path contains one, otherwise on a single backslash (the regex
	 * "\\\\"), and rejects any segment longer than 8 characters with BadArgument. Null and empty
	 * paths pass, so getFiles(null) still lists the root files. Example: mscp\cmapfile splits into
	 * "mscp" and "cmapfile", both within the limit.
	 */
	private static void validatePath(String path) throws CardException2 {
		if (path != null && path.length() != 0) {
			String separator = (!path.contains("/")) ? "\\\\" : "/";
			String[] pathAsArray = path.split(separator);
			for (int i = 0; i < pathAsArray.length; i++) {
				String dir = pathAsArray[i];
				if (dir.length() > 8) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
			}
		}
	}

	/**
	 * Drops every authentication bit and unbinds the cache from the card id; readObject and
	 * readVersion call it after an exception whose text starts with java.io.IOException, and
	 * release calls it on shutdown.
	 */
	private void resetState() {
		state = 0;
		CacheManager.setCardId(cache, null);
		CacheManager.doNothing();
	}

	/**
	 * Returns the TLV bytes of object 5FC1<id>, or null. Objects read with priv set come back null
	 * until a PIN verification sets state bit 0x01. A cache hit is returned without touching the
	 * card. Otherwise the response is normalised and cached before its status word is examined, so
	 * a later call returns the cached value even after a 6982 or unknown status. Exceptions raised
	 * inside the try blocks are not rethrown; they end in the final return of whatever tlvData
	 * holds.
	 */
	private byte[] readObject(byte id, boolean priv) {
		byte[] tlvData = null;
		Exception ex = null;

		// The key uses the decimal value of id, so id 0x0A gives "PIV_10" and id 0x22 gives
		// "PIV_34".
		String objId = "PIV_" + id;
		int objIdx = CacheManager.indexOfItem(cache, objId);

		try {
			if (priv && !this.isAuthenticated((byte) 0x01)) {
				return tlvData;
			}
			if (objIdx != -1) {
				return CacheManager.getItemData(cache, objId);
			}

			// GET DATA tag list: tag 0x5C, length 3, then the object tag 5F C1 id; for id 0x0A
			// this asks for object 5FC10A.
			byte[] apdu = new byte[] { (byte) 0x5C, (byte) 0x03, (byte) 0x5F, (byte) 0xC1, id };
			tlvData = transport.getData2(apdu);
			try {
				// objects of up to 4 bytes are treated as absent
				if (tlvData != null && tlvData.length <= 4) {
					tlvData = null;
				}
				// Example: a 100-byte value without the 0x53 lead byte becomes 105 bytes, 53 82 00
				// 00 70 and then the value. The three-byte length form 82 00 00 only has to have
				// the right size, since findTlvValue steps over it with tlvLengthSize and never
				// reads its value.
				if (tlvData != null && tlvData[0] != 0x53) {
					// wrap the raw value in a 0x53 template
					byte[] tlvNew = new byte[5 + tlvData.length];
					tlvNew[0] = 0x53;
					tlvNew[1] = (byte) 0x82;
					tlvNew[2] = 0x00;
					tlvNew[3] = 0x00;
					tlvNew[4] = 0x70;
					ByteUtils.copy(tlvData, 0, tlvNew, 5, tlvData.length);
					tlvData = tlvNew;
				}
				// Stored before the status switch, with priv passed through to the cache; private
				// objects get here only after the authentication check above passed.
				CacheManager.putItem(cache, objId, tlvData, priv);
				short sw = transport.getStatusWord();
				// 6A80, 6A82 and 6A88 return tlvData just like 9000 instead of failing.
				switch (sw) {
				case (short) 0x9000:
					return tlvData;
				// This exception is caught by the catch directly below, so an access-denied status
				// also ends in the final return of tlvData.
				case (short) 0x6982:
					throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
				case (short) 0x6A80:
				case (short) 0x6A82:
				case (short) 0x6A88:
					return tlvData;
				default:
					throw new CardException2(CardException2.ErrorCode.Unknown);
				}
			} catch (Exception e) {
				ex = e;
			}
		} catch (Exception e) {
			ex = e;
		}
		// Only I/O exceptions reset state; other failures keep the authentication bits.
		if (ex.toString().startsWith("java.io.IOException")) {
			resetState();
		}
		return tlvData;
	}

	/**
	 * Decodes a BER length starting at pos: below 0x80 the byte itself is the length, 81 xx gives
	 * xx, and 82 xx yy gives xx*256+yy. Example: 82 01 06 gives 262. Other first bytes (0x80, 0x83
	 * and up) yield 0. pos is a local copy, so the pre-increments do not move the caller's index.
	 */
	private static int readTlvLength(byte[] tlvData, int pos) {
		int len = 0;
		if (ByteUtils.toUnsigned(tlvData[pos]) < 0x80) {
			// length field is on one byte
			len = ByteUtils.toUnsigned(tlvData[pos]);
		} else if (tlvData[pos] == (byte) 0x81) {
			// length field is on two bytes
			len = ByteUtils.toUnsigned(tlvData[++pos]);
		} else if (tlvData[pos] == (byte) 0x82) {
			// length field is on three bytes
			len = ByteUtils.toUnsigned(tlvData[++pos]) * 256;
			len += ByteUtils.toUnsigned(tlvData[++pos]);
		}
		return len;
	}

	/**
	 * Number of bytes in the length field at pos, matching readTlvLength: 1, 2 or 3, and 0 for
	 * forms readTlvLength does not decode. Callers add it to step past the length field.
	 */
	private static int tlvLengthSize(byte[] tlvData, int pos) {
		int size = 0;
		if (ByteUtils.toUnsigned(tlvData[pos]) < 0x80) {
			// length field is on one byte
			size = 1;
		} else if (tlvData[pos] == (byte) 0x81) {
			// length field is on two bytes
			size = 2;
		} else if (tlvData[pos] == (byte) 0x82) {
			// length field is on three bytes
			size = 3;
		}
		return size;
	}

	/**
	 * Finds the first element with the given tag inside a 0x53 template and copies its value. Each
	 * tag is treated as one byte; for a non-matching tag, pos is moved to the last byte of its
	 * value, so the loop's ++pos lands on the next tag. Returns null when tlv is null, does not
	 * start with 0x53 or lacks the tag, or when any index runs past the end, because that
	 * exception is swallowed.
	 */
	private static byte[] findTlvValue(byte[] tlv, byte tag) {
		byte[] tagData = null;
		int pos = 0;
		try {
			if (tlv != null && tlv[pos] == 0x53) {
				// found tlv encapsulation
				pos += tlvLengthSize(tlv, ++pos); // skip to value
				// The compound assignment above keeps the old pos (0) and adds the size of the
				// length field read at index 1, so pos rests on the last length byte and this
				// ++pos reaches the first inner tag. Example: 53 82 01 06 70 ... gives pos 3, then
				// the tag at index 4.
				while (++pos < tlv.length) {
					if (tlv[pos] == tag) {
						int len = readTlvLength(tlv, ++pos);
						pos += tlvLengthSize(tlv, pos); // skip length
						tagData = new byte[len];
						ByteUtils.copy(tlv, pos, tagData, 0, len);
						break;
					} else {
						// Example: a tag at p followed by length byte 05 moves pos to p+1+5, the
						// value's last byte; the next ++pos reaches the following tag.
						int len = readTlvLength(tlv, pos + 1);
						pos += tlvLengthSize(tlv, pos + 1); // skip length
						pos += len; // skip value
					}
				}
			}
		} catch (Exception e) {
			// ignored
		}
		return tagData;
	}

	/**
	 * Reads object 5FC102 directly, bypassing readObject and its cache, and copies its MD5 into
	 * the 16-byte buffer. When the response is a 0x53 template, the result is replaced by the
	 * value of tag 0x34, which is null if that tag is absent. Errors are swallowed, so a failed
	 * read or hash leaves the zero-filled buffer.
	 */
	private byte[] computeSerialNumber() {
		byte[] serial = new byte[16]; // MD5 of the CHUID, unless it carries tag 0x34
		byte[] apdu = null;
		try {
			apdu = new byte[] { (byte) 0x5C, (byte) 0x03, (byte) 0x5F, (byte) 0xC1, 0x02 };
			byte[] resp = transport.getData2(apdu);
			byte[] digest = Digest.digest("MD5", resp);
			ByteUtils.copy(digest, 0, serial, 0, 16);
			if ((resp != null) && (resp[0] == 0x53)) {
				serial = findTlvValue(resp, (byte) 0x34);
			}
		} catch (Exception e) {
			// ignored
		}
		return serial;
	}

	private byte[] readVersion() {
		byte[] ver = new byte[] { 7, 0, 1, 0 };
		try {
			// Passed as the whole data field; unlike the object reads, it has no 0x5C tag-list
			// wrapper.
			byte[] apdu = new byte[] { (byte) 0xDF, 0x30 };
			byte[] resp = transport.getData2(apdu);
			if (resp != null && resp.length >= 7) {
				ver[0] = (byte) (6 + ((int) resp[4] - (int) '0'));
				ver[1] = 0;
				ver[2] = 1;
				ver[3] = (byte) ((int) resp[6] - (int) '0');
			} else if (resp == null || resp.length == 0) {
				ver[0] = 7;
				ver[1] = 0;
				ver[2] = 2;
				ver[3] = 0;
			}
		} catch (Exception e) {
			if (e.toString().startsWith("java.io.IOException")) {
				resetState();
			}
			ver[0] = 7;
			ver[1] = 0;
			ver[2] = 0;
			ver[3] = 0;
		}
		return ver;
	}

	/**
	 * Maps a container to the object holding its certificate: 0 to 5FC105, 1 to 5FC10A, 2 to
	 * 5FC10B, 3 to 5FC101, and 4 and up to 5FC10D onward (container 5 gives 0x0E). It takes the
	 * value of tag 0x70, parses it as an X.509 certificate and returns the RSA modulus bytes.
	 * Returns null when the object is missing, the certificate does not parse, or the key is not
	 * RSA. Negative container bytes match no branch and also give null.
	 */
	private byte[] getPublicKeyModulus(byte container) throws CardException2 {
		byte[] modulus = null;
		try {
			byte[] tlvData = null;
			if (container == 0x00) {
				tlvData = readObject((byte) 0x05, false);
			} else if (container == 0x01) {
				tlvData = readObject((byte) 0x0a, false);
			} else if (container == 0x02) {
				tlvData = readObject((byte) 0x0b, false);
			} else if (container == 0x03) {
				tlvData = readObject((byte) 0x01, false);
			} else if (container >= 0x04) {
				tlvData = readObject((byte) (0x0d + (byte) (container - 4)), false);
			}
			if (tlvData == null) {
				return modulus;
			}
			byte[] keyData = findTlvValue(tlvData, (byte) 0x70);
			try {
				X509Certificate cert = X509Certificate.getInstance(keyData);
				RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
				// BigInteger.toByteArray adds a leading zero sign byte when the top bit is set, so
				// copying from offset 1 drops it: a 2048-bit modulus gives a 257-byte array and a
				// 256-byte result.
				modulus = new byte[key.getModulus().bitLength() / 8];
				ByteUtils.copy(key.getModulus().toByteArray(), 1, modulus, 0, modulus.length);
			} catch (Exception e) {
				// ignored
			}
		} catch (Exception e) {
			// ignored
		}
		return modulus;
	}

	// maps a PIN type to its PIV key reference: 0x00 global PIN, 0x80 application PIN, 0x81 PUK
	private byte toPinReference(byte pinType) throws CardException2 {
		// Types 0x01 and 0x04 share a reference chosen by the inherited ready flag, which init
		// sets from the discovery object; any type other than 0x01, 0x02, 0x04 or 0x08 is
		// rejected.
		if (pinType == 0x01) {
			return ready ? (byte) 0x00 : (byte) 0x80;
		} else if (pinType == 0x02) {
			return (byte) 0x00;
		} else if (pinType == 0x04) {
			return ready ? (byte) 0x00 : (byte) 0x80;
		} else if (pinType == 0x08) {
			return (byte) 0x81;
		} else {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
	}

	/**
	 * state is used as a bitmask: verifyPin sets its pin type (0x01 or 0x04) and
	 * externalAuthenticate sets 0x02.
	 */
	private void setAuthenticated(byte mask) {
		state |= mask;
	}

	/**
	 * Clears only the bits in mask; other bits and the cached data are left alone.
	 */
	private void clearAuthenticated(byte mask) throws CardException2 {
		state &= (~mask);
	}

	private static void unsupported() throws CardException2 {
		throw new CardException2(CardException2.ErrorCode.NotSupported);
	}

	/**
	 * Order matters: the card id comes from the serial number before cached items are loaded, and
	 * loadItems receives the 6-byte cardcf value computed from this card. The readObject calls
	 * that follow fill the cache for every public object that readFile and getFiles may request.
	 * ready is cleared before the discovery object is read and is set only by that read.
	 */
	@Override
	public final void init(Context context) throws CardException2 {
		super.init(context);
		Exception ex = null;
		try {
			transport.initialize();
			CacheManager.initStorage2(this.context);
			CacheManager.setCardId(cache, getSerialNumber());
			CacheManager.loadItems(cache, CacheManager.getCardId(cache), readFile("cardcf", 0));
			readVersion();
			try {
				readObject((byte) 0x05, false);
				readObject((byte) 0x0a, false);
				readObject((byte) 0x0b, false);
				readObject((byte) 0x01, false);
				readObject((byte) 0x07, false);
				readObject((byte) 0x02, false);
				readObject((byte) 0x06, false);
				// Objects 5FC10D through 5FC120, the 20 certificates behind containers 4 to 23.
				for (byte i = 0; i < 20; i++) {
					readObject((byte) (0x0d + i), false);
				}
				readObject((byte) 0x0c, false);
				readObject((byte) 0x22, false);
				ready = false;
			} catch (Exception e) {
				ex = e;
			}
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
		if (ex != null) {
			// the discovery object is not read after a failed object read
			return;
		}
		try {
			byte[] apdu = new byte[] { (byte) 0x5C, (byte) 0x01, (byte) 0x7E };
			byte[] buf = transport.getData2(apdu);
			// ready becomes true only when the reply ends in a non-zero byte; an empty, null or
			// zero-ended reply, or an ignored exception, leaves it false.
			if (buf != null && buf.length > 0 && buf[buf.length - 1] != 0x00) {
				ready = true;
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Clears authentication and the card-id binding after the base release, then asks the applet
	 * to check the card state; any failure is wrapped by CardException2.fromException.
	 */
	@Override
	public final void release() throws CardException2 {
		super.release();
		try {
			resetState();
			transport.checkCardState();
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * Requests a challenge from key reference 9B with algorithm reference 0x00, sending 7C 02 81
	 * 00 so the card fills the empty 0x81 element. A 6A86 status triggers one identical retry;
	 * other non-9000 statuses fail, with 63Cx reported as UnauthorizedAccess. The reply is read as
	 * 7C LL 81 NN followed by NN challenge bytes: 7C 0A 81 08 plus 8 bytes gives an 8-byte
	 * challenge.
	 */
	@Override
	public final byte[] getChallenge() throws CardException2 {
		try {
			byte[] resp = null;
			byte[] apdu = new byte[] { 0x7C, 0x02, (byte) 0x81, 0x00 };
			resp = transport.generalAuthenticate2((byte) 0x00, (byte) 0x9B, apdu);
			short sw = transport.getStatusWord();
			if ((sw != (short) 0x9000) && (sw != (short) 0x6A86)) {
				if ((short) (sw & (short) 0xFFF0) == (short) 0x63C0) {
					throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
				} else {
					throw new CardException2(CardException2.ErrorCode.Unknown);
				}
			} else if (sw == (short) 0x6A86) {
				resp = transport.generalAuthenticate2((byte) 0x00, (byte) 0x9B, apdu);
			}
			byte[] challenge = new byte[resp[3]];
			ByteUtils.copy(resp, 4, challenge, 0, challenge.length);
			return challenge;
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * Sends the response as element 0x82 inside a 7C 0A template, a header sized for an 8-byte
	 * response such as changeReferenceData's DESede encryption of the challenge. State bit 0x02 is
	 * set only after checkStatusWord returns.
	 */
	@Override
	public final void externalAuthenticate(byte[] response) throws CardException2 {
		try {
			byte[] apdu = new byte[4 + response.length];
			apdu[0] = (byte) 0x7C;
			apdu[1] = (byte) 0x0A;
			apdu[2] = (byte) 0x82;
			apdu[3] = (byte) 0x08;
			ByteUtils.copy(response, 0, apdu, 4, response.length);
			transport.generalAuthenticate2((byte) 0x00, (byte) 0x9B, apdu);
			short sw = transport.getStatusWord();
			checkStatusWord(sw);
			setAuthenticated((byte) 0x02);
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * pinRef chooses the action: 0x00 changes the PIN selected by pinType, 0x01 is NotSupported,
	 * and 0x02 resets the retry counter, with oldPIN as the first code, only while ready is false.
	 * flags must be -1. After a successful change, the new PIN is verified again so the pin type's
	 * state bit is set, and any failure of that verify is ignored.
	 */
	@Override
	public final void changeReferenceData(byte pinRef, byte pinType, byte[] oldPIN, byte[] newPIN, int flags)
			throws CardException2 {
		if (flags != (-1)) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		try {
			short sw;
			if (pinRef == 0x00) {
				if (pinType == 0x02) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				// Either PIN being null selects PIN pad entry, and the first two bytes of the
				// reader's reply are read as the status word.
				if (oldPIN == null || newPIN == null) { // PinPad scenario
					byte[] resp = transport.changeReferenceDataPINPad(toPinReference(pinType));
					sw = (short) ByteUtils.readShort(resp, 0);
				} else {
					// Fix pin sizes
					byte[] oldPIN_fixed = new byte[8];
					// Each PIN is padded to 8 bytes with 0xFF, so "1234" becomes 31 32 33 34 FF FF
					// FF FF; a PIN has to be at most 8 bytes to fit.
					byte[] newPIN_fixed = new byte[8];
					if (oldPIN != null) {
						ByteUtils.fill(oldPIN_fixed, 0, (byte) 0xFF, 8);
						ByteUtils.copy(oldPIN, 0, oldPIN_fixed, 0, oldPIN.length);
					}
					if (newPIN != null) {
						ByteUtils.fill(newPIN_fixed, 0, (byte) 0xFF, 8);
						ByteUtils.copy(newPIN, 0, newPIN_fixed, 0, newPIN.length);
					}
					transport.changeReferenceData(toPinReference(pinType), oldPIN_fixed, newPIN_fixed);
					sw = transport.getStatusWord();
				}
			} else if (pinRef == 0x01) {
				throw new CardException2(CardException2.ErrorCode.NotSupported);
			} else if (pinRef == 0x02) {
				// Fix pin sizes
				byte[] oldPIN_fixed = new byte[8];
				byte[] newPIN_fixed = new byte[8];
				// Unblocking is only offered while ready is false; with ready set, this path
				// throws NotSupported.
				if (!ready) {
					ByteUtils.fill(oldPIN_fixed, 0, (byte) 0xFF, 8);
					ByteUtils.copy(oldPIN, 0, oldPIN_fixed, 0, oldPIN.length);
					ByteUtils.fill(newPIN_fixed, 0, (byte) 0xFF, 8);
					ByteUtils.copy(newPIN, 0, newPIN_fixed, 0, newPIN.length);
					transport.resetRetryCounter(toPinReference(pinType), oldPIN_fixed, newPIN_fixed);
				} else {
					throw new CardException2(CardException2.ErrorCode.NotSupported);
				}
				sw = transport.getStatusWord();
			} else {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Actions other than a PIN change drop bit 0x02 before the status check, so the bit is
			// cleared even when the card rejected the command.
			if (pinRef != 0x00) {
				clearAuthenticated((byte) 0x02);
			}
			checkStatusWord(sw);
			if (pinRef == 0x00) {
				if (pinType != 0x02) {
					try {
						verifyPin(pinType, newPIN);
					} catch (Exception e) {
						// ignored
					}
				} else {
					byte[] challenge = getChallenge();
					byte[] response = CipherUtil.encrypt("DESede/ECB/NoPadding", newPIN, challenge);
					externalAuthenticate(response);
				}
			}
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * A non-null PIN is padded to 8 bytes with 0xFF and sent; null uses PIN pad entry. The status
	 * word comes from the applet, or from the PIN pad's 2-byte reply when getStatusWord throws. On
	 * success pinType itself is ORed into state, so type 0x01 sets bit 0x01 and type 0x04 sets bit
	 * 0x04.
	 */
	@Override
	public final void verifyPin(byte pinType, byte[] pin) throws CardException2 {
		try {
			byte[] pin_fixed = new byte[8];
			byte[] resp = null;
			if (pin != null) {
				// Fix pin sizes
				ByteUtils.fill(pin_fixed, 0, (byte) 0xFF, 8);
				ByteUtils.copy(pin, 0, pin_fixed, 0, pin.length);
				transport.verifyPin(toPinReference(pinType), pin_fixed);
			} else {
				resp = transport.verifyPINPad(toPinReference(pinType));
			}
			short sw = 0;
			try {
				sw = transport.getStatusWord();
			} catch (com.welrotec.card.core.CardException2 ce) {
				if ((resp != null) && (resp.length == 2)) {
					sw = (short) ByteUtils.readShort(resp, 0);
				} else {
					throw ce;
				}
			}
			checkStatusWord(sw);
			setAuthenticated(pinType);
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * Sends VERIFY with no PIN data and reads only the status word. 9000 maps to the fixed count
	 * 5, 6983 and 6984 map to 0, 63Cx maps to x (63C2 gives 2), and anything else to -1. pinRef
	 * 0x02 has no PIN and gives -1, while unknown refs fail in toPinReference and are wrapped as
	 * an exception.
	 */
	@Override
	public final int getTriesRemaining(byte pinRef) throws CardException2 {
		int ret = 0;
		if (pinRef != 0x02) {
			short sw;
			try {
				byte[] pin_fixed = new byte[0];
				transport.verifyPin(toPinReference(pinRef), pin_fixed);
				sw = transport.getStatusWord();
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
			if (sw == (short) 0x9000) {
				ret = 5;
			} else if ((sw == (short) 0x6983) || (sw == (short) 0x6984)) {
				ret = 0;
			} else if ((short) (sw & (short) 0xFFF0) == (short) 0x63C0) {
				ret = (byte) (sw & 0x000F);
			} else {
				ret = -1;
			}
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Only the single bits 0x01, 0x02 and 0x04 are accepted, and the result tests that bit in
	 * state.
	 */
	@Override
	public final boolean isAuthenticated(byte pinType) throws CardException2 {
		if (pinType != 0x02 && pinType != 0x01 && pinType != 0x04) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return ((byte) (state & pinType) == pinType);
	}

	/**
	 * Bit 0x01 is always cleared together with the requested bits, and then the temporary cache
	 * items are removed.
	 */
	@Override
	public final void logOut(byte pinType) throws CardException2 {
		pinType |= 0x01;
		try {
			clearAuthenticated(pinType);
			CacheManager.removeTemporaryItems(cache);
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	@Override
	public final void createCAPIContainer(byte container, boolean overwrite, byte keyAlgorithm, int keySize,
			byte[] params) throws CardException2 {
		unsupported();
	}

	@Override
	public final void deleteCAPIContainer(byte container) throws CardException2 {
		unsupported();
	}

	/**
	 * Builds a tag-length-value record of key spec, public exponent and modulus from the
	 * container's certificate; the exponent bytes are fixed and not read from the certificate.
	 * Container 1 gets key spec 0x02 and all others get 0x01. The modulus length byte counts
	 * 16-byte units: 128 bytes gives 8 and 256 gives 16, and privateKeySign multiplies it back by
	 * 16. A 128-byte modulus yields 11 + 128 = 139 bytes.
	 */
	@Override
	public final byte[] getCAPIContainer(byte container) throws CardException2 {
		byte[] capi = new byte[2048];
		byte[] modulus = getPublicKeyModulus(container);
		if (modulus == null) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		byte alg = (container == 1) ? (byte) 0x02 : (byte) 0x01;

		capi[0] = 0x03; // key spec tag
		capi[1] = 0x01; // length
		capi[2] = alg; // key spec
		capi[3] = 0x01; // public exponent tag
		capi[4] = 0x04; // length
		capi[5] = 0x00; // exponent 65537
		capi[6] = 0x01;
		capi[7] = 0x00;
		capi[8] = 0x01;
		capi[9] = 0x02; // modulus tag
		capi[10] = (byte) (modulus.length >> 4); // length in 16-byte units
		ByteUtils.copy(modulus, 0, capi, 11, modulus.length);

		int size = 11 + modulus.length;
		byte[] retCAPI = new byte[size];
		ByteUtils.copy(capi, 0, retCAPI, 0, size);
		return retCAPI;
	}

	// paddingType 0x01: raw block, leading zero bytes are stripped; 0x02: PKCS#1 type 2 padding is removed
	private byte[] privateKeyOperation(byte container, byte flags, byte paddingType, byte outputFlags, byte[] data)
			throws CardException2 {
		// flags carries the caller's key algorithm; decryption requires 0x01 unless privateKeySign
		// has set signing. Checks run in order: padding 0x08 is NotSupported, padding other than
		// 0x01 or 0x02 is BadArgument, outputFlags must be 0, and data must be non-null.
		byte[] ret = null;

		if (flags != 0x01 && !signing) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if (paddingType == 0x08) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		if (paddingType != 0x01 && paddingType != 0x02) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if (outputFlags != 0x00) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		if (data == null) {
			throw new CardException2(CardException2.ErrorCode.NullArgument);
		}

		byte[] modulus = getPublicKeyModulus(container);
		if (modulus == null) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		// Container 1 uses key 9C and needs state bit 0x04, and every other container needs bit
		// 0x01. Containers 0, 2 and 3 use 9A, 9D and 9E; containers 4 and up count from 0x82, so
		// container 6 gives 0x84.
		byte keyRef = 0;
		byte state = 0x01;
		if (container == 0x00) {
			state = 0x01;
			keyRef = (byte) 0x9A;
		} else if (container == 0x01) {
			state = 0x04;
			keyRef = (byte) 0x9C;
		} else if (container == 0x02) {
			state = 0x01;
			keyRef = (byte) 0x9D;
		} else if (container == 0x03) {
			state = 0x01;
			keyRef = (byte) 0x9E;
		} else if (container >= 0x04) {
			state = 0x01;
			// retired key references start at 0x82
			keyRef = (byte) (ByteUtils.toUnsigned((byte) 0x82) + (container - 4));
		}
		// This local mask shadows the state field, so it is the required bit, not the current
		// authentication state.
		if (!isAuthenticated(state)) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		}
		try {
			byte[] apdu = null;
			byte[] resp = null;
			// Only 128- and 256-byte moduli send a command; for other sizes ret stays null. For
			// 128 bytes the template 7C 81 85 (133) holds an empty 82 response element and 81 81
			// 80 with the data: 2 + 3 + 128 = 133, sent with algorithm reference 0x06. The headers
			// assume data is exactly the modulus length.
			if (modulus.length == 0x80) {
				apdu = new byte[8 + data.length];
				apdu[0] = 0x7C;
				apdu[1] = (byte) 0x81;
				apdu[2] = (byte) 0x85;
				apdu[3] = (byte) 0x82;
				apdu[4] = 0x00;
				apdu[5] = (byte) 0x81;
				apdu[6] = (byte) 0x81;
				apdu[7] = (byte) 0x80;
				ByteUtils.copy(data, 0, apdu, 8, data.length);
				resp = transport.generalAuthenticate2((byte) 0x06, keyRef, apdu);
				if (resp != null && resp.length >= modulus.length) {
					ret = new byte[modulus.length];
					// Takes the last modulus-length bytes of the reply, which skips the response
					// template header whatever its size.
					ByteUtils.copy(resp, resp.length - modulus.length, ret, 0, modulus.length);
				}
			} else if (modulus.length == 0x100) {
				// For 256 bytes both lengths need the two-byte form, 7C 82 01 06 (262) and 81 82
				// 01 00 (256), since 2 + 4 + 256 = 262, and the algorithm reference is 0x07.
				apdu = new byte[10 + data.length];
				apdu[0] = 0x7C;
				apdu[1] = (byte) 0x82;
				apdu[2] = 0x01;
				apdu[3] = 0x06;
				apdu[4] = (byte) 0x82;
				apdu[5] = 0x00;
				apdu[6] = (byte) 0x81;
				apdu[7] = (byte) 0x82;
				apdu[8] = 0x01;
				apdu[9] = 0x00;
				ByteUtils.copy(data, 0, apdu, 10, data.length);
				resp = transport.generalAuthenticate2((byte) 0x07, keyRef, apdu);
				if (resp != null && resp.length >= modulus.length) {
					ret = new byte[modulus.length];
					ByteUtils.copy(resp, resp.length - modulus.length, ret, 0, modulus.length);
				}
			}
			// Bit 0x04 is cleared after every operation, before the status check, so each
			// container-1 operation needs a fresh verification with pin type 0x04.
			clearAuthenticated((byte) 0x04);
			checkStatusWord(transport.getStatusWord());
			// Strips PKCS#1 type 2 padding: the scan starts at index 3, stops on the first zero
			// separator, and keeps what follows. Example: 00 02 r r r 00 AA BB stops at index 5
			// and returns AA BB.
			if (paddingType == 0x02 && ret != null && ret[0] == 0x00 && ret[1] == 0x02) {
				int off = 2;
				byte[] temp = new byte[ret.length];
				ByteUtils.copy(ret, 0, temp, 0, temp.length);
				while (temp[++off] != 0x00)
					;
				ret = new byte[temp.length - (++off)];
				ByteUtils.copy(temp, off, ret, 0, ret.length);
			}
			// Strips the leading zero bytes; index 0 is already known to be zero, so the scan
			// starts at 1. Example: 00 00 01 FF gives 01 FF.
			if (paddingType == 0x01 && ret != null && ret.length > 0 && ret[0] == 0x00) {
				int off = 0;
				byte[] temp = new byte[ret.length];
				ByteUtils.copy(ret, 0, temp, 0, temp.length);
				while (temp[++off] == 0x00)
					;
				ret = new byte[temp.length - off];
				ByteUtils.copy(temp, off, ret, 0, ret.length);
			}
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
		return ret;
	}

	/**
	 * Clearing signing means the key algorithm must be 0x01; the caller's padding type then
	 * selects how the raw result is unpadded.
	 */
	@Override
	public final byte[] privateKeyDecrypt(byte container, byte keyAlgorithm, byte paddingType, byte outputFlags,
			byte[] data) throws CardException2 {
		signing = false;
		return privateKeyOperation(container, keyAlgorithm, paddingType, outputFlags, data);
	}

	/**
	 * paddingType must be 0x02, and 0x04 is NotSupported. outputFlags picks the input form: 0
	 * passes data through, and 1 to 7 check the hash length and prepend the DigestInfo prefix for
	 * MD2, MD4, MD5, SHA-1, SHA-256, SHA-384 or SHA-512. The result is padded to the key size and
	 * sent as a raw block with padding type 0x01, so only leading zeros are stripped from the
	 * signature.
	 */
	@Override
	public final byte[] privateKeySign(byte container, byte keyAlgorithm, byte paddingType, byte outputFlags,
			byte[] data) throws CardException2 {
		if (paddingType == 0x04) {
			throw new CardException2(CardException2.ErrorCode.NotSupported);
		}
		if (paddingType != 0x02) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		byte[] toSign = null;
		switch (outputFlags) {
		case 0:
			toSign = new byte[data.length];
			ByteUtils.copy(data, 0, toSign, 0, data.length);
			break;
		case 1:
			if (data.length != 16) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			toSign = new byte[md2DigestInfo.length + data.length];
			ByteUtils.copy(md2DigestInfo, 0, toSign, 0, md2DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, md2DigestInfo.length, data.length);
			break;
		case 2:
			if (data.length != 16) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			toSign = new byte[md4DigestInfo.length + data.length];
			ByteUtils.copy(md4DigestInfo, 0, toSign, 0, md4DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, md4DigestInfo.length, data.length);
			break;
		case 3:
			if (data.length != 16) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			toSign = new byte[md5DigestInfo.length + data.length];
			ByteUtils.copy(md5DigestInfo, 0, toSign, 0, md5DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, md5DigestInfo.length, data.length);
			break;
		case 4:
			if (data.length != 20) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			// Example: a 20-byte hash after the 15-byte prefix gives 35 bytes to sign.
			toSign = new byte[sha1DigestInfo.length + data.length];
			ByteUtils.copy(sha1DigestInfo, 0, toSign, 0, sha1DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, sha1DigestInfo.length, data.length);
			break;
		case 5:
			if (data.length != 32) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			toSign = new byte[sha256DigestInfo.length + data.length];
			ByteUtils.copy(sha256DigestInfo, 0, toSign, 0, sha256DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, sha256DigestInfo.length, data.length);
			break;
		case 6:
			if (data.length != 48) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			toSign = new byte[sha384DigestInfo.length + data.length];
			ByteUtils.copy(sha384DigestInfo, 0, toSign, 0, sha384DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, sha384DigestInfo.length, data.length);
			break;
		case 7:
			if (data.length != 64) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			toSign = new byte[sha512DigestInfo.length + data.length];
			ByteUtils.copy(sha512DigestInfo, 0, toSign, 0, sha512DigestInfo.length);
			ByteUtils.copy(data, 0, toSign, sha512DigestInfo.length, data.length);
			break;
		default:
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		// PKCS#1 type 1 padding is added here, sized from the key length stored in the container.
		byte[] rsaCapi = getCAPIContainer(container);
		int size = 0;
		byte alg = 0;
		int off = 0;
		int signatureKeySize = 0;
		int exchangeKeySize = 0;
		// Walks the record from getCAPIContainer: tag 0x03 records the key spec and skips 3 bytes,
		// tag 0x01 skips its tag, length and value, and tag 0x02 turns its 16-byte-unit length
		// into a byte count filed under the key spec seen before it. Only that one size is set, so
		// keyAlgorithm has to match the container's key spec to get a non-zero size.
		while (off < rsaCapi.length) {
			if (rsaCapi[off] == 0x03) {
				alg = rsaCapi[off + 2];
				off += 3;
				continue;
			} else if (rsaCapi[off] == 0x01) {
				off += (1 + rsaCapi[off + 1] + 1); // tag, length, value
			} else if (rsaCapi[off] == 0x02) {
				if (alg == 0x02) {
					signatureKeySize = ((int) rsaCapi[off + 1] << 4);
					off += (signatureKeySize + 0x02); // tag, length, modulus
				} else {
					exchangeKeySize = ((int) rsaCapi[off + 1] << 4);
					off += (exchangeKeySize + 0x02); // tag, length, modulus
				}
			} else {
				break;
			}
		}
		if (keyAlgorithm == 0x01) {
			size = exchangeKeySize;
		} else if (keyAlgorithm == 0x02) {
			size = signatureKeySize;
		} else {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		// Builds 00 01 FF..FF 00 T. Example with size 128 and a 51-byte SHA-256 input: bytes 2 to
		// 75 are FF, byte 76 stays zero from the fill, and T occupies bytes 77 to 127, since 128 -
		// 51 = 77.
		byte[] padded = new byte[size];
		ByteUtils.fill(padded, 0, (byte) 0x00, padded.length);
		padded[0] = 0x00;
		padded[1] = 0x01;
		int idx = 1;
		while (++idx < (size - toSign.length - 1)) {
			padded[idx] = (byte) 0xFF;
		}
		ByteUtils.copy(toSign, 0, padded, size - toSign.length, toSign.length);
		// Set just before the call so privateKeyOperation accepts a key algorithm of 0x02.
		signing = true;
		return privateKeyOperation(container, keyAlgorithm, (byte) 0x01, (byte) 0x00, padded);
	}

	@Override
	public final byte[] constructDHAgreement(byte container, byte[] data, byte[] optional) throws CardException2 {
		throw new CardException2(CardException2.ErrorCode.NotSupported);
	}

	/**
	 * Two fixed bytes, also returned for card property 0x01.
	 */
	@Override
	public final byte[] queryCapabilities() {
		byte[] resp = new byte[2];
		resp[0] = (byte) 0x01;
		resp[1] = (byte) 0x00;
		return resp;
	}

	/**
	 * Counts containers 0 to 23 that hold a parsable RSA certificate: ret[0] is that count, ret[1]
	 * the fixed total of 24, and ret[2] zero. Each probe reads the card when the object is not
	 * cached.
	 */
	@Override
	public final int[] queryFreeSpace() throws CardException2 {
		int[] ret = new int[3];
		ret[0] = 0;
		ret[1] = 24;
		ret[2] = 0;
		for (byte container = 0; container < 24; container++) {
			try {
				byte[] modulus = getPublicKeyModulus(container);
				if (modulus != null) {
					ret[0]++;
				}
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		}
		return ret;
	}

	/**
	 * Fixed sizes, not read from the card; queryKeySizesEx returns this same array for algorithms
	 * 0x01 and 0x02.
	 */
	@Override
	public final int[] queryKeySizes() throws CardException2 {
		int[] ret = new int[4];
		ret[0] = 1024;
		ret[1] = 2048;
		ret[2] = 1024;
		ret[3] = 1024;
		return ret;
	}

	@Override
	public final int[] queryKeySizesEx(byte algorithm) throws CardException2 {
		if (algorithm == 0x01 || algorithm == 0x02) {
			return queryKeySizes();
		}
		throw new CardException2(CardException2.ErrorCode.NotSupported);
	}

	/**
	 * Recomputed from the card on every call, outside the object cache.
	 */
	@Override
	public final byte[] getSerialNumber() throws CardException2 {
		return computeSerialNumber();
	}

	/**
	 * Formats readVersion's bytes as unsigned decimals joined by dots, for example 7.0.1.3.
	 */
	@Override
	public final String getVersion() throws CardException2 {
		String ret = "";
		byte[] version = readVersion();
		ret += ByteUtils.toUnsigned(version[0]);
		ret += ".";
		ret += ByteUtils.toUnsigned(version[1]);
		ret += ".";
		ret += ByteUtils.toUnsigned(version[2]);
		ret += ".";
		ret += ByteUtils.toUnsigned(version[3]);
		return ret;
	}

	@Override
	public final void createFile(String fileName, byte[] aces, int fileSize) throws CardException2 {
		unsupported();
	}

	@Override
	public final void createFileEx(String fileName, byte[] aces, byte[] fileControlInfo) throws CardException2 {
		unsupported();
	}

	@Override
	public final void createDirectory(String fileName, byte[] fileControlInfo) throws CardException2 {
		unsupported();
	}

	@Override
	public final void writeFile(String fileNameAndPath, byte[] content) throws CardException2 {
		unsupported();
	}

	/**
	 * Maps virtual file names to card data; size is ignored. Names match exactly and
	 * case-sensitively, with backslash separators. A null from readObject or findTlvValue is
	 * returned as is, while an exception in any lookup is swallowed and, like an unknown name,
	 * ends in FileNotFound.
	 */
	@Override
	public final byte[] readFile(String fileName, int size) throws CardException2 {
		validatePath(fileName);
		try {
			if (fileName.equals("cardid")) {
				return computeSerialNumber();
			}
			if (fileName.equals("cardcf")) {
				// Six bytes from the MD5 of object 5FC107; if reading or hashing throws, all six
				// bytes become 0xAB.
				byte[] cardCf = new byte[6];
				try {
					byte[] chuid = readObject((byte) 0x07, false);
					byte[] retHash = Digest.digest("MD5", chuid);
					ByteUtils.copy(retHash, 0, cardCf, 0, 6);
				} catch (Exception e) {
					ByteUtils.fill(cardCf, 0, (byte) 0xAB, 6);
				}
				return cardCf;
			}
			if (fileName.equals("cardapps")) {
				// The bytes 'm', 's', 'c', 'p' followed by four zero bytes.
				byte[] cardapps = new byte[8];
				cardapps[0] = 'm';
				cardapps[1] = 's';
				cardapps[2] = 'c';
				cardapps[3] = 'p';
				return cardapps;
			}
			if (fileName.equals("mscp\\cmapfile")) {
				// 86-byte records: name, flags at +80, signature key size at +82, key exchange key size at +84
				byte[] cmap = new byte[2064];
				byte[] modulus;
				boolean defaultMarked = false; // a default container has been marked
				modulus = getPublicKeyModulus((byte) 0x00);
				if (modulus != null) {
					// Key sizes are stored in bits, low byte first: 2048 gives 0x00 then 0x08.
					int keySize = modulus.length * 8;
					byte[] obj = HexUtil.toUtf16Bytes("Certificate for PIV Authentication");
					ByteUtils.copy(obj, 0, cmap, 86 * 0, obj.length);
					cmap[86 * 0 + 80] = 0x01; // valid container
					cmap[86 * 0 + 84] = (byte) keySize;
					cmap[86 * 0 + 85] = (byte) (keySize >> 8);
					cmap[86 * 0 + 80] += 0x02; // default container
					defaultMarked = true;
				}
				modulus = getPublicKeyModulus((byte) 0x01);
				if (modulus != null) {
					int keySize = modulus.length * 8;
					byte[] obj = HexUtil.toUtf16Bytes("Certificate for Digital Signature");
					ByteUtils.copy(obj, 0, cmap, 86 * 1, obj.length);
					cmap[86 * 1 + 80] = 0x01;
					// Container 1 writes its size to the signature-key slot at +82; every other
					// container uses +84.
					cmap[86 * 1 + 82] = (byte) keySize;
					cmap[86 * 1 + 83] = (byte) (keySize >> 8);
					if (!defaultMarked) {
						cmap[86 * 1 + 80] += 0x02;
						defaultMarked = true;
					}
				}
				modulus = getPublicKeyModulus((byte) 0x02);
				if (modulus != null) {
					int keySize = modulus.length * 8;
					byte[] obj = HexUtil.toUtf16Bytes("Certificate for Key Management");
					ByteUtils.copy(obj, 0, cmap, 86 * 2, obj.length);
					cmap[86 * 2 + 80] = 0x01;
					cmap[86 * 2 + 84] = (byte) keySize;
					cmap[86 * 2 + 85] = (byte) (keySize >> 8);
					if (!defaultMarked) {
						cmap[86 * 2 + 80] += 0x02;
						defaultMarked = true;
					}
				}
				modulus = getPublicKeyModulus((byte) 0x03);
				if (modulus != null) {
					int keySize = modulus.length * 8;
					byte[] obj = HexUtil.toUtf16Bytes("Certificate for Card Authentication");
					ByteUtils.copy(obj, 0, cmap, 86 * 3, obj.length);
					cmap[86 * 3 + 80] = 0x01;
					cmap[86 * 3 + 84] = (byte) keySize;
					cmap[86 * 3 + 85] = (byte) (keySize >> 8);
					if (!defaultMarked) {
						cmap[86 * 3 + 80] += 0x02;
						defaultMarked = true;
					}
				}
				// Each retired record is filled from its own container, 4 up.
				for (int i = 0; i < 20; i++) {
					modulus = getPublicKeyModulus((byte) (4 + i));
					if (modulus != null) {
						int keySize = modulus.length * 8;
						byte[] obj = HexUtil.toUtf16Bytes("Retired Certificate - K.M. #" + (i + 1));
						ByteUtils.copy(obj, 0, cmap, 86 * (4 + i), obj.length);
						cmap[86 * (4 + i) + 80] = 0x01;
						cmap[86 * (4 + i) + 84] = (byte) keySize;
						cmap[86 * (4 + i) + 85] = (byte) (keySize >> 8);
						if (!defaultMarked) {
							cmap[86 * (4 + i) + 80] += 0x02;
							defaultMarked = true;
						}
					}
				}
				return cmap;
			}
			if (fileName.equals("mscp\\kxc00")) {
				byte[] tlv = readObject((byte) 0x05, false);
				return findTlvValue(tlv, (byte) 0x70);
			}
			if (fileName.equals("mscp\\ksc01")) {
				byte[] tlv = readObject((byte) 0x0a, false);
				return findTlvValue(tlv, (byte) 0x70);
			}
			if (fileName.equals("mscp\\kxc02")) {
				byte[] tlv = readObject((byte) 0x0b, false);
				return findTlvValue(tlv, (byte) 0x70);
			}
			if (fileName.equals("mscp\\kxc03")) {
				byte[] tlv = readObject((byte) 0x01, false);
				return findTlvValue(tlv, (byte) 0x70);
			}
			if (fileName.startsWith("mscp\\kxc")) {
				// The suffix is the hex container number, and container 4 is object 0D. Example:
				// "mscp\kxc05" gives index 5 and object 0x0E. The listing names these kxc04
				// onward, so kxc04 maps to object 0x0D.
				int idx = Integer.valueOf(fileName.substring(8), 16);
				byte[] tlv = readObject((byte) (0x0d + idx - 4), false);
				return findTlvValue(tlv, (byte) 0x70);
			}
			// Names under piv return the whole cached TLV of the object; 5fc103, 5fc108, 5fc109,
			// 5fc121 and 5fc123 are read as private and come back null until the PIN is verified.
			if (fileName.equals("piv\\5fc102")) {
				return readObject((byte) 0x02, false);
			}
			if (fileName.equals("piv\\5fc106")) {
				return readObject((byte) 0x06, false);
			}
			if (fileName.equals("piv\\5fc107")) {
				byte[] chuid = readObject((byte) 0x07, false);
				return chuid;
			}
			if (fileName.equals("piv\\5fc10c")) {
				return readObject((byte) 0x0c, false);
			}
			if (fileName.equals("piv\\5fc122")) {
				return readObject((byte) 0x22, false);
			}
			if (fileName.equals("piv\\5fc103")) {
				return readObject((byte) 0x03, true);
			}
			if (fileName.equals("piv\\5fc103")) {
				return readObject((byte) 0x03, true);
			}
			if (fileName.equals("piv\\5fc108")) {
				return readObject((byte) 0x08, true);
			} else if (fileName.equals("piv\\5fc109")) {
				return readObject((byte) 0x09, true);
			}
			if (fileName.equals("piv\\5fc121")) {
				return readObject((byte) 0x21, true);
			}
			if (fileName.equals("piv\\5fc123")) {
				return readObject((byte) 0x23, true);
			}
		} catch (Exception e) {
			// ignored
		}
		throw new CardException2(CardException2.ErrorCode.FileNotFound);
	}

	@Override
	public final void deleteFile(String fileName) throws CardException2 {
		unsupported();
	}

	@Override
	public final void deleteDirectory(String directoryName) throws CardException2 {
		unsupported();
	}

	/**
	 * Lists virtual directories: null gives the three root files, "root" the two directories,
	 * "mscp" and "piv" the objects present on the card, and any other path gives
	 * DirectoryNotFound. Each card directory is walked twice, first to size the array and then to
	 * fill it, so both passes must see the same objects.
	 */
	@Override
	public final String[] getFiles(String path) throws CardException2 {
		String[] ret = null;
		int idx = 0;
		int max = 0;
		validatePath(path);
		if (path == null) {
			ret = new String[3];
			ret[0] = new String("cardid");
			ret[1] = new String("cardcf");
			ret[2] = new String("cardapps");
		} else if (path.equals("root")) {
			ret = new String[2];
			ret[0] = new String("mscp");
			ret[1] = new String("piv");
		} else if (path.equals("mscp")) {
			if (readObject((byte) 0x05, false) != null)
				max++;
			if (readObject((byte) 0x0a, false) != null)
				max++;
			if (readObject((byte) 0x0b, false) != null)
				max++;
			if (readObject((byte) 0x01, false) != null)
				max++;
			for (byte i = 0; i < 20; i++) {
				if (readObject((byte) (0x0d + i), false) != null) {
					max++;
				}
			}
			// One extra slot for cmapfile, which is always listed first.
			ret = new String[max + 1];
			ret[idx++] = new String("cmapfile");
			if (readObject((byte) 0x05, false) != null)
				ret[idx++] = new String("kxc00");
			if (readObject((byte) 0x0a, false) != null)
				ret[idx++] = new String("ksc01");
			if (readObject((byte) 0x0b, false) != null)
				ret[idx++] = new String("kxc02");
			if (readObject((byte) 0x01, false) != null)
				ret[idx++] = new String("kxc03");
			for (byte i = 0; i < 20; i++) {
				if (readObject((byte) (0x0d + i), false) != null) {
					// Names use two lowercase hex digits of the container number, so container 15
					// gives kxc0f, which readFile parses back with radix 16.
					String cont = new String("kxc" + String.format("%02x", (4 + i)));
					ret[idx++] = cont;
				}
			}
		} else if (path.equals("piv")) {
			if (readObject((byte) 0x02, false) != null)
				max++;
			if (readObject((byte) 0x06, false) != null)
				max++;
			if (readObject((byte) 0x07, false) != null)
				max++;
			if (readObject((byte) 0x0c, false) != null)
				max++;
			if (readObject((byte) 0x22, false) != null)
				max++;
			// Private objects count only while state bit 0x01 is set, so they are listed only
			// after PIN verification.
			if (readObject((byte) 0x03, true) != null)
				max++;
			if (readObject((byte) 0x08, true) != null)
				max++;
			if (readObject((byte) 0x09, true) != null)
				max++;
			if (readObject((byte) 0x21, true) != null)
				max++;
			if (readObject((byte) 0x23, true) != null)
				max++;
			ret = new String[max];
			if (readObject((byte) 0x02, false) != null)
				ret[idx++] = new String("5FC102");
			if (readObject((byte) 0x06, false) != null)
				ret[idx++] = new String("5FC106");
			if (readObject((byte) 0x07, false) != null)
				ret[idx++] = new String("5FC107");
			if (readObject((byte) 0x0c, false) != null)
				ret[idx++] = new String("5FC10C");
			if (readObject((byte) 0x22, false) != null)
				ret[idx++] = new String("5FC122");
			if (readObject((byte) 0x03, true) != null)
				ret[idx++] = new String("5FC103");
			if (readObject((byte) 0x08, true) != null)
				ret[idx++] = new String("5FC108");
			if (readObject((byte) 0x09, true) != null)
				ret[idx++] = new String("5FC109");
			if (readObject((byte) 0x21, true) != null)
				ret[idx++] = new String("5FC121");
			if (readObject((byte) 0x23, true) != null)
				ret[idx++] = new String("5FC123");
		} else {
			throw new CardException2(CardException2.ErrorCode.DirectoryNotFound);
		}
		return ret;
	}

	/**
	 * Returns 7 attribute bytes, with the first three fixed and the size written by putFileSize.
	 * Fixed files use constant sizes (16, 6, 8, 2064). Card objects take the size of the data
	 * readFile would return; a missing object makes the length access throw, and the catch turns
	 * that into FileNotFound.
	 */
	@Override
	public final byte[] getFileProperties(String fileName) throws CardException2 {
		validatePath(fileName);
		byte[] attributes = new byte[7];
		try {
			if (fileName.equals("cardid")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				ByteUtils.putFileSize(16, attributes);
				return attributes;
			}
			if (fileName.equals("cardcf")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				ByteUtils.putFileSize(6, attributes);
				return attributes;
			}
			if (fileName.equals("cardapps")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				ByteUtils.putFileSize(8, attributes);
				return attributes;
			}
			if (fileName.equals("mscp\\cmapfile")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				ByteUtils.putFileSize(2064, attributes);
				return attributes;
			}
			if (fileName.equals("mscp\\kxc00")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] tlv = readObject((byte) 0x05, false);
				byte[] pubkey = findTlvValue(tlv, (byte) 0x70);
				ByteUtils.putFileSize(pubkey.length, attributes);
				return attributes;
			}
			if (fileName.equals("mscp\\ksc01")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] tlv = readObject((byte) 0x0a, false);
				byte[] pubkey = findTlvValue(tlv, (byte) 0x70);
				ByteUtils.putFileSize(pubkey.length, attributes);
				return attributes;
			}
			if (fileName.equals("mscp\\kxc02")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] tlv = readObject((byte) 0x0b, false);
				byte[] pubkey = findTlvValue(tlv, (byte) 0x70);
				ByteUtils.putFileSize(pubkey.length, attributes);
				return attributes;
			}
			if (fileName.equals("mscp\\kxc03")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] tlv = readObject((byte) 0x01, false);
				byte[] pubkey = findTlvValue(tlv, (byte) 0x70);
				ByteUtils.putFileSize(pubkey.length, attributes);
				return attributes;
			}
			if (fileName.startsWith("mscp\\kxc")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				int idx = Integer.valueOf(fileName.substring(8), 16);
				byte[] tlv = readObject((byte) (0x0d + idx - 4), false);
				byte[] pubkey = findTlvValue(tlv, (byte) 0x70);
				ByteUtils.putFileSize(pubkey.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc102")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] buf = readObject((byte) 0x02, false);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc106")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] buf = readObject((byte) 0x06, false);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc107")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] buf = readObject((byte) 0x07, false);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc10c")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] buf = readObject((byte) 0x0c, false);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc122")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x04;
				byte[] buf = readObject((byte) 0x22, false);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			// Private objects put 0x00 in byte 2 where public objects put 0x04.
			if (fileName.equals("piv\\5fc103")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x00;
				byte[] buf = readObject((byte) 0x03, true);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc108")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x00;
				byte[] buf = readObject((byte) 0x08, true);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc109")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x00;
				byte[] buf = readObject((byte) 0x09, true);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc121")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x00;
				byte[] buf = readObject((byte) 0x21, true);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
			if (fileName.equals("piv\\5fc123")) {
				attributes[0] = 0x06;
				attributes[1] = 0x04;
				attributes[2] = 0x00;
				byte[] buf = readObject((byte) 0x23, true);
				ByteUtils.putFileSize(buf.length, attributes);
				return attributes;
			}
		} catch (Exception e) {
			// ignored
		}
		throw new CardException2(CardException2.ErrorCode.FileNotFound);
	}

	/**
	 * Only keyRef 0x02 is accepted, the reference authenticateEx routes to externalAuthenticate.
	 */
	@Override
	public final byte[] getChallengeEx(byte keyRef) throws CardException2 {
		if (keyRef != 0x02) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return getChallenge();
	}

	/**
	 * mode must be 0. keyRef 0x02 treats data as the challenge response, and any other keyRef is
	 * used as the pin type for verifyPin. The result is always null.
	 */
	@Override
	public final byte[] authenticateEx(byte mode, byte keyRef, byte[] data) throws CardException2 {
		try {
			if (mode != 0x00) {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
			if (keyRef == 0x02) {
				externalAuthenticate(data);
			} else {
				verifyPin(keyRef, data);
			}
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
		return null;
	}

	/**
	 * Clears exactly the given bits, unlike logOut, which also clears 0x01.
	 */
	@Override
	public final void deauthenticateEx(byte keyRef) throws CardException2 {
		try {
			clearAuthenticated(keyRef);
			CacheManager.removeTemporaryItems(cache);
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * mode 0x02 changes a PIN in place and requires equal old and new references. mode 0x01
	 * unblocks: oldKeyRef 0x02 goes to the unsupported pinRef 0x01 path, and other refs go to the
	 * retry-counter reset with newKeyRef as the pin type.
	 */
	@Override
	public final void changeAuthenticatorEx(byte mode, byte oldKeyRef, byte[] oldKey, byte newKeyRef, byte[] newKey,
			int flags) throws CardException2 {
		try {
			if (mode == 0x02) {
				if (oldKeyRef != newKeyRef) {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
				changeReferenceData((byte) 0x00, newKeyRef, oldKey, newKey, flags);
			} else if (mode == 0x01) {
				if (oldKeyRef == 0x02) {
					changeReferenceData((byte) 0x01, newKeyRef, oldKey, newKey, flags);
				} else {
					changeReferenceData((byte) 0x02, newKeyRef, oldKey, newKey, flags);
				}
			} else {
				throw new CardException2(CardException2.ErrorCode.BadArgument);
			}
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/**
	 * Containers are read unsigned, so 24 and above, including negative bytes, are rejected.
	 * Property 0x01 returns the state bit privateKeyOperation requires: 0x04 for container 1 and
	 * 0x01 otherwise. Any failure, including an empty container in getCAPIContainer, becomes
	 * InvalidContainerIndex.
	 */
	@Override
	public final byte[] getContainerProperty(byte container, byte property, byte flags) throws CardException2 {
		byte[] ret = null;
		if (ByteUtils.toUnsigned(container) >= 24) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		}
		if (property != (byte) 0x80 && property != 0x00 && property != 0x01) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		try {
			if (property == (byte) 0x80) {
				ret = new byte[2];
				ret[0] = 0x00;
				ret[1] = 0x00;
			} else if (property == 0x00) {
				ret = getCAPIContainer(container);
			} else if (property == 0x01) {
				ret = new byte[1];
				ret[0] = (container == (byte) 0x01) ? (byte) 0x04 : (byte) 0x01;
			}
		} catch (Exception e) {
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex, e);
		}
		return ret;
	}

	@Override
	public final void setContainerProperty(byte container, byte property, byte[] data, byte flags)
			throws CardException2 {
		unsupported();
	}

	@Override
	public final byte[] getCardProperty(byte property, byte id) throws CardException2 {
		byte[] ret = null;
		if (property == (byte) 0x90 || property == (byte) 0x91 || property == (byte) 0xFA) {
			try {
				ret = new byte[1];
				ret[0] = 0x00;
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == (byte) 0xFE) { // PIN pad support
			try {
				ret = new byte[1];
				ret[0] = (byte) (transport.pinPadSupported ? 0x01 : 0x00);
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == (byte) 0xFF) { // applet version
			try {
				ret = readVersion();
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x00) { // free space
			try {
				ret = new byte[12];
				// Free slots are 24 minus the containers holding a certificate, so 3 filled
				// containers give 21; they are written as three ints: 0, free, 24.
				int keys = 24;
				for (int i = 0; i < 24; i++) {
					byte[] modulus = getPublicKeyModulus((byte) i);
					if (modulus != null) { // key
						keys--;
					}
				}
				ByteUtils.putInt(0, ret, 0);
				ByteUtils.putInt(keys, ret, 4);
				ByteUtils.putInt(24, ret, 8);
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x01) { // capabilities
			try {
				ret = queryCapabilities();
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x02) { // key sizes
			try {
				ret = new byte[16];
				ByteUtils.putInt(1024, ret, 0);
				ByteUtils.putInt(1024, ret, 4);
				ByteUtils.putInt(2048, ret, 8);
				ByteUtils.putInt(1024, ret, 12);
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x03 || property == 0x04) {
			try {
				ret = new byte[1];
				ret[0] = 0x01;
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x05 || property == 0x06) { // serial number
			try {
				ret = computeSerialNumber();
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x07) { // PIN information for the PIN given by id
			try {
				ret = new byte[12];
				// Fields per PIN id are fixed, except that bit 0x08 is added to byte 2 of ids 0x01
				// and 0x04 while ready is false. Id 0x08 is accepted only while ready is false,
				// the same condition changeReferenceData needs for the retry-counter reset.
				if (id == 0x01) {
					ret[0] = 0x00;
					ret[1] = 0x05;
					ret[2] = 0x01;
					ret[3] = 0x00;
					if (!ready) {
						ret[2] |= 0x08;
					}
				} else if (id == 0x02) {
					ret[0] = 0x02;
					ret[1] = 0x04;
					ret[2] = 0x00;
					ret[3] = 0x00;
				} else if (id == 0x04) {
					ret[0] = 0x00;
					ret[1] = 0x01;
					ret[2] = 0x04;
					ret[3] = 0x03;
					if (!ready) {
						ret[2] |= 0x08;
					}
				} else if (id == 0x08) {
					if (ready) {
						throw new CardException2(CardException2.ErrorCode.BadArgument);
					}
					ret[0] = 0x00;
					ret[1] = 0x06;
					ret[2] = 0x08;
					ret[3] = 0x00;
				} else {
					throw new CardException2(CardException2.ErrorCode.BadArgument);
				}
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x08) {
			try {
				ret = new byte[1];
				// 0x07 is the OR of ids 0x01, 0x02 and 0x04; 0x0F adds 0x08, the id that property
				// 0x07 accepts only while ready is false.
				ret[0] = ready ? (byte) 0x07 : (byte) 0x0F;
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x09) { // authentication state
			try {
				ret = new byte[1];
				ret[0] = state;
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property == 0x0A) {
			try {
				ret = new byte[1];
				ret[0] = 0x01;
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else if (property >= 0x0D && property <= 0x11) {
			try {
				ret = new byte[1];
				ret[0] = 0x00;
			} catch (Exception e) {
				throw CardException2.fromException(e);
			}
		} else {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		}
		return ret;
	}

	@Override
	public final void setCardProperty(byte property, byte[] data, byte id) throws CardException2 {
		unsupported();
	}

	/**
	 * Does nothing; there is no card-side memory to reclaim through this module.
	 */
	@Override
	public final void forceGarbageCollector() throws CardException2 {
	}

	@Override
	public final boolean isECC() {
		return false;
	}

	/**
	 * The given version is ignored and not stored.
	 */
	@Override
	public final void setHostVersion(int version) {
	}

	/**
	 * Fixed at 32 KiB, not read from the card.
	 */
	@Override
	public final int getMemory() throws CardException2 {
		return 32 * 1024;
	}

	@Override
	public final boolean isProprietaryAuth() {
		return false;
	}

	@Override
	public final boolean getUserPersonalized() throws CardException2 {
		return true;
	}

	@Override
	public final boolean getAdminPersonalized() throws CardException2 {
		return true;
	}

	@Override
	public final byte getMaxPinRetryCounter() throws CardException2 {
		return (byte) 0x03;
	}

	@Override
	public final boolean isSystemAuth() {
		return false;
	}

	// DigestInfo prefixes for PKCS#1 v1.5 signatures ----------------------------------------------

	private final static byte[] md2DigestInfo = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };
	private final static byte[] md4DigestInfo = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x04, 0x05, 0x00, 0x04, 0x10 };
	private final static byte[] md5DigestInfo = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };
	/**
	 * Each prefix is prepended to a hash of the length privateKeySign checks: 15 bytes here plus
	 * 20 for SHA-1.
	 */
	private final static byte[] sha1DigestInfo = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03,
			0x02, 0x1A, 0x05, 0x00, 0x04, 0x14 };
	private final static byte[] sha256DigestInfo = new byte[] { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60,
			(byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
	private final static byte[] sha384DigestInfo = new byte[] { 0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60,
			(byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };
	private final static byte[] sha512DigestInfo = new byte[] { 0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60,
			(byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };
}
