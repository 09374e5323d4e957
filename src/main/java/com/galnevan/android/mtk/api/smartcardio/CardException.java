package com.galnevan.android.mtk.api.smartcardio;

/**
 * <p>
 * This class contains smart card specific exceptions. This is usually a subset
 * of the full smart card exceptions in the underlying PCSC standard.
 * </p>
 */
public class CardException extends Exception {

	private static final long serialVersionUID = -1782664145880838381L;

	/**
	 * These are negative PC/SC status codes. The same numbers arrive in PCSCException.code and are
	 * passed into CardException as its error code.
	 */
	public static final int STATUS_REMOVED_CARD = -2146434967;
	public static final int STATUS_UNRESPONSIVE_CARD = -2146434970;
	public static final int STATUS_UNSUPPORTED_CARD = -2146434971;

	public static final int STATUS_UNEXPECTED = -2146435041;
	public static final int STATUS_UNKNOWN_ERROR = -2146435052;
	public static final int STATUS_UNSUPPORTED_FEATURE = -2146435038;
	public static final int STATUS_SHARING_VIOLATION = -2146435061;
	public static final int STATUS_COMM_ERROR = -2146435053;
	public static final int STATUS_NO_READERS_AVAILABLE = -2146435026;
	public static final int STATUS_NO_SERVICE = -2146435043;
	public static final int STATUS_NO_SMARTCARD = -2146435060;
	public static final int STATUS_READER_UNAVAILABLE = -2146435049;
	public static final int STATUS_TIMEOUT = -2146435062;
	public static final int STATUS_INVALID_PARAMETER = -2146435068;
	public static final int STATUS_NOT_TRANSACTED = -2146435050;
	public static final int STATUS_NOT_READY = -2146435056;
	public static final int STATUS_PROTO_MISMATCH = -2146435057;

	/**
	 * Constructors that take no error code leave smartCardError at this value.
	 */
	public static final int STATUS_NOT_SET = 0;

	private int smartCardError = 0;

	
	public CardException(String message) {
		super(message);
	}

	public CardException(Throwable cause) {
		super(cause);
	}

	public CardException(String message, Throwable cause) {
		super(message, cause);
	}

	public CardException(String message, int smartCardError) {
		super(message);
		this.smartCardError = smartCardError;
	}

	public CardException(Throwable cause, int smartCardError) {
		super(cause);
		this.smartCardError = smartCardError;
	}

	public CardException(String message, Throwable cause, int smartCardError) {
		super(message, cause);
		this.smartCardError = smartCardError;
	}

	/**
	 * This constructor leaves the message null.
	 */
	public CardException(int smartCardError) {
		this.smartCardError = smartCardError;
	}

	/**
	 * This will return the SmartCardException code that was stored in the
	 * CardException
	 * 
	 * @return The exception code that was stored, or STATUS_NOT_SET if this was
	 *         not provided.
	 */
	public int getSmartCardError() {
		return smartCardError;
	}
}
