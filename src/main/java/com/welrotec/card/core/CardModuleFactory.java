package com.welrotec.card.core;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.internal.md.MdCardModule;
import com.welrotec.idgo800.internal.cardnet.NetCardModule;
import com.welrotec.idgo800.internal.piv.PivCardModule;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

/**
 * Creates the card module matching a card type.
 */
public final class CardModuleFactory {
	
	/**
	 * 
	 * @param type the card type
	 * @param reader the reader the module talks to
	 * @return the card module for the given type
	 */
	public static CardModule create(final CardType type, final ExtendedReader reader) {
		// A null type throws NullPointerException at the switch, not the IllegalArgumentException
		// below.
		switch (type) {
			case NET:
				return new NetCardModule(type, reader);
			case PIV:
				return new PivCardModule(type, reader);
			case MD:
			// Both MD variants share one module class; the type is passed on so the module can
			// tell them apart.
			case MD_V4_0:
				return new MdCardModule(type, reader);
			default:
				// UNKNOWN and IAS have no module and land here.
				throw new IllegalArgumentException("invalid card type");
		}
	}
	
}
