/*
 * Loads the native netid library and bridges it to Java: static methods route card presence, open,
 * close and send calls for a reader handle to Connector, and native methods cover loading,
 * invoking and reader registration.
 */
package com.brasavo.netid.sdk;

import android.util.Log;

import com.brasavo.netid.reader.Connector;

//-------------------------------------------------------------------------------------------------
public class Interface extends Generator
{
	static
	{
		// Runs once when the class is initialized, so the library is present before any native
		// method below is called.
		System.loadLibrary("netid");
	}
	//---------------------------------------------------------------------------------------------
	public static void trace(String message)
	{
		Log.d("SDK", message);
	}
	//---------------------------------------------------------------------------------------------
	public static boolean cardPresent(int handle)
	{
		// Each card method forwards the reader handle unchanged to Connector and adds no checking
		// of its own.
		return Connector.cardPresent(handle);
	}
	//---------------------------------------------------------------------------------------------
	public static byte[] cardOpen(int handle, int[] keepalive)
	{
		// Both the keepalive array and the result pass straight through to and from Connector.
		return Connector.cardOpen(handle, keepalive);
	}
	//---------------------------------------------------------------------------------------------
	public static void cardClose(int handle)
	{
		Connector.cardClose(handle);
	}
	//---------------------------------------------------------------------------------------------
	public static byte[] cardSend(int handle, byte[] message)
	{
		// Returns whatever Connector.cardSend() produces for the message, including null.
		return Connector.cardSend(handle, message);
	}
	//---------------------------------------------------------------------------------------------
	public native void release();
	//---------------------------------------------------------------------------------------------
	public native int load(String plugin, String start, String stop, String info, boolean reader);
	//---------------------------------------------------------------------------------------------
	public native int invoke(String method);
	//---------------------------------------------------------------------------------------------
	public native int readerAdd();
	//---------------------------------------------------------------------------------------------
	public native void readerRemove(int handle);
	//---------------------------------------------------------------------------------------------
	public native String enumProperty(String method, String param);
	//---------------------------------------------------------------------------------------------
	public native String getProperty(String key);
	//---------------------------------------------------------------------------------------------
	public native void setProperty(String key, String value);
}
