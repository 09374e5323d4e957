/*
 * Base reader holding the name, manufacturer, version, transmit limit and protocol that the
 * getters report, with default card methods that report no card (false or null) and do nothing on
 * close, for subclasses to override. addInterface() and removeInterface() call the native
 * readerAdd() and readerRemove(), passing the returned handle back on removal.
 */
package com.brasavo.netid.sdk;

//-------------------------------------------------------------------------------------------------
public class Reader extends Interface
{

	//--------------------------------------------------------------------------------------------------------------------------------
	protected String  mName         = "Unknown";

	protected String  mManufacturer = "Unknown";


	//--------------------------------------------------------------------------------------------------------------------------------
	protected int     mVersion    = 0x0100;

	/**
	 * Default transmit limit of 255, reported by getMaxTransmit() unless a subclass changes it.
	 */
	protected int     mMaxTransmit = 255;

	/**
	 * Protocol code reported by getProtocol(); it stays 0 unless a subclass assigns another value.
	 */
	protected int     mProtocol    = 0;


	//--------------------------------------------------------------------------------------------------------------------------------
	protected int addInterface()
	{
		// The int returned by the native call is the handle that removeInterface() expects later.
		return super.readerAdd();
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	protected void removeInterface(int handle)
	{
		super.readerRemove(handle);
	}


	//--------------------------------------------------------------------------------------------------------------------------------
	public String getName()
	{
		return mName;
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public String getManufacturer()
	{
		return mManufacturer;
	}


	//--------------------------------------------------------------------------------------------------------------------------------
	public int getVersion()
	{
		return mVersion;
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public int getMaxTransmit()
	{
		return mMaxTransmit;
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public int getProtocol()
	{
		return mProtocol;
	}


	//--------------------------------------------------------------------------------------------------------------------------------
	public boolean cardPresent()
	{
		// Default: no card is reported present until a subclass overrides this.
		return false;
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public byte[] cardOpen()
	{
		return null;
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public void cardClose()
	{}
	//--------------------------------------------------------------------------------------------------------------------------------
	public byte[] cardSend(byte[] apdu)
	{
		// Returns null without sending, so callers get no response until a subclass overrides it.
		return null;
	}
}
