/*
 * Abstract card connection exposing the ATR, the protocol name and the basic channel.
 * Implementations supply all three.
 */
package com.galnevan.android.mtk.api.smartcardio;

/**
 * A connection with a card in a terminal: its ATR, the protocol in use and its basic channel.
 */
public abstract class Card {

	public abstract ATR getATR();

	public abstract String getProtocol();

	public abstract CardChannel getBasicChannel();
}
