/*
 * Gives a base CardModule where most operations get a default body that does nothing or returns a
 * fixed value, so a concrete module overrides only what its card supports. getChallenge,
 * isSystemAuth and isProprietaryAuth are left for subclasses. The constructor stores the CardType
 * connection for subclasses, and init stores the Android Context. The static checkStatusWord
 * either returns on success or turns a 16-bit card status word into a CardException2 with a
 * matching error code.
 */
package com.welrotec.card.core.cardmodule;

import android.content.Context;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.LogTag;

public abstract class BaseCardModule implements CardModule {

	/**
	 * Built from getClass(), so the tag names the concrete subclass at run time rather than
	 * BaseCardModule.
	 */
	public final LogTag logger = new LogTag(getClass());

	@Override
	public void init(Context context) throws CardException2 {
		// A subclass that overrides init must call super.init or set context itself, or context
		// stays null; release does not clear it.
		this.context = context;
	}

	@Override
	public void release() throws CardException2 {

	}

	@Override
	public void setHostVersion(int version) {

	}

	@Override
	public String getVersion() throws CardException2 {
		// The defaults from here on return null, 0, false or do nothing; a caller of a module that
		// doesn't override them gets these values, not an exception.
		return null;
	}

	@Override
	public int getMemory() throws CardException2 {
		return 0;
	}

	@Override
	public byte[] getSerialNumber() throws CardException2 {
		return null;
	}

	@Override
	public int getTriesRemaining(byte keyId) throws CardException2 {
		// A module that doesn't override this reports -1, a value no real count of remaining tries
		// can take.
		return -1;
	}

	@Override
	public boolean isAuthenticated(byte role) throws CardException2 {
		return false;
	}

	@Override
	public abstract boolean isSystemAuth() throws CardException2;

	@Override
	public abstract boolean isProprietaryAuth() throws CardException2;

	@Override
	public boolean isECC() throws CardException2 {
		return false;
	}

	@Override
	public byte[] getChallengeEx(byte role) throws CardException2 {
		return null;
	}

	@Override
	public byte[] authenticateEx(byte mode, byte role, byte[] data) throws CardException2 {
		return null;
	}

	@Override
	public void changeAuthenticatorEx(byte mode, byte role, byte[] oldAuthenticator, byte newRole, byte[] newAuthenticator, int maxTries)
			throws CardException2 {

	}
	
	@Override
	public void externalAuthenticate( byte[] response )
			throws CardException2 {

	}

	@Override
	public void verifyPin(byte keyId, byte[] pin) throws CardException2 {

	}

	@Override
	public void changeReferenceData(byte mode, byte role, byte[] oldPin, byte[] newPin, int maxTries) throws CardException2 {

	}

	@Override
	public void deauthenticateEx(byte roles) throws CardException2 {

	}

	@Override
	public void logOut(byte role) throws CardException2 {

	}

	@Override
	public void createFile(String pathName, byte[] acl, int initialSize) throws CardException2 {

	}

	@Override
	public void writeFile(String pathName, byte[] data) throws CardException2 {

	}

	@Override
	public byte[] readFile(String pathName, int maxLength) throws CardException2 {
		return null;
	}

	@Override
	public void deleteFile(String pathName) throws CardException2 {

	}

	@Override
	public void createDirectory(String pathName, byte[] acl) throws CardException2 {

	}

	@Override
	public void deleteDirectory(String pathName) throws CardException2 {

	}

	@Override
	public String[] getFiles(String pathName) throws CardException2 {
		return null;
	}

	@Override
	public int[] queryFreeSpace() throws CardException2 {
		return null;
	}

	@Override
	public byte[] getCardProperty(byte property, byte flags) throws CardException2 {
		return null;
	}

	@Override
	public void setCardProperty(byte property, byte[] data, byte flags) throws CardException2 {

	}

	@Override
	public byte getMaxPinRetryCounter() throws CardException2 {
		// Fixed default of 5; a module with a different retry limit must override it.
		return 5;
	}

	@Override
	public boolean getAdminPersonalized() throws CardException2 {
		// Both personalization checks report true unless overridden.
		return true;
	}

	@Override
	public boolean getUserPersonalized() throws CardException2 {
		return true;
	}

	@Override
	public void forceGarbageCollector() throws CardException2 {

	}

	@Override
	public byte[] queryCapabilities() throws CardException2 {
		return null;
	}

	@Override
	public void setContainerProperty(byte containerIndex, byte property, byte[] data, byte flags) throws CardException2 {

	}

	@Override
	public byte[] getContainerProperty(byte containerIndex, byte property, byte flags) throws CardException2 {
		return null;
	}

	@Override
	public int[] queryKeySizesEx(byte keySpec) throws CardException2 {
		return null;
	}

	@Override
	public byte[] getFileProperties(String pathName) throws CardException2 {
		return null;
	}

	@Override
	public void createFileEx(String pathName, byte[] acl, byte[] properties) throws CardException2 {

	}

	@Override
	public byte[] privateKeySign(byte containerIndex, byte keyType, byte paddingType, byte algorithm, byte[] data) throws CardException2 {
		return null;
	}

	@Override
	public byte[] privateKeyDecrypt(byte containerIndex, byte keyType, byte paddingType, byte algorithm, byte[] data) throws CardException2 {
		return null;
	}

	@Override
	public byte[] constructDHAgreement(byte containerIndex, byte[] publicKey, byte[] parameters) throws CardException2 {
		return null;
	}

	@Override
	public void createCAPIContainer(byte containerIndex, boolean keyImport, byte keySpec, int keySize, byte[] keyValue) throws CardException2 {

	}

	@Override
	public void deleteCAPIContainer(byte containerIndex) throws CardException2 {

	}

	@Override
	public byte[] getCAPIContainer(byte containerIndex) throws CardException2 {
		return null;
	}

	@Override
	public int[] queryKeySizes() throws CardException2 {
		return null;
	}

	/**
	 * Returns only for 0x9000 and throws a CardException2 for every other value. The tests run top
	 * to bottom, so an exact 0x6300 hits the UnauthorizedAccess list before the 0x63C0 mask is
	 * tried, and any value matching nothing ends in Unknown.
	 */
	public static void checkStatusWord(short sw) throws CardException2
	{
		// Each literal is cast to short because constants such as 0x9000 are above Short.MAX_VALUE
		// as ints. sw is sign-extended in the comparison, so without the cast the int 36864 could
		// never equal the negative short.
		if (sw == ((short) 0x9000)){
			// success, nothing to report
			return;
		} else if (sw == ((short) 0xFFF2)) {
			throw new CardException2(CardException2.ErrorCode.PinPolicy3);
		} else if ((sw == ((short) 0x6300)) || (sw == ((short) 0x6982)) || (sw == ((short) 0x6983)) ||
				(sw == ((short) 0x6984)) || (sw == ((short) 0x6985)) || (sw == ((short) 0x6D00))) {
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		} else if ((sw == ((short) 0x6700)) || (sw == ((short) 0x6A80)) || (sw == ((short) 0x6A86))) {
			throw new CardException2(CardException2.ErrorCode.BadArgument);
		} else if (sw == ((short) 0x6A82)){
			throw new CardException2(CardException2.ErrorCode.InvalidContainerIndex);
		} else if (sw == ((short) 0xFFEF)) {
			throw new CardException2(CardException2.ErrorCode.CanceledByUser);
		} else if (sw == ((short) 0xFFF0)) {
			throw new CardException2(CardException2.ErrorCode.Timeout);
		}
		else if (((short) (sw & ((short) 0xFFF0 ))) == ((short) 0x63C0)){
			throw new CardException2(CardException2.ErrorCode.UnauthorizedAccess);
		} else {
			throw new CardException2(CardException2.ErrorCode.Unknown);
		}
	}

	/**
	 * state, ready and context are public and mutable; nothing in this class reads state or ready,
	 * which start as 0 and false.
	 */
	public byte state = (byte) 0;
	public boolean ready;
	public Context context;

	/**
	 * Protected so subclasses can reach it; only the constructor sets it.
	 */
	protected CardType connection;

	public BaseCardModule(CardType connection) {
		this.connection = connection;
	}

}
