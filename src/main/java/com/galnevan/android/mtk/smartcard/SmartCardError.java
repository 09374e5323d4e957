/*
 * Out-parameter for ISmartCard calls, plus a lookup of fixed English descriptions for the status
 * codes defined in CardException.
 */
package com.galnevan.android.mtk.smartcard;

import com.galnevan.android.mtk.api.smartcardio.CardException;

/**
 * PC/SC status of a service call, written by the service; 0 means success.
 */
public class SmartCardError {

	/**
	 * Public and mutable so the service can fill it in. A fresh instance starts at 0, so a call
	 * that never writes it reads as success.
	 */
	public int code;

	public SmartCardError() {
	}

	/**
	 * Every case label must be a distinct compile-time constant. Adding a code equal to an
	 * existing one, or to 0, stops the switch compiling.
	 */
	public static String toString(int code) {
		switch (code) {
		case 0: return "Success";
		case CardException.STATUS_REMOVED_CARD: return "The smart card has been removed";
		case CardException.STATUS_UNRESPONSIVE_CARD: return "The smart card is not responding to a reset";
		case CardException.STATUS_UNSUPPORTED_CARD: return "The smart card cannot be used";
		case CardException.STATUS_UNEXPECTED: return "An unexpected card error has occurred";
		case CardException.STATUS_UNKNOWN_ERROR: return "An internal error has been detected";
		case CardException.STATUS_UNSUPPORTED_FEATURE: return "This smart card does not support the requested feature";
		case CardException.STATUS_SHARING_VIOLATION: return "The smart card cannot be accessed because of other connections";
		case CardException.STATUS_COMM_ERROR: return "An internal communications error has been detected";
		case CardException.STATUS_NO_READERS_AVAILABLE: return "Cannot find a smart card reader";
		case CardException.STATUS_NO_SERVICE: return "The smart card service is not running";
		case CardException.STATUS_NO_SMARTCARD: return "The operation requires a smart card, but no smart card is in the device";
		case CardException.STATUS_READER_UNAVAILABLE: return "The specified reader is not currently available";
		case CardException.STATUS_TIMEOUT: return "The user-specified timeout value has expired";
		case CardException.STATUS_INVALID_PARAMETER: return "One or more of the supplied parameters could not be properly interpreted";
		case CardException.STATUS_NOT_TRANSACTED: return "An attempt was made to end a non-existent transaction";
		case CardException.STATUS_NOT_READY: return "The reader or smart card is not ready to accept commands";
		case CardException.STATUS_PROTO_MISMATCH: return "The requested protocols are incompatible with the protocol currently in use";
		// Unlisted codes are shown as their 32-bit pattern in hex. For example, 0x1234 gives
		// "PC/SC error 0x00001234", and -1 gives "PC/SC error 0xFFFFFFFF".
		default: return String.format("PC/SC error 0x%08X", code);
		}
	}
}
