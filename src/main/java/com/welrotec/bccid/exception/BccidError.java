/*
 * Fixed catalogue of library errors numbered 101 to 109, each pairing a native code with English
 * text. getError maps a native number back to its constant.
 */
package com.welrotec.bccid.exception;

/**
 * Errors of the BCCID library, each with its number and description.
 */
public enum BccidError
{
	BCCID_ERROR_INVALID_RESPONSE(101, "Invalid response"),
	BCCID_ERROR_LIBRARY_STATE_ALREADY_SETUP(102, "Library already set up"),
	BCCID_ERROR_LIBRARY_STATE_NOT_SETUP(103, "Library not set up"),
	BCCID_ERROR_DEVICE_NOT_FOUND(104, "Device not found"),
	BCCID_ERROR_DEVICE_NOT_SETUP(105, "Device not set up"),
	BCCID_ERROR_PARAMETER_NOT_AVAILABLE(106, "Parameter not available"),
	BCCID_ERROR_SECURE_PAIRING_FAILED(107, "Secure pairing failed"),
	BCCID_ERROR_NO_CARD(108, "No card in slot"),
	BCCID_ERROR_NOT_SUPPORTED(109, "Not supported");

	private final int mCode;
	private final String mDescription;

	BccidError(int aCode, String aDescription)
	{
		mCode = aCode;
		mDescription = aDescription;
	}

	public int getCode()
	{
		return mCode;
	}

	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * @return the error with this number, or null for an unknown number.
	 */
	public static BccidError getError(int aNativeError)
	{
		// Linear scan over values(), which builds a new array on each call. The codes are
		// distinct, so the first match is the only one. For example, 108 gives
		// BCCID_ERROR_NO_CARD, and 0 gives null, which callers must handle.
		for (BccidError lError : values())
		{
			if (lError.mCode == aNativeError)
			{
				return lError;
			}
		}
		return null;
	}
}
