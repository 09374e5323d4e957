package com.welrotec.gmm.core.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;

import com.welrotec.idgo800.internal.reader2.ReaderLogger;

import java.util.List;

/**
 * System Utility class to perform extra operation on Android OS.
 */
public final class DeviceUtils {

    private static final ReaderLogger LOG = ReaderLogger.getInstance(DeviceUtils.class);

    /**
     * Private constructor to avoid Util class to be instantiated.
     */
    private DeviceUtils() {
        super();
    }

    /**
     * Checks whether the android version is gingerbread.
     *
     * @return true if the current version is gingerbread or later; false otherwise.
     */
    public static boolean isGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Checks whether the android version is gingerbreadMr1.
     *
     * @return true if the current version is gingerbreadMr1 or later; false otherwise.
     */
    public static boolean isGingerbreadMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Checks whether the android version is honeyComb.
     *
     * @return true if the current version is honeyComb or later; false otherwise.
     */
    public static boolean isHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Checks whether the android version is honeyCombMr1.
     *
     * @return true if the current version is honeyCombMr1 or later; false otherwise.
     */
    public static boolean isHoneyCombMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Checks whether the android version is honeyCombMr2.
     *
     * @return true if the current version is honeyCombMr2 or later; false otherwise.
     */
    public static boolean isHoneyCombMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Checks whether the android version is ics.
     *
     * @return true if the current version is ics or later; false otherwise.
     */
    public static boolean isIcs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Checks whether the android version is icsMr1.
     *
     * @return true if the current version is icsMr1 or later; false otherwise.
     */
    public static boolean isIcsMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Checks whether the android version is jellyBean.
     *
     * @return true if the current version is jellyBean or later; false otherwise.
     */
    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Checks whether the android version is jellyBeanMr1.
     *
     * @return true if the current version is jellyBeanMr1 or later; false otherwise.
     */
    public static boolean isJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Checks whether the android version is jellyBeanMr2.
     *
     * @return true if the current version is jellyBeanMr2 or later; false otherwise.
     */
    public static boolean isJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Checks whether the android version is KitKat.
     *
     * @return true if the current version is KitKat or later; false otherwise.
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * Checks whether the android version is Lollipop.
     *
     * @return true if the current version is Lollipop or later; false otherwise.
     */
    public static boolean isLolliPop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Checks whether NFC is supported by the device or not.
     *
     * @param context The context to check NFC supported or not.
     * @return boolean true if supported ; false otherwise.
     */
    public static boolean isNfcSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * Checks whether the Nfc Card emulation is supported by the device or not.
     *
     * @param context The context to check Nfc Card emulation is supported or not.
     * @return boolean true if Nfc Card emulation is supported True; false otherwise.
     */
    public static boolean isNfcHceSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /**
     * Check whether usb host is supported by the device or not.
     *
     * @param context The context to check usb host is supported or not.
     * @return boolean true if device supports usb host; false otherwise.
     */
    public static boolean isUsbHostSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Check whether bluetooth is supported by the device or not.
     *
     * @param context The context to check Bluetooth is supported or not.
     * @return boolean true if bluetooth is supported; false otherwise.
     */
    public static boolean isBluetoothSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Check whether BluetoothLowEnergy is supported by the device or not.
     *
     * @param context The context to check BluetoothLowEnergy is supported or not.
     * @return boolean true if BluetoothLowEnergy is supported; false otherwise.
     */
    public static boolean isBluetoothLowEnergySupported(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Test whether NFC is turned ON or not.
     *
     * @param context The context to check if NFC is turn on or not.
     * @return boolean true if Nfc is turned on; false otherwise.
     */
    public static boolean isNfcTurnedOn(Context context) {

        // The cast assumes the NFC system service exists; a null adapter means the device has no
        // NFC hardware and counts as turned off.
        final NfcAdapter nfcAdapter = ((NfcManager) context.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        if ((nfcAdapter != null) && (nfcAdapter.isEnabled())) {
            return true;
        }
        return false;
    }

    /**
     * Test whether Bluetooth is turned ON or not.
     *
     * @param context The context to check if Bluetooth is enabled or not.
     * @return boolean true if Bluetooth is turned on; false otherwise.
     */
    public static boolean isBluetoothEnable(final Context context) {
        // The default adapter is null on devices without Bluetooth, which is reported the same as
        // Bluetooth being disabled; the context argument is not used.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((bluetoothAdapter == null) || (bluetoothAdapter.isEnabled() == false)) {
            return false;
        }
        return true;
    }

    /**
     * Check whether OMAPI is supported by the device or not.
     *
     * @param context The context to check SEServices is supported or not.
     * @return boolean true if SEServices is supported; false otherwise.
     */
    public static boolean isSupportOMAPI(Context context) {
        // Presence of the OMAPI service class is probed by name, so no compile-time dependency on
        // the OMAPI library is needed.
        Class<?> _class = null;
        final String _className = "org.simalliance.openmobileapi.SEService";
        try {
            // first try the system class loader
            _class = ClassLoader.getSystemClassLoader().loadClass(_className);
            if (_class != null)
                return true;
        } catch (ClassNotFoundException e) {
        }
        // The system class loader may not see classes that the application's own loader can, so
        // the lookup is retried through Class.forName.
        try {
            // then try to use the "normal" mechanism
            _class = Class.forName(_className);
            if (_class != null)
                return true;
        } catch (LinkageError le) {
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    /**
     * Check whether micro sd card is supported by the device or not.
     *
     * @param context The context to check MicroSD is supported or not.
     * @return boolean true if SfcTerminal is supported; false otherwise.
     */
    public static boolean isSupportMicroSD(Context context) {
        // Same two-step probe as the OMAPI check, this time for the microSD terminal class.
        Class<?> _class = null;
        final String _className = "com.dravozo.sfclibrary.SfcTerminal";
        try {
            // first try the system class loader
            _class = ClassLoader.getSystemClassLoader().loadClass(_className);
            if (_class != null)
                return true;
        } catch (ClassNotFoundException e) {
        }
        try {
            // then try to use the "normal" mechanism
            _class = Class.forName(_className);
            if (_class != null)
                return true;
        } catch (LinkageError le) {

        } catch (ClassNotFoundException e) {

        }
        return false;
    }

    /**
     * Checks whether the Android ICC API is available, which requires Lollipop or later.
     *
     * @param context The context to check the API is available or not.
     * @return boolean true if the API is available; false otherwise.
     */
    public static boolean isAndroidIccApiAvailable(Context context) {

        // Only the platform version is checked; the context argument is not used.
        if (!DeviceUtils.isLolliPop())
            return false;

        return true;
    }

    /**
     * Get the Smart Card API version (Android Smart Card, OMAPI 2.x, OMAPI 3.0, ...)
     *
     * @return <code>""</code> no API present or empty version
     * <code>Smart Card API version</code> otherwise
     */
    public static String getSmartcardApiVersion(Context context) {
        // The known smart card service packages are tried in order, and the first one installed
        // wins. The returned versionName may itself be null.
        try {
            return context.getPackageManager().getPackageInfo("android.smartcard", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            return context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            return context.getPackageManager().getPackageInfo("com.sonyericsson.smartcard", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * Check whether an application ( known by its intent ) is preset on the device or not.
     *
     * @param context The context to check app is present or not.
     * @param intent  An intent to check whether it can be resolved or not.
     * @return true if the app that intent targets is present; false otherwise.
     */
    public static boolean isActivityAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept the DEFAULT category, the
        // ones that startActivity would actually resolve.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * Checks if external storage is available for read and write.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if external storage is available to at least read.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Devices whose model string contains "Google" are always reported as not readable,
            // even when storage is mounted.
            return Build.MODEL.contains("Google") ? false : true;
        }
        return false;
    }
}
