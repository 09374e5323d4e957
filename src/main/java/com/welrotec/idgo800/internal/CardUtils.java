/*
 * Gathers helpers for byte and hex conversion, string building, device feature probes, diagnostic
 * version strings and reading a key from an external config file. Feature probes catch every
 * exception and answer false, and version lookups fall back to fixed text, so a failed probe shows
 * up as an absent feature rather than a crash.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.security.KeyChain;

import com.welrotec.idgo800.R;
import com.dravozo.sfclibrary.SfcTerminal;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Static helpers shared by the card, reader and diagnostics code; the class holds no per-instance
 * state.
 */
public final class CardUtils {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Two integer divisions by 1000 equal one division by 1000000. For example, 2,500,000,999 ns
     * gives 2500 ms, with the fraction dropped.
     */
    public static long currentMillis() {
        // Converts the monotonic nanosecond clock to milliseconds, so values only measure elapsed
        // time and are not wall-clock time.
        return (System.nanoTime() / 1000) / 1000;
    }
    
    /**
     * A new SecureRandom is made on each call. Length 0 gives an empty array, and a negative
     * length throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int length) {
    	byte[] ret = new byte[length];
    	new SecureRandom().nextBytes(ret);
    	return ret;
    }
    
    /**
     * Copies the magnitude bytes of a into data, right-aligned in length bytes: the sign byte that
     * toByteArray adds when the top bit is set is dropped, and a shorter value is left-padded with
     * zeros.
     */
    public static void writeBigIntegerBytes(BigInteger a, byte[] data, int dataOffset, int length) {
    	byte[] buf = a.toByteArray();
    	// Example: 0xFF00 gives toByteArray {00, FF, 00}. With length 2, offset is 1, so data gets
    	// FF 00. With length 4, offset is -1, giving 00 00 FF 00. If the magnitude needs more than
    	// length bytes, its high bytes are dropped.
    	int offset = buf.length - length;
    	for (int i=0; i<length; i++) {
    		data[i+dataOffset] = (i+offset < 0) ? 0 : buf[i+offset];
    	}
    }
    
    /**
     * Parses pairs of hex digits, either case, into bytes, e.g. "0aFF" gives {0x0A, 0xFF}. Null or
     * fewer than two characters yields null. An odd length throws StringIndexOutOfBoundsException
     * on the last digit, and non-hex characters are not rejected.
     */
    public static byte[] hexToBytes(String s) {
	  	if (s == null) return null;
	  	if (s.length() < 2) return null;
	 	byte bytes[] = new byte[s.length()/2]; 
		for (int i = 0; i < s.length(); i+=2) {
		  // The first digit of each pair is shifted left four bits. For example, 'a' then 'F'
		  // gives (10 << 4) + 15 = 175, stored as the byte -81.
		  bytes[i/2] = (byte) (((hexDigitValue(s.charAt(i)) << 4)) + hexDigitValue((s.charAt(i+1))));
		}
		return bytes;
  	}
      
    /**
     * Reads at most 40 characters, taking every second byte from offset. This fits a UTF-16LE
     * ASCII string, since the high bytes are skipped. It stops at the first zero low byte, and
     * data must hold offset+80 bytes unless a zero comes sooner.
     */
    public static String readNullTerminatedString(byte[] data, int offset) {
    	String ret = "";
         for (int i=offset; i<offset+80; i+=2) {
            if (data[i]==0)
                break;
            // Casting a negative byte to char sign-extends it, for example 0xE9 becomes U+FFE9, so
            // only ASCII low bytes read back as themselves.
            ret += (char)data[i];
         }
    	return ret;
    }
    
    public static String readContainerName(byte[] cmap, int offset) {
        // A container map record starts with the container name, read like any other
        // null-terminated UTF-16 name.
        return readNullTerminatedString(cmap, offset);
    }

    /**
     * Each value is followed by a space, so a non-empty result ends with a trailing space.
     */
    public static String intArrayToString(int[] ia) {
    // Null and an empty array both give the empty string. For example, {1, 23} gives "1 23 ".
    if (ia == null) return "";
    String ret = "";
    for (int i=0; i<ia.length; i++)
        ret += String.format("%d ", ia[i]);
    return ret;
    }

    /**
     * Each item is followed by a space, so a non-empty result ends with a trailing space.
     */
    public static String joinStrings(String[] items) {
        // Null gives the empty string, and a null element prints as "null" through the %s format.
        if (items == null) return "";
        String ret = "";
            for (int i=0; i<items.length; i++)
            ret += String.format("%s ", items[i]);
        return ret;
    }
    
    public static boolean isValidResponse(byte[] response) {
        // Needs more than two bytes and checks only the second byte against the accepted values;
        // the first byte is ignored.
        return (response != null && response.length > 2 && (
                (response[1] == 0x20) ||
                (response[1] == 0x21) ||
                (response[1] == 0x24) ||
                (response[1] == 0x2C) ||
                (response[1] == 0x2A) ||
                (response[1] == (byte) 0x82) ||
                (response[1] == (byte) 0x87)
            ));    	
    }
    public static boolean hasNfc(Context context) {
        boolean ret = false;
        // Any failure, including a null context, reports the feature as absent.
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ret = pm.hasSystemFeature("android.hardware.nfc");
            }
        }
        catch (Exception e) {
        }
        return ret;
    }

    /**
     * Same pattern as hasNfc: a null context, a null manager or any exception reports no USB host
     * support.
     */
    public static boolean hasUsbHost(Context context) {
        boolean ret = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ret = pm.hasSystemFeature("android.hardware.usb.host");
            }
        }
        catch (Exception e) {
        }
        return ret;
    }

    public static boolean supportsKeyChainRsa() {
        // KeyChain.isBoundKeyAlgorithm exists only from API 18, so older platforms report no
        // hardware-bound RSA.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            return KeyChain.isBoundKeyAlgorithm("RSA");
        }
        return false;
    }

    /**
     * Same pattern as hasNfc: any failure reports no Bluetooth LE support.
     */
    public static boolean hasBluetoothLe(Context context) {
        boolean ret = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ret = pm.hasSystemFeature("android.hardware.bluetooth_le");
            }
        }
        catch (Exception e) {
        }
        return ret;
    }

    public static boolean hasOmapiService(Context context) {
        try {
            // A missing package throws NameNotFoundException, which reports OMAPI as absent.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0);
            // An installed package with no versionName also counts as absent.
            return (packageInfo.versionName != null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Catches Throwable, so errors as well as exceptions from getting the terminal or querying it
     * read as no card present.
     */
    public static boolean isCardPresent2(Context context) {
        boolean ret = false;
        try {
            SfcTerminal sfc = SfcTerminal.getInstance(context);
            ret = sfc.isCardPresent();
        }
        catch (Throwable e) {
        }
        return ret;
    }

    /**
     * The getString call runs before the try, so a null context throws here even though the
     * package lookup below is guarded. A null versionName from an installed package is returned as
     * is.
     */
    public static String getOmapiVersion(Context context) {
        // The "not supported" text stays when the service package cannot be found.
        String ret = context.getString(R.string.idgo800_diag_not_supported_msg);

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("org.simalliance.openmobileapi.service", 0);
            ret = pi.versionName;
        }
       catch (Exception e) {
        }

        return ret;
    }
    
    public static String getTerminalVersionString() {
    	// This fixed string is returned unchanged whenever the firmware query throws.
    	String ret = "3.5.8";
    	try {
    		// The firmware number packs three decimal digits, e.g. 358 gives "3.5.8". Minor and
    		// rest each assume a single digit.
    		int firmwareVersion = SfcTerminal.getTerminalVersion();
    		int major = firmwareVersion / 100;
    		// Example: 1205 gives major 12, minor (1205 - 1200) / 10 = 0 and rest 5, so the result
    		// is "12.0.5".
    		int minor = (firmwareVersion - major * 100) / 10;
    		int rest = (firmwareVersion - major * 100 - minor * 10);
    		ret = "" + major + "." + minor + "." + rest;
    	} catch (Throwable e) {
    		new StringBuilder("Argh: ").append(e.toString());
    	}
    	return ret;
    }

    public static String readConfigValue(String key, String defaultValue) {
        BufferedReader br = null;
        try {
            // Reads key=value lines from IDGo800/config on external storage. The key match ignores
            // case, the first match wins, and the value keeps its original case. Any read error
            // falls back to defaultValue.
            br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IDGo800/config"));
            while (br.ready()) {
                String line = br.readLine();
                if (line != null && line.toLowerCase().startsWith(key.toLowerCase() + "=")) {
                    // The key is matched without regard to case, but the value's case is kept. For
                    // example, key "Debug" with the line "DEBUG=On" gives "On", while "debug = on"
                    // does not match because of the space.
                    return line.substring(key.length() + 1);
                }
            }
        }
        catch (Exception e) { }
        finally {
            // The finally block also runs after the early return inside the loop, so the reader is
            // closed on every path that opened it.
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) { }
            }
        }
        return defaultValue;
    }
    
    private static byte hexDigitValue(char c) {
    	// Lowercase 'a' (97) maps to 10. Characters outside 0-9, A-F and a-f are not rejected and
    	// give out-of-range values.
    	int offset = 87;	// 97-10
    	if (c >= '0' && c <= '9')
    		offset = '0';
    	else if (c >= 'A' && c <= 'F')
    		offset = 55;
    	// Examples: 'F' gives 70 - 55 = 15, '7' gives 55 - 48 = 7, and 'g' gives 103 - 87 = 16.
    	return (byte) (c - offset);
    }
    
    public static int toUnsigned(int x) {
    	// A byte read from a stream, e.g. 0x80 gives 128.
    	return x & 0xFF;
    }

    public static int absoluteValue(int x) {
    	// Integer.MIN_VALUE stays negative, because its negation overflows.
    	if (x < 0)
    		return -x;
    	return x;
    }
}
