/*
 * Discovers smart-card readers across the reader providers and records which reader type codes are
 * usable in the static map m_supportedReaderTypes, keyed by a dense index. Readers are registered
 * with or removed from ReaderManager, and events go out through EventDispatcher.
 * initializeProviders runs an AsyncTask on a private single-thread executor. A first run reports
 * the supported types through onIDGoStarted and adds each reader that answers a probe. A later run
 * handles one attach or detach event for one type code. readerCallbacks holds one callback per
 * provider, by index in the provider array. finalizeProviders removes those callbacks and reports
 * disconnects, and shutdown calls it before clearing the remaining static state.
 */
package com.welrotec.idgo800;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.AsyncTask;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.AppPreferences;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.EventDispatcher;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.nfc.NfcReaderProvider;
import com.welrotec.idgo800.internal.reader.ReaderProviderCallback;
import com.welrotec.idgo800.internal.softdevice.NetSoftDevice;
import com.welrotec.idgo800.internal.softdevice.SoftwareReaderProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GMMDiscoveryService
    extends ReaderService
{
    /**
     * Stays a SilentLog until setLogger installs a clone of a caller-supplied log.
     */
    protected static ConditionalLog mLog = new SilentLog();

    /**
     * Initialize application logging channel name
     */
    private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "GMMDiscoveryService");

    /**
     * The software reader's identifier is this string's bytes from getBytes, and doInBackground
     * may reassign it. Attach and detach therefore only match in ReaderManager if the value is the
     * same at both moments.
     */
    public static String SOFT_READER = ".NET Software Emulator";
    /**
     * Set to true once onIDGoStarted has been called on a first run, and reset to false by
     * onCreate and shutdown.
     */
    public static boolean m_isStarted = false;
    /**
     * Cleared in onPreExecute and set in onPostExecute, both on the main thread. It is false while
     * a discovery run is in progress.
     */
    public static boolean m_isReaderListAvailable = false;

    /**
     * Parallel to the array returned by getReaderProviders(), so callback i belongs to provider i.
     * A null entry means no listener is registered for that provider yet.
     */
    private static ReaderProviderCallback[] readerCallbacks = null;

    private static final Executor discoveryExecutor = Executors.newSingleThreadExecutor();

    /**
     * Maps consecutive keys 0..n-1 to reader type codes, and the first-run loops rely on this by
     * reading get(i) for each i. Example: soft PKI is enabled and NFC and USB pass their checks,
     * giving {0:0, 1:1, 2:2}, with the order following the provider array.
     */
    public static Map<Integer, Integer> m_supportedReaderTypes = new ConcurrentHashMap<Integer, Integer>();

    private static SoftwareReaderProvider softwareProvider = new SoftwareReaderProvider();

    private static NetSoftDevice softwareDevice = new NetSoftDevice();
    
    /**
     * Held by setNfcTag and passed to the NFC provider's handleIntent on the next first run that
     * lists type code 1. Nothing here clears it afterwards.
     */
    private static Intent nfcIntent = null;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Starts from empty state so no type codes or readers carry over into a newly created
        // service.
        m_supportedReaderTypes.clear();
        ReaderManager.getInstance().clearReaders();
        m_isStarted = false;
    }

    @Override
    public void shutdown()
    {
        // Runs before the state is cleared, because it reads each provider's cards to report them
        // as disconnected.
        finalizeProviders();
        m_supportedReaderTypes.clear();
        ReaderManager.getInstance().clearReaders();
        m_isStarted = false;
        super.shutdown();
    }

    /**
     * A reader counts as valid only if it activates, connects and returns an ATR (the Android ICC
     * reader has none to give). Any exception, including one during disconnect or deactivate, is
     * treated as invalid.
     */
    private static boolean isValidReader(Card2 reader)
    {
        boolean isValidReader = false;
        try
        {
            reader.activate();
            reader.connect();
            // A type-code-4 reader counts as valid even when getAtr returns null.
            if (reader.getAtr() != null || GmmUtils.getReaderTypeCode(reader) == 4)
            {
                isValidReader = true;
            }

            // isValidReader is set before these calls, so an exception thrown here is swallowed
            // and the result stays true. An exception in activate, connect or getAtr leaves it
            // false.
            reader.disconnect();
            reader.deactivate();
        }
        catch (Exception ex)
        {
        }

        return isValidReader;
    }

    public static SoftwareReaderProvider getSoftwareProvider()
    {
        return softwareProvider;
    }
    
    public static NetSoftDevice getSoftwareDevice()
    {
        return softwareDevice;
    }

    /**
     * Queues the tag on ReaderManager.pendingTags at once. The intent is kept until a first run
     * hands it to the NFC provider.
     */
    public static void setNfcTag(Intent i, Tag t)
    {
        nfcIntent = i;
        ReaderManager.getInstance().pendingTags.add(t);
    }
    /***
     * Initializes the reader providers. On the first run the supported reader types are reported and
     * the available readers are added; otherwise the given reader event is handled for the given reader type.
     */
    public void initializeProviders(final Context context, final boolean isFirst, final EventsListener.ReaderEvent event, final int readerType)
    {

        // The fields copy the method arguments into the task. Capability and preference checks
        // inside it use IDGoMain.getContext(), not the context argument.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            boolean firstRun = isFirst;
            EventsListener.ReaderEvent readerEvent = event;
            int readerTypeCode = readerType;
            
            @Override
            protected void onPreExecute()
            {
                m_isReaderListAvailable = false;
            }
            
            @Override
            protected Void doInBackground(Void... params)
            {
                // Cleared on every run, not just first runs, so the map is rebuilt each time.
                // Another thread reading it meanwhile can see it empty or partly filled.
                m_supportedReaderTypes.clear();
                Context context = IDGoMain.getContext();                
                EventsListener listener = EventDispatcher.getInstance();
                ReaderManager manager = ReaderManager.getInstance();

				int typeIndex = 0;
                try
                {
                    int supported_reader_types = 0;
                    ReaderProvider[] providers = getReaderProviders();
                    // Callbacks survive across runs while the provider count stays the same, so
                    // each provider gets addListener only once. If the count changes, a fresh
                    // array is allocated and every provider is registered again.
                    if (readerCallbacks == null || readerCallbacks.length != providers.length)
                        readerCallbacks = new ReaderProviderCallback[providers.length];

                    // The hardware-backed label is chosen when CardUtils.supportsKeyChainRsa() is
                    // true. The name is only changed while soft PKI is enabled.
                    if (AppPreferences.isSoftPkiEnabled(IDGoMain.getContext())) {
                        if (CardUtils.supportsKeyChainRsa()) {
                            SOFT_READER = ".NET Hardware-Backed Emulator";
                        } else {
                            SOFT_READER = ".NET Software Emulator";
                        }
                    }

                    // Reader type codes: 0 software, 1 NFC, 2 USB, 4 OMAPI / Android ICC, 5 microSD, 8 BLE
                    if (AppPreferences.isSoftPkiEnabled(IDGoMain.getContext())) 
                    {
                        // When enabled, the software reader always takes index 0, ahead of every
                        // provider.
                        supported_reader_types++;
                        m_supportedReaderTypes.put(typeIndex, 0);
                        typeIndex++;
                    }                         
                    for (int i = 0; i < providers.length; i++)
                    {
                        mLog.d("IDGo800_GMMDiscoveryService", "Register reader callback for: " + providers[i].getDescriptor().name);
                        if (readerCallbacks[i] == null)
                        {
                            readerCallbacks[i] = new ReaderProviderCallback();
                            providers[i].addListener(readerCallbacks[i]);
                        }

                        String name = providers[i].getDescriptor().typeKey;
                        // The descriptor's typeKey serves both as the name compared with
                        // ReaderType names and as the input to the type code lookup.
                        int code = GmmUtils.getTypeCode(providers[i].getDescriptor().typeKey);
                        if (code == 6) code = 4; // OMAPI is listed under 4, with Android ICC

                        // A provider is skipped when the device lacks the feature, when its reader
                        // preference is off, or when its code is already in the map. OMAPI and
                        // Android ICC both use the OMAPI preference. Example: OMAPI (6, listed as
                        // 4) is put first, and Android ICC (4) is then skipped by containsValue.
                        if ((name.equals(ReaderType.OMAPI.name()) && (!CardUtils.hasOmapiService(context) || !AppPreferences.isOmapiReaderEnabled(context))) ||
                            (name.equals(ReaderType.ANDROID_ICC.name()) && (!DeviceUtils.isAndroidIccApiAvailable(context) || !AppPreferences.isOmapiReaderEnabled(context))) ||
                            (code == 5 && (!CardUtils.isCardPresent2(context) || !AppPreferences.isMicrosdReaderEnabled(context))) ||
                            (code == 8 && (!CardUtils.hasBluetoothLe(context) || !AppPreferences.isBleReaderEnabled(context))) ||
                            (code == 1 && (!CardUtils.hasNfc(context) || !AppPreferences.isNfcReaderEnabled(context))) ||
                            (code == 2 && (!CardUtils.hasUsbHost(context) || !AppPreferences.isUsbReaderEnabled(context))) ||
                            m_supportedReaderTypes.containsValue(code))
                        {
                            continue;
                        }

                        supported_reader_types++;
                        m_supportedReaderTypes.put(typeIndex, code); typeIndex++;
                    }

                    if (firstRun)
                    {
                        // The counter goes up with every put, so the array length equals the
                        // number of map entries and each get(i) finds a value.
                        int supported_reader_list[] = new int[supported_reader_types];

                        for (int i = 0; i < supported_reader_list.length; i++)
                            supported_reader_list[i] = m_supportedReaderTypes.get(i);

                        // Set before onIDGoStarted is called, so the listener already sees the
                        // service as started.
                        m_isStarted = true;
                        listener.onIDGoStarted(supported_reader_list);
                    }

                    if (firstRun)
                    {
                        m_isStarted = true;
                        
                        // Keeps at most one type-4 reader per run: the OMAPI reader is tried
                        // first, and the Android ICC reader only when no OMAPI reader answered the
                        // probe.
                        boolean isOmapi = false;
                        
                        for (int j = 0; j < m_supportedReaderTypes.size(); j++)
                        {
                            // The software reader is added without a probe, using the string bytes
                            // as its identifier.
                            if (m_supportedReaderTypes.get(j) == 0)
                                manager.addReader(SOFT_READER.getBytes(), 0, SOFT_READER, true);

                            if (m_supportedReaderTypes.get(j) == 4 && !isOmapi)
                            {
                                Card2 reader = findReader(ReaderType.OMAPI.name());
                                if (reader != null)
                                {
                                    // The identifier is the raw READER_IDENTIFIER bytes. The
                                    // friendly name is cut at its first NUL byte before being
                                    // stored.
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 4, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                    isOmapi = true;
                                }
                            }

                            if (m_supportedReaderTypes.get(j) == 4 && !isOmapi)
                            {
                                Card2 reader = findReader(ReaderType.ANDROID_ICC.name());
                                if (reader != null)
                                {
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 4, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                    isOmapi = true;
                                }
                            }

                            if (m_supportedReaderTypes.get(j) == 5)
                            {
                                Card2 reader = findReader(ReaderType.MICRO_SD.name());
                                if (reader != null)
                                {
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 5, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                }
                            }
                            
                            if (m_supportedReaderTypes.get(j) == 1)
                            {
                                Card2 reader = findReader(ReaderType.NFC.name());
                                if (reader != null)
                                {
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 1, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                }
                                
                                // Replays the stored launch intent into the NFC provider after the
                                // NFC reader has been registered.
                                if (nfcIntent != null)
                                    ((NfcReaderProvider)getReaderProvider(ReaderType.NFC.name())).handleIntent(nfcIntent);
                            }
                        }
                    }
                    else
                    {
                        // Later runs act only on ReaderAttached and ReaderDetached for the given
                        // type code. ReaderConnected and ReaderDisconnected change nothing here.
                        if (readerTypeCode == 0)
                        {
                            if (readerEvent == EventsListener.ReaderEvent.ReaderAttached)
                            {
                                manager.addReader(SOFT_READER.getBytes(), 0, SOFT_READER, true);
                            }
                            else if (readerEvent == EventsListener.ReaderEvent.ReaderDetached)
                            {
                                // CardRemoved is sent before the reader is removed, so the
                                // listener hears of the card while the reader is still registered.
                                listener.onCardEvent(0, SOFT_READER.getBytes(), EventsListener.CardEvent.CardRemoved);
                                manager.removeReader(SOFT_READER.getBytes(), 0);
                            }
                        }

                        if (readerTypeCode == 4)
                        {
                            // On detach, findCard looks up the already-registered card without
                            // probing. On attach, findReader requires the reader to answer. Either
                            // way the Android ICC provider is tried when OMAPI yields nothing.
                            boolean detached = readerEvent == EventsListener.ReaderEvent.ReaderDetached;
                            Card2 reader = detached ? findCard(ReaderType.OMAPI.name()) : findReader(ReaderType.OMAPI.name());
                            if (reader == null) reader = detached ? findCard(ReaderType.ANDROID_ICC.name()) : findReader(ReaderType.ANDROID_ICC.name());
                            if (reader != null)
                            {
                                if (readerEvent == EventsListener.ReaderEvent.ReaderAttached)
                                {
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 4, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                }
                                else if (readerEvent == EventsListener.ReaderEvent.ReaderDetached)
                                {
                                    // Same order as the software reader: report the card as
                                    // removed, then drop the reader.
                                    listener.onCardEvent(4, reader.readFile("READER_IDENTIFIER"), EventsListener.CardEvent.CardRemoved);
                                    manager.removeReader(reader.readFile("READER_IDENTIFIER"), 4);
                                }
                            }
                        }

                        if (readerTypeCode == 5)
                        {
                            Card2 reader = readerEvent == EventsListener.ReaderEvent.ReaderDetached ? findCard(ReaderType.MICRO_SD.name()) : findReader(ReaderType.MICRO_SD.name());
                            if (reader != null)
                            {
                                if (readerEvent == EventsListener.ReaderEvent.ReaderAttached)
                                {
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 5, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                }
                                else if (readerEvent == EventsListener.ReaderEvent.ReaderDetached)
                                {
                                    listener.onCardEvent(5, reader.readFile("READER_IDENTIFIER"), EventsListener.CardEvent.CardRemoved);
                                    manager.removeReader(reader.readFile("READER_IDENTIFIER"), 5);
                                }
                            }
                        }

                        // Only detach is handled for USB. An attach event with code 2 adds nothing
                        // in this method.
                        if (readerTypeCode == 2)
                        {
                            Card2 reader = findCard(ReaderType.USB.name());
                            if (reader != null &&
                                readerEvent == EventsListener.ReaderEvent.ReaderDetached)
                            {
                                manager.removeReader(reader.readFile("READER_IDENTIFIER"), 2);
                            }
                        }

                        // NFC also requires CardUtils.hasNfc. Unlike types 4 and 5, its detach
                        // removes the reader without sending CardRemoved.
                        if (readerTypeCode == 1 && CardUtils.hasNfc(context))
                        {
                            Card2 reader = readerEvent == EventsListener.ReaderEvent.ReaderDetached ? findCard(ReaderType.NFC.name()) : findReader(ReaderType.NFC.name());
                            if (reader != null)
                            {
                                if (readerEvent == EventsListener.ReaderEvent.ReaderAttached)
                                {
                                    manager.addReader(reader.readFile("READER_IDENTIFIER"), 1, HexUtils.toStringUntilNul(reader.readFile("READER_FRIENDLY_NAME")), true);
                                }
                                else if (readerEvent == EventsListener.ReaderEvent.ReaderDetached)
                                {
                                    manager.removeReader(reader.readFile("READER_IDENTIFIER"), 1);
                                }
                            }
                        }

                        if (readerTypeCode == 8)
                        {
                            if (readerEvent == EventsListener.ReaderEvent.ReaderAttached)
                            {
                            }
                            else if (readerEvent == EventsListener.ReaderEvent.ReaderDetached)
                            {
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // The exception ends the run where it was raised, so readers later in the loop
                    // are not added. onPostExecute still runs and sets m_isReaderListAvailable to
                    // true.
                    mLog.e("IDGo800_GMMDiscoveryService", "initializeProviders: " + ex.toString());
                }
                return null;
            }

            // Only the provider's first card is examined. It is returned only if it activates,
            // connects and passes the ATR check in isValidReader.
            private Card2 findReader(String type)
            {
                ReaderProvider provider = getReaderProvider(type);
                if (provider == null) return null;

                Card2[] cards = provider.getCards();
                if (cards == null || cards.length == 0)
                    return null;

                // Test the reader by obtaining the ATR; only a reader that responds is returned.
                Card2 o = cards[0];
                return (isValidReader(o)) ? o : null;
            }

            private Card2 findCard(String type) throws GMMException
            {
                ReaderProvider provider = getReaderProvider(type);
                if (provider == null) return null;

                // A departed reader can't be probed, so its card is taken while its reader is listed.
                Card2[] cards = provider.getCards();
                if (cards == null || cards.length == 0) return null;
                // cards[0] is returned only while ReaderManager still holds info for its
                // identifier. A GMMException from readFile propagates to the run's catch block.
                return (ReaderManager.getInstance().getReaderInfo(cards[0].readFile("READER_IDENTIFIER")) != null) ? cards[0] : null;
            }
                    
            @Override
            protected void onPostExecute(Void result)
            {
                mLog.d("IDGo800_GMMDiscoveryService", "end - initializeProviders()");
                // Runs on the main thread after doInBackground, whether or not that step caught an
                // exception.
                m_isReaderListAvailable = true;
            }
        };

        // A dedicated single-thread executor is used so discovery runs never overlap and do not
        // queue behind other AsyncTasks on the default serial executor.
        task.executeOnExecutor(discoveryExecutor);
    }

    /***
     * Removes the reader callbacks from the reader providers and reports
     * all their readers as disconnected.
     */
    public void finalizeProviders()
    {
        try
        {   
            ReaderProvider[] providers = this.getReaderProviders();
            // Reader info is collected first and the events are sent only after every provider has
            // had its callback removed.
            List<ReaderInfo> readerInfoList = new ArrayList<ReaderInfo>();
            for (int i = 0; i < providers.length; i++)
            {
                mLog.d("IDGo800_GMMDiscoveryService", "Unregister reader callback for: " + providers[i].getDescriptor().name);
                int code = GmmUtils.getTypeCode(providers[i].getDescriptor().typeKey);
                // Uses the same 6-to-4 mapping as initializeProviders, so disconnect events carry
                // the type code under which the reader was listed.
                if (code == 6) code = 4; // as listed
                Card2[] cards = providers[i].getCards();

                if (cards != null && cards.length > 0)
                {
                    for (Card2 reader : cards)
                    {
                        // The friendly name is not read here, and only the type and identifier are
                        // used when the events are sent.
                        readerInfoList.add(new ReaderInfo(code, reader.readFile("READER_IDENTIFIER"), "Unknown"));
                    }
                }

                // Needs readerCallbacks to be allocated with the same length as the provider
                // array. Otherwise the exception is caught below, and the remaining providers and
                // all disconnect events are skipped.
                providers[i].removeListener(readerCallbacks[i]);
                readerCallbacks[i] = null;
            }

            EventsListener listener = EventDispatcher.getInstance();

            for (ReaderInfo readerInfo : readerInfoList)
            {
                listener.onReaderEvent(readerInfo.getType(), readerInfo.getIdentifier(), EventsListener.ReaderEvent.ReaderDisconnected);            
            } 
            
        }
        catch (Exception ex)
        {
            mLog.e("IDGo800_GMMDiscoveryService", ex.toString());
        }
        // Reset even after a failure, so the next initializeProviders allocates a new array and
        // adds a listener to every provider again.
        readerCallbacks = null;
    }

    public static void setLogger(ConditionalLog logger)
    {
        // A null argument leaves the current log in place. Otherwise the stored log is a clone of
        // the one passed in.
        if (logger != null) mLog = (ConditionalLog)logger.clone();
    }
    
}
