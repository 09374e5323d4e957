/*
 * Loads a plugin through native load(), adding the provider description from getProperties() as
 * its info argument.
 */
package com.brasavo.netid.sdk;

//-------------------------------------------------------------------------------------------------
public class Plugin extends Interface
{
	//---------------------------------------------------------------------------------------------
	public int load(String startmethod, String stopmethod, String libraryfile, boolean isReader)
	{
		return super.load(startmethod, stopmethod, libraryfile, getProperties(), isReader);
	}
}
