package com.galnevan.android.mtk.api.smartcardio;

/**
 * <p>Exception thrown when {@link CardTerminal#connect connect()} or a method
 * in the {@link Card CardChannel} is invoked but the card has been removed.
 *
 */
public class CardNotPresentException extends CardException {

	private static final long serialVersionUID = -7170190988936674471L;

	public CardNotPresentException(String message) {
		super(message);
	}

	public CardNotPresentException(Throwable cause) {
		super(cause);
	}

	public CardNotPresentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The error code is stored through the CardException constructors, so getSmartCardError
	 * reports it for this subclass too.
	 */
	public CardNotPresentException(String message, int smartCardError) {
		super(message, smartCardError);
	}

	public CardNotPresentException(Throwable cause, int smartCardError) {
		super(cause, smartCardError);
	}

	public CardNotPresentException(String message, Throwable cause,
			int smartCardError) {
		super(message, cause, smartCardError);
	}

}
