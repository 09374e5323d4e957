/*
 * Keeps the app's BLE reader bookkeeping. It stores a comma-separated list of paired-reader
 * entries in private shared preferences, tracks the last connected device, and picks readers from
 * a ReaderProvider scan. Only entries of at least 20 characters are stored; lookups match an
 * identifier against each entry after its first two characters, read a type from its first
 * character and a name from character 20 on. getPreferredNextDevice returns one not-yet-seen
 * reader per call, while getPreferredDevice picks the strongest qualifying reader, which
 * smartScanBle polls for until it finds one or time runs out.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ManagedReaderProvider;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.reader.BleReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleDeviceUtils {
  /**
   * Starts silent; setLogger replaces it, and every method here logs through it.
   */
  protected static ConditionalLog mLog			            = new SilentLog();
	/**
	 * Set together by setLastConnectedDevice and only read back by the getters; nothing else in
	 * this class uses them.
	 */
	private static String lastConnectedDeviceAddress	  = null;
	private static String lastConnectedDeviceName		    = null;
  /**
   * Identifiers of readers already returned by getPreferredNextDevice, mapped to their device
   * names; a call with first set empties it.
   */
  private static Map<String, String> readerNamesById  = new ConcurrentHashMap<String, String>();
  
  /**
   * Opens the private "idgo800_ble_prefs" file; if that throws, the error is logged and the
   * default shared preferences are used instead, so reads and writes then go to a different store.
   */
  private static SharedPreferences getBlePrefs(Context context) {
    SharedPreferences sharedPrefs = null;
    try {
      sharedPrefs = context.getSharedPreferences("idgo800_ble_prefs", Context.MODE_PRIVATE);
    } catch (Exception ex) {
      mLog.e("IDGo800_BleDeviceUtils", ex.toString());
      sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    return sharedPrefs;
  }

	public static String getLastConnectedDeviceAddress() {
		return lastConnectedDeviceAddress;
	}

	public static String getLastConnectedDeviceName() {
    	return lastConnectedDeviceName;
	}

	public static void setLastConnectedDevice(String address, String name) {
		lastConnectedDeviceAddress = address;
		lastConnectedDeviceName = name;
	}
	
  /**
   * An absent value or a single character yields an empty array rather than null; the result is
   * null only if splitting throws.
   */
  public static String[] getBlePairedDevicesList() {
  	SharedPreferences preferences = getBlePrefs(IDGoMain.getContext());
  	String sTmp = preferences.getString("ble_paired_devices", null);
  	String[] tpTab = null;
	try {
		if (sTmp != null && sTmp.length() > 1) {
			tpTab = TextUtils.split(sTmp, ",");
		} else {
			tpTab = TextUtils.split("", ",");
		}
	} catch (Exception ex) {
	    mLog.e("IDGo800_BleDeviceUtils", ex.toString());
	}
	return tpTab;
  }
  
  /**
   * Rebuilds and replaces the whole stored list, dropping entries shorter than 20 characters: a
   * 25-character entry and "ab" store only the first. commit() writes synchronously on the calling
   * thread.
   */
  public static void setBlePairedDevicesList(String[] blePairedDevices) {
  	SharedPreferences preferences = getBlePrefs(IDGoMain.getContext());
  	SharedPreferences.Editor editor = preferences.edit();
  	String sTmp = "";
	for(int i=0; i<blePairedDevices.length; i++) {
		if (blePairedDevices[i].length() >= 20) {
			if (sTmp.length() > 0) {
				sTmp += ",";
			}
			sTmp += blePairedDevices[i];
		}
	}
	editor.putString("ble_paired_devices", sTmp);
	editor.commit();
  }
  
  /**
   * Appends one entry without checking for duplicates, so adding the same entry twice stores it
   * twice; a value under 20 characters leaves the store unchanged.
   */
  public static void addBlePairedDevicesList(String blePairedDevices) {
  	SharedPreferences preferences = getBlePrefs(IDGoMain.getContext());
  	SharedPreferences.Editor editor = preferences.edit();
  	String sTmp = preferences.getString("ble_paired_devices", "");
  	if (blePairedDevices.length() >= 20) {
  		if (sTmp.length() > 0) {
			sTmp += ",";
		}
		sTmp += blePairedDevices;
		editor.putString("ble_paired_devices", sTmp);
		editor.commit();
	}
  }
  
  public static void removeBlePairedDevicesList(String blePairedDevice) {
	if (!isExistBlePairedDevice(blePairedDevice)) {
		return;
	}
	String[] BlePairedDevicesList = getBlePairedDevicesList();
	// The early return guarantees at least one entry matches and is dropped, so at most length
	// minus one entries are kept and this array is large enough.
	String[] tmpBlePairedDevicesList = new String[BlePairedDevicesList.length - 1];
	int k = 0;
  	for(int i=0; i<BlePairedDevicesList.length; i++) {
  		// Matching skips the first two characters of each entry and uses contains, so a shorter or
  		// partial identifier can match. Every matching entry is dropped, and the result is
  		// trimmed to the entries kept.
  		if (!(BlePairedDevicesList[i].substring(2).contains(blePairedDevice))) {
  			tmpBlePairedDevicesList[k++] = BlePairedDevicesList[i];
		}
	}
	setBlePairedDevicesList(java.util.Arrays.copyOf(tmpBlePairedDevicesList, k));
  }
  
  /**
   * Only the first matching entry changes: its first 20 characters are kept and the rest is
   * replaced by new_type, the same part getBlePairedDeviceName returns. An unknown identifier
   * leaves the store untouched.
   */
  public static void changeBlePairedDevicesList(String blePairedDevice, String new_type) {
	if (!isExistBlePairedDevice(blePairedDevice)) {
		return;
	}
	String[] BlePairedDevicesList = getBlePairedDevicesList();
  	for(int i=0; i<BlePairedDevicesList.length; i++) {
  		if (BlePairedDevicesList[i].substring(2).contains(blePairedDevice)) {
  			BlePairedDevicesList[i] = BlePairedDevicesList[i].substring(0,20) + new_type;
  			break;
		}
	}
	setBlePairedDevicesList(BlePairedDevicesList);
  }

  /**
   * The first matching entry's first character decides: "1" gives 1, "2" gives 2, and any other
   * character or no match gives 0.
   */
  public static int getBlePairedDeviceType(String blePairedDevice) {

      String[] BlePairedDevicesList = getBlePairedDevicesList();
      int nType = 0;
      
      for(int i=0; i<BlePairedDevicesList.length; i++) {
  		if (BlePairedDevicesList[i].substring(2).contains(blePairedDevice)) { 
				if (BlePairedDevicesList[i].startsWith("1")) {
				  nType = 1;
				} else if (BlePairedDevicesList[i].startsWith("2")) { 
				  nType = 2;
				}
  			break;
		}
	  }
	  return nType;
  }
  
  /**
   * Returns the text from character 20 of the first matching entry, or an empty string when none
   * matches.
   */
  public static String getBlePairedDeviceName(String blePairedDevice) {

      String[] BlePairedDevicesList = getBlePairedDevicesList();
      String sDeviceName = "";
      
      for(int i=0; i<BlePairedDevicesList.length; i++) {
  		if (BlePairedDevicesList[i].substring(2).contains(blePairedDevice)) {
				sDeviceName = BlePairedDevicesList[i].substring(20);
  			break;
		}
	  }
	  return sDeviceName;
  }
  
  /**
   * Every lookup method reloads and splits the stored list, so each call in a loop reads the
   * preferences again.
   */
  public static boolean isExistBlePairedDevice(String blePairedDevice) {

      String[] BlePairedDevicesList = getBlePairedDevicesList();
      
      for(int i=0; i<BlePairedDevicesList.length; i++) {
  		if (BlePairedDevicesList[i].substring(2).contains(blePairedDevice)) {
  			return true;
		}
	  }
	  return false;
  }
  /**
   * Walks the provider's readers in order and returns the first one that passes the filter and
   * whose identifier is not yet in readerNamesById, recording it there. Later calls with first
   * false therefore yield a different reader each time, and null once none is left. For pairing, a
   * reader needs pairing enabled and an RSSI above the pairing threshold. For connecting, it needs
   * secure pairing state 1, pairing disabled, an entry in the stored paired list and an RSSI above
   * the connect threshold.
   */
  public static BleReader getPreferredNextDevice(ReaderProvider provider,
	  boolean forPairing, boolean first)
	  throws GMMException {
  	
	BleReader readerFound         = null;
  
	// Find which card is available
	Card2[] cards = provider.getCards();

	// Clearing starts a new round in which every reader may be returned again.
	if (first) {
		readerNamesById.clear();
	}

	// The comparison is strict: with a threshold of -80, a reader at -75 qualifies and one at -80
	// does not.
	int robustBleRssi = forPairing ? 
	AppPreferences.getBleRssiPairing(IDGoMain.getContext()) : 
	AppPreferences.getBleRssiConnect(IDGoMain.getContext());

		if (cards != null && cards.length > 0) {
		  for (int i = 0; i < cards.length; i++) {
		  // A reader whose state cannot be read is skipped; the scan goes on with the next one.
		  try{
			BleReader reader = BleReader.create(cards[i]);
			if (forPairing) {
			  mLog.d("IDGo800_BleDeviceUtils", "Reader found: "            + HexUtil.readString(reader.readFile("READER_IDENTIFIER")));
			  mLog.d("IDGo800_BleDeviceUtils", "RSSI: "                    + reader.readFile("BLE_RSSI_IDENTIFIER")[0] + "db");
			  mLog.d("IDGo800_BleDeviceUtils", "Pairing mode: "            + reader.readFile("BLE_PAIRING_ENABLED_STATE")[0]);
			} else {
		  	try {
		  		reader.activate();
		  	} catch (Exception ex) {
		  		mLog.e("IDGo800_BleDeviceUtils", new StringBuilder().append("BleReader.open(): ").append(ex.toString()).toString());
		  	}
			  mLog.d("IDGo800_BleDeviceUtils", "Reader found: "            + HexUtil.readString(reader.readFile("READER_IDENTIFIER")));
			  mLog.d("IDGo800_BleDeviceUtils", "RSSI: "                    + reader.readFile("BLE_RSSI_IDENTIFIER")[0] + "db");
			  mLog.d("IDGo800_BleDeviceUtils", "Pairing mode: "            + reader.readFile("BLE_PAIRING_ENABLED_STATE")[0]);
			  mLog.d("IDGo800_BleDeviceUtils", "Already paired: "          + reader.readFile("BLE_SECURE_PAIRING_STATE")[0]);
			}
		  
			if (forPairing && (reader.readFile("BLE_PAIRING_ENABLED_STATE")[0] == 1) && (reader.readFile("BLE_RSSI_IDENTIFIER")[0] > robustBleRssi) && (!readerNamesById.containsKey(HexUtil.readString(reader.readFile("READER_IDENTIFIER"))))) {
			  readerNamesById.put(HexUtil.readString(reader.readFile("READER_IDENTIFIER")), HexUtil.readString(reader.readFile("READER_DEVICE_NAME")));
			  readerFound = reader;
			} else if (!forPairing && (reader.readFile("BLE_SECURE_PAIRING_STATE")[0] == 1) && (reader.readFile("BLE_PAIRING_ENABLED_STATE")[0] == 0) && (isExistBlePairedDevice(HexUtil.readString(reader.readFile("READER_IDENTIFIER")))) && (reader.readFile("BLE_RSSI_IDENTIFIER")[0] > robustBleRssi) && (!readerNamesById.containsKey(HexUtil.readString(reader.readFile("READER_IDENTIFIER"))))) {
			  readerNamesById.put(HexUtil.readString(reader.readFile("READER_IDENTIFIER")), HexUtil.readString(reader.readFile("READER_DEVICE_NAME")));
			  readerFound = reader;
			}
			// In connect mode the reader is deactivated whether or not it was chosen, so a chosen
			// reader comes back after deactivate has run.
			if (!forPairing) {
		  	try {
		  		reader.deactivate();
		  	} catch (Exception ex) {
		  		mLog.e("IDGo800_BleDeviceUtils", "BleReader.close(): "  + ex.toString());
		  	}
		  }
			// Stops at the first accepted reader; later readers are not examined in this call.
			if (readerFound != null) {
		  	break;
		  }
		  } catch (Exception ex) {
			mLog.e("IDGo800_BleDeviceUtils", ex.toString());
		  }
		}
	}
  // Logging the choice reads the reader again, so it has its own try; a failure is logged and the
  // reader is still returned.
  try {
	mLog.i("IDGo800_BleDeviceUtils", new StringBuilder().append("selected reader: ").append(readerFound != null ? HexUtil.readString(readerFound.readFile("READER_IDENTIFIER")) : null).toString());
  } catch (Exception ex) {
	mLog.e("IDGo800_BleDeviceUtils", ex.toString());
  }

  return readerFound;
}	
  /**
   * Returns the reader with the highest RSSI among those that pass, or null. Unlike
   * getPreferredNextDevice, it keeps no state between calls and does not activate readers. A
   * reader whose state cannot be read is skipped without logging.
   */
  public static BleReader getPreferredDevice(ReaderProvider provider,
    String identifier, boolean pairingMode)
    throws GMMException {
    
    // Find which card is available
    Card2[] cards = provider.getCards();
    if (cards == null || cards.length == 0) {
      return null;
    }

    BleReader readerFound         = null;
    String currentIdentifier      = "";
    boolean isPairingMode         = false;
    int currentRssi               = 0;
    // Starts as the minimum and becomes a running maximum: with -80 and readers at -70, -60 and
    // -65, it rises to -70, then -60, the third fails, and the -60 reader is returned.
    int robustBleRssi             = pairingMode ? AppPreferences.getBleRssiPairing(IDGoMain.getContext()) : AppPreferences.getBleRssiConnect(IDGoMain.getContext());

    for (int i = 0; i < cards.length; i++) {
      BleReader reader = BleReader.create(cards[i]);

      // Read information from reader
      try {
  	    isPairingMode     = reader.readFile("BLE_PAIRING_ENABLED_STATE")[0] == 1;
  	    currentRssi       = reader.readFile("BLE_RSSI_IDENTIFIER")[0];
  	    
        if (pairingMode) {
  	      if (IDGoLogger.isBleLoggingEnabled()) {
    	      mLog.d("IDGo800_BleDeviceUtils", "Reader found: "            + HexUtil.readString(reader.readFile("READER_IDENTIFIER")) +
        	                                " RSSI: "                    + currentRssi  + "db" +
            	                            " Pairing mode: "            + isPairingMode
  	          );
  	      }
        } else {
  	      if (IDGoLogger.isBleLoggingEnabled()) {
    	      mLog.d("IDGo800_BleDeviceUtils", "Reader found: "          + HexUtil.readString(reader.readFile("READER_IDENTIFIER")) +
        	                              " RSSI: "                      + currentRssi  + "db" +
            	                          " Pairing mode: "              + isPairingMode +
                	                      " Already paired: "            + reader.readFile("BLE_SECURE_PAIRING_STATE")[0]
  	          );
  	      }
        }
  	  
        if (pairingMode) {
          if (isPairingMode) {
            if (currentRssi > robustBleRssi) {
              readerFound   = reader;
              robustBleRssi = currentRssi;
            }
          }
        } else {
          // In connect mode only readers that are not in pairing mode and report secure pairing
          // state 1 count.
          if (!isPairingMode) {
          	if ((currentRssi > robustBleRssi) && (reader.readFile("BLE_SECURE_PAIRING_STATE")[0] == 1)) {
	            currentIdentifier = HexUtil.readString(reader.readFile("READER_IDENTIFIER"));
    	        
    	        // A reader that does not match the given identifier is skipped before the running
    	        // maximum is raised, so it cannot shut out a weaker matching reader; a null
    	        // identifier accepts any reader.
    	        if (identifier != null) {
        	    	if (identifier == null || !identifier.equals(currentIdentifier)) {
        	    		continue;
        	    	}
    	        }
    	      	robustBleRssi = currentRssi;
              readerFound   = reader;
          	}
          }
        }
      } catch (Exception ex) {
        // readers whose state cannot be read are skipped
      }
    }
    try {
  	  mLog.i("IDGo800_BleDeviceUtils", "Selected preferred reader: " + (readerFound != null ? HexUtil.readString(readerFound.readFile("READER_IDENTIFIER")) : null));
  	} catch (Exception ex) {
  	}
    return readerFound;
  }

  /**
   * Requires a ManagedReaderProvider: the cast sits outside the try, so any other provider type
   * throws ClassCastException to the caller. Any exception inside the try is logged and ends the
   * scan with the result so far, null if none.
   */
  public static BleReader smartScanBle(ReaderProvider readerProvider, String bleName, boolean pairingMode, long timeout) {
    
    BleReader readerFound = null;
    ManagedReaderProvider provider = (ManagedReaderProvider)readerProvider;
    long start = CardUtils.currentMillis();
    
    try {
      mLog.d("IDGo800_BleDeviceUtils", "Start smart scan...");
      readerProvider.initialize();
      // Reset after initialize so the timeout counts scan time only.
      start = CardUtils.currentMillis();
      provider.start();
      // The do-while always runs one pass, so a timeout of 0 still sleeps 200 ms and scans once; a
      // timeout of 1000 gives about five passes.
      do {
        Thread.sleep(200);
        readerFound = getPreferredDevice(readerProvider, bleName, pairingMode);
      } while (readerFound == null && CardUtils.currentMillis() < start + timeout);
      provider.stop();
    } catch (Exception ex) {
      mLog.e("IDGo800_BleDeviceUtils", "Smart Scan BLE: " + ex.toString());
    }
    mLog.d("IDGo800_BleDeviceUtils", "End of smart scan (" + (CardUtils.currentMillis() - start) + " ms)");
    
    return readerFound;
  }
  
  /**
   * The reader stores seconds and the value is scaled to milliseconds, so 45 becomes 45000. With
   * no reader, or when the read fails, 30000 ms is returned.
   */
  public static long getDisconnectTimeout() {
	if (GmmUtils.bleReader != null) {
		try {
		    return ByteUtils.bytesToInt(GmmUtils.bleReader.readFile("BLE_MULTI_HOST_TIMEOUT"), 0) * 1000L;
		} catch (GMMException ex) {
		}
	}
	return 30*1000L;
  }

  public static void setDisconnectTimeout(long timeout) {
  	// Does nothing when no reader is held. Fractions of a second are cut, so 1500 ms is written as
  	// 1; a failed write is only logged.
  	if (GmmUtils.bleReader != null) {
  		// The reader keeps the timeout in seconds; the long is narrowed to int before encoding.
  		byte[] bValue = ByteUtils.intToBytes((int) (timeout / 1000));
			try {
				GmmUtils.bleReader.writeFile("BLE_MULTI_HOST_TIMEOUT", bValue);
			} catch (GMMException ex) {
				mLog.e("IDGo800_BleDeviceUtils", ex.toString());
			}
  	}
  }
  // logging
  public static void setLogger(ConditionalLog log) {
    // A null log keeps the current one; otherwise a clone of the given log is installed.
    if (log != null) {
      mLog = (ConditionalLog) log.clone();
    }
  }
}
