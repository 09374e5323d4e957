/*
 * Works out which SDK permissions an app lacks, either undeclared in its manifest or not granted
 * at runtime, after dropping the groups the caller chose to ignore. Both checks go through
 * failing: checked filters the list by group, the runtime flag picks the test, and the alternate
 * list is then reduced to all-or-nothing. assertRuntime throws an IDGoException when anything is
 * still missing.
 */
package com.welrotec.idgo800;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Checks that the app declares (and, for the dangerous groups, was granted) the permissions the
 * SDK uses. Permissions of an ignored group are left out.
 */
public class IDGoPermissionsManager {
    public enum PermissionGroup { LOCATION, STORAGE }

    /** All of these are needed. */
    public static final String[] requiredGroup = {
            "android.permission.NFC", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /** One of these is enough. */
    public static final String[] alternateGroup = {
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Held by reference, not copied, so later changes by the caller affect later checks.
     */
    private final Collection<PermissionGroup> ignored;
    private final Context context;

    private IDGoPermissionsManager(Collection<PermissionGroup> ignored, Context context) {
        this.ignored = ignored;
        this.context = context;
    }

    public static IDGoPermissionsManager create(Collection<PermissionGroup> ignored, Context context) {
        return new IDGoPermissionsManager(ignored, context);
    }

    /** The dangerous groups: permissions outside them are granted at install time. */
    private static PermissionGroup groupOf(String permission) {
        // Matching is by substring: both location permissions map to LOCATION, both storage ones
        // to STORAGE, and NFC and the Bluetooth ones get null.
        if (permission.contains("LOCATION")) return PermissionGroup.LOCATION;
        if (permission.contains("EXTERNAL_STORAGE")) return PermissionGroup.STORAGE;
        return null;
    }

    private List<String> checked(String[] group) {
        List<String> list = new ArrayList<>();
        for (String p : group) {
            // Ungrouped permissions yield null, which is never in ignored unless the collection
            // itself holds null, so they are kept.
            if (!ignored.contains(groupOf(p))) list.add(p);
        }
        return list;
    }

    /** The group's permissions failing the test; for the alternate group only if none passes. */
    private Collection<String> failing(String[] group, boolean runtime) {
        List<String> list = checked(group);
        List<String> declared = new ArrayList<>();
        try {
            // requestedPermissions lists the manifest's uses-permission entries. A null array, or
            // a failed lookup, leaves declared empty, so every checked permission then counts as
            // missing in manifest mode.
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) declared = Arrays.asList(requested);
        } catch (PackageManager.NameNotFoundException e) {
            // no declared permissions
        }
        List<String> missing = new ArrayList<>();
        for (String p : list) {
            // At runtime only the dangerous groups need a grant check. Below API 23 permissions
            // are granted at install time, so both cases count as held.
            boolean ok = runtime
                    ? (groupOf(p) == null || Build.VERSION.SDK_INT < 23
                            || context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)
                    : declared.contains(p);
            if (!ok) missing.add(p);
        }
        // Identity comparison: only the alternateGroup array itself gets the one-of rule, not an
        // equal copy. With fine location missing and coarse granted, missing holds 1 of 2 and is
        // cleared. With both missing it keeps 2. If LOCATION is ignored, list and missing are both
        // empty.
        if (group == alternateGroup && missing.size() < list.size()) missing.clear();
        return missing;
    }

    /**
     * Manifest-only check. For any array other than alternateGroup, every listed permission not in
     * an ignored group is tested on its own.
     */
    public Collection<String> getMissingPermissions(String[] group) {
        return failing(group, false);
    }

    public void assertRuntime() throws IDGoException {
        // The exception carries only GE_PERMISSION_NOT_GRANTED, not the names of the permissions
        // that failed.
        if (!failing(requiredGroup, true).isEmpty() || !failing(alternateGroup, true).isEmpty()) {
            throw new IDGoException(IDGoErrors.GE_PERMISSION_NOT_GRANTED);
        }
    }
}
