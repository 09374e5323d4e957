package com.galnevan.android.mtk.api.smartcardio;

import java.security.Permission;

/**
 * <p>This class is for compatibility. A Permission object is currently not
 * used for the Smart Card I/O API.
 * </p>
 */

public class CardPermission extends Permission {

	private static final long serialVersionUID = 1546086337070809611L;

	/**
	 * <p>Creates a new CardPermission; the name and actions are ignored.
	 * 
	 * @param name
	 * @param actions
	 */
	public CardPermission(String name, String actions) {
		// The name and actions are discarded, so all instances are alike.
		super("");
	}

	@Override
	public boolean equals(Object obj) { 
		// Every CardPermission equals any object. This matches the constant hashCode of 0.
		return true;
	}

	@Override
	public String getActions() {
		return "";
	}

	@Override
	public int hashCode() {
		return 0;
	}
	
	@Override
	public boolean implies(Permission permission) {
		// Implies every permission, so no check based on this class can ever deny access.
		return true;
	}
}
