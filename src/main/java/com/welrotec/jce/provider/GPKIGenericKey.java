package com.welrotec.jce.provider;

import java.security.Key;

/**
 * The GPKIGenericKey class holds the data shared by
 * the keys handled through the crypto session.
 */
public abstract class GPKIGenericKey implements Key
{
	/**
	 * The fixed serialVersionUID holds the serialized form steady across class changes.
	 */
	private static final long		serialVersionUID	= 5172465011434396799L;

	/** Algorithm </b> */
	protected String				algorithm			= "None";
	/** Format </b> */
	protected String				format				= null;
	/** Key handle </b> */
	protected int					keyHandle			= 0;
	/** Session handle </b> */
	protected int					sessionHandle		= 0;
	/** Key size </b> */
	protected int					keySize;

	/**
	 * Constructor method
	 * 
	 * @param algorithm String algorithm
	 * @param format String format
	 */
	protected GPKIGenericKey(String algorithm, String format)
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_GK","Constructor");
		try
		{
			this.algorithm = algorithm;
			this.format = format;

			/* Get the current session */
			GPKICryptoSession.getInstance();
			// The key keeps the session handle current at creation; a later session change does
			// not update it.
			sessionHandle = GPKICryptoSession.getHandle();
		}
		catch (RuntimeException e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw e;
		}
		catch (Exception e)
		{
			// unrecoverable reader error => rollback        
			GPKICryptoSession.recover();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get Key handle
	 * 
	 * @return int keyHandle
	 */
	public int getKeyHandle()
	{
		return keyHandle;
	}

	
	/**
	 * Get Session handle
	 * 
	 * @return int sessionHandle
	 */	
	public int getSessionHandle()
	{
		return sessionHandle;
	}

	/**
	 * Gets key size
	 * 
	 * @return int keySize
	 */	
	public int getKeySize()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_GK","getKeySize()");
		return keySize;
	}

	/**
	 * @return String algorithm
	 */
	@Override
	public String getAlgorithm()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_GK","getAlgorithm(): " + this.algorithm);
		return this.algorithm;
	}

	/**
	 * {@inheritDoc}
	 * @return Key encoded
	 */
	@Override
	public byte[] getEncoded()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_GK", "getEncoded()");
		// Always null, because the key material is not exported by these keys.
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFormat()
	{
		GPKICryptoSession.mLog.i("IDGo800_JCE_GK","getFormat(): " + this.format);
		return this.format;
	}
}
