/*
 * Drives IDGoMain through its public entry points against the host context from SdkExample: start,
 * listener registration, reader listing, default device, NFC tag hand-off and release. Every test
 * counts the starts it makes, and the After step releases once per start, so the SDK is fully
 * stopped before the next test. Results that arrive asynchronously are polled with
 * SdkExample.waitFor instead of being read at once.
 */
package com.welrotec.idgo800;

import static com.welrotec.idgo800.SdkExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.welrotec.idgo800.ui.UiAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** IDGoMain's jobs, run from the SDK's start with the host of SdkExample. */
@RunWith(RobolectricTestRunner.class)
public class IDGoMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may add entries while waitFor polls the list from the test thread, which is why
     * the list is a concurrent one.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each event is recorded as its enum name and reader type, e.g. "ReaderAttached 0" for the
     * software reader.
     */
    private final EventsListener listener = new EventsListener() {
        public void onReaderEvent(int type, byte[] id, ReaderEvent e) { events.add(e + " " + type); }
        public void onCardEvent(int type, byte[] id, CardEvent e) { events.add(e + " " + type); }
        public void onErrorEvent(int type, byte[] id, ErrorEvent e) { events.add(e + " " + type); }
        public void onIDGoStarted(int[] types) { events.add("started " + Arrays.toString(types)); }
    };
    private Context host;
    /**
     * Counts initialize calls not yet matched by a release; tests that release by hand decrement
     * it so the After step does not release twice.
     */
    private int starts;

    @Before
    public void host() {
        host = SdkExample.host();
    }

    @After
    public void release() {
        // One release per start, because the SDK stays initialized until its last release, as
        // releaseStopsOnLastCall shows.
        for (; starts > 0; starts--)
            IDGoMain.release();
        // Runs whatever the releases queued on the main looper, so none of it spills into the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    private void start() throws Exception {
        IDGoMain.initialize(host);
        starts++;
        // initialize returns before discovery is ready, and waiting for the reader list keeps
        // later calls from seeing an empty service.
        assertTrue(waitFor(() -> IDGoMain.isInitialized() && IDGoMain.isReaderListAvailable()));
    }

    private ReaderInfo softReader() {
        // The software reader has type 0 and uses SOFT_READER as both its id bytes and its name;
        // ReaderInfo compares by value, so contains finds it.
        return new ReaderInfo(0, GMMDiscoveryService.SOFT_READER.getBytes(), GMMDiscoveryService.SOFT_READER);
    }

    @Test
    public void initializeBindsDiscovery() throws Exception {
        start();
        assertEquals(host, IDGoMain.getContext());
        assertTrue(Arrays.asList(IDGoMain.getAvailableReaders()).toString(), IDGoMain.getAvailableReaders().length > 0);
    }

    /** An unlicensed caller: the signature is kept and the SDK's licence check refuses it. */
    @Test
    public void initializeWithSignatureIsRefusedUnlicensed() throws Exception {
        // A 32-byte signature is kept as given, but it carries no licence: UI_Init then reports
        // 300, the code validateCaller gives the own package with a wrong signature.
        byte[] signature = new byte[32];
        IDGoMain.initialize(host, signature);
        starts++;
        assertArrayEquals(signature, IDGoMain.getAppSignature());
        UiAPI ui = new UiAPI();
        ui.UI_Init();
        assertEquals(300, ui.UI_GetLastError());
    }

    @Test
    public void initializeFromConfigReportsStart() throws Exception {
        // Ignoring both permission groups lets this config start on an app with no grants; the hex
        // string "0102" becomes the signature bytes {1, 2}.
        IDGoMain.initialize(new IDGoMainConfig.Builder(host).ignoreLocationPermissions().ignoreStoragePermissions()
                .setEventsListener(listener).setAppSignature("0102").build());
        starts++;
        assertArrayEquals(new byte[] {1, 2}, IDGoMain.getAppSignature());
        // onIDGoStarted is recorded as "started " followed by the supported types, so the match
        // shows the started event listed exactly those types.
        assertTrue(waitFor(() -> events.contains("started " + Arrays.toString(IDGoMain.getSupportedReaderTypes()))));
    }

    @Test
    public void releaseStopsOnLastCall() throws Exception {
        start();
        start();
        // The first of two releases only drops the count from 2 to 1, so the SDK stays
        // initialized.
        IDGoMain.release();
        starts--;
        assertTrue(IDGoMain.isInitialized());
        IDGoMain.release();
        starts--;
        assertFalse(IDGoMain.isInitialized());
        assertEquals(0, IDGoMain.getAvailableReaders().length);
    }

    @Test
    public void eventsListenerNeedsStartThenGetsReaderEvents() throws Exception {
        // Before initialize there is no service, so registering a listener throws GE_NO_SERVICE.
        try {
            IDGoMain.registerEventsListener(listener);
            fail();
        } catch (IDGoException e) {
            assertEquals(IDGoErrors.GE_NO_SERVICE, e.getErrorCode());
        }
        start();
        IDGoMain.registerEventsListener(listener);
        SdkExample.softPkiOn(app);
        // Turning soft PKI on attaches the software reader (type 0); the listener hears it attach
        // and connect, and a card being inserted.
        assertTrue(waitFor(() -> events.containsAll(Arrays.asList("ReaderAttached 0", "ReaderConnected 0", "CardInserted 0"))));
        IDGoMain.unregisterEventsListener(listener);
    }

    @Test
    public void supportedReaderTypesGainSoftwareWithSoftPki() throws Exception {
        start();
        // Type 0 is not listed until soft PKI is on; once it is on, it is the first supported
        // type.
        assertFalse(Arrays.toString(IDGoMain.getSupportedReaderTypes()).contains("0"));
        SdkExample.softPkiOn(app);
        assertEquals(0, IDGoMain.getSupportedReaderTypes()[0]);
    }

    @Test
    public void availableReadersListSoftwareReader() throws Exception {
        start();
        SdkExample.softPkiOn(app);
        assertTrue(Arrays.asList(IDGoMain.getAvailableReaders()).contains(softReader()));
    }

    @Test
    public void defaultDeviceOpensByIdAndCloses() throws Exception {
        start();
        SdkExample.softPkiOn(app);
        // An unknown id gives false and sets no default device.
        assertFalse(IDGoMain.openDefaultDevice("none".getBytes()));
        assertNull(IDGoMain.getDefaultDeviceId());
        byte[] id = softReader().getIdentifier();
        assertTrue(IDGoMain.openDefaultDevice(id));
        assertArrayEquals(id, IDGoMain.getDefaultDeviceId());
        IDGoMain.closeDefaultDevice();
        assertNull(IDGoMain.getDefaultDeviceId());
    }

    @Test
    public void versions() {
        assertEquals("3.1.0", IDGoMain.getSdkVersion());
        assertEquals("3.1.0.0001", IDGoMain.getSdkBuildVersion());
    }

    /** The app's own NFC dispatch hands a tag to the SDK: its reader is listed under NFC. */
    @Test
    public void setNfcCardListsTagReader() throws Exception {
        // The NFC feature and an enabled adapter are in place before start, so the SDK finds NFC
        // when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        start();
        // The tag id {4, 9} is expected back as a type-1 reader whose identifier is the hex text
        // "0409".
        Tag tag = Tag.createMockTag(new byte[] {4, 9}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        IDGoMain.setNfcCard(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertTrue(waitFor(() -> Arrays.stream(IDGoMain.getAvailableReaders())
                .anyMatch(r -> r.getType() == 1 && new String(r.getIdentifier()).equals("0409"))));
    }
}
