/*
 * Builds a per-device byte fingerprint for the storage SDK. A single lazily created instance
 * captures the Android context, then getDeviceFingerprintData checks the phone-state permission,
 * joins the telephony device id with ANDROID_ID and returns the string's bytes.
 */
package util.obsulate.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.welrotec.securestorage.sdk.SecureStorageManager;
import com.welrotec.securestorage.sdk.provider.DeviceFingerPrintManager;

/**
 * Implements DeviceFingerPrintManager to create a fingerprint for the device
 *
 */
public final class DeviceFingerprint implements DeviceFingerPrintManager {
    private static DeviceFingerprint instance = null;
    /**
     * Read once when the singleton is first built, so SecureStorageManager must already hold its
     * context before the first getInstance call.
     */
    private Context context = SecureStorageManager.getInstance().getAndroidContext();

    private DeviceFingerprint() {
    }

    public static synchronized DeviceFingerprint getInstance() {
        if (instance == null) {
            instance = new DeviceFingerprint();
        }
        return instance;
    }

    @Override
    public final byte[] getDeviceFingerprintData() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the permission is checked at runtime, and a denied permission throws
            // rather than yielding a fingerprint without the device id.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission android.permission.READ_PHONE_STATE is not granted !!");
            }
        }

        final StringBuilder deviceFingerPrintSB = new StringBuilder();

        String deviceId = ((TelephonyManager)context.getSystemService(Context
                .TELEPHONY_SERVICE)).getDeviceId();

        // A null device id adds nothing, leaving ANDROID_ID alone.
        deviceFingerPrintSB.append(null == deviceId ? "" : deviceId);

        // The fingerprint is the device id followed by Settings.Secure.ANDROID_ID

        deviceFingerPrintSB.append( Settings.Secure.getString(context.getContentResolver(),Settings
                .Secure.ANDROID_ID) );

        // getBytes without a charset uses the platform default encoding.
        final byte[] keyraw = deviceFingerPrintSB.toString().getBytes();

        final byte[] deviceFingerPrint = new byte[keyraw.length];

        System.arraycopy(keyraw, 0, deviceFingerPrint, 0, keyraw.length);
        return deviceFingerPrint;
    }
}
