package com.welrotec.idgo800.internal;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;

/**
 * Helper functions that update the card configuration file ("cardcf")
 * and the container map file ("mscp\\cmapfile") on the card.
 */
public final class CardFileHelper {
    
    /**
     * Update fields in the Card Configuration file.
     * @param module CardModule instance.
     * @param lnCFSI Value added to the 16-bit field at offset 4.
     * @param lnCMAP Value added to the 16-bit field at offset 2.
     */
    public static void updateCardOffsets(CardModule module, int lnCFSI, int lnCMAP) {
    	
    	// Any exception from reading, arithmetic or writing is swallowed, so a failed update
    	// leaves the card file unchanged and the caller is never told.
    	try {
	    	byte cardcf[] = module.readFile("cardcf", 0);
	    	// Zero or negative amounts skip the field entirely; only positive values are added.
	    	if(lnCFSI > 0) {
	    		int val = ByteUtils.readUnsignedShort(cardcf, 4);
	    		val += lnCFSI;
	    		// The sum is not clamped to 16 bits, so a value above 0xFFFF relies on how toBytes
	    		// and the two-byte copy truncate it.
	    		byte[] newval = ByteUtils.toBytes(val);
	    		ByteUtils.copy(newval, 0, cardcf, 4, 2);
	    	}
	    	if(lnCMAP > 0) {
	    		int val = ByteUtils.readUnsignedShort(cardcf, 2);
	    		val += lnCMAP;
	    		byte[] newval = ByteUtils.toBytes(val);
	    		ByteUtils.copy(newval, 0, cardcf, 2, 2);
	    	}
	    	
			// The file is written back only once, after both fields have been adjusted in the same
			// buffer.
			module.writeFile("cardcf", cardcf);
    	}
    	catch (Exception ex) {
    		//errors are ignored
    	} 
    }
    
    /**
     * Writes or clears an entry of the Cmapfile at the given container index.
     * @param module Module instance.
     * @param containerName Container name. Only needed when writing; if null, a default name is used.
     * @param index Entry index.
     * @param lnData Length of card file data/keys.
     * @param algType Algorithm type used in this container.
     * @param bRemove Indicates if the entry is cleared instead of written.
     */
    public static void writeCmapEntry(CardModule module, String containerName, byte index, int lnData, byte algType, boolean bRemove) throws Exception {
    	
    	// Errors, including an index beyond the resized map, reach the caller and nothing is written.
    	try {
    		byte[] cmap = module.readFile("mscp\\cmapfile", 0);
	    	boolean bNew = true;
	    	int offs = 0;
	    	
	    	//check whether any entry already carries the 0x02 flag
	    	while(offs < cmap.length) {
	    		// Each entry is 0x56 bytes with its flags byte at offset 0x50; the scan assumes
	    		// the file length is a multiple of 0x56, otherwise this read can run past the end.
	    		if((cmap[offs + 0x50] & 0x02) == 0x02) {
		    		bNew = false;
		    		break;
	    		}
	    		// Example: entry 2 starts at 2 * 0x56 = 0xAC and its flags byte sits at 0xFC.
	    		offs += 0x56;
	    	}
	    	
	    	//grow the map to the number of entries reported by the card
	    	byte[] tmp = new byte[0x56 * module.queryFreeSpace()[1]];
	    	// If the card reports fewer entries than the file already holds, this copy overflows
	    	// the new buffer and the whole update is abandoned.
	    	ByteUtils.copy(cmap, 0, tmp, 0, cmap.length);
	    	cmap = tmp;
	    	// The index is not range-checked here; it must be below the entry count reported by
	    	// queryFreeSpace.
	    	offs = index * 0x56;
			if(!bRemove) {
				if(containerName == null) {
					//we don't have container name, so write "Container #NN" into the low bytes of the UTF-16 name
					int pos = offs;
					// Only every second byte is written, so the high bytes of each UTF-16
					// character keep whatever the file already held.
					cmap[pos] = 'C';
					pos += 2;
					cmap[pos] = 'o';
					pos += 2;
					cmap[pos] = 'n';
					pos += 2;
					cmap[pos] = 't';
					pos += 2;
					cmap[pos] = 'a';
					pos += 2;
					cmap[pos] = 'i';
					pos += 2;
					cmap[pos] = 'n';
					pos += 2;
					cmap[pos] = 'e';
					pos += 2;
					cmap[pos] = 'r';
					pos += 2;
					cmap[pos] = ' ';
					pos += 2;
					cmap[pos] = '#';
					pos += 2;
					// Only indexes 0 to 19 give a two-digit suffix; 23 would produce '1' followed
					// by the byte for '0' + 13.
					if(index < 10) {
						cmap[pos] = '0';
						cmap[pos + 2] = (byte)(index + '0');
					}
					else {
						cmap[pos] = '1';
						cmap[pos + 2] = (byte)(index - 10 + '0');
					}
				}
				else {
					//write container name
					byte[] cname = HexUtil.toUtf16Bytes(containerName);
					// A name longer than 0x50 bytes after encoding would spill into the flags and
					// size fields of this entry.
					ByteUtils.copy(cname, 0, cmap, offs, cname.length);
				}
				offs = offs + 0x50;
				// Flag 0x01 marks the entry as used; 0x02 is added only when no entry had it
				// during the scan, so at most one entry gains it here.
				cmap[offs++] = (byte)(0x01 + (bNew ? 0x02 : 0));
				offs += 0x01;
				// The two size fields sit at entry offsets 0x52 and 0x54; algType 0x02 fills the
				// first, every other type the second.
				if(algType == 0x02) {
					//size field used for algorithm type 0x02
					ByteUtils.copy(ByteUtils.toBytes(lnData), 0, cmap, offs, 2);
				}
				offs += 0x02;
				if(algType != 0x02) {
					//size field used for the other algorithm types
					ByteUtils.copy(ByteUtils.toBytes(lnData), 0, cmap, offs, 2);
				}
	    	}
	    	else {
	    		//clear the entry
		    	ByteUtils.fill(cmap, offs, (byte) 0, 0x56);
	    	}
			// The whole map, padded to the reported capacity, is written back even when only one
			// entry changed.
			module.writeFile("mscp\\cmapfile", cmap);
    	}
    	catch (Exception ex) {
    		throw ex;
    	} 
    }
    
}//end class CardFileHelper
