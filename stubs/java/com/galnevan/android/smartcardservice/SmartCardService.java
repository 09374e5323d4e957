package com.galnevan.android.smartcardservice;

import com.galnevan.android.mtk.api.smartcardio.CardException;
import com.galnevan.android.mtk.biometrics.IPBClientAlive;
import com.galnevan.android.mtk.smartcard.ISmartCard;
import com.galnevan.android.mtk.smartcard.SmartCardError;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Tactivo reader's smart card service: the other app that MTKTerminals binds to
 * through the action com.galnevan.android.intent.SmartCardService. It serves one reader, which can
 * be attached or not, holding a card that can be inserted or removed.
 */
public class SmartCardService extends ISmartCard.Stub {

	private static final int PRESENT = 0x22, EMPTY = 0x12;

	private final String reader;
	private volatile SmartCard card;
	private volatile boolean attached = true;
	private final Set<Long> contexts = ConcurrentHashMap.newKeySet();
	private final Map<Long, SmartCard> connections = new ConcurrentHashMap<>();
	private final AtomicLong handles = new AtomicLong(0x1000);

	public SmartCardService(String reader, SmartCard card) {
		this.reader = reader;
		this.card = card;
	}

	/** Puts a card in the reader; null takes it out. */
	public void insert(SmartCard card) {
		this.card = card;
	}

	public void attach(boolean attached) {
		this.attached = attached;
	}

	public long establishContext(int scope, IPBClientAlive clientAlive, SmartCardError err) {
		long ctx = handles.incrementAndGet();
		contexts.add(ctx);
		return ctx;
	}

	public void releaseContext(long ctx, SmartCardError err) {
		if (!contexts.remove(ctx))
			err.code = CardException.STATUS_INVALID_PARAMETER;
	}

	public String[] listReaders(long ctx, SmartCardError err) {
		if (!contexts.contains(ctx))
			err.code = CardException.STATUS_INVALID_PARAMETER;
		else if (!attached)
			err.code = CardException.STATUS_NO_READERS_AVAILABLE;
		return (err.code == 0) ? new String[] { reader } : null;
	}

	/** The card speaks T=1 only: protocols[0] must allow it (bit 2) and gets 2 back. */
	public long connect(long ctx, String name, int shareMode, int[] protocols, SmartCardError err) {
		SmartCard c = card;
		if (!attached || !reader.equals(name))
			err.code = CardException.STATUS_READER_UNAVAILABLE;
		else if (c == null)
			err.code = CardException.STATUS_NO_SMARTCARD;
		else if ((protocols[0] & 2) == 0)
			err.code = CardException.STATUS_PROTO_MISMATCH;
		if (err.code != 0)
			return 0;
		protocols[0] = 2;
		long h = handles.incrementAndGet();
		connections.put(h, c);
		return h;
	}

	public long reconnect(long hCard, String name, int shareMode, int[] protocols, SmartCardError err) {
		connections.remove(hCard);
		return connect(0, name, shareMode, protocols, err);
	}

	/** The card of a connection, while it is still in the attached reader. */
	private SmartCard connected(long hCard, SmartCardError err) {
		SmartCard c = connections.get(hCard);
		if (c == null)
			err.code = CardException.STATUS_INVALID_PARAMETER;
		else if (c != card || !attached)
			err.code = CardException.STATUS_REMOVED_CARD;
		return (err.code == 0) ? c : null;
	}

	public byte[] transmit(long hCard, byte[] apdu, SmartCardError err) {
		SmartCard c = connected(hCard, err);
		return (c != null) ? c.process(apdu) : null;
	}

	public byte[] status(long hCard, SmartCardError err) {
		SmartCard c = connected(hCard, err);
		return (c != null) ? c.atr() : null;
	}

	/** Waits until a reader's state differs from the one given, up to timeout ms (-1: no limit). */
	public int[] getStatusChange(long ctx, long timeout, int[] currentStates, String[] readers, SmartCardError err) {
		long end = System.currentTimeMillis() + timeout;
		int[] states = new int[readers.length];
		while (true) {
			boolean changed = false;
			for (int i = 0; i < readers.length; i++) {
				if (!attached || !reader.equals(readers[i])) {
					err.code = CardException.STATUS_READER_UNAVAILABLE;
					return null;
				}
				states[i] = (card != null) ? PRESENT : EMPTY;
				changed |= states[i] != currentStates[i];
			}
			if (changed)
				return states;
			if (timeout >= 0 && System.currentTimeMillis() >= end) {
				err.code = CardException.STATUS_TIMEOUT;
				return null;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				err.code = CardException.STATUS_TIMEOUT;
				return null;
			}
		}
	}

	public void cancel(long ctx, SmartCardError err) {
		if (!contexts.contains(ctx))
			err.code = CardException.STATUS_INVALID_PARAMETER;
	}

	public void disconnect(long hCard, int disposition, SmartCardError err) {
		if (connections.remove(hCard) == null)
			err.code = CardException.STATUS_INVALID_PARAMETER;
	}

	public void beginTransaction(long hCard, SmartCardError err) {
		connected(hCard, err);
	}

	public void endTransaction(long hCard, int disposition, SmartCardError err) {
		connected(hCard, err);
	}

	public byte[] control(long hCard, int controlCode, byte[] in, SmartCardError err) {
		err.code = CardException.STATUS_UNSUPPORTED_FEATURE;
		return null;
	}

	public byte[] getAttribute(long hCard, int attrId, SmartCardError err) {
		err.code = CardException.STATUS_UNSUPPORTED_FEATURE;
		return null;
	}

	public void setAttribute(long hCard, int attrId, byte[] data, SmartCardError err) {
		err.code = CardException.STATUS_UNSUPPORTED_FEATURE;
	}
}
