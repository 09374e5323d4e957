package com.welrotec.jce.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Wraps an AlgorithmParameterSpec together with a key alias.
 */
public class GPKIAlgorithmParameterSpec implements AlgorithmParameterSpec {
	/**
	 * The AlgorithmParameterSpec.
	 */
	private AlgorithmParameterSpec spec = null;
	
	/**
	 * The alias.
	 */
	private String alias = null;
	
	/**
	 * Constructor to choose the inner AlgorithmParameterSpec as well as the key alias to use.
	 * @param spec The AlgorithmParameterSpec.
	 * @param alias The alias.
	 */
	public GPKIAlgorithmParameterSpec(AlgorithmParameterSpec spec, String alias) {

		// Both values are stored as given, with no null check; either getter may return null.
		this.spec = spec;
		this.alias = alias;
	}
	/**
	 * Gets the inner AlgorithmParameterSpec.
	 * @return The inner AlgorithmParameterSpec.
	 */
	public AlgorithmParameterSpec getAlgorithmParameterSpec() {
		return spec;
	}

	/**
	 * Gets the key alias.
	 * @return The key alias.
	 */
	public String getAlias() {
		return alias;
	}

}
