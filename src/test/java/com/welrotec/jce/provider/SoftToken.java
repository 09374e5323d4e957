/*
 * Gives the JCE tests a provider and, on request, a session on a fresh software card. provider()
 * starts the SDK with a key the check refuses and builds the provider on another thread. open()
 * then wipes the stored card, creates the card module, and uses reflection to write the card, its
 * package and session handle 1 into private fields of the PKI service and GPKICryptoSession. Every
 * start is counted so stop() can release the SDK the same number of times.
 */
package com.welrotec.jce.provider;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.pki.PkiAPI;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;
import com.welrotec.idgo800.pki.software.PublicSecureStorage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.robolectric.RuntimeEnvironment;

/**
 * The software card as the JCE tests reach it. The caller has no licence: the provider's session
 * is refused at the key check (error 300), and the tests begin behind that check, holding the
 * soft card in the slot that PKI_Init fills once the key is accepted.
 */
final class SoftToken {

	/** The default user PIN; a fresh array each time, as login wipes the one it is given. */
	static char[] pin() {
		return "0000".toCharArray();
	}

	/**
	 * The number of start calls not yet matched by a release.
	 */
	private static int starts;

	/** The SDK started as its caller starts it, with the given key. */
	static void start(byte[] appSignature) {
		IDGoMain.initialize(RuntimeEnvironment.getApplication(), appSignature);
		starts++;
	}

	/** Released as often as started, as the caller does when it stops: the SDK's state outlives a test. */
	static void stop() {
		for (; starts > 0; starts--)
			IDGoMain.release();
	}

	/** Providers stay reachable: a collected one takes the software provider out of Security (finalize). */
	private static final List<GPKIProvider> MADE = new ArrayList<>();

	/**
	 * Adds the provider to a static list so it stays strongly reachable for the whole run.
	 */
	static GPKIProvider kept(GPKIProvider p) {
		MADE.add(p);
		return p;
	}

	/** SDK started with an invalid key (16 zero bytes), soft PKI on; provider built off the main thread. */
	static GPKIProvider provider() throws Exception {
		// one already lost (e.g. a refused constructor's) is finalized before the new one installs its own
		System.gc();
		System.runFinalization();
		// The start comes after the collection, so only providers made before it are finalized.
		start(new byte[16]);
		// The soft PKI setting is turned on before the PKI_SOFTWARE provider is built.
		AppPreferences.setSoftPkiEnabled(IDGoMain.getContext(), true);
		FutureTask<GPKIProvider> task = new FutureTask<>(() -> new GPKIProvider(GPKIProvider.PKI_SOFTWARE));
		new Thread(task).start();
		// get waits for the constructor; a failure there comes back as an ExecutionException.
		return kept(task.get());
	}

	/** Behind the check: session 1 on a fresh soft card, with the directory and map that its init leaves out (hidden name). */
	static GPKIProvider open() throws Exception {
		GPKIProvider p = provider();
		// a fresh card: the storage outlives the test that wrote it
		PublicSecureStorage.Clear(IDGoMain.getContext());
		CardModuleSoftPKI card = new CardModuleSoftPKI();
		card.init(IDGoMain.getContext());
		byte[] acl = {6, 6, 4};
		card.createDirectory("mscp", acl);
		// The map file is created empty, with an initial size of 0.
		card.createFile("mscp/cmapfile", acl, 0);
		// The service is filled in directly: slot 0 gets session id 0, this card, and the test
		// app's package name.
		PkiAPI api = GPKICryptoSession.getPkiService();
		((int[]) field(api, "sessionIds"))[0] = 0;
		((CardModule[]) field(api, "cardModules"))[0] = card;
		((String[]) field(api, "sessionPackages"))[0] = IDGoMain.getContext().getPackageName();
		Field handle = GPKICryptoSession.class.getDeclaredField("sessionHandle");
		handle.setAccessible(true);
		// The handle is static, so set takes null in place of an object.
		handle.set(null, 1);
		return p;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
