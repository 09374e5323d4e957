package com.welrotec.idgo800.internal.applet;

/**
 * Stand-in for the SDK's native-library loader. The maker's native library is not part of this
 * project and no Java method here is native, so there is nothing to load.
 */
public final class NativeLoader {

    public static void load() {
    }
}
