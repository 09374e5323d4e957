/*
 * Receives reader detection and removal callbacks from reader providers and turns them into
 * ReaderManager entries and EventDispatcher events. onCardDetected stores each reader's type code
 * under its identifier string and attaches a ReaderStateCallback for later card state changes.
 * onAtr, the removal path, takes that stored type back out to decide which events to send and
 * whether to drop the ReaderManager entry. What each callback does depends on the type code, as
 * the two switches show.
 */
package com.welrotec.idgo800.internal.reader;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.EventsListener.CardEvent;
import com.welrotec.idgo800.EventsListener.ReaderEvent;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.BleDeviceUtils;
import com.welrotec.idgo800.internal.EventDispatcher;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listener for reader insertion and removal events from ReaderProvider instances.
 *
 */
public final class ReaderProviderCallback implements ReaderProvider.ReaderListener {
    private static final IDGoLogger.LogChannel LOG = IDGoLogger.createLevel(0, "ReaderProviderCallback");

    /**
     * Keyed by identifier text up to the first NUL; a later detection of the same identifier
     * replaces the stored type.
     */
    private Map<String, Integer>               readers = new ConcurrentHashMap<String, Integer>();

    public ReaderProviderCallback() {
    }

    @Override
    public final void onCardDetected(byte[] readerId, Card2 card) {
        final String rid = HexUtils.toStringUntilNul(readerId);
        final int type = GmmUtils.getTypeCode(card.getReaderProvider().getDescriptor().typeKey);
        LOG.i("Add reader: id=%s / type=%s", rid, type);

        // Remember the reader type
        readers.put(rid, type);

        // Set status change listener (see  'onProgress' for implementation)
        card.setStatusListener(new ReaderStateCallback(type, readerId));

        final ReaderManager mgr = ReaderManager.getInstance();
        final EventDispatcher disp = EventDispatcher.getInstance();
        // Codes 1, 2, 5, 6 and paired 8 are added to ReaderManager, with the boolean true for 1, 5
        // and 6; code 4 is not added and only gets attached and inserted events; 0 and other codes
        // get nothing beyond the map entry and listener.
        switch (type) {
            case 1: // NFC
                mgr.addReader(readerId, type, getFriendlyName(card), true);
                break;

            case 0:
                break;

            case 8: // BLE device that has been paired but is not connected yet
                if (BleDeviceUtils
                        .isExistBlePairedDevice(rid)) {
                    mgr.addReader(readerId, type, getFriendlyName(card), false);
                }
                break;

            case 4:
                disp.onReaderEvent(type, readerId, ReaderEvent.ReaderAttached);
                disp.onCardEvent(type, readerId, CardEvent.CardInserted);
                break;

            case 5:
            case 6:
                // Code 6 is listed as 4, the code the reader list uses.
                mgr.addReader(readerId, type == 6 ? 4 : type, getFriendlyName(card), true);
                break;

            case 2:
                mgr.addReader(readerId, type, getFriendlyName(card), false);
                break;

            default:
                break;
        }
    }

    @Override
    public final void onAtr(byte[] clientId) {
        final String rid = HexUtils.toStringUntilNul(clientId);
        // The entry is removed; a reader listed by the discovery service itself is typed from its
        // list entry. A second removal for the same identifier finds no type, gets -2 and sends no
        // events.
        Integer readerType = readers.remove(rid);
        ReaderInfo listed = ReaderManager.getInstance().getReaderInfo(clientId);
        int type = (readerType != null ? readerType.intValue() : listed != null ? listed.getType() : -2);

        final ReaderManager mgr = ReaderManager.getInstance();
        final EventDispatcher disp = EventDispatcher.getInstance();
        // Case order relies on fallthrough: 3 to 6 send card removed and continue into 2, which
        // removes the list entry and sends reader detached. For example, type 5 gives CardRemoved,
        // removeReader(id, 5), then ReaderDetached, while type 2 skips CardRemoved. NFC, 0 and
        // other codes send nothing.
        switch (type) {
            case 8: // BLE device
                // A paired BLE reader is removed from the list with no events sent.
                if (BleDeviceUtils.isExistBlePairedDevice(rid)) {
                    mgr.removeReader(clientId, type);
                }

                return;

            case 1: // NFC
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                disp.onCardEvent(type, clientId, CardEvent.CardRemoved);
            case 2:
                mgr.removeReader(clientId, type);
                disp.onReaderEvent(type, clientId, ReaderEvent.ReaderDetached);
                break;

            default:
                break;
        }
    }

    /**
     * Falls back to "Unknown" when the name file reads as null or the read throws.
     */
    private static String getFriendlyName(Card2 card) {
        try {
            byte[] friendlyBytes = card.readFile("READER_FRIENDLY_NAME");
            if (friendlyBytes != null) {
                return HexUtils.toStringUntilNul(friendlyBytes);
            }
        } catch (GMMException e) {
            // ignore
        }

        return "Unknown";
    }
}
