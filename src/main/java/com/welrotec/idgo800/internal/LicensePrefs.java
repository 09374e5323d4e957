/*
 * Stores per-app licenses in a private SharedPreferences file, falling back to the default
 * preferences if opening it throws. For each app it keeps "license_an_" plus the app id, holding a
 * five-character flag string, "license_period_" with a period in days, and "license_start_" with
 * the start time in milliseconds. A comma-joined "licensed_apps" list records which apps have
 * entries. storeLicense removes any old entries through removeLicense and then writes new ones.
 * isFeatureEnabled combines the stored flags with getDaysRemaining.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welrotec.idgo800.IDGoMain;

/**
 * Manages licensing.
 */
public final class LicensePrefs {

  /**
   * Static scratch array that isFeatureEnabled rewrites on each call. Index 0 starts true, the
   * others false.
   */
  private static boolean[]   licenseFlags          = { true, false, false, false, false };

  private static SharedPreferences getPrefs(final Context context) {
    try {
      return context.getSharedPreferences("idgo800_license_prefs", Context.MODE_PRIVATE);
    } catch (final Exception ex) {
      return PreferenceManager.getDefaultSharedPreferences(context);
    }
  }

  /**
   * Store the apps that are licensed.
   * 
   * @param licensedApps licensed apps
   */
  private static void saveLicensedApps(final String[] licensedApps) {
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    final Editor editor = prefs.edit();
    String strLic = "";

    for (int i = 0; i < licensedApps.length; i++) {
      // Skips entries blanked by removeLicense and the default name, which loadLicensedApps adds
      // back from its own key.
      if (licensedApps[i].equals("") || licensedApps[i].equals("IDGo 800 Default")) {
        continue;
      }

      if (strLic.length() > 0) {
        strLic += ",";
      }

      strLic += licensedApps[i];
    }

    editor.putString("licensed_apps", strLic);
    editor.commit();
  }

  /**
   * Load licensed apps from the shared preferences
   * 
   * @return licensed apps, or null on failure
   */
  private static String[] loadLicensedApps() {
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    String licAppsStr = prefs.getString("licensed_apps", null);
    String[] licensedApps = null;

    try {
      // A stored list of length 0 or 1 counts as empty. The result is either ["IDGo 800 Default"]
      // or the empty array that TextUtils.split returns for "".
      if ((licAppsStr == null) || (licAppsStr.length() <= 1)) {
        final String defaultStr = prefs.getString("license_an_IDGo 800 Default", null);

        if (defaultStr != null) {
          licAppsStr = "IDGo 800 Default";
        }
        else {
          licAppsStr = "";
        }

        licensedApps = TextUtils.split(licAppsStr, ",");
      }
      else {
        final String defaultStr = prefs.getString("license_an_IDGo 800 Default", null);

        if (defaultStr != null) {
          // The default name is prepended when its license key exists. For example, "a,b" becomes
          // ["IDGo 800 Default","a","b"].
          licAppsStr = "IDGo 800 Default," + licAppsStr;
        }

        licensedApps = TextUtils.split(licAppsStr, ",");
      }
    } catch (final Exception e) {

    }

    // Null is returned only when an exception was caught above.
    return licensedApps;
  }

  public static boolean isLicensed(final String appId) {
    final SharedPreferences sharedPref = getPrefs(IDGoMain.getContext());
    return sharedPref.getString("license_an_" + appId, null) != null;
  }

  /**
   * Remove the license of an app.
   * 
   * @param feature app whose license is removed, or null to remove all licenses
   */
  public static void removeLicense(final String feature) {
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    Editor editor = prefs.edit();

    try {
      final String[] licensedApps = loadLicensedApps();

      if (licensedApps == null) {
        return;
      }

      if (feature != null) {
        for (int i = 0; i < licensedApps.length; i++) {
          // Every matching entry is blanked. Removing "a" from ["IDGo 800 Default","a","b"] saves
          // the list as "b".
          if (licensedApps[i].equals(feature)) {
            editor = editor.remove("license_an_" + licensedApps[i])
                           .remove("license_period_" + licensedApps[i])
                           .remove("license_start_" + licensedApps[i]);
            licensedApps[i] = "";
          }
        }

        editor.commit();
        saveLicensedApps(licensedApps);
      }
      else {
        for (int i = 0; i < licensedApps.length; i++) {
          editor = editor.remove("license_an_" + licensedApps[i])
                         .remove("license_period_" + licensedApps[i])
                         .remove("license_start_" + licensedApps[i]);
        }

        // Removing all licenses also drops the default license and the list key itself.
        editor = editor.remove("license_an_IDGo 800 Default").remove("licensed_apps");
      }

      editor.commit();
    } catch (final Exception e) {

    }
  }

  public static boolean addLicense(final String appId, final String licenseKey, final int period) {
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    prefs.edit();
    // licenseKey is passed on as the five-character flag string.
    return storeLicense(appId, licenseKey, period);
  }

  /**
   * Store the license of an app, replacing any previous one.
   * 
   * @param appId app identifier
   * @param amount five-character feature flags, "10000" when null
   * @param period license period in days
   * @return true if stored or false if amount is not valid
   */
  private static boolean storeLicense(final String appId, final String amount, final int period) {
    String imAmount = amount;
    if (imAmount == null) {
      imAmount = "10000";
    }
    // Only the length is checked. Characters other than '1' later read as disabled flags.
    if (imAmount.length() != 5) {
      return false;
    }

    try {
      // removeLicense rewrites licensed_apps before it is read below, so appId ends up listed
      // once. For example, list "a,b" plus storing "a" gives "b,a".
      removeLicense(appId);

      final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
      Editor editor = prefs.edit();
      String licenses = prefs.getString("licensed_apps", "");

      if (licenses.length() > 0) {
        licenses += ",";
      }

      licenses += appId;
      editor.putString("licensed_apps", licenses);
      editor.commit();

      final SharedPreferences prefs2 = getPrefs(IDGoMain.getContext());
      editor = prefs2.edit();
      editor.putString("license_an_" + appId, imAmount);
      editor.putInt("license_period_" + appId, period);
      // The period counts from this moment, so storing a license again restarts it.
      editor.putLong("license_start_" + appId, System.currentTimeMillis());

      editor.commit();
    } catch (final Exception e) {
      // ignore
    }

    return true;
  }

  public static String getLicenseAmount(final String appId) {
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    // Unknown apps default to "10000", which enables only flag 0.
    return prefs.getString("license_an_" + appId, "10000");
  }

  public static int getLicensePeriod(final String appId) {
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    return prefs.getInt("license_period_" + appId, 30);
  }

  public static int getDaysRemaining(final String appId) {
    final int dur = getLicensePeriod(appId);
    final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
    // A missing start time is 0, so the elapsed time is the whole epoch and the result clamps to
    // 0.
    final long start = prefs.getLong("license_start_" + appId, 0);
    long elapse = System.currentTimeMillis();
    elapse -= start;

    // A period of 0 returns -1. isFeatureEnabled clears flags only on exactly 0, so this never
    // expires.
    if (dur == 0) {
      return -1;
    }
    // Integer division counts whole elapsed days. With period 30 and 2.5 days elapsed, the result
    // is 30 - 2 = 28.
    int numdays = (int) (dur - elapse / (1000 * 60 * 60 * 24));
    if (numdays < 0) {
      numdays = 0;
    }
    return numdays;
  }

  public static boolean isFeatureEnabled(final String appID, final int feature) {
    boolean enabled = false;

    try {
      final SharedPreferences prefs = getPrefs(IDGoMain.getContext());
      final String amount = prefs.getString("license_an_" + appID, "10000");

      // A feature index outside the array throws, which the catch turns into false.
      for (int i = 0; i < amount.length(); i++) {
        licenseFlags[i] = (amount.charAt(i) == '1');
      }

      if (getDaysRemaining(appID) == 0) {

        // When expired, flag 0 keeps its stored value and flags 1 to 4 are cleared.
        for (int i = 1; i < amount.length(); i++) {
          licenseFlags[i] = false;
        }

      }

      if (licenseFlags[feature]) {
        enabled = true;
      }
    } catch (final Exception ex) {
      enabled = false;
    }

    return enabled;
  }

  /**
   * Bit 0x01 becomes the first character, and bits above 0x10 are ignored. For example, 0x05 gives
   * "10100", the same layout as the stored flag strings.
   */
  public static String flagsToBits(final byte flags) {
    String str = "";

    if ((flags & 0x01) == 0x01) {
      str += "1";
    }
    else {
      str += "0";
    }

    if ((flags & 0x02) == 0x02) {
      str += "1";
    }
    else {
      str += "0";
    }

    if ((flags & 0x04) == 0x04) {
      str += "1";
    }
    else {
      str += "0";
    }

    if ((flags & 0x08) == 0x08) {
      str += "1";
    }
    else {
      str += "0";
    }

    if ((flags & 0x10) == 0x10) {
      str += "1";
    }
    else {
      str += "0";
    }

    return str;
  }
}
