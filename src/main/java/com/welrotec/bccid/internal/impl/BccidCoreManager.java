/*
 * Wraps native calls behind Java methods that turn a failing native result into a BccidException.
 * Most wrappers pass an int value to one native function and, when it returns nonzero, hand that
 * value to throwIfError, which asks the native side for an error number and maps it through
 * BccidError.getError. A few read methods return the raw native result instead, so their callers
 * must check it. parseResponseCode and readFromDevice get and decode their result holders through
 * reflective helpers in another class. The static initializer loads the native library when the
 * class is initialized, before any native method can run.
 */
package com.welrotec.bccid.internal.impl;

import com.welrotec.bccid.util.ClassLoaderHelper;
import com.welrotec.bccid.exception.BccidError;
import com.welrotec.bccid.exception.BccidException;

/**
 * Links the Java classes to the native BCCID library.
 */
public final class BccidCoreManager
{
	/**
	 * Our unique instance of BccidCoreManager.
	 */
	private static BccidCoreManager instance;

	/**
	 * Constructor
	 */
	private BccidCoreManager()
	{
	}

	/**
	 * Retrieve BccidCoreManager instance.
	 * @return BccidCoreManager
	 */
	public static BccidCoreManager getInstance()
	{
		// The instance is created lazily on the first call; after releaseInstance the next call
		// creates a fresh one.
		if(null == instance)
		{
			instance = new BccidCoreManager();
		}

		return instance;
	}

	public final void releaseInstance()
	{
		// Only the static reference is dropped; callers still holding the old instance keep it,
		// and no native state is touched here.
		instance = null;
	}
	
	/**
	 * Checks BCCID response mechanism.
	 * @param aBuffer The buffer to check.
	 * @throws BccidException if the response is invalid.
	 */
	public final void checkResponse(final byte[] aBuffer) throws BccidException
	{
		// aBuffer must be non-null because its length is read first; any nonzero native result
		// becomes INVALID_RESPONSE rather than a mapped error number.
		if((ga(aBuffer, aBuffer.length)) != 0)
		{
			throw new BccidException(BccidError.BCCID_ERROR_INVALID_RESPONSE);
		}
	}
	
	/**
	 * Checks the native status.
	 * 
	 * @throws BccidException
	 */
	public final void verifyStatus() throws BccidException
	{
		// Unlike checkResponse no buffer is passed, so the result depends only on state kept on
		// the native side.
		if((gx()) != 0)
		{
			throw new BccidException(BccidError.BCCID_ERROR_INVALID_RESPONSE);
		}
	}
	
	/**
	 * Parse controller response and retrieve BCCID code.
	 * 
	 * @param aBuffer The buffer to parse.
	 * @return The BCCID code.
	 * @throws BccidException
	 */
	public final int parseResponseCode(final byte[] aBuffer) throws BccidException
	{
		final byte[] lResponseCode;
		try
		{
			// A holder array is fetched reflectively with argument 0; gl fills it, and the later
			// reflective call turns it into the int that is returned.
			lResponseCode = (byte[]) ClassLoaderHelper.loadClass("com.welrotec.bccid.c.c")
					.getMethod("a", int.class).invoke(null, new Object[] { 0 });
		}
		catch (Throwable lThrowable)
		{
			// The invoked method's exception arrives wrapped, so its cause is rethrown unchecked
			// without being declared.
			throw rethrow(lThrowable.getCause());
		}

		// The holder is decoded only after gl returns zero; any other result ends the parse with
		// INVALID_RESPONSE.
		int lReturnValue = gl(aBuffer, aBuffer.length, lResponseCode);

		if(lReturnValue != 0)
		{
			throw new BccidException(BccidError.BCCID_ERROR_INVALID_RESPONSE);
		}

		try
		{
			return (Integer) ClassLoaderHelper.loadClass("com.welrotec.bccid.c.c")
					.getMethod("b", byte[].class).invoke(null, new Object[] { lResponseCode });
		}
		catch (Throwable lThrowable)
		{
			throw rethrow(lThrowable.getCause());
		}
	}

	public final void applyCode(final int aValue) throws BccidException
	{
		// Shared pattern of the wrappers below: a native result of zero is success, anything else
		// goes through throwIfError with the same aValue.
		throwIfError(fa(aValue), aValue);
	}
	
	public final void throwIfError(final int aNativeError, final int aValue) throws BccidException
	{
		//a zero native result means no error
		if(aNativeError != 0)
		{
			// The error number is looked up with the aValue passed to the failing call, not with
			// aNativeError, which only decides whether to throw.
			int lErrorNumber = queryErrorCode(aValue);

			BccidError lCode = BccidError.getError(lErrorNumber);

			throw new BccidException(lCode);
		}
	}
	
	public final void applySetting(final int aValue) throws BccidException
	{
		throwIfError(gt(aValue), aValue);
	}
	
	public final void applyConfig(final int aValue) throws BccidException
	{
		throwIfError(fw(aValue), aValue);
	}
	
	/**
	 * The native result is returned as is, unlike writeDeviceData, so callers must test it
	 * themselves.
	 */
	public final int readDeviceData(final int aValue, byte[] aBuffer, int[] aArrayOfBuffer)
	{
		return ef(aValue, aBuffer, aArrayOfBuffer);
	}
	
	public final void writeDeviceData(final int aValue, byte[] aBuffer, int[] aArrayOfBuffer) throws BccidException
	{
		throwIfError(mx(aValue, aBuffer, aArrayOfBuffer), aValue);
	}
	
	/**
	 * Returns the native result unchecked, like readDeviceData.
	 */
	public final int readData(int aValue, byte[] aBuffer, int aSize)
	{
		return nu(aValue, aBuffer, aSize);
	}
	
	public final int queryErrorCode(final int aValue) throws BccidException
	{
		// The native number is returned without any check; this body raises no BccidException
		// itself.
		final int lNativeError = nx(aValue);
		
		return lNativeError;
	}

	public final void powerDown(final int aValue) throws BccidException
	{ 
		throwIfError(lx(aValue), aValue);
	}

	public final void powerOn(final int aValue) throws BccidException
	{
		throwIfError(fl(aValue), aValue);
	}

	public final byte[] readFromDevice(final int aValue) throws BccidException
	{
		//First query the length to size the buffer
		final int[] lSize;
		try
		{
			// Two-pass read: the first ft call gets a null buffer so it only reports the needed
			// size into the lSize holder.
			lSize = (int[]) ClassLoaderHelper.loadClass("com.welrotec.bccid.c.c")
					.getMethod("b", int.class).invoke(null, new Object[] { 0 });
		}
		catch (Throwable lThrowable)
		{
			throw rethrow(lThrowable.getCause());
		}

		// On failure the mapped error is thrown directly, using the same lookup by aValue as
		// throwIfError.
		if(ft(aValue, null, lSize) != 0)
		{
			throw new BccidException(BccidError.getError(queryErrorCode(aValue)));
		}

		//Second create the buffer and get the data
		final int lLength;
		try
		{
			// The length is decoded from lSize and the buffer is allocated at exactly that size;
			// the same lSize is passed again so the native side sees the capacity.
			lLength = (Integer) ClassLoaderHelper.loadClass("com.welrotec.bccid.c.c")
					.getMethod("a", int[].class).invoke(null, new Object[] { lSize });
		}
		catch (Throwable lThrowable)
		{
			throw rethrow(lThrowable.getCause());
		}

		byte[] lValue = new byte[lLength]; 

		// The second call fills the buffer; a zero length yields an empty array that is returned
		// as is.
		if(ft(aValue, lValue, lSize) != 0)
		{
			throw new BccidException(BccidError.getError(queryErrorCode(aValue)));
		}

		return lValue;
	}

	public final void stopDevice(final int aValue) throws BccidException
	{
		throwIfError(mq(aValue), aValue);
	}

	public final void sendBuffer(final int aValue, byte[] aBuffer) throws BccidException
	{
		// aBuffer must be non-null because its length is passed; sendData instead accepts null and
		// sends length 0.
		throwIfError(lm(aValue, aBuffer, aBuffer.length), aValue);
	}

	public final void sendData(final int aValue, final byte[] aBuffer) throws BccidException
	{
		// A null buffer sends length 0 and a byte[3] sends 3.
		throwIfError(fj(aValue, aBuffer, (aBuffer != null) ? aBuffer.length : 0), aValue);
	}

	public final void startDevice(final int aValue) throws BccidException
	{
		throwIfError(fc(aValue), aValue);
	}

	public final void configure(final int aValue, final int aColor, final int aBlinkRate1, final int aBlinkRate2) throws BccidException
	{
		throwIfError(lc(aValue, aColor, aBlinkRate1, aBlinkRate2), aValue);
	}

	public final void setOption(final int aValue, final int aOption) throws BccidException
	{
		throwIfError(lt(aValue, aOption), aValue);
	}

	public final void setByteOption(final int aValue, final int aFrequency) throws BccidException
	{
		// Only the low 8 bits survive the cast: 300 becomes 44 and 255 becomes -1.
		throwIfError(sx(aValue, (byte) aFrequency), aValue);
	}

	public final void sendSecure(final int aValue, final int aDestinationIdentifier, byte[] aBuffer) throws BccidException
	{
		throwIfError(ex(aValue, aDestinationIdentifier, aBuffer, aBuffer.length), aValue);
	}

	public final void shutdown(final int aValue) throws BccidException
	{
		throwIfError(mk(aValue), aValue);
	}

	public final int readStatus(final int aValue, byte[] aBuffer, int[] aArrayOfBuffer)
	{
		return tl(aValue, aBuffer, aArrayOfBuffer);
	}

	public final void transmit(final int aValue, byte[] aBuffer, int aFactor) throws BccidException
	{
		throwIfError(tx(aValue, aBuffer, aFactor), aValue);
	}
	
	/**
	 * Raw native value, returned without an error check.
	 */
	public final int getSlotState(final int aValue)
	{
		return tm(aValue);
	}

	/**
	 * Raw native value, returned without an error check.
	 */
	public final int getSlotCount(final int aValue)
	{
		return tt(aValue);
	}
	
	public final void sendEscape(final int aValue, final int aProtocol, final int aMode, byte[] aBuffer) throws BccidException
	{
		throwIfError(ed(aValue, aProtocol, aMode, aBuffer, aBuffer.length), aValue);
	}
	
	public final void sendCommand(final int aValue, final int aGroundActivity, byte[] aBuffer) throws BccidException
	{
		throwIfError(et(aValue, aGroundActivity, aBuffer, aBuffer.length), aValue);
	}
	
	public final void sendRaw(final int aValue, byte[] aBuffer) throws BccidException
	{
		throwIfError(wk(aValue, aBuffer, aBuffer.length), aValue);
	}
	
	public final void setMode(final int aValue, final int aFactor) throws BccidException
	{
		// Same byte narrowing as setByteOption.
		throwIfError(kl(aValue, (byte) aFactor), aValue);
	}
	
	public final void closeSlot(final int aValue) throws BccidException
	{
		throwIfError(wt(aValue), aValue);
	}
	
	public final void resetSlot(final int aValue) throws BccidException
	{
		throwIfError(wx(aValue), aValue);
	}
	
	public final void disconnectSlot(final int aValue) throws BccidException
	{
		throwIfError(kc(aValue), aValue);
	}
	
	public final void sendFirstByte(final int aValue, byte[] aBuffer) throws BccidException
	{
		// Only the first byte is sent; an empty array throws ArrayIndexOutOfBoundsException before
		// any native call.
		throwIfError(md(aValue, aBuffer[0]), aValue);
	}
	
	public final void setFlags(final int aValue, final int aFactor) throws BccidException
	{
		throwIfError(fx(aValue, (byte) aFactor), aValue);
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable aThrowable) throws T
	{
		// The unchecked cast lets checked exceptions escape undeclared, and the RuntimeException
		// return type lets callers write throw rethrow(...) so the compiler sees the branch end.
		throw (T) aThrowable;
	}
	
	//-----------------------------------------------------------------------
	//        Native Methods
	//-----------------------------------------------------------------------

	private native int fa(int aOnStateComposite);
	/**
	 * Most of these return an int status that the wrappers treat as success only when zero; the
	 * first int argument is the aValue the wrappers forward.
	 */
	private native int gt(int aIdentifier);
	private native int fw(int aIdentifier);
	private native int ef(int aIdentifier, byte[] aBuffer, int[] aArrayOfBuffer);
	private native int mx(int aIdentifier, byte[] aBuffer, int[] aArrayOfBuffer);
	private native int nu(int aIdentifier, byte[] aBuffer, int aSize);
	private native int nx(int aIndex);
	private native int lx(int aIndex);
	private native int fl(int aIndex);
	private native int ft(int aIndex, byte[] aBuffer, int[] aArrayOfBuffer);
	private native int mq(int aIndex);
	private native int lm(int aIdentifier, byte[] aBuffer, int aSize);
	private native int fj(int aIdentifier, byte[] aBuffer, int aOutputBufferLen);
	private native int fc(int aIdentifier);
	private native int lc(int aIdentifier, int aSPrecedence, int aLimitValue, int aNamespace);
	private native int lt(int aIdentifier, int aVariable);
	private native int sx(int aIdentifier, byte aSetting);
	private native int ex(int aIdentifier, int aDataID, byte[] aBuffer, int aSize);
	private native int mk(int aIndex);
	private native int tl(int aIdentifier, byte[] aBuffer, int[] aArrayOfBuffer);
	private native int tx(int aIdentifier, byte[] aBuffer, int aSize);
	private native int tm(int aIndex);
	private native int tt(int aIndex);
	private native int ed(int aIdentifier, int aCommand, int aReturnValue, byte[] aBuffer, int aSize);
	private native int et(int aIdentifier, int aCommand, byte[] aBuffer, int aOutputIv);
	private native int wk(int aIdentifier, byte[] aBuffer, int aSize);
	private native int kl(int aIdentifier, byte aMode);
	private native int wt(int aIdentifier);
	private native int wx(int aIdentifier);
	private native int kc(int aIdentifier);
	private native int md(int aIdentifier, byte aFirstByte);
	private native int fx(int aIdentifier, byte aFlags);

	/*
	 * Native Check and Parse
	 */
	private native int ga(byte[] aBuffer, int aSize);
	private native int gx();
	private native int gl(byte[] aBuffer, int aSize, byte[] aCode);
	
	/*
	 * Loads the native library, its name is derived from initTable.
	 */

	private static final byte[] initTable = { (byte) 86, (byte) -34, (byte) 68, (byte) -44, (byte) -1, (byte) -2, (byte) 4, (byte) -7, (byte) -7, (byte) 15, (byte) 0, (byte) -5, (byte) 3, (byte) -7, (byte) -14, (byte) 10, (byte) -5};

	/**
	 * Runs once, at class initialization, so the library is loaded before getInstance or any
	 * native call; if loading fails the class cannot be initialized.
	 */
	static
	{
		// Element 10 of initTable sets the name length, the starting table index and the first
		// character; each later character adds the current table entry plus 2 to the previous one.
		final byte lSeed = initTable[10];
		final byte[] lName = new byte[lSeed * 3 + 14];
		int lTableIndex = 4 - lSeed * 4;
		int lCharValue = 98 - lSeed * 3;
		int lPosition = 0;

		while (true)
		{
			lName[lPosition] = (byte) lCharValue;
			lPosition++;
			// The check comes before advancing, so the table is read one time fewer than the name
			// length and the first character comes from lCharValue alone.
			if (lPosition == lName.length)
			{
				break;
			}
			lCharValue += initTable[lTableIndex] + 2;
			lTableIndex++;
		}

		// The hibyte constructor sets each char's high byte to 0, so negative bytes become chars
		// 128 to 255; System.loadLibrary then maps the name to the platform's library file name.
		System.loadLibrary(new String(lName, 0).intern());
	}
	
}
