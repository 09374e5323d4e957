/*
 * Checks that IDGoMain.initialize with a built config refuses to start until the run-time
 * permissions it checks are granted. It also checks that each config's permission manager applies
 * the grant rules on its own, giving the same GE_PERMISSION_NOT_GRANTED code from assertRuntime as
 * initialize does.
 */
package com.welrotec.idgo800;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDGoMainConfigTest {

    /** Run-time grants: one location permission is enough, storage needs both, ignored groups are skipped. */
    @Test
    public void runtimePermissionsGateInitialize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default builder checks every permission group, and a fresh Robolectric app holds no
        // grants, so initialize has to throw.
        IDGoMainConfig config = new IDGoMainConfig.Builder(app).build();
        try {
            IDGoMain.initialize(config);
            fail();
        } catch (IDGoException e) {
            assertEquals(IDGoErrors.GE_PERMISSION_NOT_GRANTED, e.getErrorCode());
        }
        // One location permission is granted, but only one of the two storage permissions.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE");
        // This config ignores storage, so location alone lets assertRuntime pass without throwing.
        new IDGoMainConfig.Builder(app).ignoreStoragePermissions().build().getPermissionManager().assertRuntime();
        try {
            // The default config still checks storage, and the missing second storage grant keeps
            // it failing.
            config.getPermissionManager().assertRuntime();
            fail();
        } catch (IDGoException e) {
            assertEquals(IDGoErrors.GE_PERMISSION_NOT_GRANTED, e.getErrorCode());
        }
    }
}
