/*
 * Holds one role's PIN rules, loads and saves them as a 14-byte record under "PinPolicy_" plus the
 * role index, and checks candidate PINs against them. Every constructor path ends in Refresh, so
 * the stored record matches the object once it is built. A public field changed later is not saved
 * until Refresh is called again. CheckPinPolicy reads only the fields, never the storage.
 */
package com.welrotec.idgo800.pki.software;

/*
 * PIN policy of a role, kept in the public storage in the order of card property 0x80:
 * maxAttempts, minLen, maxLen, charSet, complexity1, complexity2, adjacentAllowed, historyNb,
 * unblock, SSO, oneOfEachCharSet, mandatoryCharSet, maxSequence, maxAdjacent.
 * Character sets (charSet, mandatoryCharSet): 1 digits, 2 upper case, 4 lower case,
 * 8 other ASCII, 16 non-ASCII. complexity1 is the least number of character sets used,
 * complexity2 the least number of different characters; 0 means no limit for both and for
 * maxSequence (longest run like "1234" or "4321") and maxAdjacent (longest run of one character).
 */
public class PinPolicy {
	public int _maxAttempts, _minLen, _maxLen, _complexity1, _complexity2, _maxSequence, _maxAdjacent;
	public byte _charSet, _historyNb, _mandatoryCharSet;
	public boolean _isAdjacentAllowed, _isUnblock, _isSSO, _oneOfEachCharSet;

	private final byte roleIndex;

	/* create: set the defaults and save them; else load the saved policy */
	public PinPolicy(byte roleIndex, boolean create) {
		this.roleIndex = roleIndex;
		// With create set, the stored record is not read, so the defaults are written over it.
		byte[] d = create ? null : PublicSecureStorage.GetData("PinPolicy_" + roleIndex);
		// A missing or wrongly sized record falls back to the defaults, which UpdateFromDefault
		// also saves.
		if (d == null || d.length != 14) {
			UpdateFromDefault();
			return;
		}
		// Counts are stored as unsigned bytes, so the masks give 0 to 255 rather than negative
		// values.
		_maxAttempts = d[0] & 0xFF;
		_minLen = d[1] & 0xFF;
		_maxLen = d[2] & 0xFF;
		_charSet = d[3];
		_complexity1 = d[4] & 0xFF;
		_complexity2 = d[5] & 0xFF;
		_isAdjacentAllowed = d[6] != 0;
		_historyNb = d[7];
		_isUnblock = d[8] != 0;
		_isSSO = d[9] != 0;
		_oneOfEachCharSet = d[10] != 0;
		_mandatoryCharSet = d[11];
		_maxSequence = d[12] & 0xFF;
		_maxAdjacent = d[13] & 0xFF;
	}

	/* The policy of another role, saved for this role */
	public PinPolicy(byte roleIndex, PinPolicy from) {
		this.roleIndex = roleIndex;
		_maxAttempts = from._maxAttempts;
		_minLen = from._minLen;
		_maxLen = from._maxLen;
		_charSet = from._charSet;
		_complexity1 = from._complexity1;
		_complexity2 = from._complexity2;
		_isAdjacentAllowed = from._isAdjacentAllowed;
		_historyNb = from._historyNb;
		_isUnblock = from._isUnblock;
		_isSSO = from._isSSO;
		_oneOfEachCharSet = from._oneOfEachCharSet;
		_mandatoryCharSet = from._mandatoryCharSet;
		_maxSequence = from._maxSequence;
		_maxAdjacent = from._maxAdjacent;
		Refresh();
	}

	/* Saves the fields after they were set */
	public void Refresh() {
		// The byte order matches the indices the loading constructor reads. Each int keeps only
		// its low 8 bits, so a count of 300 would be stored and reloaded as 44.
		PublicSecureStorage.SetData("PinPolicy_" + roleIndex, new byte[] {(byte) _maxAttempts, (byte) _minLen, (byte) _maxLen,
				_charSet, (byte) _complexity1, (byte) _complexity2, (byte) (_isAdjacentAllowed ? 1 : 0), _historyNb,
				(byte) (_isUnblock ? 1 : 0), (byte) (_isSSO ? 1 : 0), (byte) (_oneOfEachCharSet ? 1 : 0),
				_mandatoryCharSet, (byte) _maxSequence, (byte) _maxAdjacent});
	}

	/* Back to the defaults: 3 tries, 4 to 16 characters of any set, unblock allowed */
	public void UpdateFromDefault() {
		_maxAttempts = 3;
		_minLen = 4;
		_maxLen = 16;
		_charSet = 0x1F;
		_complexity1 = 0;
		_complexity2 = 0;
		_isAdjacentAllowed = true;
		_historyNb = 0;
		_isUnblock = true;
		_isSSO = false;
		_oneOfEachCharSet = false;
		_mandatoryCharSet = 0;
		_maxSequence = 0;
		_maxAdjacent = 0;
		Refresh();
	}

	/**
	 * Maps an unsigned byte value to its set bit. Every value from 0x80 up counts as non-ASCII.
	 */
	private static int charSetOf(int c) {
		if (c >= '0' && c <= '9') return 1;
		if (c >= 'A' && c <= 'Z') return 2;
		if (c >= 'a' && c <= 'z') return 4;
		return (c < 0x80) ? 8 : 16;
	}

	/**
	 * Returns 0 when the PIN follows the policy, else the rule broken: 1 too short, 2 too long,
	 * 3 character not allowed, 4 too few character sets, 5 too few different characters,
	 * 6 adjacent repeats, 7 sequence too long, 9 not one of each set, 10 mandatory set missing.
	 * No former PINs are kept, so the strict check (a PIN being set) is the same.
	 */
	public int CheckPinPolicy(byte[] pin, boolean strict) {
		// A null PIN counts as too short. The rules are tested in this order, and the first one
		// broken is returned.
		if (pin == null || pin.length < _minLen) return 1;
		if (pin.length > _maxLen) return 2;
		// used collects the set bits seen, run is the length of the current repeat, seq is the
		// length of the current walk by +1 or -1, and lastStep is the previous difference.
		int used = 0, run = 1, seq = 1, lastStep = 0;
		boolean[] seen = new boolean[256];
		int distinct = 0;
		for (int i = 0; i < pin.length; i++) {
			int c = pin[i] & 0xFF;
			int set = charSetOf(c);
			if ((set & _charSet) == 0) return 3;
			used |= set;
			if (!seen[c]) {
				seen[c] = true;
				distinct++;
			}
			if (i > 0) {
				int step = c - (pin[i - 1] & 0xFF);
				// In "aab" the second "a" makes run 2, which fails when adjacent repeats are off
				// or when maxAdjacent is 1.
				run = (step == 0) ? run + 1 : 1;
				if ((run > 1 && !_isAdjacentAllowed) || (_maxAdjacent > 0 && run > _maxAdjacent)) return 6;
				// For "1234" every step is +1 and seq grows 2, 3, 4, so maxSequence 3 returns 7 at
				// the "4". A change of direction, as in "121", starts again at 2.
				seq = (step == 1 || step == -1) ? ((step == lastStep) ? seq + 1 : 2) : 1;
				lastStep = step;
				if (_maxSequence > 0 && seq > _maxSequence) return 7;
			}
		}
		if (Integer.bitCount(used) < _complexity1) return 4;
		if (distinct < _complexity2) return 5;
		// The used sets must equal the allowed sets exactly, so with the default 0x1F a PIN needs
		// a digit, an upper case letter, a lower case letter, another ASCII character and a
		// non-ASCII one.
		if (_oneOfEachCharSet && used != (_charSet & 0x1F)) return 9;
		if ((used & _mandatoryCharSet) != _mandatoryCharSet) return 10;
		return 0;
	}
}
