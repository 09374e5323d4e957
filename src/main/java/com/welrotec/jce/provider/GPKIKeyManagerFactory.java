package com.welrotec.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * The GPKIKeyManagerFactory class is a subclass of KeyManagerFactorySpi.
 * Subclass must be defined for each algorithm or type of key.
 * Methods must be defined to satisfy the requirements of
 * the key manager services.
 */
public class GPKIKeyManagerFactory extends KeyManagerFactorySpi
{
	/** KeyManagers */
	private GPKIX509KeyManager[]					keyManagers	= null;

	/**
	 * Constructor method
	 * 
	 * @param type String type
	 * @throws NoSuchAlgorithmException exception
	 * @throws NoSuchProviderException  exception
	 */
	protected GPKIKeyManagerFactory(String type) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF","Constructor");
	}

	/**
	 * Finalize method calls the parent finalizer
	 * 
	 * @see Object#finalize()
	 */
	@Override
	protected void finalize()
	{
		try
		{
			super.finalize();
		}
		catch (Throwable t)
		{
			/* Ignore */
		}
	}

	/**
	 * Returns an array of managers for the specified key material type.
	 * 
	 * @return Array Of X509Key
	 */
	@Override
	protected KeyManager[] engineGetKeyManagers()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF","engineGetKeyManagers()");
		// Null until engineInit(KeyStore, char[]) has run.
		return this.keyManagers;
	}

	/**
	 * Only logs the call; the parameters are ignored.
	 * 
	 * @param parameters ManagerFactoryParameters parameter
	 * @throws InvalidAlgorithmParameterException exception
	 */
	@Override
	protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException
	{
		// This overload leaves keyManagers unchanged, so managers exist only after a KeyStore
		// init.
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF","engineInit(ManagerFactoryParameters)");
	}


	/**
	 * Initializes this factory with a source of key material.
	 * 
	 * @param keyStore KeyStore keyStore
	 * @param pin char[] pin
	 * @throws KeyStoreException         exception
	 * @throws NoSuchAlgorithmException  exception
	 * @throws UnrecoverableKeyException exception
	 * @see KeyManagerFactory#init(KeyStore, char[])
	 */
	@Override
	protected void engineInit(KeyStore keyStore, char[] pin)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_KMF","engineInit(KeyStore)");

		/* KeyManagerFactory is used just to get X509 KeyManagers */
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		keyManagerFactory.init(keyStore, pin);
		KeyManager[] sunKeyManagers = keyManagerFactory.getKeyManagers();

		this.keyManagers = new GPKIX509KeyManager[sunKeyManagers.length];
		for (int i = 0; i < sunKeyManagers.length; i++)
		{
			// The cast assumes the platform X509 factory returns X509KeyManager instances; any
			// other type throws ClassCastException.
			this.keyManagers[i] = new GPKIX509KeyManager(keyStore, (X509KeyManager)sunKeyManagers[i]);
		}
	}

	/**
	 * The X509 class is a subclass of GPKIKeyManagerFactory
	 * for X.509 certificates.
	 */
	public static class X509 extends GPKIKeyManagerFactory
	{

		/**
		 * Constructor method
		 * 
		 * @throws NoSuchAlgorithmException exception
		 * @throws NoSuchProviderException  exception
		 */
		public X509() throws NoSuchAlgorithmException, NoSuchProviderException
		{
			super("X509");
		}
	}
}
