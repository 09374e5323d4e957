/*
 * Subclasses implement only the filtered list. list() is exactly list(State.ALL) and propagates
 * the same CardException.
 */
package com.galnevan.android.mtk.api.smartcardio;

import java.util.List;

/**
 * The set of terminals a factory supports, listed all at once or by card state.
 */
public abstract class CardTerminals {

	public enum State { ALL, CARD_PRESENT, CARD_ABSENT, CARD_INSERTION, CARD_REMOVAL }

	public List<CardTerminal> list() throws CardException {
		return list(State.ALL);
	}

	public abstract List<CardTerminal> list(State state) throws CardException;
}
