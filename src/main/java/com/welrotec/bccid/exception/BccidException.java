package com.welrotec.bccid.exception;

/**
 * The message is always taken from the error code rather than passed to the superclass, so each
 * exception's text follows its BccidError.
 */
public class BccidException extends Exception
{
	//-----------------------------------------------------------------------
	// Class Members
	//-----------------------------------------------------------------------
	
	private static final long serialVersionUID = 2678346606031790298L;
	
	private BccidError mCode;

	//-----------------------------------------------------------------------
	// Class Constructor
	//-----------------------------------------------------------------------

	/**
	 * @param aCode The BCCID error.
	 */
	public BccidException(BccidError aCode)
	{
		super();
		// Goes through the setter so the code is stored in one place. Because the setter is final,
		// a subclass cannot change this during construction.
		setErrorCode(aCode);
	}

	//-----------------------------------------------------------------------------------
	// Getters & Setters
	//-----------------------------------------------------------------------------------
	
	/**
	 * @return the error code
	 */
	public final BccidError getErrorCode()
	{
		return mCode;
	}

	/**
	 * @param aCode the error code to set
	 */
	public final void setErrorCode(BccidError aCode)
	{
		this.mCode = aCode;
	}

	@Override
	public final String getMessage()
	{
		// Throws NullPointerException if the exception was built or later set with a null code.
		return mCode.getDescription();
	}
}
