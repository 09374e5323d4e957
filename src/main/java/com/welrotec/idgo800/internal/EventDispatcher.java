/*
 * Singleton that receives reader, card, error and startup callbacks and forwards them to
 * registered listeners on one background thread. For reader and card events it keeps the last
 * notified state of each device in readerStates, keyed by the string form of the device id.
 * dispatchEvent drops repeats and inserts missing intermediate steps before handing work to
 * notifyReaderEvent and notifyCardEvent. Those methods only queue tasks, and each task iterates a
 * fresh snapshot of the listeners. The first listener added can register a Bluetooth receiver
 * that, when the adapter turns off, sends detach events for type 8 readers.
 */
package com.welrotec.idgo800.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welrotec.idgo800.EventsListener;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.codec.HexUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages sending of reader/card events to listeners.
 * <p>
 * This class manages also an internal state about readers and cards, and it is able to give detailed
 * reader/card events which could be missing at higher levels (e.g. Android).
 */
public final class EventDispatcher implements EventsListener {

  private static final IDGoLogger.LogChannel LOGGER     = IDGoLogger.createLevel(0,
                                                                                 "IDGoEventsManager");

  /**
   * Created eagerly when the class loads, so the executor and the state map exist before any
   * caller gets the instance.
   */
  private static final EventDispatcher       INSTANCE   = new EventDispatcher();

  /**
   * Listeners are iterated on the executor thread over a copy taken under the lock, while add and
   * remove change the list under the lock.
   */
  private List<EventsListener>               listeners  = new LinkedList<EventsListener>();
  /**
   * Created lazily in addListener. Once set it is reused, so later listener additions don't
   * register a second receiver.
   */
  private BluetoothStateReceiver             bluetoothReceiver;

  /**
   * Has one worker thread, so listener callbacks run one at a time in the order they were queued.
   * Because dispatchEvent queues while holding the instance lock, the notifications of one event
   * stay together and in order.
   */
  private ExecutorService                    executor;

  /**
   * Reader state.
   */
  private final class ReaderState {

    final String           id;
    final int              type;

    /**
     * Last reader event sent to listeners for this device, or null before any was sent.
     */
    public ReaderEvent     readerEvent;
    /**
     * Last card event sent to listeners for this device, or null before any was sent.
     */
    public CardEvent       cardEvent;

    public ReaderState(final String id, final int type) {
      this.id = id;
      this.type = type;
    }
  }

  /**
   * Guarded by the instance lock. It is emptied together with the listeners, so a later listener
   * sees every device as new again.
   */
  private HashMap<String, ReaderState> readerStates;

  /**
   * Default constructor, private to enforce singleton use.
   */
  private EventDispatcher() {
    // use a thread pool with just one thread
    this.executor = Executors.newSingleThreadExecutor();
    this.readerStates = new HashMap<String, ReaderState>();
  }

  /**
   * Get the singleton instance.
   * 
   * @return dispatcher
   */
  public static EventDispatcher getInstance() {
    return INSTANCE;
  }

  /**
   * Add an events listener.
   * 
   * @param listener events listener
   */
  public final synchronized void addListener(final EventsListener listener) {

    // safety check
    if (listener == null) {
      return;
    }

    // if the listener is already in the list, just exit
    if (listeners.contains(listener)) {
      // contains uses equals, so an equal listener counts as a duplicate and is only logged.
      LOGGER.error("Listener " + listener + " already registered");
      return;
    }

    listeners.add(listener);
    LOGGER.debug("Added Listener " + listener);

    // if BLE readers are enabled, attach to the bluetooth adapter to monitor for state changes
    if (null == bluetoothReceiver) {
      // If there is no context or BLE readers are disabled, bluetoothReceiver stays null, so a
      // later addListener tries again.
      final Context applicationCtx = IDGoMain.getContext();
      if ((applicationCtx != null) && AppPreferences.isBleReaderEnabled(applicationCtx)) {
        bluetoothReceiver = new BluetoothStateReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        applicationCtx.registerReceiver(bluetoothReceiver, filter);
      }
    }
  }

  /**
   * Remove a listener.
   * 
   * @param listener listener to remove
   */
  public final synchronized void removeListener(final EventsListener listener) {
    if (listeners.remove(listener)) {
      LOGGER.debug("Listener " + listener + " removed");
    }
    else {
      LOGGER.error("Listener " + listener + " not registered");
    }

    // Removing the last listener also drops all reader states. A new listener then gets Attached
    // again before any Connected event, because each device starts from null.
    if (listeners.size() == 0) {
      clearListeners();
    }
  }

  /**
   * Clear all the listeners.
   */
  public final synchronized void clearListeners() {
    listeners.clear();
    readerStates.clear();
  }

  private synchronized List<EventsListener> snapshotListeners() {
    // The copy is taken under the lock, so executor tasks iterate it without holding the
    // dispatcher lock while add and remove go on.
    return new LinkedList<EventsListener>(listeners);
  }

  public final synchronized void removeBluetoothReaders() {
    // Each type 8 entry is sent through onReaderEvent and so through dispatchEvent, which also
    // emits CardDisconnected, ReaderDisconnected and CardRemoved when the stored state calls for
    // them.
    Iterator<Entry<String, ReaderState>> it = readerStates.entrySet().iterator();
    while (it.hasNext()) {
      final Entry<String, ReaderState> e = it.next();
      final ReaderState readerState = e.getValue();
      // BLE reader
      if (readerState.type == 8) {
        onReaderEvent(8, readerState.id.getBytes(), ReaderEvent.ReaderDetached);
      }
    }
  }

  @Override
  public final synchronized void onIDGoStarted(final int[] readerTypes) {
    // With no listeners the event is dropped, not queued for later listeners.
    if (listeners.size() == 0) {
        return;
    }
    executor.execute(new Runnable() {
        @Override
        public void run() {
          for (final EventsListener el : snapshotListeners()) {
            try {
              el.onIDGoStarted(readerTypes);
            } catch (final Throwable t) {
              // ignore
            }
          }
        }
    });
  }

  @Override
  public final void onReaderEvent(final int readerType, final byte[] deviceId,
                                  final ReaderEvent readerEvent) {
    if (IDGoLogger.isBleLoggingEnabled()) {
      LOGGER.debug("Reader event=" + readerEvent + " readerType=" + readerType + " deviceId="
                   + HexUtil.toHex(deviceId));
    }

    // A null card event makes dispatchEvent update only the reader part of the state.
    dispatchEvent(readerType, deviceId, readerEvent, null);
  }

  @Override
  public final void onCardEvent(final int readerType, final byte[] deviceId,
                                final CardEvent cardEvent) {
    if (IDGoLogger.isBleLoggingEnabled()) {
      LOGGER.debug("Card event=" + cardEvent + " readerType=" + readerType + " deviceId="
                   + HexUtil.toHex(deviceId));
    }

    dispatchEvent(readerType, deviceId, null, cardEvent);
  }
  
  @Override
  public final synchronized void onErrorEvent(final int readerType, final byte[] deviceId,
      final ErrorEvent error) {
    if (listeners.size() == 0) {
        return;
    }
    executor.execute(new Runnable() {
        @Override
        public void run() {
          for (final EventsListener el : snapshotListeners()) {
            try {
              el.onErrorEvent(readerType, deviceId, error);
            } catch (final Throwable t) {
              // ignore
            }
          }
        }
    });
 }

  /**
   * Helper to dispatch an event.
   * <p>
   * Only events that change the stored reader/card state are notified; missing intermediate
   * events are generated. A null readerEvent/cardEvent leaves that part of the state untouched.
   * 
   * @param readerType type of reader
   * @param deviceId device id
   * @param readerEvent reader event
   * @param cardEvent card event
   */
  private synchronized void dispatchEvent(final int readerType, final byte[] deviceId,
                                          final ReaderEvent readerEvent, final CardEvent cardEvent) {
    // With both events null there is nothing to compare, so no state entry is created.
    if ((readerEvent == null) && (cardEvent == null)) {
      return;
    }

    final String id = HexUtil.readString(deviceId);
    // ignore events of BLE readers that are no longer paired

    if ((readerType == 8) && !BleDeviceUtils.isExistBlePairedDevice(id)) {
      return;
    }

    ReaderState readerState = readerStates.get(id);
    if (readerState == null) {
      readerState = new ReaderState(id, readerType);
      readerStates.put(id, readerState);
    }

    LOGGER.debug("Previous state: id=" + readerState.id + " readerEvent=" + readerState.readerEvent
                 + " cardEvent=" + readerState.cardEvent + " newReaderEvent=" + readerEvent
                 + " newCardEvent=" + cardEvent);

    // An event equal to the stored one is suppressed. For example, a second ReaderConnected in a
    // row notifies nothing.
    if ((readerEvent != null) && (readerEvent != readerState.readerEvent)) {
      final ReaderEvent oldReaderEvent = readerState.readerEvent;

      switch (readerEvent) {
        case ReaderAttached:
          // ReaderAttached is notified only as the first event or after ReaderDetached. Attached
          // after Connected is ignored and leaves the state unchanged.
          if ((oldReaderEvent == null) || (oldReaderEvent == ReaderEvent.ReaderDetached)) {
            notifyReaderEvent(readerType, deviceId, readerEvent);
            readerState.readerEvent = readerEvent;
          }
          break;
        case ReaderConnected:
          // From null or Detached, listeners get a synthetic Attached first. From Attached or
          // Disconnected they get only Connected.
          if ((oldReaderEvent == null) || (oldReaderEvent == ReaderEvent.ReaderDetached)) {
            notifyReaderEvent(readerType, deviceId, ReaderEvent.ReaderAttached);
          }
          notifyReaderEvent(readerType, deviceId, readerEvent);
          readerState.readerEvent = readerEvent;
          break;
        case ReaderDisconnected:
          // Disconnected is accepted only after Connected. A connected card is first reported as
          // CardDisconnected.
          if (oldReaderEvent == ReaderEvent.ReaderConnected) {
            if (readerState.cardEvent == CardEvent.CardConnected) {
              notifyCardEvent(readerType, deviceId, CardEvent.CardDisconnected);
              readerState.cardEvent = CardEvent.CardDisconnected;
            }
            notifyReaderEvent(readerType, deviceId, readerEvent);
            readerState.readerEvent = readerEvent;
          }
          break;
        case ReaderDetached:
          if (oldReaderEvent == ReaderEvent.ReaderConnected) {
            // This is a re-entrant call under the same lock. For a stored Connected/CardConnected
            // state, Detached produces CardDisconnected, ReaderDisconnected, CardRemoved and
            // ReaderDetached, in that order.
            dispatchEvent(readerType, deviceId, ReaderEvent.ReaderDisconnected, null);
          }

          // Any card state other than null or CardRemoved is closed with CardRemoved before the
          // reader is reported detached.
          if ((readerState.cardEvent == CardEvent.CardInserted)
              || (readerState.cardEvent == CardEvent.CardConnected)
              || (readerState.cardEvent == CardEvent.CardDisconnected)) {
            notifyCardEvent(readerType, deviceId, CardEvent.CardRemoved);
            readerState.cardEvent = CardEvent.CardRemoved;
          }

          // Detached is notified from any other state, including null for a device never seen
          // before.
          notifyReaderEvent(readerType, deviceId, readerEvent);
          readerState.readerEvent = readerEvent;
          break;
        default:
          break;
      }
    }

    if ((cardEvent != null) && (cardEvent != readerState.cardEvent)) {
      final CardEvent oldCardEvent = readerState.cardEvent;

      switch (cardEvent) {
        case CardInserted:
          if ((oldCardEvent == null) || (oldCardEvent == CardEvent.CardRemoved)) {
            notifyCardEvent(readerType, deviceId, cardEvent);
            readerState.cardEvent = cardEvent;
          }
          break;
        case CardConnected:
          // From null or Removed, listeners get a synthetic CardInserted first. From Inserted or
          // Disconnected they get only CardConnected.
          if ((oldCardEvent == null) || (oldCardEvent == CardEvent.CardRemoved)) {
            notifyCardEvent(readerType, deviceId, CardEvent.CardInserted);
          }

          notifyCardEvent(readerType, deviceId, cardEvent);
          readerState.cardEvent = cardEvent;
          break;
        case CardDisconnected:
          // CardDisconnected is accepted only after CardConnected and is otherwise ignored.
          if (oldCardEvent == CardEvent.CardConnected) {
            notifyCardEvent(readerType, deviceId, cardEvent);
            readerState.cardEvent = cardEvent;
          }
          break;
        case CardRemoved:
          // From CardConnected, a synthetic CardDisconnected comes first. From null, Inserted or
          // Disconnected, CardRemoved is sent directly.
          if (oldCardEvent == CardEvent.CardConnected) {
            notifyCardEvent(readerType, deviceId, CardEvent.CardDisconnected);
          }
          notifyCardEvent(readerType, deviceId, cardEvent);
          readerState.cardEvent = cardEvent;
          break;
        default:
          break;
      }
    }

    LOGGER.debug("New state: id=" + readerState.id + " readerEvent=" + readerState.readerEvent
                 + " cardEvent=" + readerState.cardEvent);
  }

  private void notifyReaderEvent(final int readerType, final byte[] deviceId,
                                 final ReaderEvent readerEvent) {
    LOGGER.debug("Notifying reader event: " + readerEvent);

    // Only queues the task. The callbacks run later on the executor thread, and a throwing
    // listener doesn't stop the others from getting the event.
    executor.execute(new Runnable() {

      @Override
      public void run() {
        for (final EventsListener l : snapshotListeners()) {
          try {
            l.onReaderEvent(readerType, deviceId, readerEvent);
          } catch (final Throwable t) {
            // ignore
          }
        }
      }
    });
  }

  private void notifyCardEvent(final int readerType, final byte[] deviceId,
                               final CardEvent cardEvent) {
    LOGGER.debug("Notifying card event: " + cardEvent);

    executor.execute(new Runnable() {

      @Override
      public void run() {
        for (final EventsListener l : snapshotListeners()) {
          try {
            l.onCardEvent(readerType, deviceId, cardEvent);
          } catch (final Throwable t) {
            // ignore
          }
        }
      }
    });
  }

  /**
   * Listen to bluetooth state changes for remove all readers.
   */

  private final class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        // ERROR is the fallback when the intent has no state extra. It falls to the default branch
        // and is ignored.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
            // Only STATE_OFF triggers action: all BLE readers are reported detached. Other adapter
            // states are ignored.
            EventDispatcher.this.removeBluetoothReaders();
            break;
          default:
        }
      }
    }
  }
}
