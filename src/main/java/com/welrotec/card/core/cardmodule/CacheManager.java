/*
 * Keeps per-card data in one static secure property store shared by the whole process, and mirrors
 * it into in-memory lists of CardModuleData. initStorage2 creates and opens the store, and the
 * private helpers reopen it on demand and save values under byte-string names, writing text
 * markers for null and all-zero values. Store names take the form PDS_<hex serial>_<item>, where
 * the item CCF holds a snapshot buffer. loadItems compares that snapshot, wipes the card's entries
 * on a mismatch and pulls the rest into the list. The list keeps the card id at index 0 (see
 * setCardId); items put with enabled false are also written to the store, while enabled ones stay
 * in memory.
 */
package com.welrotec.card.core.cardmodule;

import android.content.Context;

import com.welrotec.card.core.LogTag;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.Digest;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.securestorage.sdk.CryptoSettings;
import com.welrotec.securestorage.sdk.KeyProtectionLevel;
import com.welrotec.securestorage.sdk.PropertyStorage;
import com.welrotec.securestorage.sdk.SecurePropertyStorageStrength;
import com.welrotec.securestorage.sdk.SecureStorageException;
import com.welrotec.securestorage.sdk.SecureStorageFactory;
import com.welrotec.securestorage.sdk.SecureStorageManager;

import java.util.ArrayList;
import java.util.List;

public final class CacheManager {

	private final static LogTag logger = new LogTag("CacheManager");
	
	/**
	 * Stays null until initStorage2 succeeds; the other store helpers dereference it.
	 */
	private static PropertyStorage storage;
	private final static SecurePropertyStorageStrength strength = SecurePropertyStorageStrength.STANDARD;
	/**
	 * Key material for the store's CryptoSettings: the MD5 digest of a fixed label, computed once
	 * when the class loads.
	 */
	private final static byte[] storageKey = Digest.hash("MD5",
			"MMW_CardModule_Cache_3.1".getBytes());

	/**
	 * Returns false for null but true for a zero-length array, so an empty array is stored as
	 * ##EMPTY##0 and read back as new byte[0].
	 */
	private static boolean isAllZero(byte[] buffer) {
		if (buffer == null) return false;
		for (int index = 0; index < buffer.length; index++) {
			if (buffer[index] != 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Opens only when a store exists and is closed, so repeated calls skip the open. On a
	 * SecureStorageException the store is reset and opened once more with the same settings.
	 */
	private static void openStorage2() {
		CryptoSettings cryptoSettings = null;
		try {
			if( storage != null && ! storage.isOpen() ) {
				cryptoSettings = CryptoSettings.createBuilder(storageKey).withKeyProtectionLevel(KeyProtectionLevel.MEDIUM).build();
 				storage.open( cryptoSettings );
			}
		} catch (SecureStorageException e) {
			new StringBuilder("openStorage()").append(e.toString());
			try {
	 			storage.reset();
				storage.open(cryptoSettings);
			}catch (Exception e2){
				new StringBuilder("openStorage()").append(e2.toString());
			}
		}
	}
	
	/**
	 * Returns null, not an empty array, when the store has no items or the listing fails; each
	 * name is the HexUtil.readString text of an identifier.
	 */
	private static String[] getDataList2() {
		String[] itemList = null;
		try {
			openStorage2();
			ArrayList<byte[]> list = storage.readAllItemIdentifiers();
			if(list != null && list.size() > 0){
				itemList = new String[list.size()];
				for(int i=0; i < list.size(); i++){
					itemList[i] = HexUtil.readString(list.get(i));
				}
			}				
		} catch (SecureStorageException e) {
			new StringBuilder("getDataList()").append(e.toString());
		}
		return itemList;
	}
	
	private static void storeData2(String dataName, byte[] data) {
		try {
			openStorage2();
			// Null and all-zero values are saved as text markers instead of bytes: for example, 16
			// zero bytes become ##EMPTY##16, and readData2 turns the markers back into null or n
			// zero bytes.
			if (data == null) {
				storage.store(dataName.getBytes(),"##NULL##".getBytes());
				return;
			}
			if (isAllZero(data)) {
				storage.store(dataName.getBytes(),("##EMPTY##" + data.length)
						.getBytes());
				return;
			}
			if (strength == SecurePropertyStorageStrength.SECRET) {
				if (data.length < 1024) {
					storage.store(dataName.getBytes(), data);
					return;
				}
				int numBlocks = data.length / 1024 + 1;
				int lastLen = data.length % 1024;
				if (lastLen == 1024) {
					numBlocks--;
				}
				storage.store(dataName.getBytes(),
						("##BLOCKS##" + numBlocks).getBytes());
				int index = 0;
				int len = 1024;
				for (int j = 0; j < numBlocks; j++) {
					if (j == (numBlocks - 1)) {
						len = lastLen;
					}
					byte[] block = new byte[len];
					ByteUtils.copy(data, index, block, 0, len);
					index += len;
					String newName = "###"+dataName+"#"+j;
					if (isAllZero(block)) {
						storage.store(newName.getBytes(), ("##EMPTY##" + block.length).getBytes());
					} else {
						storage.store(newName.getBytes(), block);
					}
				}
				return;
			} 
			storage.store(dataName.getBytes(), data);
		} catch (SecureStorageException e) {
			new StringBuilder("storeData()").append(e.toString());
		}
	}
	
	/**
	 * Reverses storeData2's markers by comparing the stored bytes as HexUtil.readString text; a
	 * value that starts with no marker is returned as stored. If a read fails, whatever data holds
	 * at that point (null or the raw read) is returned.
	 */
	private static byte[] readData2(String dataName) {
		byte[] data = null;
		try {
			openStorage2();
 			data = storage.read(dataName.getBytes());
			if (HexUtil.readString(data).equals("##NULL##")) {
				return null;
			}
			if (HexUtil.readString(data).startsWith("##EMPTY##")) {
				// The length follows the 9-character ##EMPTY## prefix, so ##EMPTY##32 yields new
				// byte[32].
				int len = Integer.valueOf(HexUtil.readString(data).substring(9)).intValue();
				return new byte[len];
			}
			if (!HexUtil.readString(data).startsWith("##BLOCKS##")) {
				return data;
			}
			int len = 10 * 1024;
			int realLen = 0;
			byte[] block = null;
			// The block count follows the 10-character ##BLOCKS## prefix. Blocks are read from
			// ###<name>#0 upward, appended in order into the buffer, then trimmed to the total
			// length copied.
			int numBlocks = Integer.valueOf(HexUtil.readString(data).substring(10));
			byte[] dataBlock = new byte[len];// 10 KB buffer for the reassembled blocks
			for (int i = 0; i < numBlocks; i++) {
				block = storage.read(("###"+dataName+"#"+i).getBytes());
				final byte[] buffer = block;
				if (HexUtil.readString(buffer).startsWith("##EMPTY##")) {
					len = Integer.valueOf(HexUtil.readString(buffer).substring(9)).intValue();
					block = new byte[len];
				}
				ByteUtils.copy(block, 0, dataBlock, realLen, block.length);
				realLen += block.length;
			}
			data = new byte[realLen];
			ByteUtils.copy(dataBlock, 0, data, 0, realLen);
		} catch (SecureStorageException e) {
			new StringBuilder("readData()").append(e.toString());
		}
		return data;
	}
	
	private static void clearData2(String dataName) {
		try {
			openStorage2();
			storage.clearItem(dataName.getBytes());
		} catch (SecureStorageException e) {
			new StringBuilder("clearData()").append(e.toString());
		}
	}

	/**
	 * Call this before any other method here. The store is created only while storage is null,
	 * after SecureStorageManager is initialized with the context, and openStorage2 then opens it.
	 */
	public static void initStorage2(final Context context) {
		try {
			if (storage == null) {
				SecureStorageManager.initialize(context);
 				storage = SecureStorageFactory.getPropertyStorage(strength, "MMW_CardModule_Cache_3.1");
			}
		} catch (SecureStorageException e) {
			new StringBuilder("initStorage()").append(e.toString());
		}
		openStorage2();
	}
	
	private static byte[] loadCardData(byte[] serialNumber) {
		byte[] data = null;
		try {
			// Reads the CCF snapshot entry; any failure gives null, which loadItems treats as
			// having no snapshot.
			data = readData2("PDS_"+HexUtil.toHex(serialNumber).toUpperCase()+"_CCF");
		} catch (Exception e) {
		}
		return data;
	}
	
	public static void saveCardData(byte[] serialNumber, byte[] buffer) {
		try {
			storeData2("PDS_"+HexUtil.toHex(serialNumber).toUpperCase()+"_CCF", buffer);
		} catch (Exception e) {
		}
	}
	
	public static void loadItems(List<CardModuleData> fileList, byte[] serialNumber, byte[] buffer){
		try {
			String prefix = "PDS_"+HexUtil.toHex(serialNumber).toUpperCase()+"_";
			byte[] cardData = loadCardData(serialNumber);
			boolean clear = false;
			// Any difference in the snapshot, including a null buffer or no saved snapshot, clears
			// every stored entry of this card, CCF included. Entries saved against an older
			// snapshot are therefore dropped before loading.
			if(buffer == null || cardData == null || buffer.length != cardData.length || ! ByteUtils.regionEquals(buffer, 0, cardData, 0, buffer.length)){
				clearCardItems(serialNumber);
				clear = true;
			}
			// After a wipe, the current buffer becomes the new CCF entry. A null buffer leaves the
			// card without a snapshot, so the next call wipes again.
			if(cardData == null || clear){
				if (buffer != null)
					saveCardData(serialNumber,buffer);
			}
			String[] itemList = getDataList2();
			// getDataList2 returns null when the store is empty. Dereferencing it then throws, and
			// the catch below ends the method with the list unchanged.
			for(int i=0; i < itemList.length; i++){
				if(itemList[i].startsWith(prefix)){
					byte[] itemData = readData2(itemList[i]);
					String itemId = itemList[i].substring(prefix.length());
					// The snapshot itself is not a list item, so it is skipped once the prefix is
					// stripped from its name.
					if(itemId.equals("CCF")) continue;
					int index = indexOfItem(fileList,itemId);
					// An existing list entry takes the stored data. Unknown names are added with
					// enabled false, the persisted kind, so later putItem and remove calls keep
					// them in step with the store.
					if (index != -1){
						fileList.get(index).data = itemData;
					} else {
						CardModuleData item = new CardModuleData();
						item.fileName = itemId;
						item.data = itemData;
						item.enabled = false;
						fileList.add(item);
					}
				}
			}
		} catch (Exception e) {}
	}	
	
	/**
	 * Clears every store entry whose name carries this card's prefix; entries of other cards stay.
	 */
	private static void clearCardItems(byte[] serialNumber){
		try {
			String prefix = "PDS_"+HexUtil.toHex(serialNumber).toUpperCase()+"_";
			String[] itemList = getDataList2();
			for(int i=0; i < itemList.length; i++){
				if(itemList[i].startsWith(prefix)){
					clearData2(itemList[i]);
				}
			}
		} catch (Exception e) {}
	}	

	/**
	 * Resets the list and, for a non-null serial, makes the id entry its first element; getCardId
	 * and so every write-through rely on that position.
	 */
	public static void setCardId(List<CardModuleData> fileList, byte[] serialNumber){
		try {
			fileList.clear();
			if(serialNumber != null) {
				CardModuleData item = new CardModuleData();
				item.fileName = "___CARD_ID___";
				item.data = serialNumber;
				item.enabled = false;
				fileList.add(item);
			}
		} catch (Exception e) {}
	}	
	
	public static byte[] getCardId(List<CardModuleData> fileList){
		byte[] serialNumber = null;
		try {
			// Reads index 0 whatever its name. An empty list throws and gives null, which turns
			// write-through off in putItem and the remove methods.
			serialNumber = fileList.get(0).data;
		} catch (Exception e) {}
		return serialNumber;
	}	
	
	/**
	 * Returns the first match. fileName must be non-null because equals is called on it.
	 */
	public static int indexOfItem(List<CardModuleData> fileList, String fileName){
		for(int i=0; i < fileList.size(); i++){
			if(fileName.equals(fileList.get(i).fileName)){
				return i;
			}
		}
		return -1;
	}

	public static byte[] getItemData(List<CardModuleData> fileList, String fileName){
		for(int i=0; i < fileList.size(); i++){
			if(fileName.equals(fileList.get(i).fileName)){
				return fileList.get(i).data;
			}
		}
		return null;
	}

	/**
	 * Replacing an existing entry keeps its old enabled flag, but persistence follows the enabled
	 * argument. With enabled false and a card id set, data is stored as PDS_<hex id>_<fileName>;
	 * with enabled true it stays in memory only.
	 */
	public static void putItem(List<CardModuleData> fileList, String fileName, byte[] data, boolean enabled) {
		int index = indexOfItem(fileList,fileName);
		if (index != -1){
			fileList.get(index).data = data;			
		} else {				
			CardModuleData item = new CardModuleData();
			item.fileName = fileName;
			item.data = data;
			item.enabled = enabled;
			fileList.add(item);
		}
		if(!enabled && getCardId(fileList) != null) {
			try {
				String idStr = "PDS_"+HexUtil.toHex(getCardId(fileList)).toUpperCase()+"_";
				storeData2(idStr+fileName,data);
			} catch (Exception e) {}
		}
	}

	/**
	 * Removes every entry whose name starts with prefix; entries with enabled false are also
	 * cleared from the store.
	 */
	public static void removeItemsWithPrefix(List<CardModuleData> fileList, String prefix) {
		try {
			for(int i=0; i < fileList.size(); i++){
				if(fileList.get(i).fileName.startsWith(prefix)){
					if(!fileList.get(i).enabled && getCardId(fileList) != null) {
						try {
							String idStr = "PDS_"+HexUtil.toHex(getCardId(fileList)).toUpperCase()+"_";
							clearData2(idStr+fileList.get(i).fileName);
						} catch (Exception e) {}
					}
					// Decrementing i re-examines the element that moved into slot i after the
					// removal; without it, neighbouring matches would be skipped.
					fileList.remove(i--);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Removes every entry with exactly this name, not just the first.
	 */
	public static void removeItem(List<CardModuleData> fileList, String fileName) {
		try {
			for(int i=0; i < fileList.size(); i++){
				if(fileList.get(i).fileName.equals(fileName)){
					if(!fileList.get(i).enabled && getCardId(fileList) != null) {
						try {
							String idStr = "PDS_"+HexUtil.toHex(getCardId(fileList)).toUpperCase()+"_";
							clearData2(idStr+fileList.get(i).fileName);
						} catch (Exception e) {}
					}
					fileList.remove(i--);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Drops every entry flagged enabled (the ones putItem kept only in memory) from the list; the
	 * store is left as it is.
	 */
	public static void removeTemporaryItems(List<CardModuleData> fileList) {
		try {
			for(int i = 0; i < fileList.size(); i++){
				if(fileList.get(i).enabled){
					if(!fileList.get(i).enabled && getCardId(fileList) != null) {
						try {
							String idStr = "PDS_"+HexUtil.toHex(getCardId(fileList)).toUpperCase()+"_";
							clearData2(idStr+fileList.get(i).fileName);
						} catch (Exception e) {}
					}
					fileList.remove(i--);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Calls reset on the shared store; if storage is still null or reset throws, the exception is
	 * swallowed.
	 */
	public static void resetStorage() {
		try{
			storage.reset();
		} catch ( Exception ex ) {}
	}
	
	public static void doNothing(){}
}
