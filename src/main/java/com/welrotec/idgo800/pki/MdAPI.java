/*
 * Exposes a session-based smart-card API in which every public MD_ call names a session slot. The
 * call restores that slot's card module and reader into shared fields, checks licence and
 * connection state, then forwards to the CardModule, often after a PIN prompt through
 * UiServiceLauncher. MD_Init opens a session by reusing or filling a slot in parallel arrays
 * indexed by session id minus one, and MD_Finalize frees it. Failures are not thrown to the
 * caller: each method returns null, false, -1 or a default value and leaves a numeric code in
 * lastError for MD_GetLastError. The two key-listing methods walk container TLVs and flatten the
 * results into a tagged byte record.
 */
package com.welrotec.idgo800.pki;

import android.content.Context;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.card.core.cardmodule.CacheManager;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.AppIntegrityChecker;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.CardFileHelper;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.LicensePrefs;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.cardnet.NetCardModule;
import com.welrotec.idgo800.internal.md.MdCardModule;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.piv.PivCardModule;
import com.welrotec.idgo800.internal.reader.ExtendedReader;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

public class MdAPI {
	/**
	 * Static, so one logger is shared by every MdAPI instance. It starts as a silent log and only
	 * setLogger replaces it.
	 */
	protected static ConditionalLog mLog = new SilentLog((byte) 0);
	
	private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "MdAPI");
	
	/**
	 * Capacity of the session table. Valid session ids run from 1 to 16, and every array below is
	 * indexed by id minus one.
	 */
	private final int maxSessions = 16;
	
	/**
	 * Module of the session most recently restored. Every operation reads it only after
	 * restoreSession has pointed it at the requested slot, so its value between calls belongs to
	 * whichever session was used last.
	 */
	private CardModule cardModule = null;
	
	/**
	 * Set by the first MD_Init so that the slot table is marked free only once per instance. Later
	 * inits keep existing sessions.
	 */
	private boolean initialized = false;
	/**
	 * Per-slot requested card type: -2 marks a free slot, -1 accepts any card type, and 0 to 3
	 * name a specific type. Init reuses a slot only when this value equals the requested type
	 * exactly.
	 */
	private int [] sessionTypes = new int [maxSessions];
	/**
	 * Card module bound to each slot. It is null only while a slot is being claimed.
	 */
	private CardModule [] sessionServices = new CardModule [maxSessions];
	/**
	 * Reader bound to each slot. It may be null for software modules, and then restoreSession
	 * skips the connection check.
	 */
	private ExtendedReader [] sessionDevices = new ExtendedReader [maxSessions];
	/**
	 * Zero means no session holds the card. Every operation returns error 200 when this is nonzero
	 * and differs from its own session. Any caught exception resets it to 0, and so does
	 * finalizing the owning session.
	 */
	private int transactionId = 0;
	/**
	 * Filled by both MD_Init paths. checkFileName depends on it, so the file methods need an init
	 * first.
	 */
	private char [] invalidChars;
	/**
	 * Calling package recorded for each slot. restoreSession passes it to LicensePrefs to decide
	 * which features the session may use.
	 */
	private String [] sessionPackages = new String[maxSessions];
	/**
	 * Marks slots whose reader is BLE, so MD_Finalize knows to clear GmmUtils.bleReader.
	 */
	private boolean [] sessionBle = new boolean[maxSessions];

	/**
	 * Result of the last call, read by MD_GetLastError. Zero is success. The code sets 1, 2, 10,
	 * 200, 300, 301, 302 and 400 directly. Other values come from CardException2.errorNumberOf,
	 * AppIntegrityChecker or UIActivity.resultCode.
	 */
	private int lastError = 0;
	
	// card type class and reader flag resolved by restoreSession
	private int restoredCardType = 0;
	/**
	 * Recomputed on every restoreSession call. It is true when the session's reader type is 8 or
	 * 5.
	 */
	private boolean restoredFlagged = false;

	/**
	 * Returns 3 for null and 2 for any length other than three. Otherwise the three bytes are ORed
	 * together, and the result must be nonzero with all bits in 0 to 2. Example: {1,0,4} ORs to 5
	 * and gives 0. {0,0,0} gives 2, and so does {8,0,0}, because 8 >> 3 is 1. A negative byte also
	 * fails, since the sign-extending shift stays nonzero.
	 */
	private static int checkKeyAttributes(byte [] keyAttributes) {
		if( keyAttributes == null) {
			return 3;
		}
		
		if( keyAttributes.length != 3) {
			return 2;
		}
		
		byte combined = (byte)(keyAttributes[0]|keyAttributes[1]|keyAttributes[2]);
		if( (combined != 0 ) && ((combined >> 3) == 0))
			return 0;
		
		return 2;
	}
	
	/**
	 * Returns 2 if the path contains any control character (0 to 31) or one of : * ? " < > |. It
	 * also returns 2 if the part after the last backslash is longer than 8 characters. Otherwise
	 * it returns 0. It assumes invalidChars was built by MD_Init and that fileName is not null.
	 */
	private int checkFileName(String fileName) {
		for(int i=0; i<this.invalidChars.length; i++) {
			if(fileName.indexOf(this.invalidChars[i]) >= 0) {
				return 2;
			}
		}
		
		// last becomes the index of the first character of the final segment. Example:
		// "mscp\\cmapfile" has its backslash at index 4, so last is 5 and 13 - 5 = 8 characters
		// pass. "mscp\\abcdefghi" gives 9 and is rejected. With no backslash, the whole name is
		// counted.
		int last = fileName.lastIndexOf('\\');
		if(last == -1) last = 0;
		else last++;
		
		if(fileName.length() - last > 8) {
			return 2;
		}
				
		return 0;
	}
	
	/**
	 * Converts forward slashes to backslashes, trims the result and lower-cases it, so "
	 * MSCP/CmapFile " becomes "mscp\\cmapfile". Null is returned unchanged.
	 */
	private static String normalizePath(String path) {
		if(path != null) {
			return path.replace('/', '\\').trim().toLowerCase();
		}
		return null;
	}
	
	public MdAPI() {
	}

	/**
	 * Every public operation except MD_GetCardType, MD_GetLastError and the transaction stubs
	 * calls this first. It points the shared cardModule at the slot, resolves a card-type class,
	 * enforces licensing and checks the reader is connected. It returns false with lastError set
	 * to 301 for a bad id or missing context, 400 for a licence refusal, or 1 for a disconnected
	 * reader.
	 */
	private boolean restoreSession(int session) {
		mLog.v("IDGo800_MdAPI", "MD API, trying restore session with id=" + session);
		
		// Session ids are 1-based, so 0, negatives and anything above 16 fail before any array is
		// indexed.
		if(session <= 0 || session > maxSessions) {
			lastError = 301;
			return false;
		}
		
		Context context = IDGoMain.getContext();
		if(context == null) {
			lastError = 301;
			return false;
		}
		
		// The module is installed here, before the licence and connection checks. A call that
		// later fails has still switched cardModule and GmmUtils to this slot.
		cardModule = sessionServices[session - 1];

        // Make sure GmmUtils is using same service
        GmmUtils.setCardModule(cardModule);

		int cardType = sessionTypes[session - 1];
		// A session opened for any type (-1) takes its type from the module's class: soft PKI is
		// 0, MdCardModule 1, NetCardModule 2 and PivCardModule 3. A module of another class leaves
		// the value at -1.
		if ( cardType == -1) { // any card type: derive it from the card module
			if ( cardModule instanceof CardModuleSoftPKI ) {
				cardType = 0;
			} else if ( cardModule instanceof MdCardModule ) {
				cardType = 1;
			} else if ( cardModule instanceof NetCardModule ) {
				cardType = 2;
			} else if ( cardModule instanceof PivCardModule ) {
				cardType = 3;
			}
		}
		
		// Collapses types into licence classes. Types 1 and 2 share class 1, type 3 is class 2,
		// and everything else, including soft PKI and unmatched -1, is class 0. Soft PKI with the
		// preference disabled also ends up as 0 through the final else.
		if( cardType == 0 && AppPreferences.isSoftPkiEnabled( IDGoMain.getContext() )) { //soft pki
		    restoredCardType = 0;
		} else if ( cardType == 1) {
		    restoredCardType = 1;
		} else if( cardType == 2 ) {
		    restoredCardType = 1;
		} else if( cardType == 3) {
	        restoredCardType = 2;
	    } else {
	        restoredCardType = 0;
	    }

		// Reset first so that a slot without a reader is never treated as flagged because of an
		// earlier session.
		restoredFlagged = false;
		ExtendedReader reader = sessionDevices[session - 1];
		if( reader != null ) {
            int readerType = reader.getReaderType();
            if ( readerType == 8 || readerType == 5) {
                restoredFlagged = true;
            }
		}
		
        // Class 1 needs feature 1 and class 2 needs feature 2 for the calling package, unless the
        // reader is flagged. A flagged reader instead needs feature 0 whatever the class. Example:
        // a class 2 card on reader type 5 is checked only against feature 0.
        if((restoredCardType == 1 && !LicensePrefs.isFeatureEnabled(sessionPackages[session - 1], 1)
            && !restoredFlagged) ||
                (restoredCardType == 2 && !LicensePrefs.isFeatureEnabled(sessionPackages[session - 1], 2)
                && !restoredFlagged) ||
                (restoredFlagged && !LicensePrefs.isFeatureEnabled(sessionPackages[session - 1], 0))) {
            lastError = 400;
            return false;
	    }
        
        // Software sessions of type 0 and slots without a reader skip this check. Any other reader
        // must report isConnected, or the call fails with error 1.
        if(cardType != 0 && reader != null && !reader.isConnected()) {
            lastError = 1;
            return false;
        }
		
		return true;
	}

	/**
	 * Opens a session for this application, passing its own package name and signature to
	 * initSession. Returns the session id, or -1 with lastError set.
	 */
	public int MD_Init(int readerType, int dataType) {
		return initSession(readerType, dataType, IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
	}
	
    /**
     * Init session for specific calling package
     * @param readerType
     * @param dataType
     * @param callingPackage - package calling the API
     * @param callerSignature - package signature
     * @return session id, -1 if failed
     */
    @Deprecated
	public int MD_Init(int readerType, int dataType, String callingPackage, byte [] callerSignature) {
		// Null arguments fall back to this application's own package and signature before
		// delegating to initSession.
		if(callingPackage == null) {
			callingPackage = IDGoMain.getContext().getPackageName();
		}
		
        if(callerSignature == null) {
            callerSignature = IDGoMain.getAppSignature();
        }

        return initSession(readerType, dataType, callingPackage, callerSignature);
	}

    /**
     * Validates arguments and the caller, reuses a slot already opened for the same data type, or
     * else claims the first free slot. Claiming a slot means discovering a reader, creating a card
     * module (with a soft PKI fallback) and confirming the result through restoreSession. Returns
     * the 1-based id, or -1 with lastError set.
     */
    private int initSession(int readerType, int dataType, String callingPackage, byte [] callerSignature) {
		Context context = IDGoMain.getContext();
        String currentPackage = context.getPackageName();

		int ret = -1;
		
		lastError = 0;
        mLog.d("IDGo800_MdAPI", "MD_Init(" + readerType + ", " + dataType + ", " + callingPackage + ", " + HexUtil.toHex(callerSignature) + ")");

		mLog.d("IDGo800_MdAPI", "Calling app:" + currentPackage);
		
		// Reader type must be between -1 and 8 and data type between -1 and 3. Anything else fails
		// with error 2 before any state changes.
		if(!(-1 <= readerType && 8 >= readerType)
				|| !(-1 <= dataType && 3 >= dataType)) {
			lastError = 2;
			mLog.d("IDGo800_MdAPI", "Invalid argument: reader type = " + readerType + "; card type = " + dataType);
			return ret;
		}		

		// The caller is validated before the slot table is touched. A nonzero result is returned
		// as the error and no slot is used.
		lastError = AppIntegrityChecker.validateCaller(callingPackage, callerSignature, context);
		if (lastError != 0) {
			return ret;
		}
		
        // Builds the 39-character blacklist for checkFileName: the 32 control characters 0 to 31
        // followed by the seven punctuation marks. It is rebuilt on every call.
        invalidChars = new char[7 + 32];
        for(int i=0; i<32; i++) invalidChars[i] = (char)i;
        invalidChars[32] = ':';
        invalidChars[33] = '*';
        invalidChars[34] = '?';
        invalidChars[35] = '"';
        invalidChars[36] = '<';
        invalidChars[37] = '>';
        invalidChars[38] = '|';
        
		// Marks all 16 slots free (-2) and clears transactionId, but only the first time.
		if( !initialized ) {
			for(int i=0; i<maxSessions; i++) {
				sessionTypes[i] = -2;
			}
			initialized = true;
			transactionId = 0;
		}
		
		// Reuse matches the exact requested type. Two inits with data type 1 return the same id. A
		// slot opened with -1 is not reused for data type 1, and a data-type-1 slot is not reused
		// for -1.
		for(int i=0; i<maxSessions; i++) {
			if( sessionTypes[i] == dataType ) {
				mLog.d("IDGo800_MdAPI", "Reuse existing session id=" + (i + 1));
				return i+1;
			}
		}
		for(int i=0; i<maxSessions; i++) {
			if( sessionTypes[i] == dataType ) {

				mLog.d("IDGo800_MdAPI", "Reuse existing session id=" + (i + 1));
				return i+1;		// reuse the session which has the same card type
			} else {
				// A free slot is claimed before the reader is known: its type, package and BLE
				// flag are written first. Every failure path below writes -2 back to the slot.
				if( sessionTypes[i] == -2 ) {
				    int error = AppIntegrityChecker.validateCaller(callingPackage, callerSignature, context);
				    if(error != 0) {
				        lastError = error;
				        mLog.d("IDGo800_MdAPI", "Invalid app signature. Error: " + lastError);
				        return -1;
				    }

				    sessionTypes[i] = dataType;
					sessionPackages[i] = callingPackage;
					sessionBle[i] = false;
					cardModule = null;
					ExtendedReader reader = null;	
					try {
						
						// Reader type -1 reuses the last device when GmmUtils still remembers a
						// reader identifier. Otherwise discovery runs for the given type; -1 is
						// passed on as given when no identifier is remembered.
						if(readerType == -1 && GmmUtils.getReaderIdentifier() != null) { //use last device if readerType is '-1'
							reader = GmmUtils.getDevice();
						} else {
							reader = GmmUtils.discoverReader(readerType, 0L);
						}

						// Only readers whose provider type key equals the BLE key are marked,
						// which later tells MD_Finalize to drop the shared BLE reader.
						if(reader != null && reader.getReaderProvider().getDescriptor().typeKey.equals(ReaderType.BLE.key)) {
							sessionBle[i] = true;
						}


						// Discovery or module-creation exceptions are logged and swallowed here,
						// leaving cardModule null so the soft PKI fallback can take over.
						cardModule = GmmUtils.createCardModule(reader, dataType);

					} catch (Exception e) {
						mLog.e("IDGo800_MdAPI", "Get PKI Service: " + e.toString());
					}
					
					if (cardModule == null) {
					    // Soft PKI is used only when no module was created, the reader type is -1
					    // or 0, the soft PKI preference is on and the data type is -1 or 0. Any
					    // other combination leaves the module null.
					    if( (readerType == -1 || readerType == 0) && AppPreferences.isSoftPkiEnabled( IDGoMain.getContext() ) && (dataType == -1 || dataType == 0)) {
					        mLog.d("IDGo800_MdAPI", "Device: Soft PKI");
					        cardModule = new CardModuleSoftPKI();
					        ((CardModuleSoftPKI) cardModule).init(IDGoMain.getContext());
					    }
					} else {
					    try {
					        mLog.d("IDGo800_MdAPI", "Device: " + (reader == null ? "Software" : reader.getReaderProvider().getDescriptor().typeKey));
                            mLog.d("IDGo800_MdAPI", "Card Module: " + cardModule.toString());
                            mLog.d("IDGo800_MdAPI", "Card Version: " + cardModule.getVersion());
					    } catch (Exception e) {
					        mLog.e("IDGo800_MdAPI", e.toString());
					    }
					}

					// The module becomes the global GmmUtils module and is stored in the slot
					// together with the reader, even when it is null.
					GmmUtils.setCardModule(cardModule);
					sessionServices[i] = cardModule;
					sessionDevices[i] = reader;
					
					// Without a module the slot is freed again and the call fails with error 1.
					if (sessionServices[i] == null) {
						sessionTypes[i] = -2;
						sessionPackages[i] = null;
						lastError = 1;
						mLog.d("IDGo800_MdAPI", "No service. Error: " + lastError);
						return -1;
					}
			    	
			        // restoreSession applies the licence and connection rules to the new slot, and
			        // a false result frees the slot. An exception thrown by it is ignored, and the
			        // id is still returned.
			        ret = i+1;
			        try {
					    if(!restoreSession(ret)) {
			        		sessionTypes[i] = -2;
				        	sessionPackages[i] = null;
				        	mLog.d("IDGo800_MdAPI", "Restore session failed. Error: " + lastError);
				        	return -1;
			        	}
					} catch (Exception e) {
						// do nothing here
                    }
				
					mLog.d("IDGo800_MdAPI", "Return session id=" + ret);
					return ret;
				}
			}
		}
		
		// Reached only when all 16 slots hold sessions of other types and none is free, so the
		// call returns -1 with error 302.
		lastError = 302;
		mLog.d("IDGo800_MdAPI", "No session available. Error: " + lastError);
		
		return ret;
	}
	
	/**
	 * Opens a session on the reader whose identifier bytes are given, or on the last used reader
	 * when uuids is null. It uses this application's own package and signature.
	 */
	public int MD_Init(byte [] uuids, int cardType) {
		String callingPackage = IDGoMain.getContext().getPackageName();
		byte [] callerSignature = IDGoMain.getAppSignature();
		
		lastError = 0;
		mLog.d("IDGo800_MdAPI", "MD_Init(" + HexUtil.readString(uuids) + ", " + cardType + ")");

		mLog.d("IDGo800_MdAPI", "Calling app:" + IDGoMain.getContext().getPackageName());
		// Either value missing fails with error 2 before any slot state is read.
		if(callingPackage == null || callerSignature == null) {
			lastError = 2;
			mLog.d("IDGo800_MdAPI", lastError + "-> -1");
			return -1;
		} else {
			// A null uuids needs a remembered reader identifier. Explicit uuids never fall back to
			// the last reader.
			if(uuids == null && GmmUtils.getReaderIdentifier() == null) { //don't use last when UUIDS are provided.
				lastError = 2;
				mLog.d("IDGo800_MdAPI", lastError + "-> -1");
				return -1;
			}
	
			// The package must equal this application's package, otherwise error 400.
			if(!callingPackage.equals(IDGoMain.getContext().getPackageName())) {
				lastError = 400;
				mLog.d("IDGo800_MdAPI", lastError + "-> -1");
				return -1;
			}
		}
		
        // Same blacklist as initSession, rebuilt on every call.
        invalidChars = new char[7 + 32];
        for(int i=0; i<32; i++) invalidChars[i] = (char)i;
        invalidChars[32] = ':';
        invalidChars[33] = '*';
        invalidChars[34] = '?';
        invalidChars[35] = '"';
        invalidChars[36] = '<';
        invalidChars[37] = '>';
        invalidChars[38] = '|';
        
		// One-time slot initialisation, as in initSession.
		if( !initialized ) {
			for(int i=0; i<maxSessions; i++) {
				sessionTypes[i] = -2;
			}
			initialized = true;
			transactionId = 0;
		}
		
		// Reader info from this manager decides both the BLE flag and whether the soft PKI
		// fallback may be used.
		int ret = -1;
		ReaderManager manager = ReaderManager.getInstance();
		// Reuse works as in initSession: an exact card-type match returns the existing id without
		// reconnecting.
		for(int i=0; i<maxSessions; i++) {
			if( sessionTypes[i] == cardType ) {
				mLog.d("IDGo800_MdAPI", "Reuse existing session -> " + (i + 1));
				return i+1;
			}
		}
		for(int i=0; i<maxSessions; i++) {
			if( sessionTypes[i] == cardType ) {
				mLog.d("IDGo800_MdAPI", "Reuse existing session -> " + (i + 1));
				return i+1;		// reuse the session which has the same card type
			} else {
				if( sessionTypes[i] == -2 ) {
					try {
						new AppIntegrityChecker();
						// The package name bytes and the signature go to
						// AppIntegrityChecker.verifyKey. A false result or any exception fails
						// with error 300 before the slot is claimed.
						if(!AppIntegrityChecker.verifyKey(callingPackage.getBytes(), callerSignature)) {
							lastError = 300;
							mLog.d("IDGo800_MdAPI", lastError + "-> -1");
							return -1;
						}
					} catch (Exception e) {
						lastError = 300;
						mLog.d("IDGo800_MdAPI", lastError + "-> -1");
						return -1;
					}
					sessionTypes[i] = cardType;
					sessionPackages[i] = callingPackage;
					sessionBle[i] = false;
					cardModule = null;
					
					ExtendedReader reader = null;
					try {
						// A null uuids uses the current device and the remembered identifier.
						// Otherwise discovery uses the given identifier. Either way, a
						// non-NetSoftDevice reader whose reader info type is 8 is flagged BLE.
						if(uuids == null) {
							reader = GmmUtils.getDevice();
							if(reader != null && !(reader instanceof NetSoftDevice) && manager.getReaderInfo(GmmUtils.getReaderIdentifier()).getType() == 8) {
								sessionBle[i] = true;
							}
						} else {
							reader = GmmUtils.discoverReaderByIdentifier(uuids);
							if(reader != null && !(reader instanceof NetSoftDevice) && manager.getReaderInfo(uuids).getType() == 8) {
								sessionBle[i] = true;
							}
						}
						// A NetSoftDevice reader always gets a type 0 module, whatever card type
						// was requested.
						cardModule = GmmUtils.createCardModule(reader, (reader instanceof NetSoftDevice) ? 0 : cardType);
					} catch (Exception e) {
						mLog.e("IDGo800_MdAPI", "Get PKI Service: " + e.toString());
					}
					
					if (cardModule == null) {
						// Unlike initSession, the fallback here depends on the reader info type
						// being 0 rather than on the soft PKI preference. The card type must still
						// be -1 or 0.
						if( manager.getReaderInfo(uuids == null ? GmmUtils.getReaderIdentifier() : uuids).getType() == 0 && (cardType == -1 || cardType == 0)) {
							mLog.d("IDGo800_MdAPI", "Device: Soft PKI");
							cardModule = new CardModuleSoftPKI();
							((CardModuleSoftPKI) cardModule).init(IDGoMain.getContext());
						}
					} else {
						try {
							mLog.d("IDGo800_MdAPI", "Device: " + (reader == null ? "Software" : reader.getReaderProvider().getDescriptor().typeKey));
							mLog.d("IDGo800_MdAPI", "Card Module: " + cardModule.toString());
							mLog.d("IDGo800_MdAPI", "Card Version: " + cardModule.getVersion());
						} catch (Exception e) {
							mLog.e("IDGo800_MdAPI", e.toString());
						}
					}
					
					// Publishes the module and stores it with the reader in the slot, exactly as
					// initSession does.
					GmmUtils.setCardModule(cardModule);
					sessionServices[i] = cardModule;
					sessionDevices[i] = reader;
					
					// A null module frees the slot and fails with error 1.
					if (sessionServices[i] == null) {
						sessionTypes[i] = -2;
						sessionPackages[i] = null;
						lastError = 1;
						mLog.d("IDGo800_MdAPI", lastError + "-> -1");
						return -1;
					}
			    	
		        	ret = i+1;
		        	try {
			        	// The licence and connection check works as in initSession. A false result
			        	// frees the slot, while an exception from the check is ignored and the id
			        	// is returned.
			        	if(!restoreSession(ret)) {
			        		sessionTypes[i] = -2;
			        		sessionPackages[i] = null;
			        		mLog.d("IDGo800_MdAPI", lastError + "-> -1");
			        		return -1;
			        	}
					} catch (Exception e) {
						// do nothing here
					}
					
					mLog.d("IDGo800_MdAPI", "-> " + ret);
					return ret;
				}
			}
		}
		// Every slot holds another type and none is free, so the call returns error 302.
		lastError = 302;
		mLog.d("IDGo800_MdAPI", lastError + "-> -1");
		return ret;
	}
	
	/**
	 * An out-of-range id sets error 301. The module is released only if restoreSession succeeds,
	 * and any exception during release is swallowed. The slot is freed regardless, so a session
	 * refused by licensing is still closed.
	 */
	public void MD_Finalize(int session) {
		lastError = 0;

		mLog.d("IDGo800_MdAPI", "MD_Finalize(" + session + ")");
		
		if(session <= 0 || session > maxSessions) {
			lastError = 301;
			return;
		}
		
		try {
			if(restoreSession(session)) {
				// Only BLE sessions clear the shared GmmUtils BLE reader.
				if(sessionBle[session - 1]) {
					GmmUtils.bleReader = null;
				}
				cardModule.release();
			}
		} catch (Exception e) {
			// do nothing here
		}

		// A freed slot has type -2, which later inits treat as free and MD_GetCardType reports as
		// -2.
		sessionTypes[session - 1] = -2;
		sessionPackages[session - 1] = null;
		sessionBle[session - 1] = false;
		
		// Finalizing the session that owns the transaction releases the card for other sessions.
		if(transactionId == session) {
			transactionId = 0;
		}
	}

	/**
	 * Returns -2 for an out-of-range id and also for a free slot, since free slots hold -2.
	 * Otherwise it returns the stored type, and -1 is resolved from the module class as in
	 * restoreSession. No licence or connection check is made.
	 */
	public int MD_GetCardType(int session) {
		int ret = -2;
		
		mLog.d("IDGo800_MdAPI", "MD_GetCardType(" + session + ")");
		lastError = 0;

		if(session <= 0 || session > maxSessions) {
			lastError = 301;
			mLog.d("IDGo800_MdAPI", "-> " + ret);
			return ret;
		}
		
		ret = sessionTypes[session - 1];

		if ( ret == -1 ) { // any card type: derive it from the session's card module
			if ( sessionServices[session - 1] instanceof CardModuleSoftPKI ) {
				ret = 0;
			} 
			else if ( sessionServices[session - 1] instanceof MdCardModule ) {
				ret = 1;
			}
			else if ( sessionServices[session - 1] instanceof NetCardModule ) {
				ret = 2;
			} 	
			else if( sessionServices[session - 1] instanceof PivCardModule ) {
				ret = 3;
			}
		}

		mLog.d("IDGo800_MdAPI", "-> " + ret);
		
		return ret;
	}
	
	/**
	 * Only reports the stored code. Every other MD_ call resets it at the start, so it must be
	 * read right after the call of interest.
	 */
	public int MD_GetLastError() {
		mLog.d("IDGo800_MdAPI", "MD_GetLastError() returns: " + lastError);
		return lastError;
	}

	/**
	 * Clears lastError and returns true without touching the card or transactionId.
	 */
	public boolean MD_BeginTransaction(int session) {
		lastError = 0;

		mLog.d("IDGo800_MdAPI", "PKI_BeginTransaction(" + session + ")");
		
		// do nothing here
		
		mLog.d("IDGo800_MdAPI", "-> " + true);
		return true;
	}
	
	/**
	 * Clears lastError and returns true without touching the card or transactionId.
	 */
	public boolean MD_EndTransaction(int session) {
		lastError = 0;

		mLog.d("IDGo800_MdAPI", "MD_EndTransaction(" + session + ")");
		
		// do nothing here
		
		mLog.d("IDGo800_MdAPI", "-> " + true);
		return true;
	}
	
	/**
	 * Clears the shared CacheManager storage, then re-initialises the session's module with the
	 * application context so it reloads from the card.
	 */
	public void MD_FlushCardCache(int session) {
		mLog.d("IDGo800_MdAPI", "MD_FlushCardCache(" + session + ")");
		lastError = 0;

		try {
			if(!restoreSession(session)) {
				return;
			}
			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}
			CacheManager.resetStorage();
			cardModule.init(IDGoMain.getContext());
		} catch (Exception e) {
			transactionId = 0;
			// The error mapping is decided by the exception's string. toString begins with the
			// class name, so only exceptions named java.io.IOException map to 1. Subclasses such
			// as java.io.EOFException carry their own class names and go through
			// CardException2.errorNumberOf instead.
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
				return;
			}
						
			lastError = CardException2.errorNumberOf(e);
		}
		return;
	}
	
	/**
	 * A false result means either "not personalized" or a failure, so callers must check lastError
	 * to tell them apart.
	 */
	public boolean MD_IsAdminPersonalized(int session) {
		mLog.d("IDGo800_MdAPI", "MD_IsAdminPersonalized(" + session + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
			    mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
	            mLog.d("IDGo800_MdAPI", "-> " + false);
	            return false;
			}
			
			boolean result = cardModule.getAdminPersonalized();
			mLog.d("IDGo800_MdAPI", "-> " + result);

			return result;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> " + false);
			return false;
		}
	}
	
	/**
	 * Works like MD_IsAdminPersonalized but calls getUserPersonalized. A false result is ambiguous
	 * without lastError.
	 */
	public boolean MD_IsUserPersonalized(int session) {
		mLog.d("IDGo800_MdAPI", "MD_IsUserPersonalized(" + session + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)) {
			    mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}
			
			boolean result = cardModule.getUserPersonalized();
			mLog.d("IDGo800_MdAPI", "-> " + result);
			
			return result;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> "+ false);
			return false;
		}
	}
	
	/**
	 * The challenge value itself is logged only through the s channel. The d channel shows just
	 * "...".
	 */
	public byte [] MD_GetChallenge(int session) {
		mLog.d("IDGo800_MdAPI", "MD_GetChallenge(" + session + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
			
			byte [] challenge = cardModule.getChallenge();
			mLog.d("IDGo800_MdAPI", "-> ...");
			mLog.s("IDGo800_MdAPI", "result = " + HexUtil.toHex(challenge));
			
			return challenge;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> "+ null);
			return null;
		}
	}
	
	/**
	 * A null response opens the UI authentication flow for role 2 instead of sending a response.
	 * lastError then takes the static UIActivity.resultCode, so a cancelled prompt is reported
	 * there rather than thrown.
	 */
	public void MD_ExternalAuthenticate(int session, byte [] response) {
		mLog.d("IDGo800_MdAPI", "MD_ExternalAuthenticate(" + session + ", response)");
		mLog.s("IDGo800_MdAPI", "response = " + HexUtil.toHex(response));
		lastError = 0;

		try {
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			if(response == null) {
				UiServiceLauncher.authenticate(cardModule, (byte) 2, IDGoMain.getContext().getPackageName());
				lastError = UIActivity.resultCode;
			} else {
				cardModule.externalAuthenticate(response);
			}
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/**
	 * A null PIN opens the UI prompt for the given role. A supplied PIN goes directly to the card,
	 * by one of two paths chosen by the role value.
	 */
	public void MD_AuthenticatePin(int session, byte role, byte [] pin) {
		mLog.d("IDGo800_MdAPI", "MD_AuthenticatePin(" + session + ", " + HexUtil.toHex(role) + ", pin)");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			if(pin == null) {
				UiServiceLauncher.authenticate(cardModule, role, IDGoMain.getContext().getPackageName());
				lastError = UIActivity.resultCode;
			} else {
				// The comparison uses signed bytes. Roles 0 to 2 and every value from 0x80 to 0xFF
				// (negative as a byte) go to verifyPin. Roles 3 to 0x7F go to authenticateEx with
				// algorithm 0.
				if(role <= 0x02) {
					cardModule.verifyPin(role, pin);
				} else {
					cardModule.authenticateEx((byte)0x0, role, pin);
				}
			}
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/**
	 * Logs the role out on the card after a range check. No UI prompt is involved.
	 */
	public void MD_Deauthenticate(int session, byte role) {
		mLog.d("IDGo800_MdAPI", "MD_Deauthenticate(" + session + ", " + HexUtil.toHex(role) + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			// Rejects 0 and any value with the top bit set, except 0xFF. Example: 0x40 and 0xFF
			// pass, while 0x00 and 0x81 fail with error 2.
			if( role == 0 || ((role & 0x80) == 0x80 && role != (byte)0xFF) ) {
				lastError = 2;
				return;
			}

			cardModule.logOut(role);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/**
	 * Only roles 0 and 1 are accepted. Without both PINs a UI dialog performs the change. With
	 * both, the card is called directly, and the pin byte chooses between the two card calls.
	 */
	public void MD_ChangeReferenceData(int session, byte role, byte pin, byte [] oldPin, byte [] newPin, int newTriesLeft) {
		mLog.d("IDGo800_MdAPI", "MD_ChangeReferenceData(" + session + ", " +
				HexUtil.toHex(role) + ", " + HexUtil.toHex(pin) + ", authPin, newPin, " + newTriesLeft + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			if( role != 0 && role != 1 ) {
				lastError = 2;
				return;
			}

			if(oldPin == null || newPin == null) {
				// Role 0 maps to authenticator 2 with the given pin byte. Role 1 maps to
				// authenticator 1 with pin byte 2.
				UiServiceLauncher.changeAuthenticator(cardModule, role == 0 ? (byte)2 : (byte)1, role == 0 ? pin : (byte)0x2, pin, newTriesLeft, IDGoMain.getContext().getPackageName());
				lastError = UIActivity.resultCode;
			} else {
				// Signed comparison again: pin values up to 2, including all values from 0x80
				// upwards, use changeReferenceData. Values 3 to 0x7F use changeAuthenticatorEx
				// with the same role mapping as the UI path.
				if(pin <= 0x02) {
					cardModule.changeReferenceData(role, pin, oldPin, newPin, newTriesLeft);
				} else {
					cardModule.changeAuthenticatorEx(role == 0 ? (byte)0x2 : (byte)0x1, role == 0 ? pin : (byte)0x2, oldPin, pin, newPin, newTriesLeft);
				}
			}
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/**
	 * -1 signals failure and is not a tries count, so lastError tells why.
	 */
	public int MD_GetTriesRemaining(int session, byte role) {
		mLog.d("IDGo800_MdAPI", "MD_GetTriesRemaining(" + session + ", " + HexUtil.toHex(role) + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + -1);
				return -1;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + -1);
				return -1;
			}
			int triesRemaining = cardModule.getTriesRemaining(role);
			mLog.d("IDGo800_MdAPI", "-> " + triesRemaining);
			return triesRemaining;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> " + -1);
			return -1;
		}
	}

	/**
	 * Returns false both for "not authenticated" and for errors. Only lastError distinguishes
	 * them.
	 */
	public boolean MD_IsAuthenticated(int session, byte role) {
		mLog.d("IDGo800_MdAPI", "MD_IsAuthenticated(" + session + ", " + HexUtil.toHex(role) + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}

			// The role must be exactly one bit from 1 to 64. Combined masks such as 3, and 0x80,
			// fail with error 2.
			if(role != 1 && role != 2 &&
				role != 4 && role != 8 &&
				role != 16 && role != 32 &&
				role != 64)
			{
				lastError = 2;
				return false;
			}
			boolean ret = cardModule.isAuthenticated(role);
			mLog.d("IDGo800_MdAPI", "-> " + ret);
			return ret;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> "+ false);
			return false;
		}
	}
	
  	/**
  	 * Creates a key container after prompting for role 1. It writes the matching cmap entry and
  	 * updates the card offsets. Returns the index used, or 0xFF triggers a search for the first
  	 * free slot.
  	 */
  	public byte MD_CreateContainer(int session, byte label, boolean reserved, byte nostore, int bitsize, byte [] kxdata) {
  		mLog.d("IDGo800_MdAPI", "MD_CreateContainer(" + session + ", " + 
				HexUtil.toHex(label) + ", " + reserved + ", " + 
				HexUtil.toHex(nostore) + ", " + bitsize + ", keyValue)");
  		mLog.s("IDGo800_MdAPI", "keyValue = " + HexUtil.toHex(kxdata));
  		lastError = 0;

		Context context = IDGoMain.getContext();
		// Without a context it returns 1 and leaves lastError at 0.
		if(context == null) {
			return (byte)1;
		}
		int ctrIdx = label;
		try {
			// Failures here return 0, which is also a valid container index, so callers must check
			// lastError.
			if (!restoreSession(session)){
				return 0;
			}
			
			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return 0;
			}

			// Every creation first requires role 1 to be authenticated through the UI. A nonzero
			// UI result aborts before the card is written.
			UiServiceLauncher.authenticate(cardModule, (byte) 1, context.getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) {
				return 0;
			}

			// Label 0xFF triggers an auto search. numbers[1] gives the number of container slots,
			// and each slot is read in turn.
			if(label == (byte)0xFF) {
				// look for the first free container index
				int [] numbers = cardModule.queryFreeSpace();
				for( ctrIdx = 0; ctrIdx< numbers[1] ; ctrIdx = (byte) (ctrIdx + 1)) {
					try {
						cardModule.getCAPIContainer((byte) ctrIdx);
					} catch(CardException2 ce) {
						// Error code 0x04 from reading a container marks that index as free and
						// stops the search. Any other card error aborts the whole call. If no free
						// slot is found, ctrIdx ends at numbers[1].
						if(ce.errorCode.code == 0x04) {
							break;
						} else {
							throw ce;
						}
					}
				}
			}
			
			// Order matters: the container is created first, then its cmap entry is written, then
			// the offsets are updated with (1, 1). Skipping a later step leaves the cmap out of
			// step with the card.
			cardModule.createCAPIContainer((byte) ctrIdx, reserved, nostore, bitsize, kxdata);
			CardFileHelper.writeCmapEntry(cardModule, null, (byte) ctrIdx, bitsize, nostore, false);
			CardFileHelper.updateCardOffsets(cardModule, 1, 1);

			return (byte) ctrIdx;
		} catch(Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			// On failure the call returns the index it was working on rather than 0. lastError is
			// the only reliable signal of failure.
			return (byte) ctrIdx;
		}
	}

	/**
	 * Prompts for role 1, deletes the container, removes its key-certificate files and clears its
	 * cmap entry.
	 */
	public void MD_DeleteContainer(int session, byte label) {
		mLog.d("IDGo800_MdAPI", "MD_DeleteContainer(" + session + ", " + HexUtil.toHex(label) + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) {
				return;
			}

			cardModule.deleteCAPIContainer(label);
			// File names use two lowercase hex digits of the label, so label 5 gives "mscp\\kxc05"
			// and label 0x1A gives "mscp\\ksc1a". Missing files are ignored because each delete
			// swallows its own exception.
			try { cardModule.deleteFile("mscp\\kxc" + String.format("%02x", label)); } catch(Exception e){}
			try { cardModule.deleteFile("mscp\\ksc" + String.format("%02x", label)); } catch(Exception e){}
			// The cmap entry is written with the delete flag set, and the offsets are then updated
			// with (2, 1), mirroring the (1, 1) used on creation.
			CardFileHelper.writeCmapEntry(cardModule, null, label, 0, (byte) 0, true);
			CardFileHelper.updateCardOffsets(cardModule, 2, 1);
			return;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/**
	 * Reads the raw container record without any PIN prompt. The key-listing methods parse the
	 * same data as TLVs.
	 */
	public byte [] MD_GetContainer(int session, byte label) {
		mLog.d("IDGo800_MdAPI", "MD_GetContainer(" + session + ", " + HexUtil.toHex(label) + ")");
		
		lastError = 0;
		
		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
			
			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			byte [] cap = cardModule.getCAPIContainer(label);
			mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(cap));
			return cap;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Checks the key spec and the padding/algorithm pair, authenticates the role named by the
	 * container's ACL, then decrypts with the container's private key.
	 */
	public byte [] MD_RsaDecrypt(int session, byte label, byte keyNr, byte paddingAlgo, byte algID, byte [] inputData) {
		mLog.d("IDGo800_MdAPI", "MD_RsaDecrypt(" + session + ", " +
				HexUtil.toHex(label) + ", " + HexUtil.toHex(keyNr) + ", " +
				HexUtil.toHex(paddingAlgo) + ", " + HexUtil.toHex(algID) + ", encryptedData)");
		mLog.s("IDGo800_MdAPI", "encryptedData = " + HexUtil.toHex(inputData));

		lastError = 0;

		
		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "Failed to restore session.");
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "Failed with invalid transaction.");
				return null;
			}

			// Only key spec 1 is accepted. Any other value fails with error 2 before the card is
			// contacted.
			if( keyNr != 0x1 ) { // 1 = AT_KEYEXCHANGE
				lastError = 2;
				mLog.d("IDGo800_MdAPI", "Failed with invalid keySpec=" + keyNr);
				return null;
			}
			// Padding 8 requires an algorithm id from 4 to 7. Any other padding requires algorithm
			// id 0. Example: padding 8 with id 5 passes, while padding 2 with id 5 fails with
			// error 2.
			if( paddingAlgo == 8 ) {
				if( algID != 4 && algID != 5 &&
					algID != 6 && algID != 7 ) {
					lastError = 2;
					mLog.d("IDGo800_MdAPI", "Failed with invalid algo=" + algID + " padding=" + paddingAlgo);
					return null;
				}				
			} else if(algID != 0) {
					lastError = 2;
					mLog.d("IDGo800_MdAPI", "Failed with invalid algo=" + algID + " padding=" + paddingAlgo);
					return null;
			}

			// Property 1 of the container is read with pin 0, and its first byte is taken as the
			// role to authenticate before the key is used.
			byte[] acl = cardModule.getContainerProperty(label, (byte)1, (byte)0);
			UiServiceLauncher.authenticate(cardModule, acl[0], IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) {
				mLog.d("IDGo800_MdAPI", "Failed to authenticate.");
				return null;
			}

			byte [] result = cardModule.privateKeyDecrypt(label, keyNr, paddingAlgo, algID, inputData);

			return result;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return null;
		}
	}

	/**
	 * Signs the supplied data with the container's key. There is no argument check beyond the
	 * session: the role comes from the container ACL, exactly as in MD_RsaDecrypt.
	 */
	public byte [] MD_SignData(int session, byte label, byte keyNr, byte dwKeySpec, byte hashAlgo, byte [] hashData) {

	    mLog.d("IDGo800_MdAPI","MD_RsaSignData("+session+", "+HexUtil.toHex(label)+", "+HexUtil.toHex(keyNr)+", "+HexUtil.toHex(dwKeySpec)+", "+hashAlgo+", dataToSign)");
	    mLog.s("IDGo800_MdAPI", "datatoSign = " + HexUtil.toHex(hashData));
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
			
			// The first byte of container property 1 selects the role for the UI authentication. A
			// nonzero result returns null before signing.
			byte[] acl = cardModule.getContainerProperty(label, (byte)1, (byte)0);
			UiServiceLauncher.authenticate(cardModule, acl[0], IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) {
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			byte[] signData = cardModule.privateKeySign(label, keyNr, dwKeySpec, hashAlgo, hashData);

			mLog.d("IDGo800_MdAPI", "-> ...");
			mLog.s("IDGo800_MdAPI", "result = " + HexUtil.toHex(signData));
			return signData;
		} catch(Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}
	
	/**
	 * Computes a key agreement with the container's private key and the peer point coordinates.
	 * Authentication uses the container ACL as in MD_SignData.
	 */
	public byte [] MD_ConstructDHAgreement(int session, byte label, byte [] qx, byte [] qy) {
		mLog.d("IDGo800_MdAPI", "MD_ConstructDHAgreement(" + session + ", " + HexUtil.toHex(label) + ", dataQx, dataQy)");
		mLog.s("IDGo800_MdAPI", "dataQx = " + HexUtil.toHex(qx));
		mLog.s("IDGo800_MdAPI", "dataQy = " + HexUtil.toHex(qy));
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
			
			byte[] acl = cardModule.getContainerProperty(label, (byte)1, (byte)0);
			UiServiceLauncher.authenticate(cardModule, acl[0], IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) {
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			byte[] signData = cardModule.constructDHAgreement(label, qx, qy);

			mLog.d("IDGo800_MdAPI", "-> ...");
			mLog.s("IDGo800_MdAPI", "result = " + HexUtil.toHex(signData));
			return signData;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}
	
	/**
	 * Returns the card's capability bytes unchanged. No authentication is needed.
	 */
	public byte [] MD_QueryCapabilities(int session) {
		mLog.d("IDGo800_MdAPI", "MD_QueryCapabilities("+session+")");
		lastError = 0;
		
		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			byte [] capabilities = cardModule.queryCapabilities();
			mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(capabilities));
			return capabilities;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Returns the module's free-space array. The container creation and key-listing methods read
	 * element 1 of this array as the number of container slots.
	 */
	public int [] MD_QueryFreeSpace(int session){
		mLog.d("IDGo800_MdAPI", "MD_QueryFreeSpace("+session+")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			int [] freeSpace = cardModule.queryFreeSpace();

			mLog.d("IDGo800_MdAPI", "-> " + CardUtils.intArrayToString(freeSpace));

			return freeSpace;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Returns the card's supported key sizes unchanged.
	 */
	public int [] MD_QueryKeySizes(int session){
		mLog.d("IDGo800_MdAPI", "MD_QueryKeySizes("+session+")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			int [] keySizes = cardModule.queryKeySizes();

			mLog.d("IDGo800_MdAPI", "-> " + CardUtils.intArrayToString(keySizes));

			return keySizes;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Returns the key sizes for one crypto id. The id is passed through without any range check.
	 */
	public int [] MD_QueryKeySizesEx(int session, byte cryptoId){
		mLog.d("IDGo800_MdAPI", "MD_QueryKeySizesEx("+session+","+HexUtil.toHex(cryptoId)+")");
		lastError = 0;

		try {			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			int [] keySizes = cardModule.queryKeySizesEx(cryptoId);
			
			mLog.d("IDGo800_MdAPI", "-> " + CardUtils.intArrayToString(keySizes));

			return keySizes;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Returns the card serial number as bytes, or null with lastError set.
	 */
	public byte [] MD_GetSerialNumber(int session){
		mLog.d("IDGo800_MdAPI", "MD_GetSerialNumber("+session+")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			byte [] serial = cardModule.getSerialNumber();

			mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(serial));

			return serial;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}


	/**
	 * Returns the module's version string. initSession logs this same value when it opens a
	 * session.
	 */
	public String MD_GetVersion(int session){
		mLog.d("IDGo800_MdAPI", "MD_GetVersion("+session+")");
		lastError = 0;
		
		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			String version = cardModule.getVersion();
			
			mLog.d("IDGo800_MdAPI", "-> " + version );

			return version;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Asks the module whether the card uses ECC. False is also returned on failure.
	 */
	public boolean MD_IsECC(int session){
		mLog.d("IDGo800_MdAPI", "MD_IsECC("+session+")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + false);
				return false;
			}

			boolean result = cardModule.isECC();

			mLog.d("IDGo800_MdAPI", "-> " + result);

			return result;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> false");
			return false;
		}
	}

	// File System - Directories
	public void MD_CreateDirectory(int session, String path, byte [] acl){
		// Validates the normalized name and the 3-byte ACL before the UI prompt, so a bad path or
		// ACL fails with error 2 or 3 without asking for a PIN. It then authenticates role 1 and
		// creates the directory.
		mLog.d("IDGo800_MdAPI", "MD_CreateDirectory(" + session + ", " + path + ", " + HexUtil.toHex(acl) +  ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}
			
			// better check before send to card 
			lastError = checkFileName(normalizePath(path));
			if(lastError != 0) return;

			lastError = checkKeyAttributes(acl);
			if(lastError != 0) return;

			//login or check if logged in
			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;
	
			if(lastError != 0) return;

			// The path is normalized again here, so the card receives the same lowercase,
			// backslash form that was checked.
			cardModule.createDirectory(normalizePath(path), acl);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
	}

	/**
	 * No name validation happens here. The normalized path goes to the card after a role 1 prompt.
	 */
	public void MD_DeleteDirectory(int session, String path){
		mLog.d("IDGo800_MdAPI", "MD_DeleteDirectory(" + session + ", " + path + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}
			
			//login or check if logged in

			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.deleteDirectory(normalizePath(path));
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
	}

	/**
	 * Validates the name and ACL, prompts for role 1, then creates an empty file of the given
	 * size.
	 */
	public void MD_CreateFile(int session, String path, byte [] acl, int size) {
		mLog.d("IDGo800_MdAPI", "MD_CreateFile(" + session + ", " + path + ", " + HexUtil.toHex(acl) + ", " + size + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}
			
			// better check before send to card 
			lastError = checkFileName(normalizePath(path));
			if(lastError != 0) return;

			lastError = checkKeyAttributes(acl);
			if(lastError != 0) return;

			//login or check if logged in
			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.createFile(normalizePath(path), acl, size);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
	}
	
	/**
	 * Works like MD_CreateFile, but the file is created holding startingContent, which is logged
	 * only through the s channel.
	 */
	public void MD_CreateFileEx(int session, String path, byte [] acl, byte [] startingContent) {
		mLog.d("IDGo800_MdAPI", "MD_CreateFileEx(" + session + ", " + path + ", " + HexUtil.toHex(acl) + ", data)");
		mLog.s("IDGo800_MdAPI", "data = " + HexUtil.toHex(startingContent));
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}
			
			// better check before send to card 
			lastError = checkFileName(normalizePath(path));
			if(lastError != 0) return;

			lastError = checkKeyAttributes(acl);
			if(lastError != 0) return;

			//login or check if logged in
			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.createFileEx(normalizePath(path), acl, startingContent);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
	}

	/**
	 * Deletes after a role 1 prompt. The path is normalized but not checked against the name
	 * rules.
	 */
	public void MD_DeleteFile(int session, String path){
		mLog.d("IDGo800_MdAPI", "MD_DeleteFile(" + session + ", " + path + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}
			
			//login or check if logged in

			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.deleteFile(normalizePath(path));
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
	}

	/**
	 * Writing requires role 1 through the UI first. The path is normalized but not checked against
	 * the name rules.
	 */
	public void MD_WriteFile(int session, String path, byte [] data) {
		mLog.d("IDGo800_MdAPI", "MD_WriteFile(" + session + ", " + path + ", data)");
		mLog.s("IDGo800_MdAPI", "data = " + HexUtil.toHex(data));
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			//login or check if logged in

			UiServiceLauncher.authenticate(cardModule, (byte) 1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.writeFile(normalizePath(path), data);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
	}

	/**
	 * Reads without any authentication. The size goes straight to the module, and the key-listing
	 * methods call readFile with size 0.
	 */
	public byte [] MD_ReadFile(int session, String path, int size){
		mLog.d("IDGo800_MdAPI", "MD_ReadFile(" + session + ", " + path + ", " + size + ")");
		lastError = 0;

		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
			
			byte [] data = cardModule.readFile(normalizePath(path), size);
			mLog.d("IDGo800_MdAPI", "-> ...");
			mLog.s("IDGo800_MdAPI", "result = " + HexUtil.toHex(data));
			
			return data;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * A null path skips the name check and is passed to getFiles as null. A non-null path must
	 * pass checkFileName first.
	 */
	public String [] MD_GetFiles(int session, String path){
		mLog.d("IDGo800_MdAPI", "MD_GetFiles(" + session + ", " + path + ")");
		lastError = 0;

		try {

			if (!restoreSession(session)) {
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}

			if(path != null) {
				lastError = checkFileName(normalizePath(path));
				if(lastError != 0) {
					mLog.d("IDGo800_MdAPI", "-> null");
					return null;
				}
			}

			String [] files = cardModule.getFiles(normalizePath(path));

			mLog.d("IDGo800_MdAPI", "-> " + CardUtils.joinStrings(files));

			return files;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Returns the file's properties bytes from the card for the normalized path.
	 */
	public byte [] MD_GetFileProperties(int session, String path) {
		mLog.d("IDGo800_MdAPI", "MD_GetFileProperties(" + session + ", " + path + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}
			
			byte [] acl = cardModule.getFileProperties(normalizePath(path));

			mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(acl));

			return acl;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Only algorithm id 2 is accepted. Anything else fails with error 2 and never reaches the
	 * card.
	 */
	public byte [] MD_GetChallengeEx(int session, byte algoId) {
		mLog.d("IDGo800_MdAPI", "MD_GetChallengeEx(" + session + ", " + HexUtil.toHex(algoId) + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
			
			if(algoId != 2) {
				lastError = 2;
				return null;
			}
			byte [] challenge = cardModule.getChallengeEx(algoId);

			mLog.d("IDGo800_MdAPI", "-> ...");
			mLog.s("IDGo800_MdAPI", "result = " + HexUtil.toHex(challenge));
			
			return challenge;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Returns the card's response only when refData is supplied. The UI path always returns null
	 * and reports the outcome through lastError.
	 */
	public byte [] MD_AuthenticateEx(int session, byte algoId, byte refDataId, byte [] refData) {
		mLog.d("IDGo800_MdAPI", "MD_AuthenticateEx(" + session + ", " + HexUtil.toHex(algoId) + ", " + HexUtil.toHex(refDataId) + ", pin)");
		lastError = 0;
		
		try {
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}
			
			// Any algorithm other than 0 fails with error 10, a code used only here.
			if(algoId != 0) {
				lastError = 10;
				mLog.d("IDGo800_MdAPI", "-> null");
				return null;
			}

			if( refData != null ) {
				byte [] response = cardModule.authenticateEx(algoId, refDataId, refData);
				mLog.d("IDGo800_MdAPI", "-> ...");
				mLog.s("IDGo800_MdAPI", "result = " + HexUtil.toHex(response));
				
				return response;
			} else {
				// With no reference data the user is prompted for refDataId. The result lands in
				// lastError and control falls through to return null.
				UiServiceLauncher.authenticate(cardModule, refDataId, IDGoMain.getContext().getPackageName());
				lastError = UIActivity.resultCode;
			}

		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
		}
		
		mLog.d("IDGo800_MdAPI", "-> null");
		return null;
	}

	/**
	 * Uses the same id rule as MD_Deauthenticate: 0 and top-bit values other than 0xFF fail with
	 * error 2.
	 */
	public void MD_DeauthenticateEx(int session, byte refdataid) {
		mLog.d("IDGo800_MdAPI", "MD_DeauthenticateEx(" + session + ", " + HexUtil.toHex(refdataid)  + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			if( refdataid == 0 || ((refdataid & 0x80) == 0x80 && refdataid != (byte)0xFF) ) {
				lastError = 2;
				return;
			}

			cardModule.deauthenticateEx(refdataid);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/**
	 * Without both PINs the UI performs the change, receiving refdataid, pin byte 0 and newPuk.
	 * With both, all arguments go directly to changeAuthenticatorEx.
	 */
	public void MD_ChangeAuthenticatorEx(int session, byte refdataid, byte pin, byte [] oldPin, byte newPuk, byte [] newPin, int newTriesLeft) {
		mLog.d("IDGo800_MdAPI", "MD_ChangeAuthenticatorEx(" + session + ", " +
				HexUtil.toHex(refdataid) + ", " + HexUtil.toHex(pin) + ", authPin, " + 
				HexUtil.toHex(newPuk) + ", newPin, " + newTriesLeft + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			if(oldPin == null || newPin == null) {
				UiServiceLauncher.changeAuthenticator(cardModule, refdataid, (byte) 0x0, newPuk, newTriesLeft, IDGoMain.getContext().getPackageName());
				lastError = UIActivity.resultCode;
			} else {
				cardModule.changeAuthenticatorEx(refdataid, pin, oldPin, newPuk, newPin, newTriesLeft);
			}
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}
	
	/**
	 * Reads a container property without any authentication. MD_RsaDecrypt and the signing methods
	 * use property 1 with pin 0 to find the required role.
	 */
	public byte [] MD_GetContainerProperty(int session, byte label, byte property, byte pin){
		mLog.d("IDGo800_MdAPI", "MD_GetContainerProperty(" +
				session + ", " + HexUtil.toHex(label) + ", " +
				HexUtil.toHex(property) + ", "+ HexUtil.toHex(pin) + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}


			byte [] value = cardModule.getContainerProperty(label, property, pin);

			mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(value));

			return value;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * Setting a container property always prompts for role 2 first, whatever property or pin is
	 * given.
	 */
	public void MD_SetContainerProperty(int session, byte label, byte property, byte [] value, byte pin) {
		mLog.d("IDGo800_MdAPI", "MD_SetContainerProperty(" + session + ", " +
				HexUtil.toHex(label) + ", " + HexUtil.toHex(property) + ", " +
				HexUtil.toHex(value) + ", " + HexUtil.toHex(pin) + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			UiServiceLauncher.authenticate(cardModule, (byte) 2, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.setContainerProperty(label, property, value, pin);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}
	
	/**
	 * For properties 7, -121, -128, 10, -6 and -5, the pin argument must be a single bit from 1 to
	 * 64. Other properties pass any pin through. Reading never prompts the user.
	 */
	public byte [] MD_GetCardProperty(int session, byte property, byte pin){
		mLog.d("IDGo800_MdAPI", "MD_GetCardProperty(" +
				session + ", "+ HexUtil.toHex(property) +
				", "+ HexUtil.toHex(pin) + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if((property == 7 ||
				property == -121 ||
				property == -128 ||
				property == 10 ||
				property == -6 ||
				property == -5) &&
				pin != 1 && pin != 2 &&
				pin != 4 && pin != 8 &&
				pin != 16 && pin != 32 &&
				pin != 64) 
			{
				lastError = 2;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			byte [] value = cardModule.getCardProperty(property, pin);

			mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(value));

			return value;
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			mLog.d("IDGo800_MdAPI", "-> null");
			return null;
		}
	}

	/**
	 * The single-bit pin rule covers 7, -121, -128, -127, -6 and -5. This list differs from the
	 * getter's, with -127 in place of 10. A role 2 prompt runs before the property is written.
	 */
	public void MD_SetCardProperty(int session, byte property, byte [] value, byte pin) {
		mLog.d("IDGo800_MdAPI", "MD_SetCardProperty(" + session + ", " +
				HexUtil.toHex(property) + ", " + 
				HexUtil.toHex(value) + ", " + HexUtil.toHex(pin) + ")");
		lastError = 0;

		try {
			
			if (!restoreSession(session)){
				return;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				return;
			}

			if ((property == 7 ||
				property == -121 ||
				property == -128 ||
				property == -127 ||
				property == -6 ||
				property == -5) &&
				pin != 1 && pin != 2 &&
				pin != 4 && pin != 8 &&
				pin != 16 && pin != 32 &&
				pin != 64) 
			{
				lastError = 2;
				return;
			}
			
			//login or check if logged in
			UiServiceLauncher.authenticate(cardModule, (byte) 2, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;

			if(lastError != 0) return;

			cardModule.setCardProperty(property, value, pin);
		} catch (Exception e) {
			transactionId = 0;
			if(e.toString().startsWith("java.io.IOException") ) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(e);
			}
			return;
		}
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// EXTENDED API ////////////////////////////////////
	/////////////////////////////////////////////////////////////////////
	
	
    /**
     * Gets all public keys and certificates
     * @param session
     *            MD session id
     * @return flattened array of key records.
     * 
     * Structure: 
     * 3 bytes => 0x00, 0x01, number of records
     * per record:
     * tag 1, 2 bytes length, X bytes => certificate data
     * tag 2, length 1, 1 byte => container index
     * tag 3, length 1, 1 byte => key type
     * tag 4, length 2, 2 bytes => key bits
     */
    public byte [] MD_GetKeysAndCertificates(int session) {
		// space stays {0,0,0} if queryFreeSpace throws. The loops then do nothing and the result
		// is a 3-byte header with a count of 0. lastError is not reset on entry; only
		// restoreSession and the transaction check change it here.
		int[] space = { 0, 0, 0 };

		mLog.d("IDGo800_MdAPI", "MD_GetKeysAndCertificates(" + session + ")");
		
		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			space = cardModule.queryFreeSpace();

		} catch (Exception e) {
        }
		
        // Each container can add one signature and one exchange key, so the arrays hold twice the
        // slot count.
        byte[][] keysBlobs = new byte[space[1] * 2][];
        byte[] ids = new byte[space[1] * 2];
        byte[] keyTypes = new byte[space[1] * 2];
        int[] keyBits = new int[space[1] * 2];

        // Running output size. It starts at the 3 header bytes, and each record adds its full
        // encoded length as it is found.
        int len = 3; // Keys number count
		int numKeysExtracted = 0;
        
		// Every slot index is tried. Slots that fail to read or parse are skipped by the empty
		// catch below.
		for (int i = 0; i < space[1]; i = (byte) (i + 1)) {
            try {
                byte[] capiObjectData = cardModule.getCAPIContainer((byte) i);

                // walk the container TLVs to find signature and exchange keys
                int pos = 0;
                byte keySpec = 0;
                byte signType = 0;
                byte exchangeType = 0;
                int signSize = 0;
                int exchangeSize = 0;
                // Walks the container's TLVs. Tag 3 carries the key spec at offset 2 and takes
                // three bytes; specs 2 to 5 mark a signature key and 1, 6, 7 and 8 an exchange
                // key. An unknown tag ends the walk.
                while (pos < capiObjectData.length) {
                    byte tag = capiObjectData[pos];
                    if (tag == 3) {
                        keySpec = capiObjectData[pos + 2];
                        pos += 3;
                        if (keySpec == 2 || keySpec == 3 || keySpec == 4 || keySpec == 5) {
                            signType = keySpec;
                        } else if (keySpec == 1 || keySpec == 6 || keySpec == 7 || keySpec == 8) {
                            exchangeType = keySpec;
                        }
                    } else if (tag == 1) {
                        // Tag 1 is skipped using its length byte plus two header bytes.
                        pos += capiObjectData[pos + 1] + 2;
                    } else if (tag == 2) {
                        if (keySpec == 2) {
                            // For tag 2 the length byte is multiplied by 16 to get the size, and
                            // the same value is used to step over the value. Example: length 0x10
                            // gives size 256, and that key is reported as 2048 bits.
                            signSize = capiObjectData[pos + 1] << 4;
                            pos += signSize + 2;
                        } else {
                            exchangeSize = capiObjectData[pos + 1] << 4;
                            pos += exchangeSize + 2;
                        }
                    } else if (tag == 4 || tag == 5) {
                        // Tags 4 and 5 use their unsigned length byte as the key size. Example:
                        // 0x80 gives 128 bytes, reported as 1024 bits. Specs up to 5 count as
                        // signature and larger ones as exchange.
                        if (keySpec <= 5) {
                            signSize = ByteUtils.toUnsigned(capiObjectData[pos + 1]);
                            pos += signSize + 2;
                        } else {
                            exchangeSize = ByteUtils.toUnsigned(capiObjectData[pos + 1]);
                            pos += exchangeSize + 2;
                        }
                    } else {
                        break;
                    }
                }

                // A signature key records the slot index, its type and its bits (size × 8), and
                // its certificate comes from mscp\ksc plus two hex digits.
                if (signType != 0) {
					ids[numKeysExtracted] = (byte) i;
					keyTypes[numKeysExtracted] = signType;
					keyBits[numKeysExtracted] = signSize * 8;

                    try {
                        byte[] blob = ByteUtils.decode(cardModule.readFile("mscp\\ksc"
								+ String.format("%02x", (byte) i), 0));
                        keysBlobs[numKeysExtracted] = new byte[blob.length];
                        ByteUtils.copyBytes(blob, 0, keysBlobs[numKeysExtracted], 0, blob.length);
						// A record costs the blob length plus 13 bytes: 3 for the tag 1 header, 3
						// for the index, 3 for the type and 4 for the bits. Example: one 700-byte
						// blob makes len 3 + 713 = 716.
						len += (blob.length + 3 + 3 + 3 + 4);
                    } catch (Exception e) {
						keysBlobs[numKeysExtracted] = null;
						len += (3 + 3 + 3 + 4);
                    }

                    numKeysExtracted++;
                }

				// Same as the signature case, but the certificate comes from mscp\kxc with the
				// slot's two hex digits.
				if (exchangeType != 0) {
					ids[numKeysExtracted] = (byte) i;
					keyTypes[numKeysExtracted] = exchangeType;
					keyBits[numKeysExtracted] = exchangeSize * 8;

                    try {
                    	byte[] blob = ByteUtils.decode(cardModule.readFile("mscp\\kxc"
								+ String.format("%02x", (byte) i), 0));
                        keysBlobs[numKeysExtracted] = new byte[blob.length];
                        ByteUtils.copyBytes(blob, 0, keysBlobs[numKeysExtracted], 0, blob.length);
						len += (blob.length + 3 + 3 + 3 + 4);
                    } catch (Exception e) {
						keysBlobs[numKeysExtracted] = null;
						len += (3 + 3 + 3 + 4);
                    }

                    numKeysExtracted++;
                }

            } catch (Exception ex) {
            	
            }
        }

		// The buffer is sized exactly by len, so the writes below must match the sums made above.
		byte[] keysData = new byte[len];

        keysData[0] = 0;
        keysData[1] = 1; 	
        // Header 0x00 0x01 followed by the record count as one byte.
        keysData[2] = (byte)numKeysExtracted;
        
        int keyIdx = 3;

		for (int i = 0; i < numKeysExtracted; i++) {
            keysData[keyIdx++] = 1;
            
            // When no certificate was read, tag 1 is still written with a zero length and no data,
            // which the 13-byte charge above already covers.
            if(keysBlobs[i] != null){
            	ByteUtils.copyBytes(ByteUtils.shortToBytes(keysBlobs[i].length), 0, keysData, keyIdx, 2);
            }else{
            	ByteUtils.copyBytes(ByteUtils.shortToBytes(0), 0, keysData, keyIdx, 2);
            }
           keyIdx += 2;
           if(keysBlobs[i] != null){
        	   ByteUtils.copyBytes(keysBlobs[i], 0, keysData, keyIdx, keysBlobs[i].length);
        	   keyIdx += keysBlobs[i].length;
           }

            keysData[keyIdx++] = 2;
            keysData[keyIdx++] = 1; // Length = 1b
            keysData[keyIdx++] = ids[i];
            keysData[keyIdx++] = 3;
            keysData[keyIdx++] = 1; // Length = 1b
            keysData[keyIdx++] = keyTypes[i];
            keysData[keyIdx++] = 4;
            keysData[keyIdx++] = 2; // Length = 2b
            
            // Key bits are written as a two-byte value after the tag 4 header.
            ByteUtils.copyBytes(ByteUtils.shortToBytes(keyBits[i]), 0, keysData, keyIdx, 2);

            keyIdx += 2;
        }
		mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(keysData));
        return keysData;
    }


    /**
     * Gets all public keys and certificates with their container labels
     * @param session
     *            MD session id
     * @return flattened array of key records, as MD_GetKeysAndCertificates,
     *         each record optionally followed by tag 5, 1 byte length and the label.
     */
    public byte [] MD_GetKeysAndCertificatesEx(int session) {
		// Builds the same records as MD_GetKeysAndCertificates, adding an optional tag 5 label
		// from the cmap file to each one.
		int [] space = {0, 0, 0};

		mLog.d("IDGo800_MdAPI", "MD_GetKeysAndCertificatesEx(" + session + ")");

		try {
			
			if (!restoreSession(session)){
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}

			if( transactionId != 0 && transactionId != session ) {
				lastError = 200;
				mLog.d("IDGo800_MdAPI", "-> " + null);
				return null;
			}
                   
            // If this throws, space stays zero and the output is just the empty header.
            space = cardModule.queryFreeSpace();
        } catch (Exception e) {
        
        }
        
        byte[] cmapData = null;
        try {
            // A failed read leaves cmapData null. Each label lookup below then happens inside its
            // own try, so a failure drops only that label.
            cmapData = cardModule.readFile("mscp\\cmapfile", 0);
        } catch (Exception cardExcept) {}
        
        // each cmap record is 86 bytes long
        final int cmapEntryLen = 86; 

        // Same sizing as the plain version, plus one label per possible key.
        byte[][] keysBlobs = new byte[space[1] * 2][];
        byte[] ids = new byte[space[1] * 2];
        byte[] keyTypes = new byte[space[1] * 2];
        int[] keyBits = new int[space[1] * 2];
        String[] labels = new String[space[1] * 2];

		int numKeysExtracted = 0;
        int len = 3; // Keys number count
        
		// Slots are walked as in the plain version, with the same TLV rules and the same skipping
		// of unreadable containers.
		for (int i = 0; i < space[1]; i = (byte) (i + 1)) {
            try {
                byte[] capiObjectData = cardModule.getCAPIContainer((byte) i);

                // walk the container TLVs to find signature and exchange keys
                int pos = 0;
                byte keySpec = 0;
                byte signType = 0;
                byte exchangeType = 0;
                int signSize = 0;
                int exchangeSize = 0;
                while (pos < capiObjectData.length) {
                    byte tag = capiObjectData[pos];
                    if (tag == 3) {
                        keySpec = capiObjectData[pos + 2];
                        pos += 3;
                        if (keySpec == 2 || keySpec == 3 || keySpec == 4 || keySpec == 5) {
                            signType = keySpec;
                        } else if (keySpec == 1 || keySpec == 6 || keySpec == 7 || keySpec == 8) {
                            exchangeType = keySpec;
                        }
                    } else if (tag == 1) {
                        pos += capiObjectData[pos + 1] + 2;
                    } else if (tag == 2) {
                        if (keySpec == 2) {
                            signSize = capiObjectData[pos + 1] << 4;
                            pos += signSize + 2;
                        } else {
                            exchangeSize = capiObjectData[pos + 1] << 4;
                            pos += exchangeSize + 2;
                        }
                    } else if (tag == 4 || tag == 5) {
                        if (keySpec <= 5) {
                            signSize = ByteUtils.toUnsigned(capiObjectData[pos + 1]);
                            pos += signSize + 2;
                        } else {
                            exchangeSize = ByteUtils.toUnsigned(capiObjectData[pos + 1]);
                            pos += exchangeSize + 2;
                        }
                    } else {
                        break;
                    }
                }

                if (signType != 0) {
					ids[numKeysExtracted] = (byte) i;
					keyTypes[numKeysExtracted] = signType;
					keyBits[numKeysExtracted] = signSize * 8;

                    try {
                        byte[] blob = ByteUtils.decode(cardModule.readFile("mscp\\ksc"
								+ String.format("%02x", (byte) i), 0));
                        keysBlobs[numKeysExtracted] = new byte[blob.length];
                        ByteUtils.copyBytes(blob, 0, keysBlobs[numKeysExtracted], 0, blob.length);
						len += (blob.length + 3 + 3 + 3 + 4);
                    } catch (Exception e) {
						keysBlobs[numKeysExtracted] = null;
						len += (3 + 3 + 3 + 4);
                    }

                    try {
                        // The label is read at offset i × 86 in the cmap data and gets " -
                        // SignOnly" appended. The 2 added to len covers the tag 5 header bytes.
                        labels[numKeysExtracted] = CardUtils.readNullTerminatedString(cmapData, i * cmapEntryLen) + " - SignOnly";
						len += (labels[numKeysExtracted].length() + 2);
                    } catch (Exception e) {
                        labels[numKeysExtracted] = null;
                    }

                    numKeysExtracted++;
                }

				if (exchangeType != 0) {
					ids[numKeysExtracted] = (byte) i;
					keyTypes[numKeysExtracted] = exchangeType;
					keyBits[numKeysExtracted] = exchangeSize * 8;

                    try {
                    	byte[] blob = ByteUtils.decode(cardModule.readFile("mscp\\kxc"
								+ String.format("%02x", (byte) i), 0));
                        keysBlobs[numKeysExtracted] = new byte[blob.length];
                        ByteUtils.copyBytes(blob, 0, keysBlobs[numKeysExtracted], 0, blob.length);
						len += (blob.length + 3 + 3 + 3 + 4);
                    } catch (Exception e) {
						keysBlobs[numKeysExtracted] = null;
						len += (3 + 3 + 3 + 4);
                    }

                    try {
                        // Exchange keys use the same cmap label with " - Exchange" appended.
                        labels[numKeysExtracted] = CardUtils.readNullTerminatedString(cmapData, i * cmapEntryLen) + " - Exchange";
						len += (labels[numKeysExtracted].length() + 2);
                    } catch (Exception e) {
                        labels[numKeysExtracted] = null;
                    }

                    numKeysExtracted++;
                }

            } catch (Exception ex) {
            	
            }
        }

		// The final size includes the label bytes counted above, so only records with a label get
		// a tag 5.
		byte[] keysData = new byte[len];

        keysData[0] = 0;
        keysData[1] = 1; 	
        keysData[2] = (byte)numKeysExtracted;
        
        int keyIdx = 3;

		for (int i = 0; i < numKeysExtracted; i++) {
            keysData[keyIdx++] = 1;
            
            if(keysBlobs[i] != null){
            	ByteUtils.copyBytes(ByteUtils.shortToBytes(keysBlobs[i].length), 0, keysData, keyIdx, 2);
            }else{
            	ByteUtils.copyBytes(ByteUtils.shortToBytes(0), 0, keysData, keyIdx, 2);
            }
           keyIdx += 2;
           if(keysBlobs[i] != null){
        	   ByteUtils.copyBytes(keysBlobs[i], 0, keysData, keyIdx, keysBlobs[i].length);
        	   keyIdx += keysBlobs[i].length;
           }

            keysData[keyIdx++] = 2;
            keysData[keyIdx++] = 1; // Length = 1b
            keysData[keyIdx++] = ids[i];
            keysData[keyIdx++] = 3;
            keysData[keyIdx++] = 1; // Length = 1b
            keysData[keyIdx++] = keyTypes[i];
            keysData[keyIdx++] = 4;
            keysData[keyIdx++] = 2; // Length = 2b
            
            ByteUtils.copyBytes(ByteUtils.shortToBytes(keyBits[i]), 0, keysData, keyIdx, 2);

            keyIdx += 2;
            
            // Tag 5 writes the label length as one byte, followed by the label's bytes.
            if (labels[i] != null) {
                keysData[keyIdx++] = 5;
                keysData[keyIdx++] = (byte)labels[i].length();
                ByteUtils.copyBytes(labels[i].getBytes(), 0, keysData, keyIdx, labels[i].length());
                keyIdx += labels[i].length();
            }

            
        }
		mLog.d("IDGo800_MdAPI", "-> " + HexUtil.toHex(keysData));
        return keysData;
    }
	
    /**
     * Generic command entry point; not supported, always returns null.
     * 
     * @param session
     *            MD session id.
     * @param functionId
     * @param input
     * @return always null
     */
	public byte [] MD_GenericCommand(int session, int functionId, byte [] input) {
		// Logs the request and returns null. It neither checks the session nor changes lastError.
		mLog.d("IDGo800_MdAPI", "MD_GenericCommand("+session+", " + functionId + ", "+HexUtil.toHex(input)+")");
		
		mLog.d("IDGo800_MdAPI", "-> " + null);
		return null;
	}

 	/**
 	 * A null argument keeps the current logger. Otherwise a clone of the given log replaces the
 	 * static logger for every instance.
 	 */
 	public static void setLogger(ConditionalLog aLog) {
		if (aLog != null) {
			mLog = (ConditionalLog) aLog.clone();
		}
	}
}
