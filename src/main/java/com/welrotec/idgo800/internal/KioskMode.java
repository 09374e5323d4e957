/*
 * Reports whether the device runs in lock-task (kiosk) mode, asking ActivityManager through the
 * context from IDGoMain; without a context the answer is false, and isActive answers the same as
 * isEnabled.
 */
package com.welrotec.idgo800.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.welrotec.idgo800.IDGoMain;

/**
 * Kiosk (lock-task) mode of the device.
 */
final class KioskMode {
    private KioskMode() {
    }

    /** @return true while the device runs pinned in lock-task mode */
    static boolean isEnabled() {
        Context context = IDGoMain.getContext();
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 23 any state but NONE, pinned or locked, counts as enabled; older releases only
        // offer the boolean check.
        if (Build.VERSION.SDK_INT >= 23) {
            return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        }
        return am.isInLockTaskMode();
    }

    static boolean isActive() {
        return isEnabled();
    }
}
