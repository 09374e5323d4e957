/*
 * Checks the licence rules through AppIntegrityChecker.validateCaller and LicensePrefs: the codes
 * a caller gets, feature flags kept as bit strings, and the countdown of a licence period from a
 * start time held in shared preferences. startedDaysAgo rewrites that start time directly, so
 * expiry can be tested without waiting.
 */
package com.welrotec.idgo800.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.welrotec.idgo800.IDGoMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence rules: caller check, feature flags, period and expiry. No licence key is made. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Milliseconds per day, as a long so the product cannot overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        IDGoMain.initialize(app);
    }

    @After
    public void release() {
        IDGoMain.release();
    }

    private void startedDaysAgo(String appId, double days) {
        // The prefs file and the "license_start_" key are the ones the licence period is read
        // from; commit writes before returning, so the next read sees the change.
        app.getSharedPreferences("idgo800_license_prefs", Context.MODE_PRIVATE).edit()
                .putLong("license_start_" + appId, System.currentTimeMillis() - (long) (days * DAY)).commit();
    }

    @Test
    public void callerWithoutValidLicenceIsRefused() {
        String pkg = app.getPackageName();
        // A null signature gives 2; another package gives 400 even with a signature; the own
        // package with a wrong 32-byte or 5-byte signature gives 300.
        assertEquals(2, AppIntegrityChecker.validateCaller(pkg, null, app));
        assertEquals(400, AppIntegrityChecker.validateCaller("other.app", new byte[32], app));
        assertEquals(300, AppIntegrityChecker.validateCaller(pkg, new byte[32], app));
        assertEquals(300, AppIntegrityChecker.validateCaller(pkg, new byte[5], app));
        assertFalse(LicensePrefs.isLicensed(pkg));
    }

    /** Flags are stored LSB first; unlicensed apps keep feature 0 only; unknown features are off. */
    @Test
    public void featureFlagsGateFeatures() {
        // 0x05 has bits 0 and 2 set, which LSB first reads "10100".
        assertEquals("10100", LicensePrefs.flagsToBits((byte) 0x05));
        assertTrue(LicensePrefs.isFeatureEnabled("unlicensed", 0));
        assertFalse(LicensePrefs.isFeatureEnabled("unlicensed", 1));
        // 0x06 becomes "01100": features 1 and 2 are on, 0 is off, and 5 lies past the end of the
        // string.
        LicensePrefs.addLicense("a", LicensePrefs.flagsToBits((byte) 0x06), 30);
        assertFalse(LicensePrefs.isFeatureEnabled("a", 0));
        assertTrue(LicensePrefs.isFeatureEnabled("a", 1) && LicensePrefs.isFeatureEnabled("a", 2));
        assertFalse(LicensePrefs.isFeatureEnabled("a", 5));
    }

    /** Whole days count down from the period; at 0 only flag 0 is kept; period 0 never expires. */
    @Test
    public void periodExpires() {
        LicensePrefs.addLicense("a", "11000", 30);
        LicensePrefs.addLicense("b", "01000", 0);
        // 10.5 days into a 30-day period counts 10 whole days, leaving 20.
        startedDaysAgo("a", 10.5);
        assertEquals(20, LicensePrefs.getDaysRemaining("a"));
        // 31 days exceeds the 30-day period: "11000" drops to flag 0 only.
        startedDaysAgo("a", 31);
        startedDaysAgo("b", 400);
        assertEquals(0, LicensePrefs.getDaysRemaining("a"));
        assertTrue(LicensePrefs.isFeatureEnabled("a", 0));
        assertFalse(LicensePrefs.isFeatureEnabled("a", 1));
        // Period 0 reports -1 and keeps all its flags even after 400 days.
        assertEquals(-1, LicensePrefs.getDaysRemaining("b"));
        assertTrue(LicensePrefs.isFeatureEnabled("b", 1));
    }
}
