/*
 * Single abstract transmit method: implementations turn a CommandAPDU into a ResponseAPDU or throw
 * CardException.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * A logical channel to a card, over which command APDUs are sent.
 */
public abstract class CardChannel {

	public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;
}
