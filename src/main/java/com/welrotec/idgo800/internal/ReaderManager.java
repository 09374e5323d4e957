package com.welrotec.idgo800.internal;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.EventsListener.CardEvent;
import com.welrotec.idgo800.EventsListener.ReaderEvent;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.codec.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps track of the readers that are attached to the device.
 */
public final class ReaderManager {

  private static final IDGoLogger.LogChannel LOGGER = IDGoLogger.createLevel(0,
                                                                             "IDGoDeviceManager");

  private static final ReaderManager INSTANCE = new ReaderManager();

  /**
   * Reader entry.
   */
  public final class ReaderEntry {

    final String id;
    final int    type;
    public ReaderInfo info;
    public int        status;
    public long       lastSeen;

    public ReaderEntry(final String id, final int type) {
      this.id = id;
      this.type = type;
    }
  }

  /**
   * List of readers.
   */
  public HashMap<String, ReaderEntry> readers      = new HashMap<String, ReaderEntry>();

  /**
   * Queue of tags.
   */
  public ConcurrentLinkedQueue<Tag>   pendingTags  = new ConcurrentLinkedQueue<Tag>();

  private Timer                       pollTimer    = null;
  
  public static final class ReaderStatus {
    public static final int DETACHED = 1;
    public static final int CONNECTED = 2;
    
    protected ReaderStatus() {
    }
  }

  /**
   * Default constructor, private to enforce singleton use.
   */
  private ReaderManager() {
  }

  /**
   * Get the singleton instance.
   * 
   * @return the instance of {@link ReaderManager}
   */
  public static ReaderManager getInstance() {
    return INSTANCE;
  }

  public synchronized void startPolling() {
    // Calling this twice keeps the running timer; only the first call creates one.
    if (pollTimer != null) {
      return; // already started
    }

    pollTimer = new Timer();
    // The first poll runs one second after start and then once per second, so a BLE reader unseen
    // for over 10000 ms is detached within about 11 seconds.
    pollTimer.schedule(new ReaderPollTask(), 1000, 1000);
  }

  public synchronized void stopPolling() {
    if (pollTimer == null) {
      return; // already stopped
    }

    // cancel stops further runs; purge drops the cancelled task so the timer thread can be
    // released, and clearing the field lets a later startPolling create a new timer.
    pollTimer.cancel();
    pollTimer.purge();
    pollTimer = null;
  }

  /**
   * Each poll builds the list of stale readers, then removes from it those still answering, and
   * only detaches what is left.
   */
  private final class ReaderPollTask extends TimerTask {

    private boolean hasConnectedReader;

    @Override
    public void run() {

      // Reset on every run so that dropMissingTags sees only the NFC connection state found by
      // this poll.
      hasConnectedReader = false;

      List<ReaderEntry> extraDevices = collectStaleReaders();
      if (extraDevices.size() > 0) {
        LOGGER.debug("Number of devices to be removed: " + extraDevices.size());
      }

      if (extraDevices.size() > 0) {
        extraDevices = pruneConnectedReaders(extraDevices);
      }

      if (extraDevices.size() > 0) {
        extraDevices = dropMissingTags(extraDevices);
      }

      if (extraDevices.size() > 0) {
        LOGGER.debug("Removing " + extraDevices.size() + " devices");
        // The removal and its event happen under the manager lock, while the slow checks before it
        // run without the lock.
        synchronized (ReaderManager.this) {
          final EventDispatcher eventManager = EventDispatcher.getInstance();
          for (final ReaderEntry reader : extraDevices) {
            readers.remove(reader.id);
            // The event identifier is the one stored in ReaderInfo, as sent with the attach event.
            eventManager.onReaderEvent(reader.type,
                                       reader.info != null ? reader.info.getIdentifier()
                                                           : reader.id.getBytes(),
                                       ReaderEvent.ReaderDetached);
          }
        }
      }
    }

    /**
     * Type 8 readers are stale after 10000 ms without a sighting and type 1 readers after 3000 ms;
     * other types are never collected here.
     */
    private List<ReaderEntry> collectStaleReaders() {

      final long now = CardUtils.currentMillis();
      final List<ReaderEntry> extraDevices = new ArrayList<ReaderEntry>();

      synchronized (ReaderManager.this) {
        for (final Entry<String, ReaderEntry> entry : readers.entrySet()) {

          final ReaderEntry reader = entry.getValue();

          // BLE reader
          if (reader.type == 8) {
            if (reader.lastSeen < now - 10000) {
              extraDevices.add(reader);
            }
            continue;
          }

          // NFC reader
          if (reader.type == 1) {
            // A connected NFC reader is not collected; the connected flag also decides whether
            // pending tags are probed later.
            if ((reader.lastSeen < now - 3000) && (reader.status != ReaderStatus.CONNECTED)) {
              extraDevices.add(reader);
            }

            if (reader.status == ReaderStatus.CONNECTED) {
              hasConnectedReader = true;
            }
          }
        }
      }

      return extraDevices;
    }

    /**
     * Removes from the stale list each non-NFC reader that the reader library still reports with
     * the same identifier while its status is CONNECTED, and refreshes its lastSeen.
     */
    private List<ReaderEntry> pruneConnectedReaders(final List<ReaderEntry> extraDevices) {
      // we need to exclude the devices that are still connected; this is done
      // outside the lock
      final Iterator<ReaderEntry> iter = extraDevices.iterator();
      while (iter.hasNext()) {
        final ReaderEntry reader = iter.next();

        // NFC readers cannot be checked this way; only the tag probe in dropMissingTags can keep
        // them.
        if (reader.type == 1) {
          continue;
        }

        // This query runs once per stale reader, so many stale readers of one type repeat the same
        // lookup.
        final Card2[] devices = getDevices(reader.type);

        for (final Card2 gmmReader : devices) {
          try {
            final byte[] readerId = gmmReader.readFile("READER_IDENTIFIER");
            if (reader.id.equals(HexUtil.readString(readerId))
                && (reader.status == ReaderStatus.CONNECTED)) {
              // this device is still alive, just remove it from the list
              reader.lastSeen = CardUtils.currentMillis();
              iter.remove();
              break;
            }
          } catch (final Exception e) {
            // A reader whose identifier cannot be read is skipped and the next device is tried;
            // the stale entry stays on the list.
            LOGGER.error("Failed to read reader id: " + e);
          }
        }
      }
      return extraDevices;
    }

    private Card2[] getDevices(final int deviceType) {
      Card2[] devices = null;
      try {
        devices = GmmUtils.getReaders(deviceType);
      } catch (final Exception e) {
        // Any failure to list readers counts as no reader present, so the entry stays on the
        // removal list.
        devices = new Card2[0];
      }
      return devices;
    }

    /**
     * A tag that still accepts an IsoDep connect keeps the reader with the same hex id; a tag that
     * fails is dropped from pendingTags for good.
     */
    private List<ReaderEntry> dropMissingTags(final List<ReaderEntry> extraDevices) {
      // when no NFC reader is connected, check the pending tags
      if (hasConnectedReader == false) {
        final Iterator<Tag> iter = pendingTags.iterator();
        while (iter.hasNext()) {
          final Tag tag = iter.next();
          /*
           * retry to connect; if there is an exception the tag is dropped and the reader
           * stays on the removal list
           */
          try {
            // IsoDep.get returns null for a tag without IsoDep, which lands in the catch and drops
            // the tag.
            IsoDep.get(tag).connect();
            IsoDep.get(tag).close();

            // if connection is open, remove device from removal list
            final String devId = HexUtils.toHex(tag.getId());
            final Iterator<ReaderEntry> iter1 = extraDevices.iterator();
            while (iter1.hasNext()) {
              final ReaderEntry reader = iter1.next();
              if (reader.id.equals(devId)) {
                iter1.remove();
                break;
              }
            }

          } catch (final Exception e) {
            iter.remove();
          }
        }
      }
      return extraDevices;
    }
  }

  /**
   * Add a reader.
   * 
   * @param protocolInfo protocol information
   * @param readerType type of reader
   * @param readerName the name of reader
   * @param hasCard is a card attached
   */
  public final void addReader(final byte[] protocolInfo, final int readerType,
                              final String readerName, final boolean hasCard) {
    // Readers are keyed by the hex string of protocolInfo, so the same bytes always map to the
    // same entry.
    final String id = HexUtil.readString(protocolInfo);
    final String friendlyReaderType = String.valueOf(GmmUtils.toReaderType(readerType));

    LOGGER.debug("Adding reader for " + friendlyReaderType);
    boolean newReader = false;

    synchronized (this) {
      ReaderEntry entry = readers.get(id);

      if (entry == null) {
        entry = new ReaderEntry(id, readerType);
        readers.put(id, entry);
        newReader = true;
      }

      // Info from the first call is kept; a later call with a different name does not replace it.
      if (entry.info == null) {
        entry.info = new ReaderInfo(readerType, protocolInfo, readerName);
      }

      // Every call refreshes lastSeen, which is what keeps a BLE or NFC reader away from the
      // poll's stale list.
      entry.lastSeen = CardUtils.currentMillis();
    }

    // send events only if the reader was not known yet
    if (newReader) {
      LOGGER.debug("Add reader id=" + id + " type=" + readerType + " name=" + readerName);
      final EventDispatcher eventManager = EventDispatcher.getInstance();
      eventManager.onReaderEvent(readerType, protocolInfo, ReaderEvent.ReaderAttached);
      if (hasCard) {
        eventManager.onReaderEvent(readerType, protocolInfo, ReaderEvent.ReaderConnected);
        eventManager.onCardEvent(readerType, protocolInfo, CardEvent.CardInserted);
      }
    }
  }

  /**
   * Remove a reader.
   * 
   * @param protocolInfo protocol information about the reader
   * @param readerType type of reader
   */
  public final synchronized void removeReader(final byte[] protocolInfo, final int readerType) {
    // A null protocolInfo removes every reader of readerType; entries without info are kept
    // because their type cannot be checked.
    if (protocolInfo == null) {
      // removing all the readers of this type:
      final Iterator<Entry<String, ReaderEntry>> iter = readers.entrySet().iterator();
      while (iter.hasNext()) {
        final Entry<String, ReaderEntry> e = iter.next();
        if (e == null) {
          continue;
        }

        final ReaderInfo info = e.getValue().info;
        if ((info == null) || (info.getType() != readerType)) {
          continue;
        }

        LOGGER.debug("Remove reader id=" + e.getKey() + " type=" + info.getType() + " name="
                     + info.getName());
        iter.remove();
        // The event carries the identifier stored in ReaderInfo rather than the map key.
        EventDispatcher.getInstance().onReaderEvent(readerType, info.getIdentifier(),
                                                    ReaderEvent.ReaderDetached);
      }

      return;
    }

    final String id = HexUtil.readString(protocolInfo);
    if (!readers.containsKey(id)) {
      return;
    }

    final ReaderEntry entry = readers.remove(id);
    // An entry with no info, made only by setReaderStatus, is removed without a detach event.
    if (entry.info != null) {
      LOGGER.debug("Remove reader id=" + id + " type=" + entry.info.getType() + " name="
                   + entry.info.getName());
      final EventDispatcher eventManager = EventDispatcher.getInstance();
      eventManager.onReaderEvent(readerType, protocolInfo, ReaderEvent.ReaderDetached);
    }
  }

  /**
   * Get the devices.
   * 
   * @return devices
   */
  public final ReaderInfo[] getReaders() {
    synchronized (this) {
      final List<ReaderInfo> infos = new ArrayList<ReaderInfo>();

      for (final Entry<String, ReaderEntry> entry : readers.entrySet()) {
        final ReaderEntry re = entry.getValue();
        if (re.info != null) {
          infos.add(re.info);
        }
      }

      final ReaderInfo[] array = new ReaderInfo[infos.size()];
      infos.toArray(array);
      return array;
    }
  }

  /**
   * Find reader by id.
   * 
   * @param id reader identifier
   * @return reader info
   */
  private ReaderInfo findReaderInfoById(final String id) {
    synchronized (this) {
      final ReaderEntry entry = readers.get(id);
      if (entry != null) {
        return entry.info;
      }
    }
    return null;
  }

  public final ReaderInfo getReaderInfo(final byte[] protocolInfo) {
    return findReaderInfoById(HexUtil.readString(protocolInfo));
  }

  public final void clearReaders() {
    synchronized (this) {
      readers.clear();
      // stopPolling is synchronized on this same instance, so calling it under the held lock does
      // not block.
      stopPolling();
    }
  }

  public final void setReaderStatus(final String id, final int readerType, final int status) {
    synchronized (this) {
      ReaderEntry reader = readers.get(id);

      // An unknown reader is created only for non-DETACHED status; it has no info, so getReaders
      // does not list it.
      if (reader == null) {
        if (status == ReaderStatus.DETACHED) {
          return;
        }

        reader = new ReaderEntry(id, readerType);
        readers.put(id, reader);
      }

      reader.status = status;
    }
  }

  /**
   * Find the tag by id.
   * 
   * @param deviceId device id
   * @return tag
   */
  public final Tag findTag(final String deviceId) {
    // Iterates the concurrent queue without a lock; the poll task may remove tags during the walk.
    for (final Tag tag : pendingTags) {
      if (HexUtils.toHex(tag.getId()).equals(deviceId)) {
        return tag;
      }
    }
    return null;
  }
}
