/*
 * Binder contract mirroring the PC/SC calls. establishContext yields a context handle for
 * listReaders, connect, getStatusChange, cancel and releaseContext. connect or reconnect yields a
 * card handle for transmit, status, transactions, control, attributes and disconnect. Every call
 * writes its status into the caller's SmartCardError.
 */
package com.galnevan.android.mtk.smartcard;

import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.IPBClientAlive;

/**
 * Binder interface of the smart card service (PC/SC calls). Each call reports its PC/SC status in
 * the caller's SmartCardError; 0 means success.
 */
public interface ISmartCard extends android.os.IInterface {

	public static abstract class Stub extends android.os.Binder implements ISmartCard {
		private static final String DESCRIPTOR = "com.galnevan.android.mtk.smartcard.ISmartCard";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service object itself when it lives in this process. The transaction numbering of
		 * the remote service is not known here, so no proxy is offered and null is returned.
		 */
		public static ISmartCard asInterface(android.os.IBinder obj) {
			// queryLocalInterface finds an object only when it was registered under DESCRIPTOR in
			// this process, so a remote proxy binder gives null.
			android.os.IInterface iin = (obj != null) ? obj.queryLocalInterface(DESCRIPTOR) : null;
			return (iin instanceof ISmartCard) ? (ISmartCard) iin : null;
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}
	}

	/**
	 * The returned handle is meaningful only when err.code is 0 afterwards. clientAlive gives the
	 * service a binder from this client.
	 */
	long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError err) throws RemoteException;

	void releaseContext(long ctx, SmartCardError err) throws RemoteException;

	String[] listReaders(long ctx, SmartCardError err) throws RemoteException;

	/**
	 * The returned card handle is the hCard argument of the per-card calls below.
	 */
	long connect(long ctx, String reader, int shareMode, int[] protocols, SmartCardError err) throws RemoteException;

	long reconnect(long hCard, String reader, int shareMode, int[] protocols, SmartCardError err) throws RemoteException;

	byte[] transmit(long hCard, byte[] apdu, SmartCardError err) throws RemoteException;

	byte[] status(long hCard, SmartCardError err) throws RemoteException;

	/**
	 * cancel on the same context, below, is the PC/SC way to end a pending status wait.
	 */
	int[] getStatusChange(long ctx, long timeout, int[] currentStates, String[] readers, SmartCardError err) throws RemoteException;

	void cancel(long ctx, SmartCardError err) throws RemoteException;

	/**
	 * After disconnect, the hCard is no longer a usable handle.
	 */
	void disconnect(long hCard, int disposition, SmartCardError err) throws RemoteException;

	/**
	 * Must be paired with endTransaction on the same handle. Ending one that was never begun
	 * reports STATUS_NOT_TRANSACTED.
	 */
	void beginTransaction(long hCard, SmartCardError err) throws RemoteException;

	void endTransaction(long hCard, int disposition, SmartCardError err) throws RemoteException;

	byte[] control(long hCard, int controlCode, byte[] in, SmartCardError err) throws RemoteException;

	byte[] getAttribute(long hCard, int attrId, SmartCardError err) throws RemoteException;

	void setAttribute(long hCard, int attrId, byte[] data, SmartCardError err) throws RemoteException;
}
