/*
 * Feeds ReaderProviderCallback fake cards of several provider types, then checks the reader list
 * ReaderManager keeps and the reader and card events EventDispatcher hands to a listener. The
 * fakes are java.lang.reflect.Proxy objects, so only the few methods the callback uses answer with
 * data.
 */
package com.welrotec.idgo800.internal.reader;

import static com.welrotec.idgo800.SdkExample.waitFor;
import static org.junit.Assert.assertEquals;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.EventDispatcher;
import com.welrotec.idgo800.internal.ReaderManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderProviderCallbackTest {

	/**
	 * Collects every listener the callback registers on a fake card, in registration order; the
	 * test drives the first one.
	 */
	final List<Card2.StatusListener> statusListeners = new ArrayList<>();

	/** A reader of the given provider type: its identifier, a friendly name, a status listener slot. */
	Card2 reader(String typeKey, String id) {
		// The fake provider answers getDescriptor with a descriptor carrying typeKey and answers
		// every other call with null.
		ReaderProvider provider = (ReaderProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ReaderProvider.class },
				(p, m, a) -> m.getName().equals("getDescriptor") ? new ReaderInfo2("p", "1", "v", typeKey, null) : null);
		return (Card2) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Card2.class }, (p, m, a) -> {
			if (m.getName().equals("setStatusListener"))
				statusListeners.add((Card2.StatusListener) a[0]);
			// readFile answers with its first argument, a space and id, which is why the expected
			// friendly names read "READER_FRIENDLY_NAME usb".
			return m.getName().equals("getReaderProvider") ? provider : m.getName().equals("readFile") ? (a[0] + " " + id).getBytes() : null;
		});
	}

	/**
	 * USB readers are listed and unlisted by the provider's calls; a reader the discovery service
	 * listed itself (microSD) leaves the list when its provider reports it gone; OMAPI readers are listed
	 * under 4; a second or unknown removal changes nothing; card states become card events.
	 */
	@Test
	public void readersComeAndGoWithEvents() throws Exception {
		List<String> events = new CopyOnWriteArrayList<>();
		EventsListener listener = new EventsListener() {
			public void onReaderEvent(int type, byte[] id, ReaderEvent e) { events.add(new String(id) + " " + e); }
			public void onCardEvent(int type, byte[] id, CardEvent e) { events.add(new String(id) + " " + e); }
			public void onErrorEvent(int type, byte[] id, ErrorEvent e) {}
			public void onIDGoStarted(int[] types) {}
		};
		EventDispatcher.getInstance().addListener(listener);
		ReaderManager manager = ReaderManager.getInstance();
		// The manager is a singleton, so readers left by other tests are cleared first.
		manager.clearReaders();
		ReaderProviderCallback callback = new ReaderProviderCallback();

		callback.onCardDetected("usb".getBytes(), reader(ReaderType.USB.key, "usb"));
		callback.onCardDetected("sim".getBytes(), reader(ReaderType.OMAPI.key, "sim"));
		manager.addReader("sd".getBytes(), 5, "microSD", true);
		// Only usb is listed under type 2; sim goes under 4 and sd under 5.
		assertEquals(Arrays.asList(new ReaderInfo(2, "usb".getBytes(), "READER_FRIENDLY_NAME usb")), listed(2));
		// Per the expected log, this pair of progress calls must show as usb CardInserted and then
		// usb CardRemoved.
		statusListeners.get(0).onProgress(1, 2);
		statusListeners.get(0).onProgress(2, 1);

		// Per the log, onAtr for usb gives usb ReaderDetached. The first sd call gives
		// CardRemoved, ReaderDisconnected and ReaderDetached, and the repeated sd call and the
		// unknown none id add nothing.
		callback.onAtr("usb".getBytes());
		callback.onAtr("sd".getBytes());
		callback.onAtr("sd".getBytes());
		callback.onAtr("none".getBytes());
		// Thirteen is the full expected log. The listener is removed only after all thirteen
		// arrive, so later tests don't feed this list.
		waitFor(() -> events.size() >= 13);
		EventDispatcher.getInstance().removeListener(listener);

		assertEquals(Arrays.asList(new ReaderInfo(4, "sim".getBytes(), "READER_FRIENDLY_NAME sim")), Arrays.asList(manager.getReaders()));
		assertEquals(Arrays.asList("usb ReaderAttached", "sim ReaderAttached", "sim ReaderConnected", "sim CardInserted", "sd ReaderAttached",
				"sd ReaderConnected", "sd CardInserted", "usb CardInserted", "usb CardRemoved", "usb ReaderDetached",
				"sd CardRemoved", "sd ReaderDisconnected", "sd ReaderDetached"), events);
	}

	/**
	 * Filters the manager's current readers down to one type, keeping their order.
	 */
	static List<ReaderInfo> listed(int type) {
		List<ReaderInfo> r = new ArrayList<>();
		for (ReaderInfo i : ReaderManager.getInstance().getReaders())
			if (i.getType() == type)
				r.add(i);
		return r;
	}
}
