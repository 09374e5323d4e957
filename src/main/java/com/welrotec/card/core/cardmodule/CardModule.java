/*
 * Declares what a card module offers: lifecycle (init, release), card identity and memory, PIN and
 * challenge-response authentication, and a path-based file and directory store. It also covers
 * card and container properties, private-key crypto, key containers and key sizes. Every method
 * apart from setHostVersion declares CardException2, so callers handle a single checked exception
 * type. BaseCardModule supplies defaults for most of these methods.
 */
package com.welrotec.card.core.cardmodule;

import android.content.Context;

public interface CardModule {

	void init(Context context) throws CardException2;
	void release() throws CardException2;

	void setHostVersion(int version);

	String getVersion() throws CardException2;

	int getMemory() throws CardException2;
	byte[] getSerialNumber() throws CardException2;

	int getTriesRemaining(byte keyId) throws CardException2;
	boolean isAuthenticated(byte role) throws CardException2;
	/**
	 * BaseCardModule redeclares this and isProprietaryAuth abstract, so neither has a default.
	 */
	boolean isSystemAuth() throws CardException2;
	boolean isProprietaryAuth() throws CardException2;
	boolean isECC() throws CardException2;

	/**
	 * BaseCardModule gives no body for getChallenge, so each concrete subclass must implement it,
	 * unlike the role-taking getChallengeEx.
	 */
	byte[] getChallenge() throws CardException2;
	byte[] getChallengeEx(byte role) throws CardException2;
	byte[] authenticateEx(byte mode, byte role, byte[] data)
			throws CardException2;
	void changeAuthenticatorEx(byte mode,
			byte role, byte[] oldAuthenticator, byte newRole,
			byte[] newAuthenticator, int maxTries) throws CardException2;

	/**
	 * In BaseCardModule the PIN, authentication and logout calls default to empty bodies that
	 * return without error.
	 */
	void verifyPin(byte keyId, byte[] pin) throws CardException2;
	void changeReferenceData(byte mode, byte role, byte[] oldPin,
			byte[] newPin, int maxTries)
			throws CardException2;
	void deauthenticateEx(byte roles) throws CardException2;
	void logOut(byte role) throws CardException2;

	void createFile(String pathName, byte[] acl, int initialSize)
			throws CardException2;
	void writeFile(String pathName, byte[] data) throws CardException2;
	byte[] readFile(String pathName, int maxLength) throws CardException2;
	void deleteFile(String pathName) throws CardException2;

	void createDirectory(String pathName, byte[] acl)
			throws CardException2;
	void deleteDirectory(String pathName) throws CardException2;
	String[] getFiles(String pathName) throws CardException2;

	int[] queryFreeSpace() throws CardException2;
	byte[] getCardProperty(byte property, byte flags)
			throws CardException2;
	void setCardProperty(byte property, byte[] data, byte flags)
			throws CardException2;

	/**
	 * BaseCardModule's defaults here are 5 retries, both personalization flags true, and an empty
	 * garbage-collector call.
	 */
	byte getMaxPinRetryCounter() throws CardException2;
	boolean getAdminPersonalized() throws CardException2;
	boolean getUserPersonalized() throws CardException2;
	void forceGarbageCollector() throws CardException2;

	// --> Properties
	byte[] queryCapabilities() throws CardException2;
	void setContainerProperty(byte containerIndex, byte property, byte[] data, byte flags)
			throws CardException2;
	byte[] getContainerProperty(byte containerIndex, byte property, byte flags)
			throws CardException2;
	int[] queryKeySizesEx(byte keySpec) throws CardException2;
	byte[] getFileProperties(String pathName) throws CardException2;
	void createFileEx(String pathName, byte[] acl, byte[] properties)
			throws CardException2;
	// --> Crypto
	byte[] privateKeySign(byte containerIndex, byte keyType, byte paddingType, byte algorithm,
			byte[] data) throws CardException2;
	byte[] privateKeyDecrypt(byte containerIndex, byte keyType, byte paddingType,
			byte algorithm, byte[] data) throws CardException2;
	byte[] constructDHAgreement(byte containerIndex, byte[] publicKey, byte[] parameters)
			throws CardException2;
	// --> Containers
	void createCAPIContainer(byte containerIndex, boolean keyImport, byte keySpec, int keySize, byte[] keyValue)
			throws CardException2;
	void deleteCAPIContainer(byte containerIndex) throws CardException2;
	byte[] getCAPIContainer(byte containerIndex) throws CardException2;
	// --> Key length
	int[] queryKeySizes() throws CardException2;
	/**
	 * BaseCardModule overrides this with an empty body, so modules without external authentication
	 * accept any response silently.
	 */
	void externalAuthenticate(byte[] response) throws CardException2;

}
