/*
 * Defines the card-module exception, which carries an ErrorCode whose numeric code and description
 * make up its result and message. The constructors compose the message from the description,
 * adding ": " and the cause's message when a cause gives one. fromException and errorCodeOf map
 * other exceptions onto codes, so callers can report a single number through errorNumberOf.
 */
package com.welrotec.card.core.cardmodule;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.idgo800.internal.IDGoLogger;

import java.io.IOException;

public final class CardException2 extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The numeric codes are not in declaration order and leave gaps (e.g. 17 to 19). code is
	 * public, while description is package-private and only feeds the message.
	 */
	public enum ErrorCode {
    	DeviceError(							14, "DeviceError"),
    	BadArgument(							2, "BadArgument"),
    	NullArgument(							3, "NullArgument"),
		InvalidContainerIndex(					4, "InvalidContainerIndex"),
		ArgumentOutOfRange(						5, "ArgumentOutOfRange"),
		DirectoryNotFound(						6, "DirectoryNotFound"),
		FileNotFound(							7, "FileNotFound"),
		DirectoryExists(						8, "DirectoryExists"),
		FileExists(								9, "FileExists"),
		NotSupported(							10, "NotSupported"),
		UnauthorizedAccess(						11, "UnauthorizedAccess"),
		BufferTooSmall(							12, "BufferTooSmall"),
		PinPolicy1(								20, "PinPolicy1Violation"),
		PinPolicy2(								21, "PinPolicy2Violation"),
		PinPolicy3(								22, "PinPolicy3Violation"),
		PinPolicy4(								23, "PinPolicy4Violation"),
		PinPolicy5(								24, "PinPolicy5Violation"),
		PinPolicy6(								25, "PinPolicy6Violation"),
		PinPolicy7(								26, "PinPolicy7Violation"),
		PinPolicy8(								27, "PinPolicy8Violation"),
		PinPolicy9(								28, "PinPolicy9Violation"),
		PinPolicy10(							29, "PinPolicy10Violation"),

		CanceledByUser(							100,"CanceledByUser"),
		Timeout(								102,"Timeout"),
		CardError(								13, "CardError"),
		NotConnected(							16, "NotConnected"),
		RuntimeError(							15, "RuntimeError"),
		Unknown(								1000, "UnknownError");

        public final int code;
        final String description;

        ErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }
    }

    public final ErrorCode errorCode;

    private final String message;

    /**
     * A null message yields the bare description, e.g. "BadArgument"; otherwise the result is
     * "BadArgument: " followed by the message.
     */
    private static String composeMessage(ErrorCode errorCode, String message) {
        return message == null
                ? errorCode.description
                : errorCode.description + ": " + message;
    }

    public CardException2(ErrorCode errorCode) {
        super(errorCode.description);
        this.errorCode = errorCode;
        this.message = composeMessage(this.errorCode, null);
    }

    /**
     * A null cause, or a cause with a null message, gives the bare description; the same text is
     * passed to super and kept in message.
     */
    public CardException2(ErrorCode errorCode, Throwable cause) {
        super(composeMessage(errorCode, cause == null ? null : cause.getMessage()), cause);
        this.errorCode = errorCode;
        this.message = composeMessage(this.errorCode, cause != null ? cause.getMessage() : null);
    }

    /**
     * Final, so getMessage always returns the composed text built by the constructor.
     */
    @Override
	public final String getMessage() {
        return this.message;
    }

    /**
     * An existing CardException2 is returned unchanged with its code. Anything else is wrapped
     * with its mapped code and kept as the cause.
     */
    public static CardException2 fromException(final Exception ex) {
		IDGoLogger.LogChannel log = IDGoLogger.errorLevel;
		new StringBuilder("Converting exception: ").append(ex);
		if (ex instanceof CardException2) return (CardException2) ex;
		return new CardException2(errorCodeOf(ex), ex);
    }

    /**
     * The checks run in order and the first match wins. For example, a GMMException with code 4
     * yields NotConnected (16), and any unlisted GMM code yields DeviceError (14).
     */
    public static ErrorCode errorCodeOf(final Exception ex) {
        if (ex == null) return ErrorCode.Unknown;
        if (ex instanceof CardException2) return ((CardException2)ex).errorCode;
        if (ex instanceof GMMException) {
            final GMMException mmex = (GMMException)ex;
            switch (mmex.errorCode) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 4001: return ErrorCode.NotConnected;
                case 2: return ErrorCode.Timeout;
                case 3003: return ErrorCode.CardError;
            }
            return ErrorCode.DeviceError;
        }
        // This is the CardException2 from com.welrotec.card.core, a different class from this one
        // despite the same simple name.
        if (ex instanceof com.welrotec.card.core.CardException2) {
            return ErrorCode.CardError;
        }
        if (ex instanceof RuntimeException) {
            return ErrorCode.RuntimeError;
        }
        if (ex instanceof IOException) {
            return ErrorCode.DeviceError;
        }
        // Last resort for exceptions whose message text begins with java.io.IOException.
        final String msg = ex.getMessage();
        if (msg != null && msg.startsWith("java.io.IOException")) return ErrorCode.DeviceError;
        return ErrorCode.Unknown;
    }

    public static int errorNumberOf(final Exception ex) {
        return errorCodeOf(ex).code;
    }
}
