package com.galnevan.android.mtk.api.mtksmartcardio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.PBSecurity;
import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import java.util.ArrayList;

/**
 * <p>
 * This class is used by the MTK Smart Card I/O API to talk to the Smart Card
 * Service.
 * </p>
 * <p>
 * Mapping of the methods available on the Remote Smart Card Service.
 * </p>
 */
public final class PCSC {
	/**
	 * <p>Scope for a context that is shared across the system.</p>
	 */
	public static int SCOPE_SYSTEM = 2; 
	
	/**
	 * <p>
	 * The state of the service handler.
	 * </p>
	 */
	protected enum State {
		OFFLINE,
		CONNECTING,
		ONLINE,
		DEAD
	};
	
	private Context context = null;
	private int scope = 0;
	protected long pcscContext = 0;
	private ISmartCard sc = null;
	protected State state = State.OFFLINE;
	private ArrayList<PBInitializedCallback> callbacks = new ArrayList<PBInitializedCallback>();
	private transient Object serviceConnectionLock = new Object();
	
	
    /**
     * Checks that a handler can serve a call before a caller goes on to use it. CONNECTING blocks
     * until the bind finishes, and ONLINE passes at once. OFFLINE or DEAD throws with
     * STATUS_NO_SERVICE.
     */
    static void validatePCSC(PCSC pcsc) throws CardException {
		if (pcsc == null)
		    throw new CardException("MTKTerminals not properly initialized / service handler object is null", CardException.STATUS_NO_SERVICE);

		// This wait cannot run on the main thread, because waitConnected throws
		// IllegalThreadStateException there. That exception is unchecked and passes through this
		// method unwrapped.
		if (pcsc.state == PCSC.State.CONNECTING)
			try {
				pcsc.waitConnected();
			} catch (PCSCException e) {
				throw new CardException("Failed while waiting for service", e, e.code);
			}
		
		else if (pcsc.state != PCSC.State.ONLINE) {
			throw new CardException("The client is no longer connected to the smart card service", CardException.STATUS_NO_SERVICE);
		}	    		
	}
	
    /**
     * <p>
     * Callback handed to the Smart Card Service when the context is
     * established.
     * </p>
     */
	
	IPBClientAlive clientAliveCallback = new IPBClientAlive.Stub() {
		
	};
	
	private ServiceConnection connection = new ServiceConnection() {
		
		/**
		 * <p>
		 * Service connected.
		 * </p>
		 *
		 * @param name
		 *            Name of the service.
		 * @param binder
		 *            IBinder interface.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
		     // A service that fails the genuineness check is handled as a disconnect. The state
		     // goes to OFFLINE, the binding is dropped and the callbacks are told they are
		     // uninitialized. The binder is never used.
		     if(!PBSecurity.isServiceGenuine(context,name)) {
		      	this.onServiceDisconnected(name);
		       	return;
		     }

			sc = ISmartCard.Stub.asInterface(binder);

			PBLog.logD("MTKA API", "PCSC:onServiceConnected()");

			try {
				// The context must be established before the state becomes ONLINE. Otherwise
				// validatePCSC could let calls through with pcscContext still 0.
				pcscContext = establishContext();
			} catch (PCSCException e) {
				// DEAD must be set before notifyAll. Waiters loop while the state is CONNECTING,
				// so they only wake up for good once the state has changed.
				state = State.DEAD;
				for (PBInitializedCallback cb : callbacks)
					cb.initializationFailed();
				
				synchronized (serviceConnectionLock) {
					serviceConnectionLock.notifyAll();
				}
				
				e.printStackTrace();
				
				return;
			}

			state = State.ONLINE;
			
			// Threads blocked in waitConnected are woken only after ONLINE is visible. The
			// callbacks then run on the thread that delivered the connection.
			synchronized (serviceConnectionLock) {
				serviceConnectionLock.notifyAll();
			}
			
			for (PBInitializedCallback cb : callbacks)
				cb.initialized();			
		}
		
		/**
		 * <p>
		 * Service disconnected.
		 * </p> 
		 *
		 * @param name
		 *            Name of the service.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			state = State.OFFLINE;
			synchronized (serviceConnectionLock) {
				serviceConnectionLock.notifyAll();
			}
			sc = null;
			// The handler unbinds here, so it never reconnects by itself once the service goes
			// away. A new PCSC is needed.
			context.unbindService(connection);
			PBLog.logD("MTKA API", "PCSC:onServiceDisconnected()");
			for (PBInitializedCallback cb : callbacks)
				cb.uninitialized();
			
			// Callbacks are dropped after being told they are uninitialized. Later state changes
			// reach them only if they register again.
			callbacks.clear();
			
			pcscContext = 0;			
		}
	};
	
	/**
	 * <p>
	 * Create a new Smart Card Service handler.
	 * </p>
	 * 
	 * @param context
	 *            Application context.
	 * @param scope
	 *            Scope of the context requested from the service.
	 * @param initializedCallback
	 *            Optional callback notified about the connection state.
	 */
	public PCSC(Context context, int scope, PBInitializedCallback initializedCallback) {
		this.context = context;
		this.scope = scope;
		
		if (initializedCallback != null)
			registerCallback(initializedCallback);
		
		// The state is CONNECTING before the bind starts. A fast connection callback can then move
		// it straight to ONLINE or DEAD.
		state = State.CONNECTING;
		
		try {
			Intent intent = new Intent("com.galnevan.android.intent.SmartCardService");
			// Resolving to an explicit component lets bindService target one concrete service. If
			// no service matches, the resulting exception is caught below and the handler becomes
			// DEAD.
			ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
			intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

			if (! context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				PBLog.logE("MTKA API", "PCSC:Failed to bind service!");
				state = State.DEAD;
			}
			
		} catch (Exception e) {
			PBLog.logE("MTKA API", "PCSC:Failed to bind service!", e);
			state = State.DEAD;
		}
		
		// A failed bind is reported at once through initializationFailed. No connection callback
		// will ever arrive to do it.
		if (state == State.DEAD) {
			// Notify caller about failure
			
			for (PBInitializedCallback cb : callbacks)
				cb.initializationFailed();			
			
			// Initialization failed, so the callback is removed again
			unregisterCallback(initializedCallback);
		}		
	}

	/**
	 * <p>
	 * Create a new Smart Card Service handler.
	 * </p>
	 * 
	 * @param context
	 *            Application context.
	 * @param scope
	 *            Scope of the context requested from the service.
	 */
	public PCSC(Context context, int scope) {
		this(context, scope, null);
	}
	
	/**
	 * <p>
	 * Close Smart Card Service handler.
	 * </p>
	 * <p>
	 * Releases the context, unbinds from the service and notifies the
	 * registered callbacks.
	 * </p>
	 */
	public void close() {
		
		try {
			// Any error from releasing the context is ignored, so that unbinding and notification
			// still happen.
			if (sc != null)
				releaseContext();
		} catch (PCSCException e) {
		}
		
		try {
			// unbindService may throw, e.g. if the service is not bound;
			// the exception is logged and otherwise ignored.
			
			context.unbindService(connection);
		} catch (Exception e) {
			PBLog.logD("MTKA API", "unbindService failed", e);
		}
		
		// DEAD is final. validatePCSC and waitConnected reject this handler from now on.
		state = State.DEAD;
		synchronized (serviceConnectionLock) {
			serviceConnectionLock.notifyAll();
		}
		
		for (PBInitializedCallback cb : callbacks)
			cb.uninitialized();
		
		callbacks.clear();
	}

	/**
	 * <p>
	 * Wait for the internal AIDL interface to the Smart Card reader service to connect.
	 * </p>
	 * <p>
	 * The method returns immediately if the state is online, and throws an exception if it
	 * is dead.
	 * </p>
	 * 
	 * @throws PCSCException Exception possible exceptions are listed below.
	 * <ul>
	 * <li> SCARD_E_NO_SERVICE if the state is dead or the service did not come online.
	 * </ul>
	 */
	public void waitConnected() throws PCSCException {
		
		// Blocking the main looper would prevent the connection callback, which arrives on the
		// main thread, from ever running. The wait would never end.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			PBLog.logI("MTKA API", "waitConnected() was called on the main/UI thread!");
			
			// This is most likely a programmer error so we throw this exception.
			
			throw new IllegalThreadStateException("waitConnected() cannot be called on the main thread!");
		}
		
		if (state == State.ONLINE)
			return;
		
		if (state == State.DEAD)
			throw new PCSCException(CardException.STATUS_NO_SERVICE);
		
		synchronized (serviceConnectionLock) {
			try {
				// The loop guards against spurious wakeups. If the thread is interrupted it stops
				// waiting, and the state check below decides the result.
				while (state == State.CONNECTING)
					serviceConnectionLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// This covers a wake-up into DEAD, OFFLINE or an interrupted wait. Every one of these is
		// reported as STATUS_NO_SERVICE.
		if (state != State.ONLINE)
			throw new PCSCException(CardException.STATUS_NO_SERVICE);		
	}
	
	/**
	 * <p>Check to see if the handler is connected to the smart card service.</p>
	 * <p>
	 * This does <strong><em>NOT</em></strong> indicate anything about if your application has the permissions to access
	 * the underlying devices.
	 * </p>
	 * @return True if connected to the underlying service handle.
	 * False otherwise.
	 */
	public boolean isConnected() {
		return (state == State.ONLINE);
	}				

	void registerCallback(PBInitializedCallback callback) {
		// Duplicates are not filtered, so a callback added twice is notified twice.
		callbacks.add(callback);
	}

	void unregisterCallback(PBInitializedCallback callback) {
		if (callback == null)
			return;
		
		callbacks.remove(callback);
	}
	
	/**
	 * <p>List the available smart card readers.</p>
	 * 
	 * @return An array of smart card readers identified by their name.
	 * @throws PCSCException If the service reports an error or cannot be reached.
	 */
	String[] listReaders() throws PCSCException {
		String[] readers = null;
		SmartCardError err = new SmartCardError();		
		
		try {
			// Each service call follows the same pattern. A binder failure becomes
			// STATUS_UNKNOWN_ERROR, and a nonzero code that the service writes into err is thrown
			// as that code.
			readers = sc.listReaders(pcscContext, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return readers;
	}

	/**
	 * <p>Connect to a smart card reader.
	 * </p>
	 * <p>
	 * Establishes a connection to the reader specified in the <code>reader</code>
	 * parameter.
	 * </p>
	 * @param reader Name of the smart card reader.
	 * @param protocol Protocol to use.
	 * @param activeProtocol the established protocol.
	 * @return Handle to the card connection.
	 *  
	 * @throws PCSCException If the service reports an error or cannot be reached.
	 */
	long connect(String reader, int protocol, int[] activeProtocol) throws PCSCException {
		long cardHandle = 0;
		SmartCardError err = new SmartCardError();		

		try {
			cardHandle = sc.connect(pcscContext, reader, protocol, activeProtocol, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return cardHandle;
	}
	
	long reconnect(long hCard, String reader, int protocol, int[] activeProtocol) throws PCSCException {
		long cardHandle = 0;
		SmartCardError err = new SmartCardError();

		try {
			cardHandle = sc.reconnect(hCard, reader, protocol, activeProtocol, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return cardHandle;
	}
	
	/**
	 * <p>Transmit a command to a smart card.</p>
	 * <p>
	 * The transmit function sends the given APDU command to the smart card
	 * and returns the response from the smart card.
	 * </p>
	 * 
	 * @param hCard Handle to the card connection.
	 * @param data Command to send to the smart card.
	 * @return The response from the smart card.
	 * @throws PCSCException If the service reports an error or cannot be reached.
	 */
	byte[] transmit(long hCard, byte []data) throws PCSCException {
		byte response[] = null;
		SmartCardError err = new SmartCardError();		

		try {
			response = sc.transmit(hCard, data, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return response;
	}	
	
	/**
	 * <p>Get the status of the card connection.</p>
	 * 
	 * @param hCard Handle to the card connection.
	 * @return The status data returned by the service.
	 * @throws PCSCException If the service reports an error or cannot be reached.
	 */
	byte[] status(long hCard) throws PCSCException {
		byte response[] = null;
		SmartCardError err = new SmartCardError();		

		try {
			response = sc.status(hCard, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return response;
	}
	
	/**
	 * <p>Get status change of the smart card readers.</p>
	 * 
	 * @param timeout
	 * @param readerState
	 * @param reader
	 * @return The changed states.
	 * 
	 * @throws PCSCException If an error occurs.
	 */
	int[] getStatusChange(long timeout, int[] readerState, String[] reader) throws PCSCException {
		int[] newState = null;
		SmartCardError err = new SmartCardError();		

		try {
			newState = sc.getStatusChange(pcscContext, timeout, readerState, reader, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return newState;
	}
	
	/**
	 * <p>Cancel all pending action.</p>
	 * 
	 * @throws PCSCException If an error occurs.
	 */
	void cancel() throws PCSCException {
		SmartCardError err = new SmartCardError();		

		try {
			sc.cancel(pcscContext, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
	}	
	
	/**
	 * <p>Disconnect the smart card.</p>
	 * 
	 * @param hCard
	 * @param disposition
	 * @throws PCSCException If the service reports an error or cannot be reached.
	 */
	void disconnect(long hCard, int disposition) throws PCSCException {
		SmartCardError err = new SmartCardError();		

		try {
			sc.disconnect(hCard, disposition, err);			
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
	}

	/**
	 * <p>Begin a transaction to the smart card.</p>
	 * @param hCard
	 * @throws PCSCException
	 */
	void beginTransaction(long hCard) throws PCSCException {
		SmartCardError err = new SmartCardError();
		
		try {
			sc.beginTransaction(hCard, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
	}

	/**
	 * <p>End the current ongoing transaction with the smart card.</p>
	 * @param card
	 * @param disposition
	 * @throws PCSCException
	 */
	void endTransaction(long card, int disposition) throws PCSCException {
		SmartCardError err = new SmartCardError();
		
		try {
			sc.endTransaction(card, disposition, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
	}
	
	/**
	 * <p>Send a control command to the smart card.</p>
	 * 
	 * @param hCard
	 * @param controlCode
	 * @param inBuffer
	 * @return The response returned by the service.
	 * @throws PCSCException
	 */
	byte[] control(long hCard, int controlCode, byte[] inBuffer) throws PCSCException {
		byte response[] = null;
		SmartCardError err = new SmartCardError();		

		try {
			response = sc.control(hCard, controlCode, inBuffer, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return response;
	}

	/**
	 * <p>Get an attribute from the smart card.</p>
	 * @param hCard
	 * @param attributeId
	 * @return The attribute value.
	 * @throws PCSCException
	 */
	byte[] getAttribute(long hCard, int attributeId) throws PCSCException {
		byte response[] = null;
		SmartCardError err = new SmartCardError();		

		try {
			response = sc.getAttribute(hCard, attributeId, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
		
		return response;
	}
	
	/**
	 * <p>Set an attribute to the smart card.</p>
	 * @param hCard
	 * @param attributeId
	 * @param data
	 * @throws PCSCException
	 */
	void setAttribute(long hCard, int attributeId, byte[] data) throws PCSCException {
		SmartCardError err = new SmartCardError();
		
		try {
			sc.setAttribute(hCard, attributeId, data, err);
		} catch (RemoteException e) {
			PCSCException.throwIt(e);
		}
		
		PCSCException.throwIf(err);
	}

	/**
	 *  <p>Request a context with the smart card service.</p>
	 * @return The context handle.
	 * @throws PCSCException
	 */
	protected long establishContext() throws PCSCException {
		long pcscContextHandle = 0;
		SmartCardError e = new SmartCardError();
		
		try {
			// The clientAliveCallback binder is handed to the service together with the requested
			// scope.
			pcscContextHandle = sc.establishContext(scope, clientAliveCallback, e);
		} catch (RemoteException re) {		
			PCSCException.throwIt(re);
		}
		
		PCSCException.throwIf(e);
		
		// The format prints at least 8 hex digits. A handle of 0x1A2B prints as 0x00001a2b.
		PBLog.logD("MTKA API", String.format("CONTEXT ID 0x%08x", pcscContextHandle));
		
		return pcscContextHandle;
	}
	
	/**
	 * <p>Release the current context with the smart card service.</p>
	 * @throws PCSCException
	 */
	protected void releaseContext() throws PCSCException {
		SmartCardError e = new SmartCardError();
		
		try {
			sc.releaseContext(pcscContext, e);
		} catch (RemoteException re) {		
			PCSCException.throwIt(re);
		}
		
		PCSCException.throwIf(e);
	}
}
