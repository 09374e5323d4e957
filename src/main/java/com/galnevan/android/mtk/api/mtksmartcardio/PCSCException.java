package com.galnevan.android.mtk.api.mtksmartcardio;

import android.os.RemoteException;

import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.smartcard.SmartCardError;

/**
 * <p>
 * These are exceptions thrown by the service handler in case of errors. These
 * exceptions are not necessarily vendor specific and are also used in
 * specifications of the underlying PCSC standardized interface.
 * </p>
 * <p>
 * The purpose of this class is to try and mask the exact complexity of the
 * underlying PCSC standard interface from the application developer.
 * </p>
 */
public class PCSCException extends Exception {
	private static final long serialVersionUID = 8149913760886807866L;
	final int code;

	/**
	 * <p>
	 * Create a new PCSC Exception.
	 * </p>
	 *
	 * @param code
	 *            Smart card error exception code.
	 */
	public PCSCException(int code) {
		// The message is derived from the code, so two exceptions with the same code carry the
		// same text.
		super(SmartCardError.toString(code));
		this.code = code;
	}

	/**
	 * <p>
	 * Create a new PCSC Exception.
	 * </p>
	 *
	 * @param code
	 *            Smart card error exception code.
	 * @param cause
	 *            The underlying cause of the exception.
	 */
	public PCSCException(int code, Throwable cause) {
		super(SmartCardError.toString(code),cause);
		this.code = code;
	}

	/**
	 * <p>
	 * Throw an exception if the smart card error given as a parameter has a code
	 * which is not zero.
	 * </p>
	 *
	 * @param err
	 *            Smart card error.
	 * @throws PCSCException
	 *             Thrown if the error code in <code>err</code> is not zero.
	 */
	public static void throwIf(SmartCardError err) throws PCSCException {
		// Zero means success. Any other value, including a positive one, is thrown as that code.
		if (err.code != 0)
			throw new PCSCException(err.code);
	}

	/**
	 * <p>
	 * Throw a PC/SC exception based on a passed RemoteException.
	 * </p>
	 *
	 * @param re
	 *            The RemoteException which is to be thrown as a
	 *            PCSCException.
	 * @throws PCSCException Always.
	 * @see RemoteException
	 */
	public static void throwIt(RemoteException re) throws PCSCException {
		// Every binder failure maps to one generic code, and the RemoteException is kept as the
		// cause. This method never returns normally.
		throw new PCSCException(CardException.STATUS_UNKNOWN_ERROR,re);
	}
}
