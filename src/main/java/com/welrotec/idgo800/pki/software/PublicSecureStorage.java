/*
 * Keeps the software PKI's public data in one process-wide property store from the secure storage
 * SDK, with items keyed by element IDs. All state is static. initStorage creates the store handle,
 * and openStorage opens it lazily with a key derived from the store name. Every read, write, list
 * and delete call reopens the store first. Only Open and Clear create the handle, so one of them
 * must run before the other calls. Null and all-zero values are written as text markers and turned
 * back into null or a zero-filled array on read.
 */
package com.welrotec.idgo800.pki.software;

import android.content.Context;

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

public class PublicSecureStorage {
	/**
	 * Strength level passed to the factory when the store handle is created; it is set once in the
	 * static block.
	 */
	private static SecurePropertyStorageStrength strength;
	private static PropertyStorage storage = null;
	private static String storageName = "IDGo800_SW_PKI_PUBLIC";
	/**
	 * The key is the MD5 digest of the store name, so every open and reset in this class uses the
	 * same key.
	 */
	private static byte[] storageKey = Digest.digest("MD5", storageName.getBytes());
	
	static {
		strength = SecurePropertyStorageStrength.CONFIDENTIAL;
	}
	
	/**
	 * Any SDK failure is only logged, which leaves storage as it was, possibly still null.
	 */
	private static void initStorage(Context context) {
		try {
			SecureStorageManager.initialize(context);
			storage = SecureStorageFactory.getPropertyStorage(strength, storageName);
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
	}
	
	private static void openStorage() {
		CryptoSettings cSettings = null;

		try {
			if (storage == null)
				return;
			if (!storage.isOpen())
				{
					cSettings = CryptoSettings.createBuilder(storageKey).withKeyProtectionLevel(KeyProtectionLevel.MEDIUM).build();
					storage.open(cSettings);
				}
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
			// the storage could not be opened: try once more, then reset it and open it again
			try {
				// cSettings is null when the builder itself threw, and in that case no retry is
				// made.
				if (cSettings != null) {
					try {
						storage.open(cSettings);
						return;
					} catch (SecureStorageException e3) {
						CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e3.toString());
					}
					// This is the last resort after a failed retry: the store is reset and opened
					// fresh with the same settings, and a failure here is only logged.
					storage.reset();
					storage.open(cSettings);
				}
			} catch (Exception e2) {
				CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e2.toString());
			}
		}
	}
	
	private static String[] listDataIds() {
		String[] ids = null;
		
		try {
		openStorage();
		// Item identifiers come back as raw bytes and are turned into strings one by one; a null
		// list leaves ids null.
		ArrayList <byte[]> sRet = storage.readAllItemIdentifiers();
		if (sRet != null) {
			ids = new String[sRet.size()];
			for (int i = 0; i < sRet.size(); i++)
				 ids[i] = HexUtil.readString(sRet.get(i));
		}
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
	 return ids;
	}
	
	private static byte[] readData(String ElementID) {
		byte[] buf = null;
		try {
			openStorage();
			byte[] assoc = ElementID.getBytes();
			buf = storage.read(assoc);
			
			// Undoes the markers written by SetData: the null marker yields null, and "##EMPTY##3"
			// yields a new zero-filled array of 3 bytes.
			if (HexUtil.readString(buf).equals("##NULL##"))
				return null;
			if (HexUtil.readString(buf).startsWith("##EMPTY##"))
				buf = new byte[Integer.valueOf(HexUtil.readString(buf).substring("##EMPTY##".length()))];
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
				
		return buf;	
	}
	
	public static void Open(Context context) {
		initStorage(context);
		openStorage();		
	}

	/**
	 * Recreates the handle, then resets the store and opens it again with the usual settings, so
	 * the store ends up open and reset.
	 */
	public static void Clear(Context context) {
		initStorage(context);
		try {
			if (storage != null)
				{
					CryptoSettings cSettings = CryptoSettings.createBuilder(storageKey).withKeyProtectionLevel(KeyProtectionLevel.MEDIUM).build();
					storage.reset();
					storage.open(cSettings);
				}
		}catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
			
		}
	}	
	
	/**
	 * Returns the IDs that do not start with "###", in store order. A first pass counts them to
	 * size the array and a second pass fills it; any error is logged and null is returned.
	 */
	public static String[] GetDataList()
	{
		String[] arrSet = null;
		try
		{
			 String [] arrData = listDataIds();  
			 int k=0;
			 for (int i=0; i<arrData.length; i++)
			 {
				 if(!arrData[i].startsWith("###"))k++;
			 }
			 arrSet = new String[k];			 
			 k=0;
			for (int i=0; i<arrData.length; i++)
			{
				if(!arrData[i].startsWith("###"))
					{
						arrSet[k] = arrData[i];
						k++;
					}	
			 }			 
		} catch(Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
		
		return arrSet;
	}
	
	public static byte[] GetData(String ElementID) {
		byte[] content = null;
		
		try {
			content = readData(ElementID);
		} catch(Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
		
		return content;
	}
	
	public static void SetData(String ElementID, byte[] content) {
		try {
			openStorage();
			// A null value is kept as the "##NULL##" marker so GetData can give null back.
			if (content == null)
				storage.store(ElementID.getBytes(), "##NULL##".getBytes());
			else {
				// an all-zero buffer is stored as its length only
				boolean isEmpty = true;
				
				if (content != null)
					for (int i=0; i < content.length; i++)
						if (content[i] != 0) {
							isEmpty = false;
							break;
						}

				// For example, 4 zero bytes are stored as the text "##EMPTY##4", and a zero-length
				// array also counts as empty and becomes "##EMPTY##0".
				if (isEmpty)
					storage.store(ElementID.getBytes(), ("##EMPTY##" + content.length).getBytes());
				else					
					storage.store(ElementID.getBytes(), content);
			}
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		} catch (Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
	}
	
	public static void DeleteData(String ElementID) {
		try {
			openStorage();
			storage.clearItem(ElementID.getBytes());
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		} catch (Exception e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
	}
	
	/**
	 * Closes only an existing, open handle; the handle is kept, so a later call reopens it through
	 * openStorage.
	 */
	public static void Close() {
		try {
			if (storage != null) {
				if (storage.isOpen())
					storage.close();
			}
		} catch (SecureStorageException e) {
			CardModuleSoftPKI.mLog.e("IDGo800_SoftwarePKI_PubSS", e.toString());
		}
	}
	

}
