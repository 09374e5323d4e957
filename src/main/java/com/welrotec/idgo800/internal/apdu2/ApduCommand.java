/*
 * Marks commands that are not chained (CLA bit 0x10 clear) and consist of only a header, or of a
 * header plus Lc and exactly Lc data bytes, for a zero Le. getDataWithoutLe then drops the
 * trailing byte for transmission. detectLe runs in both constructors and after every setData, so
 * the flag follows the current bytes.
 */
package com.welrotec.idgo800.internal.apdu2;

import com.welrotec.card.core.LogTag;
import com.welrotec.gmm.core.Apdu;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;

public final class ApduCommand extends Apdu {

    private final LogTag logger2;
    boolean needsLeStrip;
    
    @Override
    public final void setExpectedLength(int expectedLength) {
   		// Any explicit Le also marks the last byte for stripping.
   		needsLeStrip = true;
    	super.setExpectedLength(expectedLength);
    }

    @Override
    public final void setData(byte[] data) {
        super.setData(data);
        detectLe();
    }

    @Override
    public final void setResponse(byte[] resp) {
        new StringBuilder("APDU_IN: ").append(HexUtil.toHex(super.toBytes()));
        new StringBuilder("APDU_OUT: ").append(HexUtil.toHex(resp));
        super.setResponse(resp);
    }
    
    public ApduCommand(byte[] header) {
        super(header);
        logger2 = new LogTag(this.getClass());
        needsLeStrip = false;
        detectLe();
    }
    
    public ApduCommand(byte[] header, byte dummy) {
        super(header, (byte) 0);
        logger2 = new LogTag(this.getClass());
        needsLeStrip = false;
        detectLe();
    }
    
    // Non-chained commands that carry only Lc and data, or only the header, get a zero Le
    private void detectLe() {
        byte[] buf = super.toBytes();
    	// Example: header plus Lc 03 plus three data bytes is 8 bytes, and 3 + 5 = 8, so this
    	// matches.
    	if (buf.length >= 5 && buf.length == (buf[4] & 0xff) +5 && (buf[0] & (byte) 0x10) != (byte) 0x10) {
    		needsLeStrip = true;
    		super.setExpectedLength(0);
    	}
    	// A bare four-byte header also gets a zero Le.
    	if (buf.length == 4 && (buf[0] & (byte) 0x10) != (byte) 0x10) {
    		needsLeStrip = true;
    		super.setExpectedLength(0);
    	}
    }
    
    public final byte[] getDataWithoutLe() {
    	// Commands of five bytes or fewer are returned unchanged, so a header plus one byte keeps
    	// that byte.
    	if (!needsLeStrip || super.toBytes().length <= 5)
    		return super.toBytes();
    	byte[] ret = new byte[super.toBytes().length - 1];
		ByteUtils.copy(super.toBytes(), 0, ret, 0, ret.length);
    	return ret;
    }
}
