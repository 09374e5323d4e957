package com.welrotec.idgo800.pki;

import android.app.Application;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;
import com.welrotec.idgo800.pki.software.PublicSecureStorage;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;

import org.robolectric.RuntimeEnvironment;

/**
 * The software card as the PKI and MD tests reach it. The caller has no licence: its Init calls
 * are refused at the key check, and the tests begin behind that check, holding the session in
 * the slot that Init fills once the key is accepted.
 */
final class SoftCard {

	static final byte[] ACL = {6, 6, 4};
	static final byte[] PIN = "0000".getBytes();

	/** SDK started with an invalid key (16 zero bytes), soft PKI on, a blank card. */
	static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		IDGoMain.initialize(app, new byte[16]);
		AppPreferences.setSoftPkiEnabled(app, true);
		PublicSecureStorage.Clear(app);
		return app;
	}

	static CardModuleSoftPKI card() {
		CardModuleSoftPKI card = new CardModuleSoftPKI();
		card.init(IDGoMain.getContext());
		return card;
	}

	/** Slot 1 as Init leaves it for the card type once the key is accepted; returns session 1. */
	static int open(Object api, String types, String modules, int type, CardModule module) throws Exception {
		((int[]) field(api, types))[0] = type;
		((CardModule[]) field(api, modules))[0] = module;
		((String[]) field(api, "sessionPackages"))[0] = IDGoMain.getContext().getPackageName();
		return 1;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The soft card signs the bare hash (its DigestInfo prefixes are hidden and blank). */
	static boolean verifies(PublicKey key, byte[] hash, byte[] signature) throws Exception {
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initVerify(key);
		s.update(hash);
		return s.verify(signature);
	}

	/** Value of the container TLV with the tag (1 exponent, 2 modulus), for key spec 1 */
	static BigInteger tlv(byte[] container, int tag) {
		for (int i = 0; i < container.length; ) {
			int len = (container[i] == 2) ? (container[i + 1] & 0xFF) << 4 : container[i + 1] & 0xFF;
			if (container[i] == tag) {
				return new BigInteger(1, java.util.Arrays.copyOfRange(container, i + 2, i + 2 + len));
			}
			i += 2 + len;
		}
		return null;
	}
}
