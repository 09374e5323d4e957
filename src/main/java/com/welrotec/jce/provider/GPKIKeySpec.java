package com.welrotec.jce.provider;

import java.security.spec.KeySpec;

/**
 * This class specifies transparent specifications for the key used in the
 * card and the keystore alias associated with this key.
 */
public class GPKIKeySpec implements KeySpec
{
	/** KeySpec */
	private KeySpec	keySpec	= null;
	/** alias */
	private String	alias	= null;

	/**
	 * Constructor method
	 * 
	 * @param keySpec keySpec to use
	 * @param alias alias for keys management
	 */
	public GPKIKeySpec(KeySpec keySpec, String alias)
	{
		// Both values are stored as given; null is accepted for either.
		this.keySpec = keySpec;
		this.alias = alias;
	}

	/**
	 * Return the keySpec to use
	 * 
	 * @return KeySpec keySpec
	 */
	public KeySpec getKeySpec()
	{
		return this.keySpec;
	}

	/**
	 * Gives the alias associated to the key
	 * 
	 * @return String alias
	 */
	public String getAlias()
	{
		// May be null; callers pass it on to container creation as it is.
		return this.alias;
	}
}
