package com.galnevan.android.mtk.api.smartcardio;

/**
 * <p>
 * A CardTerminal object can be used to obtain the name of the terminal,
 * enquire about the presence of a card, and create a connection with a card. If
 * a card is present in the terminal, an instance of Card can be obtained that
 * represents the connection with the card.
 * </p>
 */
public abstract class CardTerminal {

	/**
	 * <p>
	 * Create and return a connection with a card.
	 * </p>
	 * <p>
	 * If a card is present, connects to the card using the specified protocol.
	 * </p>
	 * 
	 * @param protocol
	 *            A string specifying the protocol to use.
	 * @return A Card object representing the connection with the card.
	 * @throws CardException
	 *             If the connect operation fails.
	 */
	public abstract Card connect(String protocol) throws CardException;

	/**
	 * <p>
	 * Return a name that identifies the terminal to which this object belongs.
	 * </p>
	 * 
	 * @return The name of the terminal.
	 */
	public abstract String getName();

	/**
	 * <p>
	 * Check whether a card is present in the terminal.
	 * </p>
	 * 
	 * @return <b>true</b> if a card is present in the terminal.
	 * @throws CardException
	 *             If the status of the terminal cannot be checked.
	 */
	public abstract boolean isCardPresent() throws CardException;

	/**
	 * <p>
	 * Wait until the state of the card changes to absent.
	 * </p>
	 * 
	 * @param timeout
	 *            The maximum time to wait, in milliseconds.
	 * @return <b>true</b> if the card is absent before the method returns;
	 *         <b>false</b> if the method returns because of a timeout.
	 * @throws CardException
	 *             If the card state cannot be checked.
	 */
	public abstract boolean waitForCardAbsent(long timeout)
			throws CardException;

	/**
	 * <p>
	 * Wait until the state of the card changes to present.
	 * </p>
	 * 
	 * @param timeout
	 *            The maximum time to wait, in milliseconds.
	 * @return <b>true</b> if the card is present before the method returns;
	 *         <b>false</b> if the method returns because of a timeout.
	 * @throws CardException
	 *             If the card state cannot be checked.
	 */
	public abstract boolean waitForCardPresent(long timeout)
			throws CardException;
}
