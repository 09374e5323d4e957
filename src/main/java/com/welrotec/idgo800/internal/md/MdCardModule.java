/*
 * Adapts the MDCard transport to BaseCardModule: init selects the applet and runs the ECC mutual
 * authentication, and each later call sends one command with the transport's secured flag. The
 * inherited state byte holds one bit per verified role; verifyPin sets the role's bits, while a
 * failed verify or logOut clears them and release clears them all. Status words come from the
 * transport and are checked by checkStatusWord.
 */
package com.welrotec.idgo800.internal.md;

import android.content.Context;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.cardmodule.BaseCardModule;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.mdcard.MDCard;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

/**
 * Card module of the MD cards (MD and MD v4.0) over the MDCard applet: selection and mutual
 * authentication, PIN verification (also on the reader's PIN pad), tries left, log out and
 * challenge, with secure messaging once the card set it up. MDCard has no commands for the
 * other operations, which keep BaseCardModule's answers.
 */
public final class MdCardModule extends BaseCardModule {

	private final MDCard transport;

	public MdCardModule(CardType type, ExtendedReader reader) {
		super(type);
		transport = new MDCard(type, reader);
	}

	@Override
	public void init(Context context) throws CardException2 {
		// super.init runs first, then initialize and mutualAuthEcc in that order; any failure
		// becomes a CardException2.
		super.init(context);
		try {
			transport.initialize();
			transport.mutualAuthEcc();
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	@Override
	public void release() throws CardException2 {
		// Roles are cleared before the card state check, so they stay cleared even when the check
		// throws.
		state = 0;
		try {
			transport.checkCardState();
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	/* A null PIN is entered on the reader's PIN pad, whose reply is the status word */
	@Override
	public void verifyPin(byte role, byte[] pin) throws CardException2 {
		try {
			byte[] resp = transport.verifyPin(role, pin, pin == null, transport.secured);
			// A PIN-pad reply of 90 00 gives 0x9000; a missing reply, or one of any other length,
			// falls back to the transport's status word.
			checkStatusWord((pin == null && resp != null && resp.length == 2) ? (short) ByteUtils.readShort(resp, 0) : transport.getStatusWord());
			state |= role;
		} catch (Exception e) {
			// The role's bits are cleared on any failure, a wrong PIN included, so isAuthenticated
			// reports false afterwards.
			state &= (byte) ~role;
			throw CardException2.fromException(e);
		}
	}

	/* VERIFY without data: 9000 when verified, 63Cx x tries left */
	@Override
	public int getTriesRemaining(byte role) throws CardException2 {
		short sw;
		try {
			transport.verifyPin(role, null, false, transport.secured);
			sw = transport.getStatusWord();
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
		if (sw == (short) 0x9000) {
			return getMaxPinRetryCounter();
		}
		if ((sw == (short) 0x6983) || (sw == (short) 0x6984)) {
			return 0;
		}
		// 63C2 gives 2, 6983 or 6984 gives 0, and any other status gives -1.
		return ((sw & 0xFFF0) == 0x63C0) ? (sw & 0x0F) : -1;
	}

	@Override
	public boolean isAuthenticated(byte role) {
		// True only when every bit of role is set, so a combined role needs all of its parts
		// verified.
		return (byte) (state & role) == role;
	}

	@Override
	public void logOut(byte role) throws CardException2 {
		try {
			transport.unverifyPin2(role, transport.secured);
			state &= (byte) ~role;
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	@Override
	public void deauthenticateEx(byte roles) throws CardException2 {
		logOut(roles);
	}

	@Override
	public byte[] getChallenge() throws CardException2 {
		try {
			byte[] challenge = transport.getChallenge2(transport.secured);
			checkStatusWord(transport.getStatusWord());
			return challenge;
		} catch (Exception e) {
			throw CardException2.fromException(e);
		}
	}

	@Override
	public boolean isSystemAuth() {
		return false;
	}

	@Override
	public boolean isProprietaryAuth() {
		return false;
	}
}
