/*
 * Gives apps numbered sessions (1 to 16) on smart cards or on a software PKI module, and runs PIN,
 * container, certificate, decrypt and sign operations through them. PKI_Init binds a free slot to
 * a reader and card module and returns the slot number plus one. Each later call passes that
 * number, and restoreSession loads the slot's module into the shared cardModule field and checks
 * license and connection before the card is touched. Failures are reported through lastError,
 * which PKI_GetLastError returns, and not through exceptions. Operations that need a PIN call
 * UiServiceLauncher.authenticate first and copy UIActivity.resultCode into lastError.
 */
package com.welrotec.idgo800.pki;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.AppIntegrityChecker;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.LicensePrefs;
import com.welrotec.idgo800.internal.CardFileHelper;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.cardnet.NetCardModule;
import com.welrotec.idgo800.internal.md.MdCardModule;
import com.welrotec.idgo800.internal.piv.PivCardModule;
import com.welrotec.idgo800.internal.reader.ExtendedReader;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import java.security.cert.Certificate;
import java.util.zip.Deflater;

public class PkiAPI {
	/**
	 * Static, so one logger serves every instance. setLogger replaces it, and until then a
	 * SilentLog built with 0 receives all output.
	 */
	protected static ConditionalLog mLog = new SilentLog((byte) 0);
	private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "PkiAPI");
	/**
	 * Static and shared by all instances. PKI_PutCertificateChain stores the array reference as
	 * passed, and PKI_GetCertificateChain hands back that same reference, which is null until
	 * something is put.
	 */
	private static Certificate[] certificateChain = null;
	
	/**
	 * @param certificate_chain the certificate chain to set
	 *            
	 */
	public static void PKI_PutCertificateChain(Certificate[] certificate_chain) 
	{
		certificateChain = certificate_chain;
	}
	
	public static Certificate[] PKI_GetCertificateChain() 
	{
		return certificateChain;
	}
	
     private class PkiSessionInfo  {
		
	}
     
    /**
     * The module of whichever session was restored last. Every operation must call restoreSession
     * before using this field, or it acts on another session's card.
     */
    private CardModule cardModule = null;
    
	
	/**
	 * Returns true only when the session number is in range, the license allows the device and
	 * card type, and the session counts as connected. The range check sets 301, the license check
	 * sets 400, and a disconnected session returns false without setting a code.
	 */
	private boolean restoreSession (int session)
	{
		mLog.v("IDGo800_PkiAPI", "PKI API, restore session: "
				+ session);
		if (session <= 0 || session > maxSessions) {
			lastError = 301;
			return false;
		}
		// Also registers the module with GmmUtils, so later GmmUtils calls act on this session's
		// card.
		cardModule = cardModules[session - 1];
		GmmUtils.setCardModule(cardModule);
		int type = getCardType(session);
		mLog.v("IDGo800_PkiAPI", "PKI Service, restore card type: "
				+ type);
		// Maps the stored type to cardType. Types 1 and 2 give 1, and type 3 gives 2. Type 0 gives
		// 0 whether or not soft PKI is enabled, and so does any other value. Example: a PIV
		// session (type 3) gets cardType 2.
		if (type == 0
				&& AppPreferences.isSoftPkiEnabled(IDGoMain
						.getContext())) {
			cardType = 0;
		} else if (type == 1) {
			cardType = 1;
		} else if (type == 2) {
			cardType = 1;
		} else if (type == 3) {
			cardType = 2;

		} else {
			cardType = 0;
		}
		// A reader or descriptor that cannot be read, such as a null reader for soft PKI, lands in
		// the empty catch and leaves externalDevice false.
		try {
			externalDevice = false;
			if (readers[session - 1].getReaderProvider().getDescriptor().typeKey
					.equals(ReaderType.BLE.key)
					|| readers[session - 1].getReaderProvider()
					.getDescriptor().typeKey
					.equals(ReaderType.MICRO_SD.key)) {
				externalDevice = true;
			}
		} catch (Exception ex) {
		}
		// A card of cardType 1 or 2 needs license feature 1 or 2, but only when it is not on an
		// external device. An external device always needs feature 0. Example: a PIV card over BLE
		// has cardType 2 and externalDevice true, so only feature 0 is checked. A non-external
		// cardType 0 needs no feature.
		if ((cardType == 1 && !LicensePrefs.isFeatureEnabled(sessionPackages[session - 1], 1) && !externalDevice) ||
				(cardType == 2 && !LicensePrefs.isFeatureEnabled(sessionPackages[session - 1], 2) && !externalDevice) ||
				(externalDevice && !LicensePrefs.isFeatureEnabled(sessionPackages[session - 1], 0))) {
			lastError = 400;
			return false;
		} else {
			return isConnected(session);			
		}
	}
	
	private int getCardType(int session) {
		// sessionIds holds the session argument that PKI_Init stored, so that value also serves as
		// the card type. Example: PKI_Init(conn, 3) leads to type 3. No range check is made here,
		// so callers must pass 1 to 16.
		int type = sessionIds[session - 1];
		CardModule module = cardModules[session - 1];
		// A stored value of -1 means the type is taken from the class of the session's card module;
		// the other values are used as stored.
		if (type == -1) {
			if (module instanceof CardModuleSoftPKI) {
				type = 0;
			} else if (module instanceof MdCardModule) {
				type = 1;
			} else if (module instanceof NetCardModule) {
				type = 2;
			} else if (module instanceof PivCardModule) {
				type = 3;
			}
		}
		// A -1 entry whose module matches none of the four classes stays -1, and restoreSession
		// then maps it to cardType 0.
		return type;
	}

    /**
     * Session numbers returned to callers are slot index plus one, so valid numbers run from 1 to
     * 16.
     */
    private final int maxSessions = 16;
    private boolean initialized = false;
    /**
     * -2 marks a free slot; any other value is the caller's session argument. The array holds
     * zeros until the first PKI_Init sets every entry to -2.
     */
    private int sessionIds[] = new int[maxSessions];
    private CardModule cardModules[] = new CardModule[maxSessions];
    private ExtendedReader readers[] = new ExtendedReader[maxSessions];
    private boolean externalDevice = false;
    /**
     * 0 means no lock. Operations return with error 200 when this holds a different session. It is
     * cleared when the locked session is finalized and whenever an operation throws.
     */
    private int lockedSession = 0;
    /**
     * Calling package per slot, used by restoreSession for the license checks and cleared when the
     * slot is freed.
     */
    private String[] sessionPackages = new String[maxSessions];
    /**
     * Marks slots whose reader is BLE, so PKI_Finalize knows to clear GmmUtils.bleReader.
     */
    private boolean[] bleSessions = new boolean[maxSessions];
    
	/**
	 * One value shared by all sessions, overwritten by most calls. Codes set here: 1 (no module or
	 * IO failure), 2 (no signature or reader id), 200 (locked), 300 (signature check), 301 (bad
	 * session), 302 (no free slot), 400 (license), 1000 (reader info). Other values come from
	 * UIActivity.resultCode or CardException2.errorNumberOf.
	 */
	private int lastError = 0;
	/**
	 * Set by restoreSession to 0, 1 or 2 and then used by its license check.
	 */
	private int cardType = 0;
	
	/**
	 * Returns the existing slot number when the session value is already stored. Otherwise it
	 * claims the first free slot, verifies the app signature, builds a card module for the reader
	 * found through conn, and confirms the slot with restoreSession. On failure it returns -1 with
	 * lastError set.
	 */
	public int PKI_Init(int conn, int session) {
		
		String callerPackage = IDGoMain.getContext().getPackageName();
		byte[] callerSignature = IDGoMain.getAppSignature();
		
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_Init("
				+ conn + ", " + session + ", " + HexUtil.toHex(callerSignature) + ")");
		mLog.d("IDGo800_PkiAPI", "Calling app:" + IDGoMain.getContext().getPackageName());
		
		int sessionNo = -1;

		// A missing signature stops the call before any slot is touched.
		if (callerSignature == null) {
			lastError = 2;
			mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1) + ". Error: No app signature!");
			return -1;
		}
		
		if (!callerPackage.equals(IDGoMain.getContext().getPackageName())) {
			lastError = 400;
			mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1) + ". Error: Invalid app signature");
			return -1;
		}
		
		// Lazy setup on the first call. The free-slot scan below depends on the -2 marks, because
		// untouched entries are 0.
		if (!initialized) {
			for (int i = 0; i < maxSessions; i++) {
				sessionIds[i] = -2;
			}

			initialized = true;
			lockedSession = 0;
		}

		// A session already stored in any slot is returned first; otherwise slots are scanned in
		// order for the first free one.
		for (int i = 0; i < maxSessions; i++) {
			if (sessionIds[i] == session) {
				sessionNo = i + 1;
				mLog.d("IDGo800_PkiAPI", "Reuse existing session -> " + sessionNo);
				return sessionNo;
			}
		}

		for (int i = 0; i < maxSessions; i++) {
			// restore first your sessions
			if (sessionIds[i] == session) {
				sessionNo = i + 1;
				mLog.d("IDGo800_PkiAPI", "Reuse existing session -> " + sessionNo);
				return sessionNo;
			}
			
			// check free slots in session id
			if (sessionIds[i] == -2) {
				
				// The signature is checked only when a new slot is allocated; the reuse path above
				// returns without it.
				if (!verifyAppSignature(callerPackage, callerSignature)) {
					lastError = 300;
					mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1) + ". Error: Invalid app signature!");
					return -1;
				} 
				
				// allocate session id
				sessionIds[i] = session;
				sessionPackages[i] = callerPackage;
				bleSessions[i] = false;
				
					// get card module
					cardModule = null;
					ExtendedReader reader = null;
				
					try {
						// Any exception from discovery or module creation is only logged, leaving
						// cardModule null so the soft PKI fallback or error 1 follows.
						reader = GmmUtils.discoverReader(conn, 0L);
						
						if (reader != null && reader.getReaderProvider().getDescriptor().typeKey.equals(
								ReaderType.BLE.key)) {
							bleSessions[i] = true;
						}
						
						cardModule = GmmUtils.createCardModule(reader, session);
					
					} catch (Exception ex) {
						mLog.e("IDGo800_PkiAPI", "Get PKI Service: " + ex.toString());
					}
					
					if (cardModule == null) {
						// Software PKI is used only when conn is -1 or 0, the soft PKI preference
						// is on, and the session argument is -1 or 0. Every other case keeps the
						// null module.
						if ((conn == -1 || conn == 0)
								&& AppPreferences
										.isSoftPkiEnabled(IDGoMain
												.getContext())) {
							if (session == -1 || session == 0) {
								mLog.d("IDGo800_PkiAPI", "Device: Soft PKI");
								cardModule = new CardModuleSoftPKI();
								((CardModuleSoftPKI) cardModule).init(IDGoMain.getContext());
							}
						}						
					} else {
						try {
							// These calls are for logging only. A CardException2 from getVersion
							// is ignored so that it does not abort the setup.
							mLog.d("IDGo800_PkiAPI", "Device: " + ((reader == null) ? "Software" : reader.getReaderProvider().getDescriptor().typeKey));
							mLog.d("IDGo800_PkiAPI", "Card Module: " + cardModule.toString());
							mLog.d("IDGo800_PkiAPI", "Card Version: " + cardModule.getVersion());
						} catch (CardException2 e) {
						}
					}
	
					// The module is registered even when null; the null check right after frees
					// the slot with error 1.
					GmmUtils.setCardModule(cardModule);
					
					cardModules[i] = cardModule;
					readers[i] = reader;
				if (cardModules[i] == null) {
					sessionIds[i] = -2;
					sessionPackages[i] = null;
					lastError = 1;
					mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
					return -1;
				}
				
				sessionNo = i + 1;

				// Checks license and connection for the new slot. On false the slot is freed and
				// lastError keeps what restoreSession set. An exception here is swallowed and the
				// slot number is still returned.
				try {
					if (!restoreSession(sessionNo)) {
						sessionIds[i] = -2;
						sessionPackages[i] = null;
						mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
						return -1;
					}
				} catch (Exception ex) {
				}
				
				mLog.d("IDGo800_PkiAPI", "-> " + sessionNo);

				return sessionNo;
			}

		}

		// there was no free slot to place the new session
		lastError = 302;
		mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
		
		return -1;
	}

	/**
	 * Same slot logic as the conn-based overload, but the reader is found by its identifier. When
	 * readerId is null it uses the device GmmUtils already holds, so either readerId or
	 * GmmUtils.getReaderIdentifier() must be non-null.
	 */
	public int PKI_Init(byte[] readerId, int session) {
		String callerPackage = IDGoMain.getContext().getPackageName();
		byte[] callerSignature = IDGoMain.getAppSignature();
		
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_Init("
				+ HexUtil.readString(readerId) + ", " + session + ", " + HexUtil.toHex(callerSignature) + ")");
		mLog.d("IDGo800_PkiAPI", "Calling app:" + IDGoMain.getContext().getPackageName());
		
		int sessionNo = -1;

		if (callerPackage == null || callerSignature == null) {
			lastError = 2;
			mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
			return -1;
		}
		
		// With no identifier from either source, no reader can be chosen, so error 2 is returned
		// before any slot changes.
		if (readerId == null && GmmUtils.getReaderIdentifier() == null) {
			lastError = 2;
			mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
			return -1;
		}
		
		if (!callerPackage.equals(IDGoMain.getContext().getPackageName())) {
			lastError = 400;
			mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
			return -1;
		}
		
		if (!initialized) {
			for (int i = 0; i < maxSessions; i++) {
				sessionIds[i] = -2;
			}

			initialized = true;
			lockedSession = 0;
		}

		ReaderManager rm = ReaderManager.getInstance();
		
		for (int i = 0; i < maxSessions; i++) {
			if (sessionIds[i] == session) {
				sessionNo = i + 1;
				mLog.d("IDGo800_PkiAPI", "Reuse existing session -> " + sessionNo);
				return sessionNo;
			}
		}

		for (int i = 0; i < maxSessions; i++) {
			// restore first your sessions
			if (sessionIds[i] == session) {
				sessionNo = i + 1;
				mLog.d("IDGo800_PkiAPI", "Reuse existing session -> " + sessionNo);
				return sessionNo;
			}
			
			// check free slots in session id
			if (sessionIds[i] == -2) {
				
				if (!verifyAppSignature(callerPackage, callerSignature)) {
					lastError = 300;
					mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1) + ". Error: Invalid app signature!");
					return -1;
				} 
				
				// allocate session id
				sessionIds[i] = session;
				sessionPackages[i] = callerPackage;
				bleSessions[i] = false;

				// get card module
				cardModule = null;
				ExtendedReader reader = null;
				try {
					if (readerId == null) {
						reader = GmmUtils.getDevice();
						if (reader != null
								&& !(reader instanceof NetSoftDevice)) {
							ReaderInfo rd = rm
									.getReaderInfo(GmmUtils
											.getReaderIdentifier());
							// A reader info of type 8 is treated as BLE for this slot;
							// NetSoftDevice readers skip this lookup.
							if (rd.getType() == 8) {
								bleSessions[i] = true;
							}
						}
					} else {
						reader = GmmUtils
								.discoverReaderByIdentifier(readerId);
						if (reader != null
								&& !(reader instanceof NetSoftDevice)) {
							ReaderInfo rd = rm
									.getReaderInfo(readerId);
							if (rd.getType() == 8) {
								bleSessions[i] = true;
							}
						}

					}
					
					// A NetSoftDevice gets 0 in place of the caller's session argument when its
					// card module is created.
					cardModule = GmmUtils.createCardModule(reader, reader instanceof NetSoftDevice  ?  0 : session);
				} catch (Exception ex) {
					mLog.e("IDGo800_PkiAPI", "Get PKI Service: " + ex.toString());
				}
				if (cardModule == null) {
					// The software fallback here needs the chosen reader's info to have type 0,
					// soft PKI enabled, and a session argument of -1 or 0.
					if ((rm.getReaderInfo(readerId != null ? readerId : GmmUtils.getReaderIdentifier())
							.getType() == 0)
							&& AppPreferences
									.isSoftPkiEnabled(IDGoMain
											.getContext())
							&& (session == -1 || session == 0)) {
						mLog.d("IDGo800_PkiAPI", "Device: Soft PKI");
						cardModule = new CardModuleSoftPKI();
						((CardModuleSoftPKI) cardModule).init(IDGoMain.getContext());
					}
				} else {
					try {
						mLog.d("IDGo800_PkiAPI", "Device: " + ((reader == null) ? "Software" : reader.getReaderProvider().getDescriptor().typeKey));
						mLog.d("IDGo800_PkiAPI", "Card Module: " + cardModule.toString());
						mLog.d("IDGo800_PkiAPI", "Card Version: " + cardModule.getVersion());
					} catch (CardException2 e) {}
				}

				GmmUtils.setCardModule(cardModule);
				
				cardModules[i] = cardModule;
				readers[i] = reader;

				if (cardModules[i] == null) {
					sessionIds[i] = -2;
					sessionPackages[i] = null;
					lastError = 1;
					mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
					return -1;
				}
				
				sessionNo = i + 1;

				try {
					if (!restoreSession(sessionNo)) {
						sessionIds[i] = -2;
						sessionPackages[i] = null;
						mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
						return -1;
					}
				} catch (Exception ex) {
				}
				
				mLog.d("IDGo800_PkiAPI", "-> " + sessionNo);

				return sessionNo;
			}

		}

		// there was no free slot to place the new session
		lastError = 302;
		mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1));
		
		return -1;
	}
	
	/**
	 * Passes the package name's bytes (default charset) and the signature to AppIntegrityChecker.
	 * A false result or any exception both count as failure and set 300.
	 */
	private boolean verifyAppSignature(String callerPackage, byte[] callerSignature) {
		try {
			
			AppIntegrityChecker aic = new AppIntegrityChecker();
			if (!aic.verifyKey(callerPackage.getBytes(), callerSignature)) {
				lastError = 300;
				mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1) + ". Error: Invalid app signature!");
				return false;
			} 

		} catch (Exception ex) {
			lastError = 300;
			mLog.d("IDGo800_PkiAPI", lastError + "-> " + (-1) + ". Error: Invalid app signature!");
			return false;
		} 
		
		return true;
	}
	
	/**
	 * A session of card type 0 is always reported as connected, since it may have no reader. Other
	 * sessions ask their reader.
	 */
	public boolean isConnected(int session) {
		if (session <= 0 || session > readers.length)
			return false;
		else {
			if (getCardType(session) == 0)
				return true;

			return readers[session - 1].isConnected();
		}
	}

	/**
	 * Returns null in three cases. An out-of-range session sets 301. A slot with no reader sets no
	 * error. A GMMException sets 1000.
	 */
	public ReaderInfo getReaderInfo(int session) {
		if (session <= 0 || session > readers.length) {
			lastError = 301;
			return null;
		}
		
		ExtendedReader reader = readers[session - 1];
		if (reader == null) {
			return null;
		}
		
		try {
			return ReaderManager.getInstance().getReaderInfo(reader.getReaderIdentifier());
		} catch (GMMException ex) {
			mLog.d("IDGo800_PkiAPI", "UNEXPECTED EXCEPTION: " + ex.getMessage());
			lastError = 1000;
		}
		
		return null;
	}
	
	
	/**
	 * The module is released only when restoreSession succeeds, and exceptions are ignored. The
	 * slot is freed in every case once the session number is in range.
	 */
	public void PKI_Finalize(int session) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_Finalize(" + session + ")");
		
		if (session <= 0 || session > maxSessions) {
			lastError = 301;
			return;
		}
		
		try {
			if (restoreSession(session)) {			
				// Clears the shared BLE reader in GmmUtils before releasing the card module.
				if (bleSessions[session - 1]) {
					GmmUtils.bleReader = null;
				}
				cardModule.release();
			}
		} catch (Exception ex) {
			
		}
		
		sessionIds[session - 1] = -2;
		sessionPackages[session - 1] = null;
		bleSessions[session - 1] = false;
		// Freeing the locked session lifts the lock for all others.
		if (lockedSession == session) {
			lockedSession = 0;
		}
	}

	
	/**
	 * Only reads lastError; it neither resets it nor touches any session.
	 */
	public int PKI_GetLastError() {
		mLog.d("IDGo800_PkiAPI", "PKI_GetLastError()");
		mLog.d("IDGo800_PkiAPI", "-> " + lastError);
		
		return lastError;
	}

	
	/**
	 * Ignores the session and the card, clears lastError and always returns true;
	 * PKI_EndTransaction below behaves the same way.
	 */
	public boolean PKI_BeginTransaction(int session) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_BeginTransaction(" + session + ")");
		mLog.d("IDGo800_PkiAPI", "-> " + true);
		
		return true;
	}

	
	public boolean PKI_EndTransaction(int session) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_EndTransaction(" + session + ")");
		mLog.d("IDGo800_PkiAPI", "-> " + true);
		
		return true;
	}

	
	/**
	 * A null pin opens the UI authentication flow and stores its result code in lastError. A
	 * non-null pin is sent straight to the card.
	 */
	public void PKI_VerifyPin(int session, byte role, byte[] pin) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_VerifyPin(" + session + ", " + role + ", pin)");
		
		try {
			if (!restoreSession(session)) 
				return;
			
			// This lock check is repeated in every card operation. It passes when no session holds
			// the lock or this session does.
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				return;
			}			

			if (pin == null) {
				UiServiceLauncher.authenticate(cardModule, role, IDGoMain.getContext().getPackageName());
				
				lastError = UIActivity.resultCode;
			} else {
				cardModule.verifyPin(role, pin);		
			}
		} catch (Exception ex) {
			lockedSession = 0;
			
			// Only an exception whose class name starts with java.io.IOException maps to 1. A
			// subclass such as java.io.EOFException falls through to CardException2.errorNumberOf.
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
				return;			
			}
			
			lastError = CardException2.errorNumberOf(ex);
		}
	}
	
	
	/**
	 * Logs the role out on the session's card. It uses the same restore, lock and error mapping as
	 * PKI_VerifyPin.
	 */
	public void PKI_Logout(int session, byte role) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_Logout(" + session + ", " + role + ")");
		
		try {
			if (!restoreSession(session)) 
				return;
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				return;
			}			
			
			cardModule.logOut(role);			
		} catch (Exception ex) {
			lockedSession = 0;
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
				return;			
			}
			
			lastError = CardException2.errorNumberOf(ex);
		}
	}

	// ******* Key Management Functions for CAPI *********

	
	public void PKI_CreateCertificate(int session, byte containerID, byte keyPairSpec, byte[] certData) {
		// Compresses certData with Deflater, adds a 4-byte header, and writes it as a new card
		// file after UI authentication with role 1. The access array is passed unchanged to
		// createFile.
		byte[] access = new byte[] {6, 6, 4};
		
		mLog.d("IDGo800_PkiAPI", "PKI_CreateCertificate("
				+ session + ", " + containerID + ", " + keyPairSpec + ", "
				+ HexUtil.toHex(certData) + ")");
		
		lastError = 0;

		// keyPairSpec 2 selects the ksc prefix and every other value selects kxc, followed by the
		// container ID as two lowercase hex digits. Example: containerID 10 and spec 2 give
		// "mscp\ksc0a", and containerID -1 gives suffix "ff".
		String certFileName = "mscp\\"
				+ ((keyPairSpec == (byte) 2) ? "ksc" : "kxc");

		// write certificate to the card
		certFileName = certFileName + String.format("%02x", containerID);
		
		try {
			if (!restoreSession(session)) 
				return;
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				return;
			}			
			
			// The output buffer has zlib's compressBound, room for a certificate that does not
			// shrink under compression.
			byte[] compressedCert = new byte[certData.length + (certData.length >> 12) + (certData.length >> 14) + 13];			
			
			Deflater zipper = new Deflater();			
			zipper.setInput(certData);			
			zipper.finish();			
			// One deflate call after finish() relies on the output buffer being large enough to
			// hold the whole stream.
			int size = zipper.deflate(compressedCert);			
			zipper.end();			
			
			// Header: 0x01, 0x00, then the uncompressed length low byte first, so only its low 16
			// bits are kept. Example: a 1500-byte (0x05DC) certificate gives 01 00 DC 05.
			byte[] toBeWritten = new byte[size + 4];
			
			ByteUtils.copy(compressedCert, 0, toBeWritten, 4, size);
			
			toBeWritten[0] = (byte)0x01;
			toBeWritten[1] = (byte)0x00;
			toBeWritten[2] = (byte)certData.length;
			toBeWritten[3] = (byte)(certData.length >> 8);

			// * automatic authenticate
			UiServiceLauncher.authenticate(cardModule, (byte)1, IDGoMain.getContext().getPackageName());
			
			// The UI result is recorded, but the file is still created and written. A later
			// exception replaces this value.
			lastError = UIActivity.resultCode;
			
			// The file is created with exactly the header plus compressed size before it is
			// written.
			cardModule.createFile(certFileName, access, toBeWritten.length);
			
			cardModule.writeFile(certFileName, toBeWritten);
			
			// update card & application offsets
			CardFileHelper.updateCardOffsets(cardModule, 1, 0);
		} catch (Exception ex) {
			lockedSession = 0;
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
				return;			
			}
			
			lastError = CardException2.errorNumberOf(ex);
		}
	}

	
	/**
	 * Authenticates with role 1, creates the container, writes its CMAP entry and updates the
	 * offsets, in that order. Returns 0 when the restore or lock check fails. Otherwise it returns
	 * the slot used, even if a later step threw, so callers must read lastError.
	 */
	public byte PKI_CreateContainer(int session, String containerName, byte containerID,
			boolean exportable, byte keyPairSpec, int publicKeyLen, byte[] publicKeyValue) {
		byte slot = containerID;
		
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_CreateContainer("
				+ session + ", " + containerID + ", " + exportable + ", " + keyPairSpec
				+ ", " + publicKeyLen + ", keyValue)");
		
		mLog.s("IDGo800_PkiAPI", "keyValue = " + HexUtil.toHex(publicKeyValue));

		try {
			if (!restoreSession(session)) {
				mLog.d("IDGo800_PkiAPI", "-> " + (-1));
				return 0;
			}

			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				mLog.d("IDGo800_PkiAPI", "-> " + (-1));
				return 0;
			}
			
			UiServiceLauncher.authenticate(cardModule, (byte)0x01, IDGoMain.getContext().getPackageName());
			
			lastError = UIActivity.resultCode;

			// A containerID of -1 asks for the first free slot. Slots are probed from 0 upward, up
			// to the second value of queryFreeSpace, and the first one whose getCAPIContainer
			// throws is taken. Example: containers 0 and 1 exist and 2 throws, giving slot 2. If
			// every probe succeeds, slot ends at the bound itself.
			if (slot == -1) {
				// first free container slot
				int[] freeSpace = cardModule.queryFreeSpace();
				slot = 0;
				while (slot < freeSpace[1]) {
					try {
						cardModule.getCAPIContainer(slot);
						slot++;
					} catch (Exception ex) {
						break;
					}
				}
			}

			cardModule.createCAPIContainer(slot, exportable,
					keyPairSpec, publicKeyLen, publicKeyValue);
			
			CardFileHelper.writeCmapEntry(cardModule, containerName,
					slot, publicKeyLen, keyPairSpec, false);
			
			// update card & application offsets
			CardFileHelper.updateCardOffsets(cardModule, 1, 1);
		} catch (Exception ex) {
			lockedSession = 0;
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
			} else {
				lastError = CardException2
					.errorNumberOf(ex);
			}
		}
		
		mLog.d("IDGo800_PkiAPI", "-> " + slot);
		return slot;
	}

	
	/**
	 * Deletes the container, then both certificate files, then clears its CMAP entry and updates
	 * the offsets. A missing certificate file is ignored, so a container with only one certificate
	 * still deletes.
	 */
	public void PKI_DeleteContainer(int session, byte containerID) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_DeleteContainer("
				+ session + ", " + containerID + ")");
		
		try {
			if (!restoreSession(session)) 
				return;
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				return;
			}			
			
			UiServiceLauncher.authenticate(cardModule, (byte)1, IDGoMain.getContext().getPackageName());
			lastError = UIActivity.resultCode;
			
			cardModule.deleteCAPIContainer(containerID);
			
			try {
				cardModule.deleteFile("mscp\\kxc" + String.format("%02x", containerID));
			} catch (Exception ex) {
				
			}
			
			try {
				cardModule.deleteFile("mscp\\ksc" + String.format("%02x", containerID));
			} catch (Exception ex) {
				
			}
			
			// clear entry in CMAP
			CardFileHelper.writeCmapEntry(cardModule, null, containerID, 0, (byte)0, true);
			
			// update card & application offsets
			CardFileHelper.updateCardOffsets(cardModule, 2, 1);
		} catch (Exception ex) {
			lockedSession = 0;
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
				return;			
			}
			
			lastError = CardException2.errorNumberOf(ex);
		}
	}

	
	/**
	 * Returns the raw container bytes from the card without authenticating. On any failure it
	 * returns null with lastError set.
	 */
	public byte[] PKI_GetContainer(int session, byte containerID) {
		lastError = 0;

		byte[] container = null;

		mLog.d("IDGo800_PkiAPI", "PKI_GetContainer("
				+ session + ", " + containerID + ")");
		
		try {
			if (!restoreSession(session)) {
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}

			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}

			container = cardModule.getCAPIContainer(containerID);
			
			mLog.d("IDGo800_PkiAPI", "-> " + HexUtil.toHex(container));
			
			return container;
		} catch (Exception ex) {
			lockedSession = 0;
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(ex);
			}
			
			mLog.d("IDGo800_PkiAPI", "-> null");
			return null;
		}
	}

	
	/**
	 * Dispatches on the unsigned keyPairSpec. Values 0 to 2 call privateKeyDecrypt with the
	 * modulus length bytes. Values 3 to 8 run a key agreement on the point in data. 255 returns
	 * random bytes. Any other value returns null with no error set.
	 */
	public byte[] PKI_PrivateKeyDecrypt(int session, byte containerID, byte keyPairSpec, byte rsaPubKeyModLenHB, 
			byte rsaPubKeyModLenLB, byte[] data) {
		lastError = 0;
		
		mLog.d("IDGo800_PkiAPI", "PKI_PrivateKeyDecrypt("
				+ session + ", " + containerID + ", " + keyPairSpec + ", " + rsaPubKeyModLenHB
				+ ", " + rsaPubKeyModLenLB + ", encryptedData)");
		
		mLog.s("IDGo800_PkiAPI", "encryptedData = " + HexUtil.toHex(data));
		
		byte[] plainData = null;

		try {
			if (!restoreSession(session)) {
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}			
			
			// random generation (0xff) needs no authentication
			if (!(ByteUtils.toUnsigned(keyPairSpec) == 255)) {
				// automatic require authentication
				byte[] acl = cardModule
						.getContainerProperty(containerID, (byte) 0x01, (byte) 0x00);
				
				UiServiceLauncher.authenticate(cardModule, acl[0], IDGoMain.getContext().getPackageName());
				lastError = UIActivity.resultCode;
			}
			
			if (ByteUtils.toUnsigned(keyPairSpec) <= 2) 
				plainData = cardModule.privateKeyDecrypt(containerID,
						keyPairSpec, rsaPubKeyModLenHB, rsaPubKeyModLenLB, data);
			else if (ByteUtils.toUnsigned(keyPairSpec) <= 8) {
				// data is split into equal X and Y halves. An odd length drops the last byte, so
				// 65 bytes give two 32-byte halves.
				byte[] pointX = new byte[data.length / 2];
				byte[] pointY = new byte[data.length / 2];
				
				ByteUtils.copy(data, 0, pointX, 0, data.length / 2);
				ByteUtils.copy(data, data.length / 2, pointY, 0, data.length / 2);
				plainData = cardModule.constructDHAgreement(containerID, pointX, pointY);
			}
			else if (ByteUtils.toUnsigned(keyPairSpec) == 255) {
				// For random generation the two length bytes form a big-endian count. Example:
				// 0x01 and 0x04 give 260.
				int totalRandomLength = ByteUtils.toUnsigned(rsaPubKeyModLenHB) * 256
						+ ByteUtils.toUnsigned(rsaPubKeyModLenLB);
				
				plainData = new byte[totalRandomLength];
				// Each getChallenge call fills up to 8 bytes, with the last call copying only the
				// remainder. Example: 260 bytes take 33 calls, the last copying 4 bytes.
				for (int i = 0; i < totalRandomLength; i += 8) {			
					byte[] aux = cardModule.getChallenge();			
					int len = (totalRandomLength - i >= 8) ? 8 : totalRandomLength
							- i;			
					ByteUtils.copy(aux, 0, plainData, i, len);		
				}
			}
			
			mLog.d("IDGo800_PkiAPI", "-> " + "...");
			mLog.s("IDGo800_PkiAPI", "result = " + HexUtil.toHex(plainData));
			
			return plainData;
		} catch (Exception ex) {
			lockedSession = 0;
			mLog.e("IDGo800_PkiAPI", "Exception: " + ex.toString());
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(ex);
			}			
			
			return null;
		}
	}

	
	/**
	 * Authenticates with the role from the container's first property byte, then passes all
	 * arguments unchanged to privateKeySign.
	 */
	public byte[] PKI_PrivateKeySign(int session, byte containerID, byte keyPairSpec, byte hashImplicitlyENC, 
			byte pkcs1, byte[] data) {
		lastError = 0;

		mLog.d("IDGo800_PkiAPI", "PKI_PrivateKeySign("
				+ session + ", " + containerID + ", " + keyPairSpec + ", " + hashImplicitlyENC
				+ ", " + pkcs1 + ", " + HexUtil.toHex(data) + ")");
		
		mLog.s("IDGo800_PkiAPI", "dataToSign = " + HexUtil.toHex(data));
		
		byte[] signature = null;
		
		try {
			if (!restoreSession(session)) {
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}			
			
			// automatic require authentication
			byte[] acl = cardModule.getContainerProperty(containerID, (byte) 0x01, (byte) 0x00);
			
			UiServiceLauncher.authenticate(cardModule, acl[0], IDGoMain.getContext().getPackageName());
			
			lastError = UIActivity.resultCode;

			signature = cardModule.privateKeySign(containerID,keyPairSpec,
							hashImplicitlyENC, pkcs1, data);
			
			mLog.d("IDGo800_PkiAPI", "-> " + "...");
			mLog.s("IDGo800_PkiAPI", "result = " + HexUtil.toHex(signature));
			
			return signature;
		} catch (Exception ex) {
			mLog.e("IDGo800_PkiAPI", ex.toString());
			
			lockedSession = 0;
			if (ex.toString().startsWith("java.io.IOException")) {
				lastError = 1;
			} else {
				lastError = CardException2.errorNumberOf(ex);
			}
			
			mLog.d("IDGo800_PkiAPI", "-> null");
			return null;
		}
	}
	
	
	/**
	 * Builds one byte list of every signature and exchange key found in the card's containers.
	 * Each entry carries its decompressed certificate, container ID, key spec, key size in bits
	 * and CMAP name. Unlike most calls it does not reset lastError first.
	 */
	public byte[] PKI_GetKeysAndCertificatesEx(int session) {
		int len = 3;
		int[] freeSpace = new int[] { 0, 0, 0 };
		
		mLog.d("IDGo800_PkiAPI", "PKI_GetKeysAndCertificatesEx("
				+ session + ")");
		
		try {
			if (!restoreSession(session)) {
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}			
			
			// If the restore throws, the exception is swallowed and freeSpace stays all zeros. No
			// container is then scanned and the result is just the header 00 01 00.
			freeSpace = cardModule.queryFreeSpace();
		} catch (Exception ex) {
			
		}

		byte[] cmap = null;

		try {
			// cmap stays null when the file cannot be read.
			cmap = cardModule.readFile("mscp\\cmapfile", 0);
		} catch (Exception ex) {

		}

		int count = 0;
		// Twice the container bound, because each container can give one signature entry and one
		// exchange entry.
		byte[][] certs = new byte[freeSpace[1] * 2][];
		byte[] containerIDs = new byte[freeSpace[1] * 2];
		byte[] keyPairSpecs = new byte[freeSpace[1] * 2];
		int[] pubKeyLens = new int[freeSpace[1] * 2];
		String[] names = new String[freeSpace[1] * 2];

		for (byte id = 0; id < freeSpace[1]; id++) {
			byte ksp = 0;
			byte kxp = 0;
			byte attr = 0;
			int kxl = 0;
			int ksl = 0;
			int i = 0;

			try {
				byte[] containerBytes = cardModule.getCAPIContainer(id);
				
				// Walks the container's tag-length records. Tag 3 is a fixed 3-byte record whose
				// third byte is the key spec. Tag 1 skips its length plus 2. Tags 2, 4 and 5 set a
				// key length. Any other tag stops the walk.
				while (i < containerBytes.length) {
					
					if (containerBytes[i] == (byte) 3) {
						attr = containerBytes[i + 2];
						
						i += 3;
						
						// Specs 2 to 5 count as signature keys and specs 1, 6, 7 and 8 as exchange
						// keys; other values set neither.
						if (attr == (byte) 2 || attr == (byte) 3 || attr == (byte) 4 || attr == (byte) 5) 
							ksp = attr;
						else if (attr == (byte) 1 || attr == (byte) 6 || attr == (byte) 7 || attr == (byte) 8) 
							kxp = attr;
						
						continue;
					}
					
					if (containerBytes[i] == (byte) 1) {
						i += (containerBytes[i + 1] + 2);
						continue;
					}
					
					// The tag 2 length byte counts 16-byte units. Example: 0x10 gives 256 bytes
					// and a jump of 258. It goes to ksl only when the last spec was 2.
					if (containerBytes[i] == (byte) 2) {	
						if (attr == (byte) 2) {
							ksl = (containerBytes[i + 1] << 4);
							i += (ksl + 2);
						} else {
							kxl = (containerBytes[i + 1] << 4);
							i += (kxl + 2);
						}
						
						continue;
					}
					
					// Tags 4 and 5 hold a plain unsigned byte length, assigned to ksl when attr is
					// at most 5 and to kxl otherwise.
					if (containerBytes[i] == (byte) 4 || containerBytes[i] == (byte) 5) {
						if (attr <= 5) {
							ksl = ByteUtils.toUnsigned(containerBytes[i + 1]);
							i += (ksl + 2);
						} else {
							kxl = ByteUtils.toUnsigned(containerBytes[i + 1]);
							i += (kxl + 2);
						}
						
						continue;
					}

					// unknown tag: stop parsing
					break;
				}
			} catch (Exception ex) {				
				// A slot whose container cannot be read, such as an empty one, is skipped.
				continue;
			}

			if (ksp != 0) {
				try {
					containerIDs[count] = id;
					keyPairSpecs[count] = ksp;
					// Key length is stored in bits. Example: ksl 256 gives 2048.
					pubKeyLens[count] = ksl * 8;
				} catch (Exception ex) {
					continue;
				}
				
				try {
					byte[] tmp = ByteUtils.decompress(cardModule.readFile("mscp\\ksc" + String.format("%02x", id), 0));

					certs[count] = new byte[tmp.length];

					ByteUtils.copy(tmp, 0, certs[count], 0, tmp.length);

					// Reserves the certificate bytes plus 3 for its tag and 2-byte length, 3 for
					// the ID record, 3 for the spec record, and 4 for the key-length record. This
					// matches what the output loop writes.
					len += (tmp.length + 3 + 3 + 3 + 4);
				} catch (Exception ex) {
					try {
						certs[count] = null;
						// A certificate that cannot be read or decompressed still yields an entry,
						// with a zero certificate length.
						len += (0 + 3 + 3 + 3 + 4);
					} catch (Exception ex1) {
						continue;
					}
				} 
				
				try {
					try {					
						// Each name is read at offset id × 86 in the CMAP bytes. The suffix tells
						// the signature entry from the exchange entry.
						names[count] = CardUtils.readContainerName(cmap, id * 86) + " - SignOnly";
						// Adds the name's characters plus 2 for its tag and length byte. A failed
						// read leaves the name null, and that entry then has no name record.
						len += (names[count].length() + 2);
					} catch (Exception ex1) {
						names[count] = null;					
					} 
					
					count++;
				} catch (Exception ex2) {
					continue;
				}
			}

			if (kxp != 0) {
				try {
					containerIDs[count] = id;
					keyPairSpecs[count] = kxp;
					pubKeyLens[count] = kxl * 8;
				} catch (Exception ex) {
					continue;
				}
				
				try {					
					byte[] tmp = ByteUtils.decompress(cardModule.readFile("mscp\\kxc"
							+ String.format("%02x", id), 0));
					certs[count] = new byte[tmp.length];
					ByteUtils.copy(tmp, 0, certs[count], 0, tmp.length);					
					len += (tmp.length + 3 + 3 + 3 + 4);
				} catch (Exception ex) {
					try {
						certs[count] = null;
						len += (0 + 3 + 3 + 3 + 4);	
					} catch (Exception ex1) {
						continue;
					}				
				} 
				
				try {
					try {
						names[count] = CardUtils.readContainerName(cmap, id * 86) + " - Exchange";
						len += (names[count].length() + 2);					
					} catch (Exception ex1) {
						names[count] = null;					
					}
					
					count++;					
				} catch (Exception ex2) {
					continue;
				}
			}
		}

		// Output layout: 00 01 and the entry count, then per entry: 1, a 2-byte cert length and
		// the cert; 2, 1, ID; 3, 1, spec; 4, 2, bit length; and optionally 5, name length, name.
		// Example: 500-byte cert, name "X - SignOnly" uses 3 + 500 + 3 + 3 + 4 + 14 bytes.
		int p = 0;
		byte[] result = new byte[len];

		result[p++] = 0;
		result[p++] = 1;
		// The count is cast to a byte, so only its low 8 bits are written.
		result[p++] = (byte) count;
		
		for (int i = 0; i < count; i++) {
			result[p++] = 1;
			if (certs[i] != null) {
				ByteUtils.copy(ByteUtils.toShortBytes(certs[i].length), 0, result, p, 2);
			} else {
				ByteUtils.copy(ByteUtils.toShortBytes(0), 0, result, p, 2);
			}
			p += 2;
			if (certs[i] != null) {
				ByteUtils.copy(certs[i], 0, result, p, certs[i].length);
				p += certs[i].length;
			}
			result[p++] = 2;
			result[p++] = 1;
			result[p++] = containerIDs[i];
			result[p++] = 3;
			result[p++] = 1;
			result[p++] = keyPairSpecs[i];
			result[p++] = 4;
			result[p++] = 2;
			ByteUtils.copy(ByteUtils.toShortBytes(pubKeyLens[i]), 0, result, p, 2);
			p += 2;
			
			if (names[i] != null) {
				result[p++] = 5;
				result[p++] = (byte) names[i].length();
				ByteUtils.copy(names[i].getBytes(), 0, result, p, names[i].length());
				p += names[i].length();
			}
		}
				
		mLog.d("IDGo800_PkiAPI", "-> " + HexUtil.toHex(result));
		
		return result;
	}
	
	/**
	 * paramInCmd 0 returns 1 or 0 for whether the role in arrData[0] is authenticated. 1 returns
	 * that role's remaining tries as one byte. 2 returns the serial number. Any other value
	 * returns null. Exceptions are swallowed, leaving the result null while lastError and the lock
	 * stay as they were.
	 */
	public byte[] PKI_GenericCommand(int session, int paramInCmd, byte[] arrData) {
		mLog.d("IDGo800_PkiAPI", "_GenericCommand(" + session + ", " + paramInCmd
								+ ", " + HexUtil.toHex(arrData) + ")");
		
		byte[] result = null;
		
		try {
			if (!restoreSession(session)) {
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}
			
			if (lockedSession == 0 || lockedSession == session) {
				// ok, go ahead
			} else {
				lastError = 200;
				mLog.d("IDGo800_PkiAPI", "-> null");
				return null;
			}			
			
			if (paramInCmd == 0) {
				result = new byte[1];
				result[0] = (byte)(cardModule.isAuthenticated(arrData[0]) ? 1 : 0);
			} else if (paramInCmd == 1) {
				result = new byte[1];
				result[0] = (byte)cardModule.getTriesRemaining(arrData[0]);
			} else if (paramInCmd == 2) {
				result = cardModule.getSerialNumber();
			}
		} catch (Exception ex) {}
		
		mLog.d("IDGo800_PkiAPI", "-> " + HexUtil.toHex(result));
		
		return result;
	}
		
	/**
	 * A null argument is ignored. Otherwise the object returned by logger.clone() replaces the
	 * static logger for every instance.
	 */
	public static void setLogger(ConditionalLog logger) {
		if (logger != null)
			mLog = (ConditionalLog)logger.clone();
	}
}
