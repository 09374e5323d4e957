/*
 * Collects the settings that IDGoMain.initialize(IDGoMainConfig) reads: the context, events
 * listener, BLE always-scan flag, license signature and a permissions manager. Only the nested
 * Builder can fill them, and its setters all change one config instance. build() then creates the
 * permissions manager from the ignored groups, and it throws IllegalStateException if the required
 * or alternate group still reports missing permissions. IDGoMain asserts runtime permissions
 * through that manager before initializing.
 */
package com.welrotec.idgo800;

import android.content.Context;
import android.text.TextUtils;

import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.IDGoLogger;

import java.util.Collection;
import java.util.HashSet;

public class IDGoMainConfig {
    private static final IDGoLogger.LogChannel logger = IDGoLogger.createLevel(0, "IDGoMainConfig");

    private Context context;
    private EventsListener eventsListener = null;
    private boolean bleScanAlways = false;
    private byte[] appSignature = null;
    private IDGoPermissionsManager permissionManager;

    private IDGoMainConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public EventsListener getEventsListener() {
        return eventsListener;
    }

    public boolean isBleScanAlways() {
        return bleScanAlways;
    }

    public byte[] getAppSignature() {
        return appSignature;
    }

    public IDGoPermissionsManager getPermissionManager() {
        return permissionManager;
    }

    public static class Builder {
        private IDGoMainConfig config;
        /**
         * Ignored groups are read only inside build(), so ignore calls have effect only when made
         * before it; because this is a set, adding the same group twice does nothing.
         */
        private Collection<IDGoPermissionsManager.PermissionGroup> ignoredPermissions = new HashSet<>();

        public Builder(Context context) {
            // A null context is rejected here, before any config exists.
            if (null == context) throw new IllegalArgumentException("context must be non-null");
            config = new IDGoMainConfig(context);
        }

        public IDGoMainConfig build() {
            // The builder keeps a single config, so calling build() again returns the same object
            // with a newly created manager in place of the old one.
            config.permissionManager = IDGoPermissionsManager.create(ignoredPermissions, config.context);
            IDGoPermissionsManager manager = config.permissionManager;
            // Merging both groups' results into one HashSet reports each equal entry once, even if
            // both groups list it.
            Collection missing = new HashSet<>();
            missing.addAll(manager.getMissingPermissions(IDGoPermissionsManager.requiredGroup));
            missing.addAll(manager.getMissingPermissions(IDGoPermissionsManager.alternateGroup));
            // When the set is empty, the config is returned; otherwise the exception message lists
            // every missing entry, separated by commas.
            if (missing.size() > 0) {
                throw new IllegalStateException("Missing required permission: " + TextUtils.join(", ", missing));
            }

            return config;
        }

        public Builder setEventsListener(EventsListener eventsListener) {
            config.eventsListener = eventsListener;
            return this;
        }

        public Builder enableBleScanAlways() {
            config.bleScanAlways = true;
            return this;
        }

        public Builder setAppSignature(String appSignature) {
            // The hex string is decoded by CardUtils.hexToBytes when this setter is called, and
            // IDGoMain.initialize assigns the result to its static appSignature.
            config.appSignature = CardUtils.hexToBytes(appSignature);
            return this;
        }

        /**
         * Builds the IDGoMainConfig even if required location permissions are missing.
         * @see IDGoPermissionsManager
         * @return builder
         */
        public Builder ignoreLocationPermissions() {
            ignoredPermissions.add(IDGoPermissionsManager.PermissionGroup.LOCATION);
            return this;
        }

        /**
         * Builds the IDGoMainConfig even if required storage permissions are missing.
         * @see #build()
         * @see IDGoPermissionsManager
         * @return builder
         */
        public Builder ignoreStoragePermissions() {
            ignoredPermissions.add(IDGoPermissionsManager.PermissionGroup.STORAGE);
            return this;
        }
    }
}
