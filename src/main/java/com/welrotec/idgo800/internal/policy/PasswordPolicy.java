/*
 * Holds password rules and builds the set of bytes a password may use. The byte-array constructor
 * reads fourteen settings in fixed order and then runs buildCharset. buildCharset normalises the
 * exclusion masks and length limits and fills charset from the groups that charsetMask leaves in.
 * The no-argument constructor only sets defaults, so its charset stays null.
 */
package com.welrotec.idgo800.internal.policy;

import com.welrotec.idgo800.internal.codec.ByteUtils;

public final class PasswordPolicy {
	
	public int minLength;
	public int maxLength;
	public int minDigits;
	public int minUpper;
	public int minLower;
	public int maxCount;
	public int maxLimit;
	public int sequenceLength;
	public boolean allowEmpty;
	public boolean allowRepeat;
	public boolean strictMode;
	public boolean limitEnabled;
	public byte charsetMask;
	public byte excludeMask;
	public byte[] charset;
	
	/**
	 * charsetMask bits remove groups: 1 digits, 2 upper case, 4 lower case, 8 specials, 16 bytes
	 * 128 to 255, and 32 both letter cases.
	 */
	private boolean buildCharset() {
        // 224 is exactly 10 + 26 + 26 + 34 + 128, every group at once.
        byte[] buf = new byte[224];

        if ((charsetMask & 32) == 32) {
        	charsetMask = (byte) (charsetMask & ~2 & ~4);
        }
        // Allowing empty passwords clears every exclusion.
        if (allowEmpty && excludeMask != 0) {
        	excludeMask = 0;
        }
        if ((excludeMask & 32) == 32) {
            excludeMask = (byte) (excludeMask & ~2 & ~4);
        }
        // Exclusions are limited to groups also in charsetMask; for example, excludeMask 0x09 with
        // charsetMask 0x01 becomes 0x01.
        if ((excludeMask & charsetMask) != excludeMask)
        	excludeMask = (byte) (excludeMask & charsetMask);

        // Fix maxLimit on length and maxSequence limit
        if (!limitEnabled) 
        	maxLimit = 255;
        // With the limit enabled, maxLimit is capped at maxCount; without it, maxLimit is forced
        // to 255.
        if (maxLimit > maxCount && limitEnabled) 
        	maxLimit = maxCount;

        int pos = 0;

        // Fill digits 0..9 if not removed explicitly
        if ((charsetMask & 1) != 1) {
            for (int i=0; i<10; i++)
                buf[pos+i] = (byte)('0'+i);
            pos += 10;
        }

        // Fill upper case letters A..Z if not removed explicitly
        if ((charsetMask & 2) != 2 && (charsetMask & 32) != 32) {
            for (int i=0; i<26; i++)
                buf[pos+i] = (byte) ('A'+i);
            pos += 26;
        }

        // Fill lower case letters a..z if not removed explicitly
        if ((charsetMask & 4) != 4 && (charsetMask & 32) != 32) {
            for (int i=0; i<26; i++)
                buf[pos+i] = (byte) ('a'+i);
            pos += 26;
        }

        // Fill special letters if not removed explicitly
        if ((charsetMask & 8) != 8) {
            // The four runs are 32 to 47, 58 to 64, 91 to 96 and 123 to 127: space, ASCII
            // punctuation and 127, 34 bytes in all.
            for (int i=0; i<16; i++)
                buf[pos+i] = (byte) (32+i);
            pos += 16;
            for (int i=0; i<7; i++)
                buf[pos+i] = (byte) (58+i);
            pos += 7;
            for (int i=0; i<6; i++)
                buf[pos+i] = (byte) (91+i);
            pos += 6;
            for (int i=0; i<5; i++)
                buf[pos+i] = (byte) (123+i);
            pos += 5;
        }

        // Fill byte values 128..255 if not removed explicitly
        if ((charsetMask & 16) != 16) {
            for (int i=0; i<128; i++)
                buf[pos+i] = (byte) (128+i);
            pos += 128;
        }

        // If exclusion removed all, then clear the charset
        if (pos > 0) {
            charset = new byte[pos];
            ByteUtils.copy(buf, 0, charset, 0, pos);
        }
        else {
            charset = null;
        }

        return true;
    }	

	/**
	 * Limits read from 0xff become 255, sequenceLength stays 0, and buildCharset is not called
	 * here.
	 */
	public PasswordPolicy() {
		super();
        minLength = 5;
        maxLength = 4;
        minDigits = ByteUtils.toUnsigned((byte) 0xff);
        charsetMask = 0x1f;
        allowEmpty = false;
        excludeMask = 0;
        minUpper = ByteUtils.toUnsigned((byte) 0xff);
        maxCount = ByteUtils.toUnsigned((byte) 0xff);
        limitEnabled = true;
        minLower = ByteUtils.toUnsigned((byte) 0xff);
        maxLimit = ByteUtils.toUnsigned((byte) 0xff);
        allowRepeat = true;
        strictMode = false;
        charset = null;
	}

	/**
	 * The array needs at least fourteen bytes. Counts are read as unsigned 0 to 255, masks are
	 * kept as raw bytes, and flags are true for any nonzero byte.
	 */
	public PasswordPolicy(byte[] defaultPolicy) {
		super();
        minLength = ByteUtils.toUnsigned(defaultPolicy[0]);
        maxLength = ByteUtils.toUnsigned(defaultPolicy[1]);
        minDigits = ByteUtils.toUnsigned(defaultPolicy[2]);
        charsetMask = defaultPolicy[3];
        allowEmpty = (defaultPolicy[4] != 0);
        excludeMask = defaultPolicy[5];
        minUpper = ByteUtils.toUnsigned(defaultPolicy[6]);
        maxCount = ByteUtils.toUnsigned(defaultPolicy[7]);
        limitEnabled = (defaultPolicy[8] != 0);
        minLower = ByteUtils.toUnsigned(defaultPolicy[9]);
        maxLimit = ByteUtils.toUnsigned(defaultPolicy[10]);
        sequenceLength = ByteUtils.toUnsigned(defaultPolicy[11]);
        allowRepeat = (defaultPolicy[12] != 0);
        strictMode = (defaultPolicy[13] != 0);
        buildCharset();
	}
}
