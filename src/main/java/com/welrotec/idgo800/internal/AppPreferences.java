/*
 * Reads and writes IDGo800 settings in a private SharedPreferences file. When a key is absent,
 * each getter supplies a default, often computed from device capabilities or the paired-device
 * list. Setters commit synchronously. The reader toggles compare the effective old value with the
 * new one and, only on a change, restart provider discovery through GmmUtils with an attach or
 * detach event and a per-reader number. Soft PKI mode changes also restart providers, and enabling
 * them waits on a background thread for the UI activity to finish before the mode is stored.
 */
package com.welrotec.idgo800.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.EventsListener.ReaderEvent;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.pki.software.CardModuleSoftPKI;

import java.util.Locale;

/**
 * Provides access and management of IDGo800 library preferencies.
 * They are to manage PIN keypad, SoftPKI etc. settings.
 */
public final class AppPreferences {
	
	/**
	 * Represents different possible IDGo800 soft-pki modes.
	 */
	public enum SoftPkiMode {
		
		/**
		 * IDGo800 soft-pki disabled.
		 */
		DISABLED(0),
		
		/**
		 * IDGo800 soft-pki enabled with default options.
		 */
		ENABLED_SOFT_PKI(1)
		
		;
		
		SoftPkiMode(int value) {
			this.value = value;
		}

		/**
		 * The integer stored under idgo800_soft_pki_mode. Getters compare against these values,
		 * not ordinals, so reordering the constants does not change stored data.
		 */
		final int value;
	}
	
	/**
	 * Maps stored id 1, 2 and 3 to English, French and Spanish, and maps 0 or any other id to the
	 * device default. A copy of the current configuration is edited, so only the locale changes.
	 */
	public static void applyLocale(Context context) {
		int type = getUiLanguage(context);
		final Resources res = context.getResources();
		final DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = new Configuration(res.getConfiguration());
		if (type == 0) {
			conf.locale = Locale.getDefault();
		} else if (type == 1) {
			conf.locale = new Locale("en");
		} else if (type == 2) {
			conf.locale = new Locale("fr");
		} else if (type == 3) {
			conf.locale = new Locale("es");
		} else {
			conf.locale = Locale.getDefault();
		}
		context.getResources().updateConfiguration(conf, dm);
	}
	
	/**
	 * Returns the IDGo800's UI language. By default, returns the device's language.
	 *
	 * @return The language id
	 */
	public static int getUiLanguage(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getInt("idgo800_ui_language", 0);
	}
	
	/**
	 * If the private file cannot be opened, the default shared preferences are used instead.
	 * Values written to one store are not seen in the other.
	 */
	private static SharedPreferences getPrefs(Context context) {
		SharedPreferences prefs;
		try {
			prefs = (context.getSharedPreferences("idgo800_prefs", Context.MODE_PRIVATE));
		} catch (Exception e) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return prefs;
	}
	
	/**
	 * Applies the Locale for IDGo800 UI.
	 *
	 * @param context The caller Android activity's context
	 * @param language The language id to apply
	 */
	public static void setUiLanguage(Context context, int language) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("idgo800_ui_language", language);
		editor.commit();
		// Commit happens first because applyLocale reads the language back from preferences.
		applyLocale(context);
	}
	
	/**
	 * Checks if the secure keypad is enabled
	 *
	 * @param context The caller Android activity's context
	 * @return True if the secure keypad is enabled
	 */
	public static boolean isSecureKeypad(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean("idgo800_secure_keypad", false); // By default, false
	}
	
	/**
	 * Enables/disables the secure PIN keypad
	 *
	 * @param context The caller Android activity's context
	 * @param isEnabled Enables/disables the secure PIN keypad
	 */
	public static void setSecureKeypad(Context context, boolean isEnabled) {
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_secure_keypad", isEnabled);
		editor.commit();
	}
	
	/**
	 * Return the current keypad type.
	 * 
	 * @return The keypad type value
	 */
	public static int getPinKeyboardType(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// The default of 130 is 0x82, so it already carries bit 0x80, which setPinKeyboardType
		// forces on every stored value.
		return prefs.getInt("idgo800_pin_keyboard_type", 130);
	}
	
	/**
	 * Change the current keypad type.
	 * 
	 * @param type The keypad type value
	 */
	public static void setPinKeyboardType(Context context, int type) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		// Bit 0x80 is always set before storing. For example, type 2 is stored as 130, and 0x85
		// stays 0x85.
		type |= 0x80;
		editor.putInt("idgo800_pin_keyboard_type", type);
		editor.commit();
	}
	
	/**
	 * Checks if the IDGo800 soft-pki software implementation is enabled
	 *
	 * @param context The caller Android activity's context
	 * @return {@code true} if IDGo800 soft-pki software is enabled, {@code false} else.
	 */
	public static boolean isSoftPkiEnabled(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// Any stored value other than ENABLED_SOFT_PKI's value, including unknown ones, counts as
		// disabled.
		return prefs.getInt("idgo800_soft_pki_mode", SoftPkiMode.DISABLED.value) == SoftPkiMode.ENABLED_SOFT_PKI.value;
	}
	
	/**
	 * Enables/disables the IDGo800 soft-pki software implementation
	 * <br>To change the mode with provider reinitialization, use:
	 * {@link #setSoftPkiMode(android.content.Context, com.welrotec.idgo800.internal.AppPreferences.SoftPkiMode)}
	 *
	 * @param context The caller Android activity's context
	 * @param isEnabled If <code>true</code>, enables the soft-pki software implementation
	 */
	public static void setSoftPkiEnabled(Context context, boolean isEnabled) {
		// Only writes the value. Unlike setSoftPkiMode, it neither restarts providers nor changes
		// hardware secure mode.
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt("idgo800_soft_pki_mode",
				isEnabled ? SoftPkiMode.ENABLED_SOFT_PKI.value
							: SoftPkiMode.DISABLED.value);
		editor.commit();
	}
	
	/**
	 * Returns the current <b>IDGo800 Soft PKI</b> mode
	 * @return The current soft-pki mode
	 */
	public static int getSoftPkiMode(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getInt("idgo800_soft_pki_mode", SoftPkiMode.DISABLED.value);
	}
	
	/**
	 * Sets the IDGo800 Soft PKI mode
	 * @param mode The soft PKI mode to use
	 */
	public static void setSoftPkiMode(final Context context, final SoftPkiMode mode) {
		// There are three cases: the same mode (rewrite only), a switch to disabled (immediate),
		// or a switch to an enabled mode.
		final int currentMode = getSoftPkiMode(context);
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		if (currentMode == mode.value) {
			// nothing to change
			editor.putInt("idgo800_soft_pki_mode", mode.value);
			editor.commit();
		} else if(mode.value == SoftPkiMode.DISABLED.value) {
			// directly switch to disabled mode
			setHardwareSecureMode(context, false);
			editor.putInt("idgo800_soft_pki_mode", mode.value);
			editor.commit();

			try {
				// Inform GMM about this decision
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderDetached, 0);
			} catch (Exception e) { }
		} else {
			// A stored value that is neither disabled nor the requested mode means a reader from
			// the earlier mode is still registered, so it is removed before switching.
			if (currentMode != SoftPkiMode.DISABLED.value) {
				// leaving a previously enabled mode
				ReaderManager.getInstance().removeReader(null, 0);
			}
			if(mode.value == SoftPkiMode.ENABLED_SOFT_PKI.value) {
				// switch to Soft PKI mode once the UI activity has finished
				final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Polls every 100 ms with no timeout. Interrupts are ignored, so the loop
						// ends only when UIActivity.finished becomes true.
						while (!UIActivity.finished) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) { }
						}
						// If enabling is not supported, the mode is never stored and hardware
						// secure mode is switched off instead.
						if(UiServiceLauncher.enableIfSupported()) {
							editor.putInt("idgo800_soft_pki_mode", mode.value);
							editor.commit();
							try {
								// Inform GMM about this decision
								GmmUtils.getDiscoveryService().finalizeProviders();
								GmmUtils.getDiscoveryService().initializeProviders(IDGoMain.getContext(), false,
										ReaderEvent.ReaderAttached, 0);
							} catch (Exception e) { }
						} else {
							setHardwareSecureMode(IDGoMain.getContext(), false);
						}
						return null;
					}
				};
				// Runs on the thread pool so the wait does not hold up AsyncTasks on the default
				// serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// directly switch to the other mode
				editor.putInt("idgo800_soft_pki_mode", mode.value);
				editor.commit();
				try {
					// Inform GMM about this decision
					GmmUtils.getDiscoveryService().finalizeProviders();
					GmmUtils.getDiscoveryService().initializeProviders(context, false,
							ReaderEvent.ReaderAttached, 0);
				} catch (Exception e) { }
			}
		}
	}
	
	/**
	 * Checks the "poc" parameter value from IDGo800 configurable parameters.
	 * 
	 * @return True if "poc" parameter exists and its value is "true", else false
	 */
	public static boolean isPocMode() {
		// The comparison ignores case, and a missing value reads as "false".
		return CardUtils.readConfigValue("poc_mode", "false").toLowerCase().equals("true");
	}
	
	public static boolean isOmapiReaderEnabled(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		final boolean hasOmapi = CardUtils.hasOmapiService(context);
		// With no stored value, the OMAPI reader is on if the device has either the Android ICC
		// API or an OMAPI service.
		return prefs.getBoolean("idgo800_omapi_reader",
				DeviceUtils.isAndroidIccApiAvailable(context) | hasOmapi);
	}
	
	public static void setOmapiReaderEnabled(Context context, boolean isEnabled) {
		// The effective value, including a computed default, is read before writing. Enabling a
		// reader that was already on by default therefore triggers no restart.
		final boolean isCurrentlyEnabled = isOmapiReaderEnabled(context);
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_omapi_reader", isEnabled);
		editor.commit();
		if (isCurrentlyEnabled != isEnabled) {
			if (isEnabled) {
				// Inform GMM about this decision
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderAttached, 4);
			} else {
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderDetached, 4);
			}
		}
	}
	
	public static boolean isMicrosdReaderEnabled(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean("idgo800_microsd_reader", CardUtils.isCardPresent2(context));
	}
	
	public static void setMicrosdReaderEnabled(Context context, boolean isEnabled) {
		// Without a stored value, the default follows CardUtils.isCardPresent2, so the change
		// check depends on that result at call time.
		final boolean isCurrentlyEnabled = isMicrosdReaderEnabled(context);
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_microsd_reader", isEnabled);
		editor.commit();
		if (isCurrentlyEnabled != isEnabled) {
			if (isEnabled) {
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderAttached, 5);
			} else {
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderDetached, 5);
			}
		}
	}
	
	public static boolean isUsbReaderEnabled(Context context) {
		return getPrefs(context).getBoolean("idgo800_usb_reader", CardUtils.hasUsbHost(context));
	}
	
	public static void setUsbReaderEnabled(Context context, boolean isEnabled) {
		// Same pattern as the other reader toggles. Providers restart only when the effective
		// state actually flips.
		final boolean isCurrentlyEnabled = isUsbReaderEnabled(context);
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_usb_reader", isEnabled);
		editor.commit();
		if (isCurrentlyEnabled != isEnabled) {
			if (isEnabled) {
				// Inform GMM about this decision
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderAttached, 2);
			} else {
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderDetached, 2);
			}
		}
	}
	
	public static boolean isNfcReaderEnabled(Context context) {
		return getPrefs(context).getBoolean("idgo800_nfc_reader", CardUtils.hasNfc(context));
	}
	
	public static void setNfcReaderEnabled(Context context, boolean isEnabled) {
		// Defaults to whether the device has NFC. Providers restart only on a real change.
		final boolean isCurrentlyEnabled = isNfcReaderEnabled(context);
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_nfc_reader", isEnabled);
		editor.commit();
		if (isCurrentlyEnabled != isEnabled) {
			if (isEnabled) {
				// Inform GMM about this decision
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderAttached, 1);
			} else {
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(context, false,
						ReaderEvent.ReaderDetached, 1);
			}
		}
	}
	
	/**
	 * Get the secure UI state. If true, screen capture should be disabled.
	 * Always false in kiosk mode.
	 * @param context The caller Android activity's context
	 * @return true if secure UI is enabled, false if disabled
	 */
	public static boolean isSecureUiEnabled(Context context) {
		// Defaults to true, but kiosk mode always forces false whatever is stored.
		final boolean enableSecureUi = getPrefs(context).getBoolean("idgo800_secure_ui", true);
		return (!KioskMode.isEnabled()) && enableSecureUi;
	}
	
	/**
	 * Enable or disable secure UI.
	 * If enabled, screen capture should be disabled.
	 * @param context The caller Android activity's context.
	 * @param isEnabled true to enable Secure UI, false to disable.
	 */
	public static void setSecureUiEnabled(Context context, boolean isEnabled) {
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_secure_ui", isEnabled);
		editor.commit();
	}
	
	public static boolean isBleReaderEnabled(Context c) {
		return getPrefs(c).getBoolean("idgo800_ble_reader_enabled", true);
	}
	
	public static void setBleReaderEnabled(Context c, boolean isEnabled) {
		final boolean isCurrentlyEnabled = isBleReaderEnabled(c);
		final SharedPreferences.Editor editor = getPrefs(c).edit();
		editor.putBoolean("idgo800_ble_reader_enabled", isEnabled);
		editor.commit();
		if (isCurrentlyEnabled != isEnabled) {
			if (isEnabled) {
				// Inform GMM about this decision
				GmmUtils.getDiscoveryService().finalizeProviders();
				GmmUtils.getDiscoveryService().initializeProviders(c, false,
						ReaderEvent.ReaderAttached, 8);
				// After enabling, scanning restarts only on devices with Bluetooth LE, and a
				// GMMException from the scan manager is ignored.
				if (CardUtils.hasBluetoothLe(c)) {
					try {
						final BleScanManager scanManager = BleScanManager.getsInstance();
						scanManager.startScanIfAlwaysScanModeOn(true);;
					} catch (GMMException e) {
						// nothing
					}
				}
			} else {
				// Disabling runs in this order: finalize providers, drop Bluetooth readers from
				// the dispatcher and the reader manager, reinitialize with ReaderDetached, then
				// call the scan manager with false.
				GmmUtils.getDiscoveryService().finalizeProviders();
				EventDispatcher.getInstance().removeBluetoothReaders();

				ReaderManager.getInstance().removeReader(null, 8);

				GmmUtils.getDiscoveryService().initializeProviders(c, false,
						ReaderEvent.ReaderDetached, 8);

				try {
					final BleScanManager scanManager = BleScanManager.getsInstance();
					scanManager.startScanIfAlwaysScanModeOn(false);
				} catch (GMMException e) {
					// nothing
				}
			}
		}
	}

	/**
	 * Set the RSSI value required for BLE reader pairing.
	 * @param c activity context.
	 * @param rssi RSSI in negative dBm.
	 */
	public static void setBleRssiPairing(Context c, int rssi) {
		final SharedPreferences.Editor editor = getPrefs(c).edit();
		editor.putInt("idgo800_ble_rssi_pairing", rssi);
		editor.commit();
	}

	/**
	 * Gets the RSSI value required for BLE reader pairing.
	 *
	 * @param c activity context.
	 * @return RSSI in negative dBm, the default is -75.
	 */
	public static int getBleRssiPairing(Context c) {
		// Returns -75 when nothing is stored, whatever the paired state.
		final int rssi = getPrefs(c).getInt(
				"idgo800_ble_rssi_pairing", -75);

		return rssi;
	}

	/**
	 * Set the RSSI value required to connect to already paired BLE reader.
	 * @param c activity context.
	 * @param rssi RSSI in negative dBm.
	 */
	public static void setBleRssiConnect(Context c, int rssi) {
		final SharedPreferences.Editor editor = getPrefs(c).edit();
		editor.putInt("idgo800_ble_rssi_connect", rssi);
		editor.commit();
	}

	/**
	 * Gets the RSSI value required to connect to already paired BLE reader.
	 *
	 * @param c activity context.
	 * @return RSSI in negative dBm, the default is -100.
	 */
	public static int getBleRssiConnect(Context c) {
		// Returns -100 when nothing is stored, a weaker signal than the pairing default.
		final int rssi = getPrefs(c).getInt(
				"idgo800_ble_rssi_connect", -100);

		return rssi;
	}

	/**
	 * Gets BLE scan timeout.
	 *
	 * @param c activity context.
	 * @return scan timeout in ms.
	 */
	public static int getBleScanTimeout(Context c) {
		// Without a stored value, the timeout is 3000 ms if at least one paired BLE device exists,
		// otherwise 500 ms. The paired list is fetched twice for that test.
		final int timeout = getPrefs(c).getInt("idgo800_ble_scan_timeout",
				(BleDeviceUtils.getBlePairedDevicesList() != null
					&& BleDeviceUtils.getBlePairedDevicesList().length > 0) ? 3000 : 500);

		return timeout;
	}

	/**
	 * Only writes the flag; no getter for it appears in this class.
	 */
	public static void setPpduEmulation(Context context, boolean isEnabled) {
		final SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_ppdu_emulation", isEnabled);
		editor.commit();
	}
	
	public static void setHardwareSecureMode(Context context, boolean enabled) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("idgo800_hardware_secure_mode", enabled);
		editor.commit();
		// Disabling runs an init and release cycle on a new CardModuleSoftPKI. Its exceptions are
		// swallowed, so the flag is stored whether or not that cycle succeeds.
		if(!enabled) {
			// disable the mode of Soft PKI
			try {
				final CardModule module = new CardModuleSoftPKI();
				module.init(context);
				module.release();
			} catch (Exception e) { }
		}
	}	
	
	public static boolean isPrefsAvailable(Context context) {
		// Returns false only when getPrefs yields null from both the private file and the default
		// fallback.
		if(getPrefs(context) == null) {
			return false;
		} else {
			return true;
		}	
	}
}
