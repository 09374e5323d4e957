/*
 * Exposes SIM secure elements reached through the Open Mobile API as OMAPI readers, through one
 * shared instance. The constructor starts a background handler thread and connects an SEService.
 * When the service reports it is connected, or when the screen turns on, a message to that thread
 * lists the SIM readers and stores each as a session in the inherited readers map. When the screen
 * turns off, those sessions are torn down and the service shuts down. Screen events arrive through
 * a receiver that open() registers; it forwards intents to handleIntent. Changes to readers and
 * seService, and release, all hold the inherited lock.
 */
package com.welrotec.gmm.core.internal.omapi;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

public final class OmapiReaderProviderImp extends AbstractReaderProvider {
    /**
     * Created lazily by getInstance and then kept, so later calls ignore their context argument.
     */
    private static OmapiReaderProviderImp instance;
    /**
     * Swapped for a new service on screen-on when the old one is disconnected; writes and
     * shutdowns happen under lock.
     */
    SEService seService;
    /**
     * Runs on a dedicated thread, so reader refreshes and teardown happen one at a time in the
     * order of its message queue.
     */
    final MessageHandler handler;
    private ScreenStateReceiver screenReceiver;

    /**
     * Get the instance of the <code>OmapiReaderProviderImp</code> class
     *
     * @param context The application context
     * @return The instance of the <code>OmapiReaderProviderImp</code> class
     */
    public static synchronized OmapiReaderProviderImp getInstance(ReaderService context) {
        // The method is synchronized, so concurrent first callers still get a single instance.
        if (instance == null) {
            instance = new OmapiReaderProviderImp(context);
        }
        return instance;
    }

    /**
     * @param context the application context
     */
    private OmapiReaderProviderImp(ReaderService context) {
        super(context, ReaderType.OMAPI);
        DeviceUtils.getSmartcardApiVersion(context);
        HandlerThread thread = new HandlerThread("OmapiReaderProvider", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        thread.start();
        handler = new MessageHandler(thread.getLooper());
        // SEService connects asynchronously; OmapiCallback later posts message 2 to fill the
        // readers map, so no readers are added before that.
        seService = new SEService(context, new OmapiCallback());
    }

    /**
     * Returns the descriptor of the current provider
     *
     * @return the descriptor related to the current provider
     */
    @Override
    public ReaderInfo2 getDescriptor() {
        // Capability flags returned with the descriptor; each of the four is set to true.
        Map<String, Object> props = new HashMap<String, Object>();
        //fill in now the props
        props.put("READER_ATR", true);
        props.put("READER_EXTENDED_APDU", true);
        props.put("READER_EXCLUSIVE_LOCK", true);
        props.put("READER_IDENTIFIER", true);

        return new ReaderInfo2(
                "com.welrotec.gmm.core.internal.omapi.OmapiReaderProviderImp",
                DeviceUtils.getSmartcardApiVersion(context.getApplicationContext()),
                "Open Mobile Alliance",
                ReaderType.OMAPI.key,
                props
        );
    }

    /**
     * Queues the intent as message 1, so screen handling runs on the handler thread rather than on
     * the broadcast thread.
     */
    @Override
    public void handleIntent(Intent intent) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    /**
     * Registers a receiver for the screen on and screen off events when OMAPI is supported
     */
    @Override
    public void open() {
        // Without OMAPI support no receiver is registered; close() uses the same check, which
        // keeps registering and unregistering paired.
        if (DeviceUtils.isSupportOMAPI(context)) {
            screenReceiver = new ScreenStateReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenReceiver, filter);
        }
    }

    /**
     * Unregisters the screen state receiver when OMAPI is supported
     */
    @Override
    public void close() {
        if (DeviceUtils.isSupportOMAPI(context)) {
            context.unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Called by OMAPI when connection to the secure element service is done and successful
     * Enumerate all the available {@link Reader} on this mobile.
     */
    private final class OmapiCallback implements org.simalliance.openmobileapi.SEService.CallBack {

        /**
         * Posts message 2; the handler then lists readers from the newly connected service.
         */
        @Override
        public void serviceConnected(SEService seService) {
            Message msg = handler.obtainMessage();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * Releases the inherited state first, then shuts the service down only if it is connected,
     * holding the lock so this cannot overlap a refresh or a service swap.
     */
    @Override
    public void release() throws GMMException {
        super.release();
        synchronized (lock) {
            if (seService.isConnected()) {
                seService.shutdown();
            }
        }
    }

    /**
     * This Handler handles the screen on and the screen off events and manage the reader associated
     *
     */
    private final class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 carries a screen intent from handleIntent; message 2 comes from
            // serviceConnected.
            if (msg.what == 1) {
                Intent intent = (Intent) msg.obj;
                String Action = intent.getAction();
                if (Intent.ACTION_SCREEN_OFF.equals(Action)) {
                    synchronized (lock) {
                        try {
                            //clean up readers
                            for (Card2 omapiReader : readers.values()) {
                                // Each session is disconnected before it is deactivated, so its
                                // channel closes before its session; the entries stay in the map.
                                omapiReader.disconnect();
                                omapiReader.deactivate();
                            }
                            seService.shutdown();
                        } catch (GMMException ex) {
                            new StringBuilder("error while clearing OMAPI readers: ").append(ex.toString());
                        }
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(Action)) {
                    // If the service is still connected, only the map is refreshed; otherwise a
                    // new service is created and its connection callback triggers the refresh.
                    if (seService.isConnected()) {
                        refreshReaders();
                    } else {
                        synchronized (lock) {
                            seService = new SEService(context, new OmapiCallback());
                        }
                    }
                }
            }
            else if (msg.what == 2) {
                refreshReaders();
            }
        }

        /**
         * Adds or overwrites map entries for the current service's qualifying readers; existing
         * entries are not removed here.
         */
        private void refreshReaders() {
            synchronized (lock) {
                Reader[] readers = seService.getReaders();

                if (readers != null && readers.length > 0) {
                    for (Reader r : readers) {
                        new StringBuilder("reader name: ").append(r.getName());
                        // Only readers with a secure element present whose name contains SIM in
                        // any case qualify; for example "SIM1" does, "eSE1" does not.
                        if (r.isSecureElementPresent()
                                && r.getName() != null
                                && r.getName().toUpperCase(Locale.US).contains("SIM")) {
                            new StringBuilder("reader with SE present: ").append(r.getName());
                            OmapiReaderSession ors = new OmapiReaderSession(OmapiReaderProviderImp.this, r);
                            try {
                                // The map key is the result of readFile("READER_IDENTIFIER") as a
                                // string; if that throws, the fixed key OMAPI is used instead.
                                byte[] identifier = ors.readFile("READER_IDENTIFIER");
                                // A later reader with the same key, including several readers
                                // falling back to OMAPI, replaces the earlier session.
                                OmapiReaderProviderImp.this.readers.put(new String(identifier), ors);
                            } catch (GMMException ex) {
                                //use instead the default identifier (OMAPI)
                                OmapiReaderProviderImp.this.readers.put("OMAPI", ors);
                            }
                        }
                    }
                }
            }
        }
    }
}
