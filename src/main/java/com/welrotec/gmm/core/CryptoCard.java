package com.welrotec.gmm.core;

/**
 * {@code CryptoCard} specific smart card instance, designed for use with
 * cryptography card
 */
public interface CryptoCard extends Card2 {
	/**
	 * This encrypts the data using the card and returns the result.
	 */
	byte[] encrypt(byte[] data) throws GMMException;
}
