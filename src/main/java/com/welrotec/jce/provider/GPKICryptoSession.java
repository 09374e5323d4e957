package com.welrotec.jce.provider;

import android.content.Context;
import android.os.Looper;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.pki.PkiAPI;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * This class is the PKI service connection/disconnection manager.
 * 
 * Use method of this class before executing any cryptographic operation on PKI
 * service.
 */
public class GPKICryptoSession {

	/**
	 * Default value for log. In normal working state, there is no log displayed.
	 */
	static protected ConditionalLog mLog = new SilentLog();
	
	/** Log tag */
	protected static final String LOG_TAG = "IDGo800_JCE";

	/** Application context */
	private static Context context = null;

	/**
	 * PKI API service: This object is used to manage PKI_Init/PKI_Finalize
	 * session.
	 */
	private static PkiAPI pkiService = null;

	/** Used to manage instance */
	private static GPKICryptoSession instance;

	/**
	 * Reader type.
	 */
	protected static int _readerType = -1;

	/**
	 * PKI type.
	 */
	protected static int _pkiType = -1;

	/**
	 * Reader identifier
	 */
	private static byte[] readerIdentifier = null;
	private static boolean usingReaderIdentifier = false;

	/** Session handle returned by PKI_Init */
	private static int sessionHandle = -1;

	/**
	 * Session constructor
	 */
	protected GPKICryptoSession(Context context) {
		mLog.v(LOG_TAG, "GPKICryptoSession() Constructor -> Reinitialize session handle, previous value was: " + sessionHandle);
		GPKICryptoSession.context = context;
		/* Reset settings */
		sessionHandle = -1;
	}

	/**
	 * Session destructor
	 */
	@Override
	protected void finalize() throws Throwable {
		mLog.v(LOG_TAG, "GPKICryptoSession.finalize()");
		try {
			if (pkiService != null) {
				mLog.v(LOG_TAG, "finalize -> Close session in PKI service: " + sessionHandle);
				pkiService.PKI_Finalize(sessionHandle);
			}
		} catch (Exception e1) {
			mLog.e(LOG_TAG, "finalize: " + e1.toString());
		}
		mLog.v(LOG_TAG, "finalize() -> Reinitialize session handle, previous value was: " + sessionHandle);
		sessionHandle = -1;
		pkiService = null;
		super.finalize();
	}

	/**
	 * Cleanup utility which is called in case of error
	 */
	protected static void recover() {
		mLog.v(LOG_TAG, "GPKICryptoSession.recover()");
		try {
			GPKICryptoSession instance = getInstance();
			instance.endTransaction();
		} catch (Exception e) {
		}
		mLog.v(LOG_TAG, "Recover OK");
	}

	/**
	 * Get PKI API service instance.
	 * 
	 * @return PKI_API service instance
	 * @throws IOException
	 *             : JCE is not connected to PKI service
	 */
	protected static PkiAPI getPkiService() throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.getPkiService()");
		PkiAPI pki = GPKICryptoSession.pkiService;
		if (pki == null) {
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			return pki;
		}
	}

	/**
	 * Get the session handle returned by PKI_Init.
	 * 
	 * @return session handle
	 */
	protected static int getHandle() {
		mLog.v(LOG_TAG, "GPKICryptoSession.getHandle()");
		return sessionHandle;
	}

	/**
	 * Return the session instance.
	 */
	public static GPKICryptoSession getInstance() {
		mLog.v(LOG_TAG, "GPKICryptoSession.getInstance()");
		if (instance == null) {
			mLog.v(LOG_TAG, "getInstance() -> Create new object.");
			instance = new GPKICryptoSession(context);
		}
		return instance;
	}

	/**
	 * Return GPKICryptoSession instance and fill parameters used to connect to
	 * PKI Service when we call openSession().
	 * 
	 * @param readerType
	 *            : Requested PKI reader type
	 * @param pkiType
	 *            : Identify security mode (SECURITY_HSM or SECURITY_PIN_ONLY)
	 * @return GPKICryptoSession instance
	 */
	public static GPKICryptoSession getInstance(int readerType, int pkiType) {
		mLog.v(LOG_TAG, "GPKICryptoSession.getInstance()");
		if (instance == null) {
			mLog.v(LOG_TAG, "getInstance() -> Create new object.");
			instance = new GPKICryptoSession(IDGoMain.getContext());
		}
		_readerType = readerType;
		_pkiType = pkiType;
		readerIdentifier = null;
		usingReaderIdentifier = false;
		return instance;
	}
	
	/**
	 * Deprecated method.
	 * 
	 * Return GPKICryptoSession instance and fill application parameters used to
	 * connect to PKI Service when we call openSession().
	 * 
	 * @param context
	 *            : Application context
	 * @param readerType
	 *            : Requested PKI reader type
	 * @param pkiType
	 *            : Identify security mode (SECURITY_HSM or SECURITY_PIN_ONLY)
	 * @return GPKICryptoSession instance
	 */
	@Deprecated
	public static GPKICryptoSession getInstance(Context context, int readerType, int pkiType, String apiKey, byte[] uniqueId) {
		GPKICryptoSession.context = context;
		mLog.v(LOG_TAG, "GPKICryptoSession.getInstance()");
		if (instance == null) {
			mLog.v(LOG_TAG, "getInstance() -> Create new object.");
			instance = new GPKICryptoSession(context);
		}
		_readerType = readerType;
		_pkiType = pkiType;
		readerIdentifier = null;
		usingReaderIdentifier = false;
		return instance;
	}

	/**
	 * Deprecated method.
	 * 
	 * Return GPKICryptoSession instance and fill application parameters used to
	 * connect to PKI Service when we call openSession().
	 * 
	 * @param context
	 *            : Application context
	 * @param pkiType
	 *            : Identify security mode (SECURITY_HSM or SECURITY_PIN_ONLY)
	 * @return GPKICryptoSession instance
	 */
	@Deprecated
	public static GPKICryptoSession getInstance(Context context, int pkiType, String apiKey, byte[] uniqueId) {
		return getInstance(context, -1, pkiType, apiKey, uniqueId);
	}

	/**
	 * Return GPKICryptoSession instance and fill parameters used to connect to
	 * PKI Service when we call openSession().
	 * 
	 * @param readerIdentifier
	 *            Reader identifier.
	 * @param pkiType
	 *            Identify security mode (SECURITY_HSM or SECURITY_PIN_ONLY)
	 * @return Instance of GPKICryptoSession
	 */
	public static GPKICryptoSession getInstance(byte[] readerIdentifier, int pkiType) {
		if (readerIdentifier == null && GmmUtils.getReaderIdentifier() == null) {
			throw new InvalidParameterException("Invalid Reader Identifier.");
		}
		context = IDGoMain.getContext();
		mLog.v(LOG_TAG, "GPKICryptoSession.getInstance()");
		if (instance == null) {
			mLog.v(LOG_TAG, "getInstance() -> Create new object.");
			instance = new GPKICryptoSession(context);
		}
		_readerType = ReaderManager.getInstance().getReaderInfo(readerIdentifier == null ? GmmUtils.getReaderIdentifier() : readerIdentifier).getType();
		_pkiType = pkiType;
		GPKICryptoSession.readerIdentifier = readerIdentifier;
		usingReaderIdentifier = true;
		return instance;
	}

	/**
	 * Get last PKI error, and if error is located on Android Java layer, this
	 * error is the last one.
	 * 
	 * @return last error code
	 */
	public int getLastError() {
		mLog.v(LOG_TAG, "GPKICryptoSession.getLastError()");
		int error = 0;
		PkiAPI pki = GPKICryptoSession.pkiService;
		if (pki != null) {
			error = pki.PKI_GetLastError();
		}
		mLog.d(LOG_TAG, "-> " + error);
		return error;
	}

	/**
	 * Returns context used to communicate with PKI service.
	 * 
	 * @return context used to communicate with PKI service.
	 */
	public static Context getContext() {
		mLog.v(LOG_TAG, "GPKICryptoSession.getContext()");
		return context;
	}

	/**
	 * Open a session to the reader.
	 * 
	 * @return True if session successfully opened, false otherwise.
	 */
	public boolean openSession() {
		mLog.v(LOG_TAG, "GPKICryptoSession.openSession()");
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("This operation is not permitted on the UI thread");
		}
		pkiService = new PkiAPI();
		mLog.v(LOG_TAG, "openSession() -> Current session handle is (before open in service): " + sessionHandle);
		if (usingReaderIdentifier) {
			sessionHandle = pkiService.PKI_Init(readerIdentifier, _pkiType);
		} else {
			sessionHandle = pkiService.PKI_Init(_readerType, _pkiType);
		}
		mLog.v(LOG_TAG, "openSession() -> New session handle is (after open in service): " + sessionHandle);
		return (sessionHandle > 0);
	}

	/**
	 * Verify if reader is connected.
	 * @return True, if reader is connected, false otherwise
	 */
	public boolean isConnected() {
		if (pkiService == null) {
			return false;
		} else {
			return pkiService.isConnected(sessionHandle);
		}
	}

	/**
	 * Get ReaderInfo object
	 * @return ReaderInfo object
	 */
	public ReaderInfo getReaderInfo() {
		if (sessionHandle <= 0) {
			throw new IllegalStateException("Session not opened: " + sessionHandle);
		} else {
			return pkiService.getReaderInfo(sessionHandle);	
		}
	}

	/**
	 * Close session
	 */
	public void close() {
		mLog.v(LOG_TAG, "GPKICryptoSession.close()");
		try {
			if (pkiService != null) {
				mLog.v(LOG_TAG, "close() -> Current session handle is: " + sessionHandle);
				logout();
				pkiService.PKI_Finalize(sessionHandle);
			}
		} catch (Exception e1) {
			mLog.e(LOG_TAG, "closeSession: " + e1.toString());
		}
		sessionHandle = -1;
	}

	/**
	 * Close session and disconnect service
	 * 
	 * @param isDisconect
	 *            : 'true' for calling disconnectService on PKI
	 */
	public void close(boolean isDisconect) {
		mLog.v(LOG_TAG, "GPKICryptoSession.close(isDisconect = " + isDisconect + ")");
		try {
			if (pkiService != null) {
				mLog.v(LOG_TAG, "close() -> Current session handle is: " + sessionHandle);
				logout();
				pkiService.PKI_Finalize(sessionHandle);
			}
		} catch (Exception e1) {
			mLog.e(LOG_TAG, "closeSession: " + e1.toString());
		}
		sessionHandle = -1;
		if (isDisconect) {
			try {
				this.finalize();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Verify if JCE is connected to PKI Service, and if so start transaction
	 * with card.
	 * 
	 * @return PKI_API error code, or 1000 on failure
	 * @throws IOException
	 *             : JCE is not connected to PKI service
	 */
	public int beginTransaction() throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.beginTransaction()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			/* Begin PKI service transaction with smart card. */
			try {
				pkiService.PKI_BeginTransaction(sessionHandle);
				return pkiService.PKI_GetLastError();
			} catch (Exception e) {
			}
		}
		return 1000;
	}

	/**
	 * Verify if JCE is connected to PKI Service, and if so end transaction with
	 * card.
	 * 
	 * @return PKI_API error code, or 1000 on failure
	 * @throws IOException
	 *             : JCE is not connected to PKI service
	 */
	public int endTransaction() throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.endTransaction()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			/* End PKI service transaction with smart card. */
			try {
				pkiService.PKI_EndTransaction(sessionHandle);
				return pkiService.PKI_GetLastError();
			} catch (Exception e) {
			}
		}
		return 1000;
	}

	/**
	 * Verify if JCE is connected to PKI Service. If so, we make PKI service to
	 * login in card with user Pin.
	 * 
	 * @param pin
	 *            : User Pin
	 * @return PKI_API error code, or 1000 on failure
	 * @throws IOException
	 *             : JCE is not connected to PKI service
	 */
	public int login(String pin) throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.login()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			/* Login in PKI Service */
			try {
				pkiService.PKI_VerifyPin(sessionHandle, (byte) 1, pin == null ? null : pin.getBytes());
				return pkiService.PKI_GetLastError();
			} catch (Exception e) {
			}
		}
		return 1000;
	}

	/**
	 * Login using char array
	 * @param pin char array
	 * @return PKI_API error code
	 * @throws IOException
	 */
	public int login(final char[] pin) throws IOException {
		CharBuffer cb = CharBuffer.wrap(pin); 
		ByteBuffer bb = Charset.forName("UTF-8").encode(cb);
		byte[] bpin  = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
		// Reset CharBuffer
		Arrays.fill(cb.array(), '\u0000');
		// Reset ByteBuffer
		Arrays.fill(bb.array(), (byte) 0);
		int retValue = login(bpin);
		Arrays.fill(bpin, (byte) 0);
		return retValue;
	}

	/**
	 * Login using byte array
	 * @param pin byte array
	 * @return PKI_API error code, or 1000 on failure
	 * @throws IOException
	 */
	public int login(final byte[] pin) throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.login()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			/* Login in PKI Service */
			try {
				pkiService.PKI_VerifyPin(sessionHandle, (byte) 1, pin == null ? null : pin);
				return pkiService.PKI_GetLastError();
			} catch (Exception e) {
			}
		}
		return 1000;
	}
	
	/**
	 * Login using byte array
	 * @param pin byte array
	 * @return PKI_API error code, or 1000 on failure
	 * @throws IOException
	 */
	public int loginByte(final byte[] pin) throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.loginByte()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			/* Login in PKI Service */
			try {
				pkiService.PKI_VerifyPin(sessionHandle, (byte) 1, pin == null ? null : pin);
				return pkiService.PKI_GetLastError();
			} catch (Exception e) {
			}
		}
		return 1000;
	}

	/**
	 * Verify if JCE is connected to PKI Service. If so, we make PKI service to
	 * logout of its session with card.
	 * 
	 * @return PKI_API error code, or 1000 on failure
	 * @throws IOException
	 *             : JCE is not connected to PKI service
	 */
	public int logout() throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.logout()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			/* Process logout in PKI service */
			try {
				pkiService.PKI_Logout(sessionHandle, (byte) 1);
				return pkiService.PKI_GetLastError();
			} catch (Exception e) {
			}
		}
		return 1000;
	}

	/**
	 * Is authenticated ?
	 * 
	 * @return true if authenticated, false otherwise
	 */
	public boolean isAuthenticated() throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.isAuthenticated()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			try {
				byte signVerifyContexts[] = { 1 };
				byte result[] = pkiService.PKI_GenericCommand(sessionHandle, 0, signVerifyContexts);
				if (result != null) {
					if (result[0] == 1) {
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Get number of tries remaining
	 * 
	 * @return Number of tries remaining, -1 in case of error
	 */
	public int getRemainingTries() throws IOException {
		mLog.v(LOG_TAG, "GPKICryptoSession.getRemainingTries()");
		if (pkiService == null) {
			mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
			throw new IOException("JCE is not connected to PKI service.");
		} else {
			try {
				byte signVerifyContexts[] = { 1 };
				byte result[] = pkiService.PKI_GenericCommand(sessionHandle, 1, signVerifyContexts);
				if (result != null) {
					return (int) result[0];
				}
			} catch (Exception e) {
			}
			return -1;
		}
	}

    /**
     * Get smart card serial number
     *
     * @return Smart card serial, null in case of error
     * @throws IOException JCE is not connected to PKI service
     */
    public byte[] getCSN() throws IOException {
        mLog.d(LOG_TAG, "getCSN()");
        if (pkiService == null) {
            mLog.e(LOG_TAG, "JCE is not connected to PKI service.");
            throw new IOException("JCE is not connected to PKI service.");
        } else {
            byte[] result = null;
            try {
                result = pkiService.PKI_GenericCommand(sessionHandle, 2, null);
            } catch (Exception e) {
            }
            return result;
        }
    }

	/**
	 * Set logger to be used by GPKICryptoSession and its children. Has to be set before calling any methods.
	 * @param logger
	 */
	static public void setLogger(final ConditionalLog logger) {
		if (logger != null) {
			mLog = (ConditionalLog) logger.clone();
		}
	}
}
