package com.welrotec.bccid;

import android.content.Context;

import com.welrotec.bccid.util.ClassLoaderHelper;
import com.welrotec.bccid.exception.BccidException;

/**
 * Entry point of the BCCID library: device scanning, pairing, setup and slot operations.
 */
public abstract class Bccid
{
	/**
	 * Returns the library instance, obtained by reflection from its implementation class.
	 *
	 * @return The library instance.
	 */
	public static Bccid getLibrarySharedInstance()
	{
		// Any failure during lookup or invocation ends here. Only the cause of the caught
		// throwable is passed on, not the throwable itself.
		try
		{
			// The implementation is looked up by name at run time, so renaming or moving that
			// class or its static no-argument method breaks this call. The null parameter and
			// argument arrays select and call a method that takes no arguments.
			return (Bccid) ClassLoaderHelper.loadClass("com.welrotec.bccid.internal.impl.a").getMethod("a",
					(Class<?>[])null).invoke(null, (Object[])null);
		}
		catch (Throwable localThrowable)
		{
			// When invoke reports an exception thrown inside the factory, its cause is that
			// original exception. Rethrowing the cause lets callers see it unchanged, including a
			// BccidException, even though this method declares none.
			throw rethrow(localThrowable.getCause());
		}
	}
	
	/**
	 * Sets up the library with the given context.
	 * 
	 * @param context The context.
	 * @throws BccidException
	 */
	public abstract void librarySetup(Context context) throws BccidException;

	/**
	 * Releases what librarySetup set up.
	 * 
	 * @throws BccidException
	 */
	public abstract void libraryTeardown() throws BccidException;

	/**
	 * This function returns a version string of the BCCID.
	 *
	 * @return The version string.
	 */
	public abstract String getLibraryVersion();

	/**
	 * Set the Libary Notification Listener
	 * 
	 * @param aListener The listener for library to device notifications.
	 */
	public abstract void setNotificationListener(final BccidNotificationListener aListener);

	/**
	 * Start scanning devices, notifications are received through the specified listener.
	 * 
	 * @param aListener The listener for scanned devices.
	 * @throws BccidException
	 */
	public abstract void libraryScanningStart(final BccidScanListener aListener) throws BccidException;

	/**
	 * Stop scanning devices.
	 * 
	 * @throws BccidException
	 */
	public abstract void libraryScanningStop() throws BccidException;

	/**
	 * Starts the secure pairing of the device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @throws BccidException
	 */
	public abstract void deviceSecurePairingInitialize(String aIdentifier) throws BccidException;

	/**
	 * Finalizes the secure pairing of the device with the given secret code.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSecretCode	Pairing secret code exchanged with the device
	 * @throws BccidException
	 */
	public abstract void deviceSecurePairingFinalize(String aIdentifier, byte[] aSecretCode) throws BccidException;

	/**
	 * Performs the secure pairing of the device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @throws BccidException
	 */
	public abstract void deviceSecurePairing(String aIdentifier) throws BccidException;

	/**
	 * Called to initialize the Device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @throws BccidException
	 */
	public abstract void deviceSetup(String aIdentifier) throws BccidException;
	
	/**
	 * Called to clean up the Device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aMode			The disconnect request mode.
	 * @throws BccidException
	 */
	public abstract void deviceTeardown(String aIdentifier, BccidDisconnectRequestMode aMode) throws BccidException;
	
	/**
	 * Aborts the current operation on the device.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @throws BccidException
	 */
	public abstract void deviceAbort(String aIdentifier)  throws BccidException;

	/**
	 * Called to set a device configuration parameter.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The parameter to set.
	 * @param aValue		The value of the parameter.
	 * @throws BccidException
	 */
	public abstract void deviceParameterSet(String aIdentifier, BccidParameters aSlot, byte[] aValue) throws BccidException;
	
	/**
	 * Called to retrieve a device parameter.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aParmeters	The parameter to retrieve.
	 * @return The device parameter.
	 * @throws BccidException
	 */
	public abstract byte[] deviceParameterGet(String aIdentifier, BccidParameters aParmeters) throws BccidException;
	
	/**
	 * Called to connect a slot with the given mode and class.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The slot to connect.
	 * @param aMode			The connection mode.
	 * @param aBccidClass	The BCCID class.
	 * @return The response of the slot.
	 * @throws BccidException
	 */
	public abstract byte[] slotConnect(final String aIdentifier,
			final BccidSlot aSlot,
			final BccidMode aMode,
			final BccidClass aBccidClass) throws BccidException;

	/**
	 * Called disconnect a slot.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The slot to disconnect.
	 * @throws BccidException
	 */
	public abstract void slotDisconnect(String aIdentifier, BccidSlot aSlot) throws BccidException;

	/**
	 * Called to Send ESCAPE command to the reader.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The slot to send the command to.
	 * @param aCommand		The escape command.
	 * @return The response to the command.
	 * @throws BccidException
	 */
	public abstract byte[] slotEscapeCommand(String aIdentifier, BccidSlot aSlot, byte[] aCommand) throws BccidException;

	/**
	 * This functions performs SPE Secure PIN entry.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The slot to perform the PIN entry on.
	 * @param aSpeMode		The PIN verification flow.
	 * @param aCommand		The command to send to the card (APDU)
	 * 
	 * @return	The response from the card (APDU)
	 * @throws BccidException
	 */
	public abstract byte[] slotSecurePinEntry(String aIdentifier, BccidSlot aSlot, BccidSpeMode aSpeMode, byte[] aCommand) throws BccidException;

	/**
	 * Exchange APDU command with the card/slot.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The slot you want to transmit the data to.
	 * @param aCommand		The command to send to the card (APDU)
	 * @return	The response from the card (APDU)
	 * @throws BccidException
	 */
	public abstract byte[] slotTransmit(String aIdentifier, BccidSlot aSlot, byte[] aCommand) throws BccidException;

	/**
	 * Returns the state of a slot.
	 * 
	 * @param aIdentifier	Library uses this argument to target the desired device.
	 * @param aSlot			The slot you want to read the status from.
	 * @return	The status of the slot.
	 * @throws BccidException
	 */
	public abstract BccidStatus slotStatus(String aIdentifier, BccidSlot aSlot) throws BccidException;
	
	/**
	 * Returns the client identifier of the library.
	 * 
	 * @return Client id of the client.
	 * @throws BccidException
	 */
	public abstract byte[] getLibraryClientIdentifier() throws BccidException;

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable aThrowable) throws T
	{
		// The cast to a type parameter is erased at run time, so any throwable passes through. The
		// compiler does not require checked exceptions to be declared. The RuntimeException return
		// type is never produced; it only lets callers write "throw rethrow(...)" so the compiler
		// sees the branch end.
		throw (T) aThrowable;
	}
}
