/*
 * Runs one user-interface command per launch, chosen in onCreate by the "command_name" intent
 * extra. The commands cover PIN and admin challenge-response login against the card session, PIN
 * change and unblock, plain PIN and PUK capture, diagnostics, license and reader settings, system
 * lock-screen and device-admin requests, and pairing, inspecting, renaming and forgetting
 * Bluetooth LE readers. Nearly all state is static, so dialog listeners, AsyncTask threads, the
 * secure keypad's onCardResponse callback and the lifecycle methods all read and write the same
 * fields. Most paths end by setting resultStatus, copying it into the public resultCode and
 * setting finished before calling finish(), with 100 marking a cancel. BLE pairing runs as a chain
 * of AsyncTasks, one per pairingStep, and each task waits for its step's dialog to set finished
 * before doing the step's work.
 */
package com.welrotec.idgo800.internal;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.QuietLog;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.card.core.cardmodule.CardModule;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.ble.BleScanManager;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.CipherUtil;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.common.Messages;
import com.welrotec.idgo800.internal.reader.BleReader;
import com.welrotec.idgo800.internal.settings.Settings2;
import com.welrotec.idgo800.ui.UiActivityListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields are static and shared by every instance, so a new launch overwrites the previous
 * command's working state. onCreate resets finished, secureKeypadShown, resultStatus and
 * resultCode before it dispatches, and the later steps of each flow depend on that reset having
 * run first.
 */
public class UIActivity extends Activity
{
    /**
     * Starts as a QuietLog built with level byte 0. setLogger can replace it with a clone of a
     * logger supplied by the caller; every log call in this class goes through this one field.
     */
    static ConditionalLog logger = new QuietLog((byte) 0);

    // GUI
    private static ProgressDialog progressDialog = null;
    /**
     * Card session used by every card call here. onCreate replaces it only when
     * GmmUtils.getCardModule() returns non-null, so a session from an earlier launch stays in
     * place otherwise, and it may still be null when no launch has found one.
     */
    public static CardModule cardSession = null;
    /**
     * Receives onUiActivityStarted from onCreate and onUiActivityStopped from onDestroy. The stop
     * callback is skipped while awaitingSystemResult is set.
     */
    protected static UiActivityListener listener = null;
    /**
     * The current instance, used as the parent of dialogs opened by the static helpers, the
     * pairing tasks and the background threads. onCreate replaces it on each launch.
     */
    protected static Activity activity = null;
    /**
     * Set when input goes to the secure keypad activity instead of a dialog. That activity covers
     * this one and pauses it, so onPause must not treat that pause as the user leaving and report
     * a cancel.
     */
    private static boolean secureKeypadShown = false;
    /**
     * True while a pairing task chain runs. It is cleared when the chain ends in onPostExecute or
     * when the rename dialog closes.
     */
    protected static boolean scanning = false;
    /**
     * Set to the default style in onCreate. Only the secure-keypad branch of PIN_VERIFY_UI
     * switches it to the transparent style; no other code in this class reads it.
     */
    protected static int themeResId = 0;

    // return parameters
    public static boolean finished = false;
    /**
     * The published outcome of the command. Nearly every exit path copies resultStatus into it
     * just as it sets finished, so the two fields should be updated together.
     */
    public static int resultCode = 0;
    /**
     * Working status of the current command. The paths below use 0 for success, 100 for a cancel,
     * 101 when the new PIN and its confirmation differ, 11 for a wrong PIN and 1 for an I/O
     * failure. The pairing tasks instead use 2 when the user aborts and 4 for an error, and use
     * the value as an index into the pairing error messages.
     */
    public static int resultStatus = 0;
    /**
     * PIN returned by PIN_VERIFY_UI, taken either from the PIN dialog or from the first entry the
     * keypad passes to onCardResponse.
     */
    public static byte[] pinValue = null;
    /**
     * Set by PIN_UNBLOCK_UI from its single entry, and by PIN_RESET_UI from the first field of its
     * three-field dialog.
     */
    public static byte[] pukValue = null;
    /**
     * Set only by PIN_CHANGE_UI, and only after the new PIN and its confirmation have matched.
     */
    public static byte[] oldPinValue = null;
    /**
     * Set by PIN_CHANGE_UI and PIN_RESET_UI once the confirmation matches the new PIN. It is left
     * unchanged when they differ.
     */
    public static byte[] newPinValue = null;
    /**
     * Role byte for the login and pinpad-change commands. The value 2 takes the admin
     * challenge-response path and any other value takes the PIN path; the default read from the
     * intent is 1.
     */
    public static byte   role = 0;
    /**
     * Card property 0x07 read for the current role. Byte 1 selects the labels in getKeyRoleName
     * and getEnterPinPrompt, and byte 2 can derive oldRole. When the read fails it becomes 12 zero
     * bytes, whose byte 1 of 0 selects the authentication-PIN labels.
     */
    public static byte[] cardProperties = null;
    public static String simpleMessage = null;

    // private working members
    private static Context appContext = null;
    /**
     * Step index, 0 to 3, of a BLE pairing chain. The pairing commands set it to 0, and each
     * task's onPostExecute increments it before it starts the task for the next step.
     */
    private static int pairingStep = 0;
    /**
     * Optional title from the intent for the pairing dialogs. Each use falls back to a resource
     * string when it is null.
     */
    private static String dialogTitle = null;
    /**
     * Copy of the launch command. onCardResponse uses it to route keypad results, so it must be
     * set before any keypad opens.
     */
    private static String commandName = null;
    /**
     * Role whose secret authorizes CHANGE_AUTHENTICATOR_UI. In mode 0x2 it is forced equal to
     * newRole; otherwise it comes from the intent, or is derived from card property byte 2 when
     * the intent gives 0.
     */
    private static byte oldRole  = 0;
    /**
     * Role whose PIN is being replaced or unblocked in CHANGE_AUTHENTICATOR_UI. Its property block
     * also picks the dialog labels.
     */
    private static byte newRole  = 0;
    /**
     * Mode byte from the intent. The value 0x2 selects the old-PIN change flow. Any other value
     * selects the PUK or admin unblock flow and is passed unchanged to changeAuthenticatorEx by
     * changeAuthenticatorWithMode.
     */
    private static byte changeMode  = 0;
    /**
     * Try limit passed to changeAuthenticatorEx. It is -1 when the intent carries no "max_tries"
     * extra.
     */
    private static int maxTries = 0;
    /**
     * Keypad stage of CHANGE_AUTHENTICATOR_UI. It is 1 while the first secret is entered, and 2
     * once the keypad asking for the new PIN with confirmation is shown.
     */
    private static int changeStep = 0;
    /**
     * Holds the first keypad entry between the two keypad stages. It carries the old PIN, the PUK
     * or the decoded admin response, and is passed as the old-secret argument of the change calls.
     */
    private static byte[] firstNewPin = null;
    /**
     * MAC of the reader being paired. Step 2 of the pairing chain or the list click fills it;
     * onPostExecute uses it when no last-connected address has been recorded.
     */
    private static String readerId = null;
    /**
     * Text built by the background part of showBleReaderInfo and shown by its onPostExecute. Each
     * call empties it first, so text from an earlier reader does not carry over.
     */
    private static String deviceInfoText = "";
    /**
     * Set only when a battery-level read after activation returns at least one byte. It gates the
     * info reads in showBleReaderInfo and the whitelist cleanup in forgetBleReader.
     */
    static boolean readerConnected = false;

    // BLE readers
    static BleReader reader = null;
    /**
     * Records whether the current call opened its own reader connection by scanning, as opposed to
     * reusing the shared GmmUtils.bleReader. It decides whether a failure drops the shared
     * reference and whether a success tears the link down.
     */
    static boolean keepConnection = false;

    /**
     * Passed to startReaderScan and stopScan by both pairing tasks. Its timeout callback has an
     * empty body, so a scan that ends by timing out changes no state here.
     */
    private static BleScanManager.OnScanEventListener scanListener = new BleScanManager.OnScanEventListener()
    {
        @Override
        public void onListenerRemovedOnTimeout(boolean isCompleted)
        {
        }
    };

    /**
     * Readers found by BlePairingTask, keyed 0, 1, 2 and so on in the order they were found. The
     * list dialog builds its rows from the same keys. Concurrent maps are used because the
     * background step writes them while the UI thread reads them in onPreExecute and in the item
     * click.
     */
    private static Map<Integer,String> readerIds = new ConcurrentHashMap<>();
    /**
     * Device names matching readerIds key for key, shown as "name\n(id)" in the reader list.
     */
    private static Map<Integer,String> readerNames = new ConcurrentHashMap<>();
    /**
     * Next free key for readerIds and readerNames. It grows only when an identifier not yet in
     * readerIds is added, and step 0 resets it to 0.
     */
    private static int readerCount = 0;

    /**
     * True only for the first getPreferredNextDevice call of a BlePairingTask chain. Step 0 sets
     * it and the first step-2 search clears it.
     */
    private static boolean firstScan = false;

    private static byte[] pendingBytes  = null;
    /**
     * True while a system screen (credential confirmation, device-admin request or new-password
     * setup) is pending, and also after the soft-PKI option is chosen. It stops onPause from
     * reporting a cancel and stops onDestroy from calling the listener.
     */
    private static boolean awaitingSystemResult = false;
    /**
     * Stage of the system-screen flow: 1 and 2 are the startActivityForResult request codes, and
     * the new-password wait counts 2 then 3 across resumes in onResume. It is 0 when nothing is
     * pending.
     */
    private static int pendingRequest = 0;

    /**
     * Shared cancel handler for the command dialogs. Backing out of a dialog ends the command with
     * status 100 and finishes the activity. The pairing tasks declare their own handler, which
     * does not finish the activity.
     */
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            dialog.dismiss();
            resultStatus = 100;
            finished = true;
            resultCode = resultStatus;
            UIActivity.this.finish();
        }
    };

    /**
     * Installs the listener for every later launch. Because the field is static, it also stays in
     * place after this activity has finished.
     */
    public static void setListener(UiActivityListener listener)
    {
        UIActivity.listener = listener;
    }

    /**
     * Reads the reader's device name and tests it case-insensitively for a fixed substring. Any
     * failure, such as a null reader, a failed read or a null name, is logged and yields false, so
     * callers then take the default-passcode path.
     */
    private static boolean isEzioReader(BleReader reader)
    {
        try
        {
            String devname = HexUtil.readString(reader.readFile("READER_DEVICE_NAME"));
            if (devname.toLowerCase().contains("ezio"))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            UIActivity.logger.e("IDGo800_UIActivity", "Is Ezio: " + e.toString());
        }

        return false;
    }

    /**
     * Maps cardProperties[1] values 0 to 6 to a role label. Any other value, a null array or a
     * too-short array falls back to the generic PIN label. rawVersion matters only for value 5,
     * where 1 selects the user-PIN label; callers pass the role byte, so role 1 with property 5
     * gives that label and role 3 gives the generic one.
     */
    private static String getKeyRoleName(byte rawVersion)
    {
        try
        {
            if (cardProperties[1] == 0x0) return appContext.getString(R.string.idgo800_authentication_pin);
            else if (cardProperties[1] == 0x1) return appContext.getString(R.string.idgo800_digital_signature_pin);
            else if (cardProperties[1] == 0x2) return appContext.getString(R.string.idgo800_encryption_pin);
            else if (cardProperties[1] == 0x3) return appContext.getString(R.string.idgo800_non_repudiation_pin);
            else if (cardProperties[1] == 0x4) return appContext.getString(R.string.idgo800_admin);
            else if (cardProperties[1] == 0x5)
            {
                if (rawVersion == 1)
                    return appContext.getString(R.string.idgo800_user_pin);
                else
                    return appContext.getString(R.string.idgo800_pin);
            }
            else if (cardProperties[1] == 0x6) return appContext.getString(R.string.idgo800_unblock_pin);
        }
        catch (Exception e)
        {
            // Nothing
        }

        return appContext.getString(R.string.idgo800_pin);
    }

    /**
     * Follows the same selection as getKeyRoleName but returns the entry prompt. Value 4 has no
     * prompt of its own and, like unknown values or a failed lookup, gets the generic PIN prompt.
     */
    private static String getEnterPinPrompt(byte rawVersion)
    {
        try
        {
            if (cardProperties[1] == 0x0) return appContext.getString(R.string.idgo800_ui_enter_authentication_pin);
            else if (cardProperties[1] == 0x1) return appContext.getString(R.string.idgo800_ui_enter_digital_signature_pin);
            else if (cardProperties[1] == 0x2) return appContext.getString(R.string.idgo800_ui_enter_encryption_pin);
            else if (cardProperties[1] == 0x3) return appContext.getString(R.string.idgo800_ui_enter_non_repudiation_pin);
            else if (cardProperties[1] == 0x5)
            {
                if (rawVersion == 1)
                    return appContext.getString(R.string.idgo800_ui_enter_user_pin);
                else
                    return appContext.getString(R.string.idgo800_ui_enter_pin);
            }
            else if (cardProperties[1] == 0x6) return appContext.getString(R.string.idgo800_ui_enter_unblock_pin);
        }
        catch (Exception e)
        {
            // Nothing
        }

        return appContext.getString(R.string.idgo800_ui_enter_pin);
    }

    /**
     * Maps ten code strings to the same ten messages that ppErrorMessageForCode maps from 20 to
     * 29. Matching is exact and case-sensitive, so a lower-case spelling gets the unknown text,
     * and a null code throws.
     */
    private static String getPpErrorMessage(String code)
    {
        String msg = "";

        if (code.equals("0xFFFF0001")) msg = appContext.getString(R.string.idgo800_pp_error_1);
        else if (code.equals("0xFFFF0002")) msg = appContext.getString(R.string.idgo800_pp_error_2);
        else if (code.equals("0xFFFF0003")) msg = appContext.getString(R.string.idgo800_pp_error_3);
        else if (code.equals("0xFFFF0004")) msg = appContext.getString(R.string.idgo800_pp_error_4);
        else if (code.equals("0xFFFF0005")) msg = appContext.getString(R.string.idgo800_pp_error_5);
        else if (code.equals("0xFFFF0006")) msg = appContext.getString(R.string.idgo800_pp_error_6);
        else if (code.equals("0xFFFF0007")) msg = appContext.getString(R.string.idgo800_pp_error_7);
        else if (code.equals("0xFFFF0008")) msg = appContext.getString(R.string.idgo800_pp_error_8);
        else if (code.equals("0xFFFF0009")) msg = appContext.getString(R.string.idgo800_pp_error_9);
        else if (code.equals("0xFFFF000A")) msg = appContext.getString(R.string.idgo800_pp_error_10);
        else msg = appContext.getString(R.string.idgo800_unknown);

        return msg;
    }

    /**
     * Shows facts about one paired reader, then offers to forget it, rename it or close. For
     * type-1 entries a pool thread connects to the reader if needed and appends the battery level
     * and model, serial and revision data to deviceInfoText; other types show just the name. If
     * the type lookup throws, the outer catch swallows it, no dialog appears and the activity
     * stays open.
     */
    private void showBleReaderInfo(final String dialogTitle, final String readerMac)
    {
        // Reset on every call. Only the fresh-scan branch below sets it again, which tells the
        // later teardown whether this call owns the connection.
        keepConnection = false;

        // Handles the three buttons of the info dialog. The forget and edit helpers each open a
        // second dialog, and that dialog's own listener ends the command.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                try
                {
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        // Forget reader button
                        forgetBleReader(UIActivity.this, readerMac);
                    }
                    else if (which == DialogInterface.BUTTON_NEUTRAL)
                    {
                        // Edit reader button
                        editBleReader(UIActivity.this, readerMac);
                    }
                    else
                    {
                        // Close button
                        resultStatus = 0;
                        finished = true;
                        resultCode = resultStatus;
                    }
                }
                catch (Exception e)
                {
                    finished = true;
                    resultCode = resultStatus;
                }

                // Only the positive (close) button finishes here. After forget or edit the
                // activity stays open for the follow-up dialog, even when the helper threw and the
                // catch above already set finished.
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    UIActivity.this.finish();
                }
            }
        };

        // Read on the calling thread before the task starts, so the background code sees a fixed
        // value. If this lookup throws, no task is created at all.
        final int devType;
        try
        {
            // If reader is paired to device
            devType = BleDeviceUtils.getBlePairedDeviceType(readerMac);

            // Emptied on every call because the field is static and would otherwise keep text from
            // the previous reader.
            deviceInfoText = "";
            deviceInfoText += getString(R.string.idgo800_ble_reader_name);
            deviceInfoText += BleDeviceUtils.getBlePairedDeviceName(readerMac);
            deviceInfoText += "\n";
            deviceInfoText += "\n";

            // onPreExecute and onPostExecute run on the UI thread and doInBackground on a pool
            // thread, so the progress dialog and the final choice dialog are touched only from the
            // UI thread.
            AsyncTask loadTask = new AsyncTask()
            {
                @Override
                protected void onPreExecute()
                {
                    showProgress(getString(R.string.idgo800_ble_waiting));
                }

                @Override
                protected Object doInBackground(Object[] params)
                {
                    try
                    {
                        if (devType == 1)
                        {
                            // Create provider
                            UIActivity.readerConnected = false;
                            // Declared outside the try so the teardown paths below can release it
                            // even when the scan or activation failed.
                            ReaderProvider provider = null;

                            try
                            {
                                provider = GmmUtils.getProvider(ReaderType.BLE);

                                reader = null;

                                // Reuses the shared GmmUtils.bleReader when its identifier equals
                                // the requested MAC. Otherwise it scans for the reader with the
                                // configured timeout, and only that fresh connection sets
                                // keepConnection.
                                if ((GmmUtils.bleReader != null) && HexUtil.readString(GmmUtils.bleReader.readFile("READER_IDENTIFIER")).equals(readerMac))
                                {
                                    UIActivity.logger.d("IDGo800_UIActivity", "Reuse already connected reader");
                                    reader = GmmUtils.bleReader;
                                }
                                else
                                {
                                    reader = BleDeviceUtils.smartScanBle(provider, readerMac, false, AppPreferences.getBleScanTimeout(IDGoMain.getContext()));
                                    keepConnection = true;
                                }

                                if (reader != null)
                                {
                                    reader.activate();
                                    // A non-empty battery read is the only test of a working link;
                                    // a successful activate() alone does not set readerConnected.
                                    if (reader.readFile("READER_BATTERY_LEVEL").length > 0)
                                    {
                                        UIActivity.readerConnected = true;
                                    }
                                }
                                else
                                {
                                    UIActivity.logger.w("IDGo800_UIActivity", "Connect BLE reader to get info: Reader '" + readerMac + "' not found by provider");
                                }
                            }
                            catch (Exception err)
                            {
                                // On any connection failure the reader is deactivated and the
                                // provider released. The shared reference is then dropped only
                                // when keepConnection is false, that is when the reused shared
                                // reader was the one that failed.
                                try
                                {
                                    if (reader != null)
                                    {
                                        reader.deactivate();
                                        reader = null;
                                    }
                                    if (provider != null)
                                    {
                                        provider.release();
                                    }
                                }
                                catch (Exception teardownErr)
                                {
                                    UIActivity.logger.e("IDGo800_UIActivity", "BLE teardown: " + teardownErr.getMessage());
                                }

                                if (!keepConnection)
                                {
                                    GmmUtils.bleReader = null;
                                }
                                UIActivity.logger.e("IDGo800_UIActivity", "Connect BLE reader to get info: " + err.toString());
                            }

                            // Reads the remaining files only over a working link. Otherwise the
                            // text gets a single not-connected line after the name.
                            if (readerConnected)
                            {
                                try
                                {
                                    deviceInfoText += getString(R.string.idgo800_ble_bat_level);
                                    // Takes the first byte of the battery file, widened as a
                                    // signed byte, so 0x55 prints as 85 before "%" is appended.
                                    // Values from 0x80 upward would print as negative numbers.
                                    deviceInfoText += (int) reader.readFile("READER_BATTERY_LEVEL")[0];
                                    deviceInfoText += "%\n";
                                    deviceInfoText += "\n";

                                    // Each optional line is added only when the read decodes to a
                                    // non-null string. A read that throws GMMException skips the
                                    // rest and goes to the teardown below.
                                    String modelNo = HexUtil.readString(reader.readFile("BLE_INFORMATION_MODEL"));
                                    if (modelNo != null)
                                    {
                                        deviceInfoText += getString(R.string.idgo800_ble_model_no);
                                        deviceInfoText += modelNo;
                                        deviceInfoText += "\n";
                                    }

                                    String serialNo = HexUtil.readString(reader.readFile("BLE_SERIAL_NUMBER"));
                                    if (serialNo != null)
                                    {
                                        deviceInfoText += getString(R.string.idgo800_ble_serial_no);
                                        deviceInfoText += serialNo;
                                        deviceInfoText += "\n";
                                    }

                                    String swRev = HexUtil.readString(reader.readFile("READER_SOFTWARE_REVISION"));
                                    if (swRev != null)
                                    {
                                        deviceInfoText += getString(R.string.idgo800_ble_software_rev);
                                        deviceInfoText += swRev;
                                        deviceInfoText += "\n";
                                    }

                                    String fwRev = HexUtil.readString(reader.readFile("READER_FIRMWARE_REVISION"));
                                    if (fwRev != null)
                                    {
                                        deviceInfoText += getString(R.string.idgo800_ble_firmware_rev);
                                        deviceInfoText += fwRev;
                                        deviceInfoText += "\n";
                                    }

                                    String hwRev = HexUtil.readString(reader.readFile("READER_HARDWARE_REVISION"));
                                    if (hwRev != null)
                                    {
                                        deviceInfoText += getString(R.string.idgo800_ble_hardware_rev);
                                        deviceInfoText += hwRev;
                                        deviceInfoText += "\n";
                                    }

                                    // Only a connection that this call opened by scanning is
                                    // closed. A reused shared reader stays active after the info
                                    // has been read.
                                    if (keepConnection)
                                    {
                                        try
                                        {
                                            reader.deactivate();
                                            if (provider != null)
                                            {
                                                provider.release();
                                            }
                                        }
                                        catch (Exception teardownErr)
                                        {
                                            UIActivity.logger.e("IDGo800_UIActivity", "BLE teardown: " + teardownErr.getMessage());
                                        }
                                    }
                                }
                                catch (GMMException getInfoErr)
                                {
                                    // On a failed info read the reader and provider are torn down,
                                    // and the shared reference is dropped when this call did not
                                    // open the connection. Lines already appended stay in the
                                    // text.
                                    try
                                    {
                                        if (reader != null)
                                        {
                                            reader.deactivate();
                                        }
                                        if (provider != null)
                                        {
                                            provider.release();
                                        }
                                    }
                                    catch (Exception teardownErr)
                                    {
                                        UIActivity.logger.e("IDGo800_UIActivity", "BLE teardown: " + teardownErr.getMessage());
                                    }

                                    if (!keepConnection)
                                    {
                                        GmmUtils.bleReader = null;
                                    }
                                    UIActivity.logger.e("IDGo800_UIActivity", getInfoErr.toString());
                                }
                            }
                            else
                            {
                                deviceInfoText += getString(R.string.idgo800_ble_reader_not_connected);
                                deviceInfoText += "\n";
                            }
                        }
                     }
                    catch (Exception e)
                    {
                        // Any other failure is logged; onPostExecute still runs and shows whatever
                        // text has been built so far.
                        UIActivity.logger.e("IDGo800_UIActivity", "Device Info: " + e.toString());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object result)
                {
                    // The progress dialog from onPreExecute must be closed before the choice
                    // dialog opens, or the two would stack.
                    dismissProgress();

                    // Shows the forget, OK and edit buttons. Cancelling goes to the shared
                    // cancelListener and ends the command with status 100.
                    UI.showChoice(activity, dialogTitle, deviceInfoText, UIActivity.this.getString(R.string.idgo800_ble_reader_forget), UIActivity.this.getString(R.string.idgo800_dialog_ok), UIActivity.this.getString(R.string.idgo800_ble_reader_edit), buttonListener, cancelListener);
                }
            };

            // The pool executor runs this task alongside other AsyncTasks rather than queueing it
            // on the default serial executor.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            // Nothing
        }
    }

    /**
     * Only the superclass call runs; the activity keeps serving the command from the intent it was
     * created with.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    /**
     * Dispatches one command per launch. It refreshes the card session, applies the secure-window
     * flag and the locale, resets the shared result fields, logs the extras and then builds the
     * dialog or starts the task for "command_name". Any exception escaping the dispatch is logged
     * and leaves the activity in whatever state it had reached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            if (listener != null)
            {
                listener.onUiActivityStarted(this);
            }

            if (GmmUtils.getCardModule() != null)
            {
                cardSession = GmmUtils.getCardModule();
            }

            themeResId = R.style.idgo800_DefaultTheme;
            // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays
            // while secure UI is enabled. The flag is applied once here, so a setting change takes
            // effect on the next launch.
            if (AppPreferences.isSecureUiEnabled(this))
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            // Applied before any getString call below, so every label and prompt for this command
            // uses the chosen language.
            AppPreferences.applyLocale(this);

            // The activity itself serves as the context, not the application, because it must host
            // dialogs, progress dialogs and the keypad launch started through appContext.
            appContext = this;
            UIActivity.activity = this;
            // Resets the shared result state from any earlier command. Without it, onPause and the
            // other readers of finished and resultCode would see the previous command's outcome.
            finished = false;
            secureKeypadShown = false;
            resultStatus = 0;
            resultCode = 0;

            Intent intent = getIntent();
            String command = intent.getStringExtra("command_name");
            commandName = command;
            logger.d("IDGo800_UIActivity", "Command: " + commandName);

            // With no command the activity stays open with nothing shown, and no result fields are
            // set beyond the reset above.
            if (command == null)
                return;

            // Clears any system-screen wait left over from an earlier launch, so onPause and
            // onDestroy behave normally unless this command sets it again.
            awaitingSystemResult = false;
            pendingRequest = 0;

            // Retrieve and log all command arguments
            Bundle extras = intent.getExtras();
            // A missing extras bundle also ends dispatch early, before any command-specific code
            // runs.
            if (extras == null) return;

            // Copies the keys into an array so they can be indexed alongside extras.size() in the
            // logging loop below.
            String[] keys = new String[extras.size()];
            extras.keySet().toArray(keys);

            for (int i = 0; i < extras.size(); ++i)
            {
                String key = keys[i];
                Object val = extras.get(key);

                if (val instanceof String)
                {
                    String strValue = (String) val;
                    // The command itself was already logged above, so only String and CharSequence
                    // values skip the "command_name" key.
                    if (!key.equals("command_name"))
                    {
                        logger.d("IDGo800_UIActivity", "  - " + key + " = " + strValue);
                    }
                }
                else if (val instanceof CharSequence)
                {
                    String strValue = (String) val;
                    if (!key.equals("command_name"))
                    {
                        logger.d("IDGo800_UIActivity", "  - " + key + " = " + strValue);
                    }
                }
                else if (val instanceof Integer)
                {
                    int intValue = (Integer) val;
                    logger.d("IDGo800_UIActivity", "  - " + key + " = " + intValue);
                }
                else if (val instanceof Byte)
                {
                    int byteValue = (Byte) val;
                    logger.d("IDGo800_UIActivity", "  - " + key + " = " + byteValue);
                }
                else if (val instanceof Boolean)
                {
                    boolean boolValue = (Boolean) val;
                    logger.d("IDGo800_UIActivity", "  - " + key + " = " + boolValue);
                }
                else
                {
                    logger.d("IDGo800_UIActivity", "  - " + key + " = " + val);
                }
            }

            // Passes the caller's package name to UI for its dialogs; it is null when the extra is
            // absent.
            UI.setAppPackageName(intent.getStringExtra("client_app_name"));

            String cmdName = null;

            cmdName = intent.getStringExtra("command_name");
            if (cmdName == null)
            {
                return;
            }

            // Shows a short toast and finishes without opening any dialog. No status is set, so
            // resultCode stays at the 0 from the reset above.
            if (cmdName.equals("TOAST_UI"))
            {
                // TOAST UI

                try
                {
                    Toast.makeText(appContext, intent.getStringExtra("text"), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    // Nothing
                }

                finish();
            }
            else
            {
                if (cmdName.equals("SIMPLE_MESSAGE_UI"))
                {
                    // SIMPLE MESSAGE UI

                    resultStatus = 0;

                    // Any button ends the command with status 0; only the back-out path through
                    // cancelListener yields 100.
                    DialogInterface.OnClickListener simpleListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                resultStatus = 0;

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        UI.showInfo(activity, intent.getStringExtra("title"), intent.getStringExtra("summary"), simpleListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("AUTHENTICATE_UI"))
                {
                    // AUTHENTICATE UI

                    role = intent.getByteExtra("role", (byte) 1);
                    try
                    {
                        // Property 0x07 for the role supplies the labels used in the dialog titles
                        // and prompts below.
                        cardProperties = cardSession.getCardProperty((byte) 0x07, role);
                    }
                    catch (Exception err)
                    {
                        // With a zero-filled block, getKeyRoleName and getEnterPinPrompt still
                        // return a label instead of failing.
                        cardProperties = new byte[12];
                    }

                    // errCode is raised to 11 before the card call, so if reading the entry or
                    // decoding the hex response throws, the command ends with 11. authenticate
                    // catches its own card errors, sets the result and either finishes or keeps
                    // the activity open for a wrong PIN, hence the early returns.
                    DialogInterface.OnClickListener authListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            int errCode = 100;
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    errCode = 11;

                                    // For the admin role the typed response is hex text and is
                                    // decoded to bytes before it is sent to the card.
                                    if (role == 2)
                                    {
                                        // Admin role
                                        byte[] response = CardUtils.hexToBytes(UI.getResponseValue());
                                        authenticate(role, response);
                                        return;
                                    }
                                    else
                                    {
                                        // PIN role
                                        authenticate(role, UI.getPinValue());
                                        return;
                                    }
                                }
                                else
                                {
                                    // Any button other than positive ends the command as a cancel
                                    // with status 100.
                                    finished = true;
                                    resultCode = 100;
                                    UIActivity.this.finish();
                                    return;
                                }
                            }
                            catch (Exception e)
                            {
                                // Nothing
                            }

                            finished = true;
                            resultCode = errCode;
                            UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        // The admin role proves itself by answering a card challenge. The PIN
                        // roles below ask for a PIN instead.
                        if (role == 2)
                        {
                            // Admin role
                            byte[] challenge = cardSession.getChallenge();
                            byte[] response = null;
                            // The admin key comes from the configuration value "admin_key" as hex.
                            // An empty or missing value gives no usable key, and the response
                            // stays null.
                            byte[] key = CardUtils.hexToBytes(CardUtils.readConfigValue("admin_key", ""));

                            // A response is computed only when the key decodes to exactly 24
                            // bytes, the three-key triple-DES length; any other length leaves
                            // response null.
                            if ((key != null) && (key.length == 24))
                            {
                                // With NoPadding, the challenge length has to be a multiple of the
                                // 8-byte DES block for the encryption to succeed.
                                response = CipherUtil.encrypt("DESede/CBC/NoPadding", key, challenge);
                            }

                            // In keypad mode only the challenge text is shown; the entered hex
                            // response comes back through onCardResponse, which decodes it and
                            // calls authenticate.
                            if (AppPreferences.isSecureKeypad(this))
                            {
                                secureKeypadShown = true;

                                String title = getString(R.string.idgo800_ui_login) + " " + getKeyRoleName(role);
                                String prompt = getString(R.string.idgo800_ui_challenge) + "\n" + HexUtil.toHex(challenge) + "\n" + getString(R.string.idgo800_ui_response);
                                HexUtil.toHex(response);

                                showHexSecureKeypad(title, prompt);
                            }
                            else
                            {
                                // The admin dialog receives the challenge and the precomputed
                                // response as hex. Confirming sends the dialog's response field
                                // back through authListener.
                                UI.showAdminDialog(activity, getString(R.string.idgo800_ui_login) + " " + getKeyRoleName(role), HexUtil.toHex(challenge), getString(R.string.idgo800_ui_response), HexUtil.toHex(response), authListener, cancelListener);
                            }
                        }
                        else
                        {
                            // PIN role
                            if (AppPreferences.isSecureKeypad(this))
                            {
                                secureKeypadShown = true;

                                // The keypad result arrives later in onCardResponse, which calls
                                // authenticate with the first entry.
                                showSecureKeypad(getString(R.string.idgo800_ui_login), getEnterPinPrompt(role));
                            }
                            else
                            {
                                // Non-keypad PIN entry; the dialog's PIN field is read by
                                // authListener when the user confirms.
                                UI.showPinDialog(activity, getString(R.string.idgo800_ui_login), getEnterPinPrompt(role), "", authListener, cancelListener);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("AUTHENTICATE_PP_UI"))
                {
                    // AUTHENTICATE PP UI

                    role = intent.getByteExtra("role", (byte) 1);
                    try
                    {
                        cardProperties = cardSession.getCardProperty((byte) 0x07, role);
                    }
                    catch (Exception err)
                    {
                        cardProperties = new byte[12];
                    }

                    // Authenticates on a pool thread with a null secret, so no PIN from this app
                    // is sent. Success finishes at once with the task's resultCode of 0. A wrong
                    // PIN leaves the activity open behind a remaining-tries dialog, and any other
                    // error finishes with the mapped code.
                    AsyncTask loginTask = new AsyncTask()
                    {
                        // Shadows UIActivity.resultCode inside the task, which is why the static
                        // field is written with its class name below. It starts at 0, the value
                        // published on success.
                        int resultCode = 0;

                        @Override
                        protected void onPreExecute()
                        {
                            // The progress dialog stays up until onPostExecute, that is until the
                            // card call returns or fails.
                            showProgress(getString(R.string.idgo800_ui_enter_pin_pp));
                        }

                        @Override
                        protected Object doInBackground(Object[] params)
                        {
                            int tries = 0;
                            try
                            {
                                Thread.sleep(100);
                                cardSession.authenticateEx((byte) 0, role, null);

                                finished = true;
                                UIActivity.resultCode = resultCode;
                                UIActivity.this.finish();
                            }
                            catch (Exception e)
                            {
                                UIActivity.logger.e("IDGo800_UIActivity", "Auth exception: " + e.toString());

                                // Only an exception whose toString starts with
                                // "java.io.IOException" maps to 1. Subclasses such as
                                // java.io.EOFException print their own class name and therefore go
                                // to CardException2.errorNumberOf.
                                if (e.toString().startsWith("java.io.IOException"))
                                {
                                    resultCode = 1;
                                }
                                else
                                {
                                    resultCode = CardException2.errorNumberOf(e);
                                }

                                UIActivity.resultCode = resultCode;

                                // On wrong-PIN (11) the activity stays open and shows the
                                // remaining tries; -1 is shown as unknown. finished is set
                                // once the dialog is posted.
                                if (UIActivity.resultCode == 11)
                                {
                                    try
                                    {
                                        // tries stays at 0 when the lookup throws, so the message
                                        // then shows 0. Only an explicit -1 returned by the card
                                        // shows the unknown text.
                                        tries = cardSession.getTriesRemaining(role);
                                    }
                                    catch (Exception remainingErr)
                                    {
                                        // Nothing
                                    }

                                    String errMsg = appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + (tries != -1 ? String.valueOf(tries) : appContext.getString(R.string.idgo800_unknown));

                                    // The dialog is shown on the UI thread: the pool thread has no looper.
                                    runOnUiThread(new Runnable() { public void run() { UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_login_ko), errMsg, -16777216, true, true, null); } });
                                    finished = true;
                                }
                                else
                                {
                                    // Any error other than a wrong PIN ends the command with its
                                    // mapped code and closes the activity.
                                    finished = true;
                                    UIActivity.this.finish();
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result)
                        {
                            // Runs on the UI thread after doInBackground, including after a
                            // finish() that was called from the pool thread.
                            dismissProgress();
                        }
                    };

                    // The pool executor keeps this task from waiting behind any other AsyncTask.
                    loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                else if (cmdName.equals("CHANGE_AUTHENTICATOR_UI"))
                {
                    // CHANGE PIN UI

                    oldRole = intent.getByteExtra("old_role", (byte) 1);
                    // Read before the property lookup because mode 0x2 overrides oldRole inside
                    // the try below.
                    changeMode = intent.getByteExtra("mode", (byte) 0);
                    newRole = intent.getByteExtra("new_role", (byte) 1);
                    // -1 means no try limit was given and is passed through unchanged to the card
                    // call.
                    maxTries = intent.getIntExtra("max_tries", -1);

                    try
                    {
                        // Properties are read for newRole, since the labels describe the PIN being
                        // changed.
                        cardProperties = cardSession.getCardProperty((byte) 0x07, newRole);

                        // In mode 0x2 the same role's old PIN authorizes the change, so oldRole is
                        // forced equal to newRole.
                        if (changeMode == 0x2)
                        {
                            oldRole = newRole;
                        }
                        else
                        {
                            // When the intent gives no old role, it is derived as card property
                            // byte 2 minus newRole; for example, byte 2 of 7 with newRole 5 gives
                            // oldRole 2, which selects the admin path.
                            if (oldRole == 0) oldRole = (byte) (cardProperties[2] - newRole);
                            // A derived value of 0 leaves no authorizing role, so the command is
                            // marked finished with status 10 and finish() is requested.
                            if (oldRole == 0)
                            {
                                finished = true;
                                resultCode = 10;
                                finish();
                            }
                        }
                    }
                    catch (Exception err)
                    {
                        // On a failed read the labels fall back through the zero-filled block, and
                        // oldRole keeps the value it had before the lookup.
                        cardProperties = new byte[12];
                    }

                    // errCode is raised to 11 before the call, as in authListener, so an exception
                    // while reading the dialog fields ends the command with 11. Each change helper
                    // sets the result itself and decides whether the activity stays open, which is
                    // why the positive paths return early.
                    DialogInterface.OnClickListener changeListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            int errCode = 100;
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    errCode = 11;

                                    if (changeMode == 0x2)
                                    {
                                        // Reset mode

                                        changeAuthenticator(newRole, UI.getOldPinValue(), UI.getNewPinValue(), UI.getConfPinValue(), maxTries);
                                        return;
                                    }
                                    else
                                    {
                                        // Change mode

                                        if (oldRole == 2)
                                        {
                                            // Admin role
                                            byte[] response = CardUtils.hexToBytes(UI.getResponseValue());
                                            // The admin response is typed as hex and is decoded
                                            // before being passed as the old secret.
                                            changeAuthenticatorWithMode(newRole, oldRole, response, UI.getNewPinValue(), UI.getConfPinValue(), maxTries);
                                            return;
                                        }
                                        else
                                        {
                                            // PIN role
                                            changeAuthenticatorWithMode(newRole, oldRole, UI.getOldPinValue(), UI.getNewPinValue(), UI.getConfPinValue(), maxTries);
                                            return;
                                        }
                                    }
                                }
                                else
                                {
                                    // Any button other than positive is a cancel and ends the
                                    // command with 100.
                                    finished = true;
                                    resultCode = 100;
                                    UIActivity.this.finish();
                                    return;
                                }
                            }
                            catch (Exception e)
                            {
                                // Nothing
                            }

                            finished = true;
                            resultCode = errCode;
                            UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        // Mode 0x2 asks for the old PIN; the other modes ask for a PUK or an admin
                        // response.
                        if (changeMode == 0x2)
                        {
                            // Reset mode

                            if (AppPreferences.isSecureKeypad(this))
                            {
                                secureKeypadShown = true;

                                // Stage 1 tells onCardResponse that the next keypad result is the
                                // first secret, after which it opens the new-PIN keypad with
                                // confirmation.
                                changeStep = 1;
                                String title = getString(R.string.idgo800_ui_change_pin) + " " + getKeyRoleName(newRole);
                                showSecureKeypad(title, getString(R.string.idgo800_ui_enter_old_pin));
                            }
                            else
                            {
                                // One three-field dialog collects the old, new and confirmation
                                // PINs, and changeListener reads all three when the user confirms.
                                UI.showPinChangeDialog(activity, getString(R.string.idgo800_ui_change_pin) + " " + getKeyRoleName(newRole), getString(R.string.idgo800_ui_enter_old_pin), getString(R.string.idgo800_ui_enter_new_pin), getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", changeListener, cancelListener);
                            }
                        }
                        else
                        {
                            // Change mode

                            if (oldRole == 2)
                            {
                                // Admin role
                                byte[] challenge = cardSession.getChallengeEx(oldRole);
                                byte[] response = null;
                                // Same "admin_key" lookup as the login path, but the challenge
                                // comes from getChallengeEx for oldRole.
                                byte[] key = CardUtils.hexToBytes(CardUtils.readConfigValue("admin_key", ""));

                                // As at login, a response is precomputed only with a 24-byte key;
                                // otherwise it stays null.
                                if ((key != null) && (key.length == 24))
                                {
                                    response = CipherUtil.encrypt("DESede/CBC/NoPadding", key, challenge);
                                }

                                if (AppPreferences.isSecureKeypad(this))
                                {
                                    secureKeypadShown = true;
                                    String title = getString(R.string.idgo800_ui_unblock_pin) + " " + getKeyRoleName(newRole);
                                    String prompt = getString(R.string.idgo800_ui_challenge) + "\n" + HexUtil.toHex(challenge) + "\n" + getString(R.string.idgo800_ui_response);
                                    HexUtil.toHex(response);

                                    // Stage 1 here makes onCardResponse decode the keypad entry
                                    // from hex text before storing it, because oldRole is 2.
                                    changeStep = 1;

                                    showHexSecureKeypad(title, prompt);
                                }
                                else
                                {
                                    // The unblock dialog shows the challenge and precomputed
                                    // response in hex, plus new and confirmation fields, and
                                    // changeListener reads them on confirm.
                                    UI.showPinUnblockDialog(activity, getString(R.string.idgo800_ui_unblock_pin) + " " + getKeyRoleName(newRole), getString(R.string.idgo800_ui_challenge), getString(R.string.idgo800_ui_response), getString(R.string.idgo800_ui_enter_new_pin), getString(R.string.idgo800_ui_enter_conf_pin), HexUtil.toHex(challenge), HexUtil.toHex(response), "", "", changeListener, cancelListener);
                                }
                            }
                            else
                            {
                                // PIN role
                                if (AppPreferences.isSecureKeypad(this))
                                {
                                    secureKeypadShown = true;
                                    String title = getString(R.string.idgo800_ui_unblock_pin) + " " + getKeyRoleName(newRole);

                                    changeStep = 1;
                                    // In keypad mode the PUK is collected first, and the new PIN
                                    // with its confirmation is asked for afterwards by
                                    // onCardResponse.
                                    showSecureKeypad(title, getString(R.string.idgo800_ui_enter_puk));
                                }
                                else
                                {
                                    // The same three-field layout as the change dialog, but its
                                    // first field asks for the PUK.
                                    UI.showPinChangeDialog(activity, getString(R.string.idgo800_ui_unblock_pin) + " " + getKeyRoleName(newRole), getString(R.string.idgo800_ui_enter_puk), getString(R.string.idgo800_ui_enter_new_pin), getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", changeListener, cancelListener);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CHANGE_AUTHENTICATOR_PP_UI"))
                {
                    // CHANGE PIN PP UI

                    role = intent.getByteExtra("new_role", (byte) 1);

                    // The positive button starts the change on a new thread, so the dialog
                    // callback returns at once. The change sends null old and new values with a
                    // try limit of -1, leaving the entry to the card side; any other button ends
                    // with 100. Inside this Runnable, resultCode is the static field because
                    // nothing shadows it here.
                    DialogInterface.OnClickListener ppChangeListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The card and pad exchange runs on a worker thread.
                            new Thread(new Runnable() { public void run() {
                            int tries = 0;
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    cardSession.changeReferenceData((byte) 0, role, null, null, -1);

                                    resultCode = 0;
                                    finished = true;
                                    UIActivity.this.finish();
                                    return;
                                }
                                else
                                {
                                    resultCode = 100;
                                    finished = true;
                                    UIActivity.this.finish();
                                    return;
                                }
                            }
                            catch (Exception e)
                            {
                                UIActivity.logger.e("IDGo800_UIActivity", "Auth exception: " + e.toString());

                                // Maps the failure in the same way as the login task: 1 for an
                                // IOException name, otherwise the card error number.
                                if (e.toString().startsWith("java.io.IOException"))
                                {
                                    resultCode = 1;
                                }
                                else
                                {
                                    resultCode = CardException2.errorNumberOf(e);
                                }

                                // A wrong PIN keeps the activity open behind a remaining-tries
                                // dialog posted to the UI thread.
                                if (resultCode == 11)
                                {
                                    try
                                    {
                                        tries = cardSession.getTriesRemaining(role);
                                    }
                                    catch (Exception remainingErr)
                                    {
                                        // Nothing
                                    }

                                    String errMsg = appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + (tries != -1 ? String.valueOf(tries) : appContext.getString(R.string.idgo800_unknown));

                                    runOnUiThread(new Runnable() { public void run() { UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_login_ko), errMsg, -16777216, true, true, null); } });
                                    finished = true;
                                }
                                else if ((resultCode >= 20) && (resultCode <= 29))
                                {
                                    getString(R.string.idgo800_unknown);
                                    // Codes 20 to 29 name a rule the new PIN broke, and
                                    // ppErrorMessageForCode picks its text; for example, 23
                                    // selects the fourth message, pp_error_4.
                                    String errTitle = ppErrorMessageForCode(resultCode);

                                    runOnUiThread(new Runnable() { public void run() { UI.showInfo(activity, getString(R.string.idgo800_ui_change_ko), errTitle, -16777216, true, true, null); } });
                                    finished = true;
                                }
                                else
                                {
                                    // Other codes finish at once with the mapped value already in
                                    // resultCode.
                                    finished = true;
                                    UIActivity.this.finish();
                                }
                            }
                            }}).start();
                        }
                    };

                    try
                    {
                        cardProperties = cardSession.getCardProperty((byte) 0x07, role);
                    }
                    catch (Exception err)
                    {
                        cardProperties = new byte[12];
                    }

                    try
                    {
                        // The info dialog only asks the user to start the entry; its positive
                        // button triggers the card call in ppChangeListener.
                        UI.showInfo(activity, getString(R.string.idgo800_ui_change_pin) + " " + getKeyRoleName(role), getString(R.string.idgo800_ui_enter_pin_pp), getString(R.string.idgo800_dialog_ok), -16777216, true, false, true, true, ppChangeListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("PIN_VERIFY_UI"))
                {
                    // VERIFY PIN UI

                    resultStatus = 0;

                    // Only the positive button returns a PIN. Other buttons yield 100, and the PIN
                    // is read from the dialog field at click time.
                    DialogInterface.OnClickListener pinVerifyListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    resultStatus = 0;
                                    pinValue = UI.getPinValue();
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        // Input type handed to the PIN dialog, -1 when absent. The secure keypad
                        // does not use it.
                        int type = intent.getIntExtra("inputType", -1);

                        if (AppPreferences.isSecureKeypad(this))
                        {
                            secureKeypadShown = true;
                            // The transparent theme is chosen only when the keypad, and not a
                            // dialog, is shown; nothing else in this class reads themeResId.
                            themeResId = R.style.idgo800_TransparentTheme;

                            // Intent title and summary override the default login title and PIN
                            // prompt whenever they are present.
                            String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : getString(R.string.idgo800_ui_login);
                            String prompt = intent.getStringExtra("summary") != null ? intent.getStringExtra("summary") : getString(R.string.idgo800_ui_enter_pin);

                            showSecureKeypad(title, prompt);
                        }
                        else
                        {
                            UI.showPinDialog(activity, intent.getStringExtra("title") != null ? intent.getStringExtra("title") : getString(R.string.idgo800_ui_login), intent.getStringExtra("summary") != null ? intent.getStringExtra("summary") : getString(R.string.idgo800_ui_enter_pin), "", type, pinVerifyListener, cancelListener);
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("PIN_CHANGE_UI"))
                {
                    // NEW PIN UI

                    resultStatus = 0;

                    // Only the new and confirmation PINs are compared; the old PIN is returned
                    // unchecked for the caller to use.
                    DialogInterface.OnClickListener pinChangeListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // Requires equal lengths and then compares the whole length;
                                    // two empty entries therefore count as matching.
                                    if ((UI.getNewPinValue().length == UI.getConfPinValue().length) && (ByteUtils.regionEquals(UI.getNewPinValue(), 0, UI.getConfPinValue(), 0, UI.getNewPinValue().length)))
                                    {
                                        resultStatus = 0;
                                        oldPinValue = UI.getOldPinValue();
                                        newPinValue = UI.getNewPinValue();
                                    }
                                    else
                                    {
                                        // On a mismatch an error dialog replaces the change dialog
                                        // and finish() is skipped below. finished is still set, so
                                        // the caller sees resultCode 101 while the error dialog is
                                        // on screen.
                                        resultStatus = 101;
                                        UI.showInfo(activity, getString(R.string.idgo800_ui_change_ko), getString(R.string.idgo800_ui_wrong_conf), -16777216, true, true, null);
                                    }
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                // Nothing
                            }

                            // Stays open only for a mismatch, so the error dialog remains visible.
                            if (resultStatus != 101)
                                UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        UI.showPinChangeDialog(activity, getString(R.string.idgo800_ui_change_pin), getString(R.string.idgo800_ui_enter_old_pin), getString(R.string.idgo800_ui_enter_new_pin), getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", pinChangeListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }
                }
                else if (cmdName.equals("PIN_UNBLOCK_UI"))
                {
                    // NEW PUK UI

                    resultStatus = 0;

                    DialogInterface.OnClickListener pukListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    resultStatus = 0;
                                    // The PUK is read through the PIN dialog's getter because that
                                    // dialog has only one field.
                                    pukValue = UI.getPinValue();
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        UI.showPinDialog(activity, getString(R.string.idgo800_ui_unblock_pin), getString(R.string.idgo800_ui_enter_puk), "", pukListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }
                }
                else if (cmdName.equals("PIN_RESET_UI"))
                {
                    // NEW PIN UI

                    resultStatus = 0;

                    DialogInterface.OnClickListener pinResetListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    if ((UI.getNewPinValue().length == UI.getConfPinValue().length) && (ByteUtils.regionEquals(UI.getNewPinValue(), 0, UI.getConfPinValue(), 0, UI.getNewPinValue().length)))
                                    {
                                        resultStatus = 0;
                                        // In this dialog the first field holds the PUK, so the
                                        // old-PIN getter supplies pukValue.
                                        pukValue = UI.getOldPinValue();
                                        newPinValue = UI.getNewPinValue();
                                    }
                                    else
                                    {
                                        resultStatus = 101;
                                        UI.showInfo(activity, getString(R.string.idgo800_ui_unblock_ko), getString(R.string.idgo800_ui_wrong_conf), -16777216, true, true, null);
                                    }
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                // Nothing
                            }

                            // A confirmation mismatch (101) keeps the activity open under its
                            // error dialog, as in PIN_CHANGE_UI.
                            if (resultStatus != 101)
                                UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        UI.showPinChangeDialog(activity, getString(R.string.idgo800_ui_unblock_pin), getString(R.string.idgo800_ui_enter_puk), getString(R.string.idgo800_ui_enter_new_pin), getString(R.string.idgo800_ui_enter_conf_pin), "", "", "", pinResetListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("OTP_PINPAD_VERIFY_UI"))
                {
                    // OTP PINPAD VERIFY UI

                    DialogInterface.OnClickListener otpListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // Confirming calls the pinpad listener held by
                                    // UiServiceLauncher. If it throws, the error is mapped like a
                                    // card error below.
                                    UiServiceLauncher.pinpadListener.confirm();
                                    finished = true;
                                    resultCode = 0;
                                    UIActivity.this.finish();
                                    return;
                                }
                                else
                                {
                                    finished = true;
                                    resultCode = 100;
                                    UIActivity.this.finish();
                                    return;
                                }
                            }
                            catch (Exception e)
                            {
                                UIActivity.logger.e("IDGo800_UIActivity", "Auth exception: " + e.toString());

                                int errCode = 100;
                                if (e.toString().startsWith("java.io.IOException"))
                                {
                                    errCode = 1;
                                }
                                else
                                {
                                    errCode = CardException2.errorNumberOf(e);
                                }

                                resultCode = errCode;

                                // No remaining-tries lookup is made here, so a wrong PIN always
                                // shows the unknown count.
                                if (resultCode == 11)
                                {
                                    String errMsg = appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + appContext.getString(R.string.idgo800_unknown);
                                    finished = true;
                                    // finished is set before the error dialog, and finish() is not
                                    // called, so the activity stays open behind it.
                                    UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_login_ko), errMsg, -16777216, true, true, null);
                                }
                                else
                                {
                                    finished = true;
                                    UIActivity.this.finish();
                                }
                            }
                        }
                    };

                    try
                    {
                        // The dialog only asks the user to confirm the entry on the pinpad;
                        // otpListener does the work.
                        UI.showInfo(activity, getString(R.string.idgo800_ui_login), getString(R.string.idgo800_ui_enter_pin_pp), getString(R.string.idgo800_dialog_ok), -16777216, true, false, true, true, otpListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("DIAG_INFO_UI"))
                {
                    // DIAGNOSTIC INFO UI

                    resultStatus = 0;

                    DialogInterface.OnClickListener diagListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                // Any button closes with status 0; a diagnostic dialog has no
                                // failing outcome of its own.
                                resultStatus = 0;

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    try
                    {
                        String title = intent.getStringExtra("title");
                        String summary = intent.getStringExtra("summary");

                        String text = "";
                        // The optional summary goes first on its own line, before the capability
                        // lines.
                        if (summary != null)
                        {
                            text += summary;
                            text += "\n";
                        }

                        // Each line puts the supported or not-supported word before the feature
                        // label, for example the supported word followed by the NFC label.
                        if (CardUtils.hasNfc(this))
                        {
                            text += getString(R.string.idgo800_diag_supported);
                        }
                        else
                        {
                            text += getString(R.string.idgo800_diag_not_supported);
                        }
                        text += getString(R.string.idgo800_diag_nfc);
                        text += "\n";

                        if (CardUtils.hasUsbHost(this))
                        {
                            text += getString(R.string.idgo800_diag_supported);
                        }
                        else
                        {
                            text += getString(R.string.idgo800_diag_not_supported);
                        }
                        text += getString(R.string.idgo800_diag_usb);
                        text += "\n";

                        if (CardUtils.hasBluetoothLe(this))
                        {
                            text += getString(R.string.idgo800_diag_supported);
                        }
                        else
                        {
                            text += getString(R.string.idgo800_diag_not_supported);
                        }
                        text += getString(R.string.idgo800_diag_bt_le);
                        text += "\n";

                        // OMAPI counts as present when either the OMAPI service or the Android ICC
                        // interface is available.
                        boolean hasOmapi = CardUtils.hasOmapiService(this) || DeviceUtils.isAndroidIccApiAvailable(this);

                        if (hasOmapi)
                        {
                            text += getString(R.string.idgo800_diag_supported);
                        }
                        else
                        {
                            text += getString(R.string.idgo800_diag_not_supported);
                        }
                        text += getString(R.string.idgo800_diag_omapi);
                        text += "\n";

                        // The version line prefers the OMAPI service's version and otherwise takes
                        // the version from the Android ICC provider's descriptor.
                        if (CardUtils.hasOmapiService(this))
                        {
                            text += "\t\t\t-" + getString(R.string.idgo800_diag_omapi_version);
                            text += " ";
                            text += CardUtils.getOmapiVersion(this);
                            text += "\n";
                        }
                        else if (DeviceUtils.isAndroidIccApiAvailable(this))
                        {
                            text += "\t\t\t-" + getString(R.string.idgo800_diag_omapi_version);
                            text += " ";
                            text += GmmUtils.getProvider(ReaderType.ANDROID_ICC).getDescriptor().version;
                            text += "\n";
                        }

                        if (CardUtils.isCardPresent2(this))
                        {
                            text += getString(R.string.idgo800_diag_supported);
                        }
                        else
                        {
                            text += getString(R.string.idgo800_diag_not_supported);
                        }
                        text += getString(R.string.idgo800_diag_microsd);
                        text += "\n";

                        // The terminal version line is added only when a microSD card is present,
                        // matching the status line above it.
                        if (CardUtils.isCardPresent2(this))
                        {
                            text += "\t\t\t-" + getString(R.string.idgo800_diag_microsd_version);
                            text += " ";
                            text += CardUtils.getTerminalVersionString();
                            text += "\n";
                        }

                        // The warning line is added only while kiosk mode reports itself active.
                        if (KioskMode.isActive())
                        {
                            text += "\n";
                            text += getString(R.string.idgo800_diag_root_warning);
                        }

                        UI.showInfo(activity, title, text, diagListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("BLE_READERS_INFO_UI"))
                {
                    // BLUETOOTH LOW ENERGY READER UI

                    resultStatus = 0;

                    intent.getStringExtra("title");

                    // Paired-reader entries are read once here; the row listener below indexes
                    // this same array by the tapped row.
                    final String[] list = BleDeviceUtils.getBlePairedDevicesList();

                    DialogInterface.OnClickListener diagListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The offsets match the "1_" + address + "_" + name form that the
                            // pairing tasks store: two prefix characters, a 17-character
                            // colon-separated MAC at positions 2 to 18, an underscore at 19, then
                            // the name from 20.
                            String rdrMac = list[which].substring(2, 19);
                            dialog.dismiss();
                            try
                            {
                                // The info helper takes over from here, and its own dialogs decide
                                // when the activity finishes.
                                showBleReaderInfo(UIActivity.this.getString(R.string.idgo800_ble_reader_info), rdrMac);
                            }
                            catch (Exception e)
                            {
                                // Nothing
                            }
                        }
                    };

                    try
                    {
                        // With no paired readers an information dialog replaces the list.
                        if ((list == null) || (list.length <= 0))
                        {
                            UI.showInfo(activity, getString(R.string.idgo800_ble_config_list), getString(R.string.idgo800_ble_config_no_reader), -16777216, true, true, true, null);
                        }
                        else
                        {
                            // Each row shows only the name part of its entry, taken from position
                            // 20 onward.
                            CharSequence[] readerNames = new CharSequence[list.length];
                            for (byte i = 0; i < list.length; ++i)
                            {
                                readerNames[i] = list[i].substring(20);
                            }
                            UI.showList(activity, getString(R.string.idgo800_ble_config_list), readerNames, diagListener, cancelListener);
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("BLE_READER_INFO_UI"))
                {
                    // BLUETOOTH LOW ENERGY READER UI

                    resultStatus = 0;

                    String dialogTitle = intent.getStringExtra("title");
                    String rdrMac = intent.getStringExtra("reader_mac");

                    try
                    {
                        // The intent's title is used when present, otherwise the default
                        // reader-info title.
                        showBleReaderInfo(dialogTitle != null ? dialogTitle : getString(R.string.idgo800_ble_reader_info), rdrMac);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("BLE_PAIRING_UI"))
                {
                    // BLUETOOTH LOW ENERGY PAIRING UI

                    resultStatus = 0;

                    dialogTitle = intent.getStringExtra("title");

                    pairingStep = 0;

                    // Starts the automatic pairing chain at step 0; each step's task starts the
                    // next one from onPostExecute.
                    new BleReaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (cmdName.equals("BLE_PAIRING_EX_UI"))
                {
                    // BLUETOOTH LOW ENERGY PAIRING UI

                    resultStatus = 0;

                    dialogTitle = intent.getStringExtra("title");

                    pairingStep = 0;

                    // The same four-step chain, except that step 2 lets the user pick a reader
                    // from a growing list.
                    new BlePairingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (cmdName.equals("LICENSE_INFO_UI"))
                {
                    resultStatus = 0;

                    final String title = intent.getStringExtra("title");
                    final String summary = intent.getStringExtra("summary");
                    final String appName = intent.getStringExtra("app_name");

                    // The negative button hands over to clearLicense, whose confirmation dialog
                    // finishes the activity. Every other button ends here with status 0.
                    final DialogInterface.OnClickListener certListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_NEGATIVE)
                                {
                                    clearLicense(UIActivity.this, appName);
                                }
                                else
                                {
                                    resultStatus = 0;

                                    finished = true;
                                    resultCode = resultStatus;
                                }
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            if (which != DialogInterface.BUTTON_NEGATIVE)
                            {
                                UIActivity.this.finish();
                            }
                        }
                    };

                    try
                    {
                        String dialogMsg = "";
                        if (summary != null)
                        {
                            dialogMsg += summary;
                            dialogMsg += "\n";
                        }

                        // A negative count shows the unlimited text and 0 shows expired. For
                        // example, 1 gives "1 " with the singular unit and 30 gives "30 " with the
                        // plural unit.
                        int days = LicensePrefs.getDaysRemaining(appName);
                        dialogMsg += getString(R.string.idgo800_license_validity);
                        if (days < 0)
                        {
                            dialogMsg += getString(R.string.idgo800_license_validity_always);
                        }
                        else if (days == 0)
                        {
                            dialogMsg += getString(R.string.idgo800_license_validity_expired);
                        }
                        else
                        {
                            dialogMsg += days + " ";
                            if (days > 1) dialogMsg += getString(R.string.idgo800_license_validity_units);
                            else dialogMsg += getString(R.string.idgo800_license_validity_unit);
                        }
                        dialogMsg += "\n\n";

                        // Feature indexes 0 to 4 map in order to the core, IDPrime, PIV, APDU and
                        // OTP lines.
                        if (LicensePrefs.isFeatureEnabled(appName, 0))
                        {
                            dialogMsg += getString(R.string.idgo800_license_enabled);
                        }
                        else
                        {
                            dialogMsg += getString(R.string.idgo800_license_disabled);
                        }
                        dialogMsg += getString(R.string.idgo800_license_core);
                        dialogMsg += "\n";

                        if (LicensePrefs.isFeatureEnabled(appName, 1))
                        {
                            dialogMsg += getString(R.string.idgo800_license_enabled);
                        }
                        else
                        {
                            dialogMsg += getString(R.string.idgo800_license_disabled);
                        }
                        dialogMsg += getString(R.string.idgo800_license_idprime);
                        dialogMsg += "\n";

                        if (LicensePrefs.isFeatureEnabled(appName, 2))
                        {
                            dialogMsg += getString(R.string.idgo800_license_enabled);
                        }
                        else
                        {
                            dialogMsg += getString(R.string.idgo800_license_disabled);
                        }
                        dialogMsg += getString(R.string.idgo800_license_piv);
                        dialogMsg += "\n";

                        if (LicensePrefs.isFeatureEnabled(appName, 3))
                        {
                            dialogMsg += getString(R.string.idgo800_license_enabled);
                        }
                        else
                        {
                            dialogMsg += getString(R.string.idgo800_license_disabled);
                        }
                        dialogMsg += getString(R.string.idgo800_license_apdu);
                        dialogMsg += "\n";

                        if (LicensePrefs.isFeatureEnabled(appName, 4))
                        {
                            dialogMsg += getString(R.string.idgo800_license_enabled);
                        }
                        else
                        {
                            dialogMsg += getString(R.string.idgo800_license_disabled);
                        }
                        dialogMsg += getString(R.string.idgo800_license_otp);
                        dialogMsg += "\n";

                        // Clear mode adds the clear button that leads to the license removal
                        // confirmation.
                        final boolean clear = intent.getBooleanExtra("clear_mode", false);
                        if (clear)
                        {
                            // Displays dialog with buttons (Ok / Clear)
                            UI.showChoice(activity, title, dialogMsg, getString(R.string.idgo800_dialog_clear), getString(R.string.idgo800_dialog_ok), null, certListener, cancelListener);
                        }
                        else
                        {
                            // Displays dialog with button (Ok)
                            UI.showInfo(activity, title, dialogMsg, certListener, cancelListener);
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_SECURED_UI_UI"))
                {
                    // SECURED UI CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener secureUiListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // Row 0 is the enabled entry, so only that row turns secure UI
                                    // on. The window flag follows on the next launch through
                                    // onCreate.
                                    AppPreferences.setSecureUiEnabled(appContext, UI.getListSelectedItemId() == 0);
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 2;
                    final CharSequence[] SECURE_UI_CHOICE = new CharSequence[items];
                    int secureUiChoice = 0;

                    // The enabled entry is row 0, so the current setting is preselected.
                    if (AppPreferences.isSecureUiEnabled(this))
                        secureUiChoice = 0;
                    else
                        secureUiChoice = 1;

                    SECURE_UI_CHOICE[0] = getString(R.string.idgo800_config_secure_ui_enabled);
                    SECURE_UI_CHOICE[1] = getString(R.string.idgo800_config_secure_ui_disabled);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_secure_ui), SECURE_UI_CHOICE, secureUiChoice, secureUiListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_SOFT_PKI_UI"))
                {
                    // SOFT PKI CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener softPkiListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // Row 1 is the soft-PKI entry. Choosing it also sets
                                    // awaitingSystemResult, so onDestroy then skips
                                    // listener.onUiActivityStopped for this launch.
                                    if (UI.getListSelectedItemId() == 1)
                                    {
                                        awaitingSystemResult = true;
                                        AppPreferences.setSoftPkiMode(appContext, AppPreferences.SoftPkiMode.ENABLED_SOFT_PKI);
                                    }
                                    else
                                    {
                                        AppPreferences.setSoftPkiMode(appContext, AppPreferences.SoftPkiMode.DISABLED);
                                    }
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final CharSequence[] SOFT_PKI_CHOICE = new CharSequence[] {
                            getString(R.string.idgo800_config_soft_pki_disabled),
                            getString(R.string.idgo800_config_soft_pki_enabled_soft)
                    };

                    // The stored mode is used directly as the preselected row of this two-entry
                    // list.
                    int softPkiChoice = AppPreferences.getSoftPkiMode(appContext);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_soft_pki), SOFT_PKI_CHOICE, softPkiChoice, softPkiListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_PIN_KEYBOARD_UI"))
                {
                    // PIN KEYBOARD CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener keyboardListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    if (UI.getListSelectedItemId() == 2)
                                    {
                                        // Selected item is Secure Keypad
                                        AppPreferences.setSecureKeypad(appContext, true);
                                    }
                                    else
                                    {
                                        // For rows 0 and 1 the secure keypad is switched off, and
                                        // the keyboard type is stored as 2 for row 0 (numeric) and
                                        // 1 for row 1 (text).
                                        AppPreferences.setSecureKeypad(appContext, false);

                                        // Selected item is Numeric or Text
                                        AppPreferences.setPinKeyboardType(appContext, UI.getListSelectedItemId() != 0 ? 1 : 2);
                                    }

                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 3;
                    final CharSequence[] KEYBOARD_CHOICE = new CharSequence[items];
                    // The secure keypad preselects row 2. Otherwise a stored type with bit 2 set
                    // preselects row 0, so type 2 maps back to numeric and type 1 to text, the
                    // reverse of the mapping stored by the listener.
                    int keyboardChoice = 0;

                    // if an enabled pref for Secure Keypad
                    if (AppPreferences.isSecureKeypad(this))
                        keyboardChoice = 2;
                    else
                        keyboardChoice = ((AppPreferences.getPinKeyboardType(this) & 2) == 2) ? 0 : 1;

                    KEYBOARD_CHOICE[0] = getString(R.string.idgo800_config_keyboard_numeric);
                    KEYBOARD_CHOICE[1] = getString(R.string.idgo800_config_keyboard_text);
                    KEYBOARD_CHOICE[2] = getString(R.string.idgo800_config_keyboard_secure);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_keyboard), KEYBOARD_CHOICE, keyboardChoice, keyboardListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_LANGUAGE_UI"))
                {
                    // LANGUAGE CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");
                    intent.getBooleanExtra("apply_language", false);

                    DialogInterface.OnClickListener languageListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The row index itself is stored as the language id, 0 for the
                                    // default and 1 to 3 for the listed languages.
                                    int languageId = UI.getListSelectedItemId();
                                    AppPreferences.setUiLanguage(appContext, languageId);
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 4;
                    final CharSequence[] LANGUAGE_CHOICE = new CharSequence[items];
                    // The stored id is used directly as the preselected row of the four-entry
                    // list.
                    int languageChoice = AppPreferences.getUiLanguage(appContext);

                    LANGUAGE_CHOICE[0] = getString(R.string.idgo800_config_language_default);
                    LANGUAGE_CHOICE[1] = getString(R.string.idgo800_config_language_english);
                    LANGUAGE_CHOICE[2] = getString(R.string.idgo800_config_language_french);
                    LANGUAGE_CHOICE[3] = getString(R.string.idgo800_config_language_spanish);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_language), LANGUAGE_CHOICE, languageChoice, languageListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_OMAPI_READER_UI"))
                {
                    // OMAPI READER CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener omapiListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The choice is accepted only while an OMAPI route exists. One
                                    // selection sets both the OMAPI and the microSD reader
                                    // preferences.
                                    if (CardUtils.hasOmapiService(appContext) || DeviceUtils.isAndroidIccApiAvailable(appContext))
                                    {
                                        AppPreferences.setOmapiReaderEnabled(appContext, UI.getListSelectedItemId() == 0);
                                        AppPreferences.setMicrosdReaderEnabled(appContext, UI.getListSelectedItemId() == 0);
                                    }
                                    else
                                    {
                                        UI.showInfo(activity, getString(R.string.idgo800_config_omapi_reader), getString(R.string.idgo800_msg_no_omapi), -16777216, true, true, null);
                                    }
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 2;
                    final CharSequence[] OMAPI_CHOICE = new CharSequence[items];
                    // Row 0 (enabled) is preselected when either of the two preferences is on.
                    int omapiChoice = (AppPreferences.isOmapiReaderEnabled(this) || AppPreferences.isMicrosdReaderEnabled(this)) ? 0 : 1;

                    // Without an OMAPI route the preference is switched off and only an
                    // information dialog appears; the choice list is never built.
                    if (!CardUtils.hasOmapiService(this) && !DeviceUtils.isAndroidIccApiAvailable(this))
                    {
                        // Ensure the internal pref is disabled
                        AppPreferences.setOmapiReaderEnabled(appContext, false);

                        UI.showInfo(activity, getString(R.string.idgo800_config_omapi_reader), getString(R.string.idgo800_msg_no_omapi), -16777216, true, true, null);
                        return;
                    }

                    OMAPI_CHOICE[0] = getString(R.string.idgo800_config_omapi_reader_enabled);
                    OMAPI_CHOICE[1] = getString(R.string.idgo800_config_omapi_reader_disabled);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_omapi_reader), OMAPI_CHOICE, omapiChoice, omapiListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_MICROSD_READER_UI"))
                {
                    // MICROSD READER CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener microsdListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // As with OMAPI, the choice applies only while a microSD card
                                    // is detected; otherwise an information dialog is shown
                                    // instead.
                                    if (CardUtils.isCardPresent2(appContext))
                                    {
                                        AppPreferences.setMicrosdReaderEnabled(appContext, UI.getListSelectedItemId() == 0);
                                    }
                                    else
                                    {
                                        UI.showInfo(activity, getString(R.string.idgo800_config_microsd_reader), getString(R.string.idgo800_msg_no_microsd), -16777216, true, true, null);
                                    }
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 2;
                    final CharSequence[] MICROSD_CHOICE = new CharSequence[items];
                    int microsdChoice = AppPreferences.isMicrosdReaderEnabled(this) ? 0 : 1;

                    // With no card present the preference is forced off and dispatch stops after
                    // the information dialog.
                    if (!CardUtils.isCardPresent2(this))
                    {
                        // Ensure the internal pref is disabled
                        AppPreferences.setMicrosdReaderEnabled(appContext, false);

                        UI.showInfo(activity, getString(R.string.idgo800_config_microsd_reader), getString(R.string.idgo800_msg_no_microsd), -16777216, true, true, null);
                        return;
                    }

                    MICROSD_CHOICE[0] = getString(R.string.idgo800_config_microsd_reader_enabled);
                    MICROSD_CHOICE[1] = getString(R.string.idgo800_config_microsd_reader_disabled);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_microsd_reader), MICROSD_CHOICE, microsdChoice, microsdListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_BLE_READER_UI"))
                {
                    // BLUETOOTH LOW ENERGY READER CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener bleListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The BLE choice is stored only on hardware with Bluetooth LE.
                                    if (CardUtils.hasBluetoothLe(appContext))
                                    {
                                        AppPreferences.setBleReaderEnabled(appContext, UI.getListSelectedItemId() == 0);
                                    }
                                    else
                                    {
                                        UI.showInfo(activity, getString(R.string.idgo800_config_ble_reader), getString(R.string.idgo800_msg_no_ble), -16777216, true, true, null);
                                    }
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 2;
                    final CharSequence[] BLUETOOTH_CHOICE = new CharSequence[items];
                    int bleChoice = AppPreferences.isBleReaderEnabled(this) ? 0 : 1;

                    // Hardware without Bluetooth LE gets the preference forced off and an
                    // information dialog instead of the list.
                    if (!CardUtils.hasBluetoothLe(this))
                    {
                        // Ensure the internal pref is disabled
                        AppPreferences.setBleReaderEnabled(appContext, false);

                        UI.showInfo(activity, getString(R.string.idgo800_config_ble_reader), getString(R.string.idgo800_msg_no_ble), -16777216, true, true, null);
                        return;
                    }

                    BLUETOOTH_CHOICE[0] = getString(R.string.idgo800_config_ble_reader_enabled);
                    BLUETOOTH_CHOICE[1] = getString(R.string.idgo800_config_ble_reader_disabled);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_ble_reader), BLUETOOTH_CHOICE, bleChoice, bleListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_USB_READER_UI"))
                {
                    // USB READER CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener usbListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The USB choice is stored only when USB host mode is
                                    // available.
                                    if (CardUtils.hasUsbHost(appContext))
                                    {
                                        AppPreferences.setUsbReaderEnabled(appContext, UI.getListSelectedItemId() == 0);
                                    }
                                    else
                                    {
                                        UI.showInfo(activity, getString(R.string.idgo800_config_usb_reader), getString(R.string.idgo800_msg_no_usb), -16777216, true, true, null);
                                    }
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 2;
                    final CharSequence[] USB_CHOICE = new CharSequence[items];
                    int usbChoice = AppPreferences.isUsbReaderEnabled(this) ? 0 : 1;

                    // Without USB host mode the preference is forced off and dispatch stops.
                    if (!CardUtils.hasUsbHost(this))
                    {
                        // Ensure the internal pref is disabled
                        AppPreferences.setUsbReaderEnabled(appContext, false);

                        UI.showInfo(activity, getString(R.string.idgo800_config_usb_reader), getString(R.string.idgo800_msg_no_usb), -16777216, true, true, null);
                        return;
                    }

                    USB_CHOICE[0] = getString(R.string.idgo800_config_usb_reader_enabled);
                    USB_CHOICE[1] = getString(R.string.idgo800_config_usb_reader_disabled);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_usb_reader), USB_CHOICE, usbChoice, usbListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_NFC_READER_UI"))
                {
                    // NFC READER CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener nfcListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // The NFC choice is stored only when the device reports NFC.
                                    if (CardUtils.hasNfc(appContext))
                                    {
                                        AppPreferences.setNfcReaderEnabled(appContext, UI.getListSelectedItemId() == 0);
                                    }
                                    else
                                    {
                                        UI.showInfo(activity, getString(R.string.idgo800_config_nfc_reader), getString(R.string.idgo800_msg_no_nfc), -16777216, true, true, null);
                                    }

                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final int items = 2;
                    final CharSequence[] NFC_CHOICE = new CharSequence[items];
                    int nfcChoice = AppPreferences.isNfcReaderEnabled(this) ? 0 : 1;

                    // Without NFC the preference is forced off and dispatch stops.
                    if (!CardUtils.hasNfc(this))
                    {
                        // Ensure the internal pref is disabled
                        AppPreferences.setNfcReaderEnabled(appContext, false);

                        UI.showInfo(activity, getString(R.string.idgo800_config_nfc_reader), getString(R.string.idgo800_msg_no_nfc), -16777216, true, true, null);
                        return;
                    }

                    NFC_CHOICE[0] = getString(R.string.idgo800_config_nfc_reader_enabled);
                    NFC_CHOICE[1] = getString(R.string.idgo800_config_nfc_reader_disabled);

                    try
                    {
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_nfc_reader), NFC_CHOICE, nfcChoice, nfcListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CONFIG_PPDU_EMULATION_UI"))
                {
                    // PPDU EMULATION CONFIG

                    resultStatus = 0;

                    final String dialogTitle = intent.getStringExtra("title");

                    DialogInterface.OnClickListener ppduListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    // Row 0 turns emulation on and row 1 turns it off.
                                    AppPreferences.setPpduEmulation(appContext, UI.getListSelectedItemId() == 0);
                                    resultStatus = 0;
                                }
                                else
                                {
                                    resultStatus = 100;
                                }

                                finished = true;
                                resultCode = resultStatus;
                            }
                            catch (Exception e)
                            {
                                finished = true;
                                resultCode = resultStatus;
                            }

                            UIActivity.this.finish();
                        }
                    };

                    final CharSequence[] PPDU_CHOICE = new CharSequence[2];

                    PPDU_CHOICE[0] = getString(R.string.idgo800_config_ppdu_emulation_enabled);
                    PPDU_CHOICE[1] = getString(R.string.idgo800_config_ppdu_emulation_disabled);

                    try
                    {
                        // Row 1 (disabled) is always preselected, whatever the stored setting is.
                        UI.showSingleChoiceList(activity, dialogTitle != null ? dialogTitle : getString(R.string.idgo800_config_ppdu_emulation), PPDU_CHOICE, 1, ppduListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        // Nothing
                    }

                }
                else if (cmdName.equals("CMD_LOCK_SCREEN_UI"))
                {
                    // Lock screen

                    resultStatus = 0;

                    final String title = intent.getStringExtra("title");
                    final String summary = intent.getStringExtra("summary");

                    try
                    {
                        KeyguardManager keyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                        // Set before the system screen starts so that onPause, which follows as
                        // that screen covers this one, does not report a cancel.
                        awaitingSystemResult = true;
                        // Request code 1 routes the answer to the lock-screen branch of
                        // onActivityResult.
                        startActivityForResult(keyGuardManager.createConfirmDeviceCredentialIntent(title, summary), 1);
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "Lock Screen: " + e.toString());
                        // No secure lock set (no intent): ends as a cancel (100); finishing in
                        // onCreate skips onPause.
                        awaitingSystemResult = false;
                        // The wait flag is cleared first so onDestroy still notifies the listener.
                        resultCode = 100;
                        finished = true;
                        finish();
                    }

                }
                else if (cmdName.equals("CMD_DEVICE_ADMIN_UI"))
                {
                    // Device admin

                    resultStatus = 0;

                    try
                    {
                        // Keeps onPause from reporting a cancel while the system's device-admin
                        // screen is in front.
                        awaitingSystemResult = true;
                        // Names this app's admin receiver, so the system screen asks to activate
                        // that component.
                        ComponentName deviceAdmin = new ComponentName(this, DeviceAdminReceiver.class);
                        getSystemService(Context.DEVICE_POLICY_SERVICE);

                        Intent intent2 = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent2.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                        intent2.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.idgo800_msg_device_admin));

                        // Request code 2 sends the answer to the device-admin branch of
                        // onActivityResult, which may go on to the new-password screen.
                        startActivityForResult(intent2, 2);
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "Device Admin: " + e.toString());
                    }

                }
                else if (cmdName.equals("CMD_SECURE_LOCK_SCREEN_UI"))
                {
                    // Change lock
                    resultStatus = 0;

                    try
                    {
                        awaitingSystemResult = true;
                        // Stage 2 makes the next onResume move to stage 3, and the resume after
                        // that checks the password.
                        pendingRequest = 2;

                        Intent intent2 = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                        // Started with startActivity, not ForResult, in a new task, so no
                        // onActivityResult arrives. The check is made from onResume when this
                        // activity comes back to the front.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "Secure Lock Screen: " + e.toString());
                    }

                }
            }

        }
        catch (Exception e)
        {
            UIActivity.logger.e("IDGo800_UIActivity", "Exception: " + e.toString());
        }
    }

    /**
     * Pausing while a command dialog is still open counts as leaving, unless the keypad or a
     * system screen is what covers the activity.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            UIActivity.logger.i("IDGo800_UIActivity", "UIActivity.onPause()");

            if (!finished && !secureKeypadShown && !awaitingSystemResult)
            {
                // Leaving while a dialog is still open: report it as cancelled
                UIActivity.logger.i("IDGo800_UIActivity", "Finish UI.");
                // Dismisses the open command dialog so it does not outlive the pause.
                UI.killDialog(true);

                finished = true;
                resultCode = 100;
            }
        }
        catch (Exception e)
        {
            // Nothing
        }
    }

    /**
     * Drives the new-password flow: the first resume after the launch advances the stage, and the
     * next one checks the password and ends the command.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            UIActivity.logger.i("IDGo800_UIActivity", "UIActivity.onResume()");
            UIActivity.logger.i("IDGo800_UIActivity", "Active: " + awaitingSystemResult);
            UIActivity.logger.i("IDGo800_UIActivity", "Action: " + pendingRequest);

            // First resume after the new password screen was started
            if (awaitingSystemResult && (pendingRequest == 2))
            {
                // This resume belongs to the launch itself, so the check waits for the following
                // resume.
                pendingRequest = 3;
            }
            // Check whether the new lock screen is sufficient
            else if (awaitingSystemResult && (pendingRequest == 3))
            {
                DevicePolicyManager policyManager = (DevicePolicyManager) IDGoMain.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Sets a minimum quality of PASSWORD_QUALITY_SOMETHING for this app's admin
                // component before asking isActivePasswordSufficient, so any pattern, PIN or
                // password passes. A component that is not an active admin makes this throw, and
                // the catch below ends the command.
                policyManager.setPasswordQuality(new ComponentName(this, DeviceAdminReceiver.class), DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

                if (policyManager.isActivePasswordSufficient())
                {
                    UIActivity.logger.i("IDGo800_UIActivity", "Change Lock Screen OK");

                    // Hardware secure mode follows the check result, set on success and cleared on
                    // failure.
                    AppPreferences.setHardwareSecureMode(appContext, true);

                    awaitingSystemResult = false;
                    resultCode = 0;
                }
                else
                {
                    UIActivity.logger.i("IDGo800_UIActivity", "Change Lock Screen KO");

                    AppPreferences.setHardwareSecureMode(appContext, false);

                    awaitingSystemResult = false;
                    resultCode = 100;
                }

                UIActivity.logger.i("IDGo800_UIActivity", "Finish UI.");
                finished = true;
                finish();
            }
        }
        catch (Exception e)
        {
            // If the policy calls fail during the checking stage, the command still ends, with
            // status 100.
            UIActivity.logger.e("IDGo800_UIActivity", e.toString());

            if (awaitingSystemResult && (pendingRequest == 3))
            {
                awaitingSystemResult = false;
                resultCode = 100;
                finished = true;
                finish();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            UIActivity.logger.i("IDGo800_UIActivity", "UIActivity.onDestroy()");

            // The stop callback is withheld while a system screen is pending, which means a finish
            // during the soft-PKI selection never reaches the listener.
            if ((listener != null) && (!awaitingSystemResult))
                listener.onUiActivityStopped(this);

            return;
        }
        catch (Exception e)
        {
            // Nothing
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        UIActivity.logger.i("IDGo800_UIActivity", "UIActivity.onStop()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The parameter resultCode shadows the static field, so the static one is written as
        // UIActivity.resultCode. The request code is stored next, which lets the device-admin
        // branch keep stage 2 for onResume.
        super.onActivityResult(requestCode, resultCode, data);

        // store current request code
        pendingRequest = requestCode;

        UIActivity.logger.i("IDGo800_UIActivity", "onActivityResult: " + requestCode);

        // For the lock-screen confirmation only RESULT_OK counts as success; any other answer ends
        // with 100.
        if (requestCode == 1)
        {
            // Lock screen confirm result intent

            UIActivity.resultCode = 100;
            if (resultCode == RESULT_OK)
            {
                UIActivity.resultCode = 0;
            }

            awaitingSystemResult = false;
            pendingRequest = 0;

            finished = true;
            finish();
        }
        else if (requestCode == 2)
        {
            // Device admin enable result intent

            UIActivity.logger.i("IDGo800_UIActivity", "Device Admin enabled: " + resultCode);

            UIActivity.resultCode = 100;
            // Only an accepted admin request goes on to the password check; a refusal ends with
            // 100.
            if (resultCode == RESULT_OK)
            {
                UIActivity.resultCode = 0;

                try
                {
                    // If lock screen is not sufficient, ask for a new password
                    DevicePolicyManager policyManager = (DevicePolicyManager) IDGoMain.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    policyManager.setPasswordQuality(new ComponentName(this, DeviceAdminReceiver.class), DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                    // When the current lock is too weak, hardware secure mode is cleared and the
                    // new-password screen is opened.
                    if (!policyManager.isActivePasswordSufficient())
                    {
                        AppPreferences.setHardwareSecureMode(appContext, false);

                        Intent intent2 = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);

                        // Returns with awaitingSystemResult still set and pendingRequest at 2, so
                        // the onResume stages 2 and 3 complete the command after the password
                        // screen.
                        return;
                    }
                    else
                    {
                        AppPreferences.setHardwareSecureMode(appContext, true);
                    }

                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", e.toString());
                }
            }

            // Reached when the admin request was refused, or accepted with a sufficient password
            // or a failed check, and the command ends here.
            awaitingSystemResult = false;
            pendingRequest = 0;

            finished = true;
            finish();
        }
    }

    /**
     * Sends the secret or admin response to the card with mode 0 and maps a failure to a status. A
     * wrong PIN (11) shows the remaining tries and leaves the activity open; every other outcome
     * publishes the status and finishes. It is called from authListener and from onCardResponse.
     */
    private static void authenticate(byte role, byte[] response)
    {
        int tries = 0;
        // Starts from 0, so a call that returns normally ends with status 0.
        UIActivity.resultStatus = 0;

        try
        {
            if (role == 2)
            {
                cardSession.authenticateEx((byte)0, role, response);
            }
            else
            {
                cardSession.authenticateEx((byte)0, role, response);
            }
        }
        catch (Exception e)
        {
            try
            {
                // Mapped as in the other card paths: 1 for an IOException name, otherwise the card
                // error number.
                if (e.toString().startsWith("java.io.IOException"))
                {
                    UIActivity.resultStatus = 1;
                }
                else
                {
                    UIActivity.resultStatus = CardException2.errorNumberOf(e);
                }

                if (UIActivity.resultStatus == 11)
                {
                    try
                    {
                        tries = cardSession.getTriesRemaining(role);
                    }
                    catch (Exception remainingErr)
                    {
                        // Nothing
                    }

                    // tries stays at 0 when the lookup throws, and -1 shows the unknown text.
                    String errMsg = appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + (tries != -1 ? String.valueOf(tries) : appContext.getString(R.string.idgo800_unknown));

                    UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_login_ko), errMsg, -16777216, true, true, null);
                }
            }
            catch (Exception showErr)
            {
                // Nothing
            }
        }

        // finished is set for the wrong-PIN case as well, while the error dialog is still on
        // screen.
        finished = true;
        UIActivity.resultCode = UIActivity.resultStatus;

        // The wrong-PIN status keeps the activity open; a failure in finish() itself is ignored.
        if (UIActivity.resultStatus != 11)
        {
            try { activity.finish(); }
            catch (Exception e) { }
        }
    }

    /**
     * Changes newRole's PIN in mode 0x2, authorized by its old PIN, after checking the
     * confirmation. A wrong old PIN (11), a mismatch (101) or a rejected new PIN (2) keep the
     * activity open under an error dialog; other results finish it. A null PIN array throws from
     * the comparison into the outer catch, which skips publishing the result, and the activity is
     * finished with resultStatus still 0.
     */
    private static void changeAuthenticator(byte newRole, byte[] oldPin, byte[] newPin, byte[] confPin, int maxTries)
    {
        int tries = 0;
        UIActivity.resultStatus = 0;

        try
        {
            // Equal length plus a comparison over the full length; two empty arrays pass.
            if ((newPin.length == confPin.length) && (ByteUtils.regionEquals(newPin, 0, confPin, 0, newPin.length)))
            {
                try
                {
                    // Mode 0x2 with the same role on both sides changes the PIN in place using the
                    // old PIN.
                    cardSession.changeAuthenticatorEx((byte)0x2, newRole, oldPin, newRole, newPin, maxTries);
                }
                catch (Exception e)
                {
                    if (e.toString().startsWith("java.io.IOException"))
                    {
                        UIActivity.resultStatus = 1;
                    }
                    else
                    {
                        UIActivity.resultStatus = CardException2.errorNumberOf(e);
                    }

                    if (UIActivity.resultStatus == 11)
                    {
                        try
                        {
                            tries = cardSession.getTriesRemaining(newRole);
                        }
                        catch (Exception remainingErr)
                        {
                            // Nothing
                        }

                        String errMsg = appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + (tries != -1 ? String.valueOf(tries) : appContext.getString(R.string.idgo800_unknown));

                        UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_change_ko), errMsg, -16777216, true, true, null);
                    }
                    else if (UIActivity.resultStatus == 2)
                    {
                        // Starts with the unknown text, which is shown when the rule check gives
                        // no usable code.
                        String ppErrMsg = appContext.getString(R.string.idgo800_unknown);
                        try {
                            // Sends the new PIN as property 0x81 so that the card reports which
                            // rule it breaks. Only a CardException2 carries the 20 to 29 code used
                            // below.
                            cardSession.setCardProperty((byte) 0x81, newPin, newRole);
                        }
                        catch (CardException2 ce) {
                            // The card names the broken rule by its error code (20-29).
                            ppErrMsg = ppErrorMessageForCode(ce.errorCode.code);
                        }
                        catch (Exception err) {
                            ppErrMsg = appContext.getString(R.string.idgo800_unknown);
                        }
                        UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_change_ko), ppErrMsg, -16777216, true, true, null);
                    }
                }

            }
            else
            {
                // The change is never attempted when the confirmation differs; 101 and the error
                // dialog follow.
                UIActivity.resultStatus = 101;
                UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_change_ko), appContext.getString(R.string.idgo800_ui_wrong_conf), -16777216, true, true, null);
            }

            // The result is published even for the codes that keep the activity open, so callers
            // see it while the dialog is showing.
            finished = true;
            UIActivity.resultCode = UIActivity.resultStatus;
        }
        catch (Exception e)
        {
            // Nothing
        }

        // Statuses 11, 101 and 2 stay open behind their dialogs; everything else ends the activity
        // here.
        if ((UIActivity.resultStatus != 11) && (UIActivity.resultStatus != 101) && (UIActivity.resultStatus != 2))
        {
            activity.finish();
        }
    }

    /**
     * Same as changeAuthenticator, but it uses the static changeMode and a separate oldRole whose
     * secret (PUK, PIN or admin response) authorizes the change. A wrong secret reads the
     * remaining tries of oldRole, not newRole.
     */
    private static void changeAuthenticatorWithMode(byte newRole, byte oldRole, byte[] oldPin, byte[] newPin, byte[] confPin, int maxTries)
    {
        int tries = 0;
        UIActivity.resultStatus = 0;

        try
        {
            if ((newPin.length == confPin.length) && (ByteUtils.regionEquals(newPin, 0, confPin, 0, newPin.length)))
            {
                try
                {
                    // changeMode is the value read from the intent, so any non-0x2 mode reaches
                    // the card unchanged.
                    cardSession.changeAuthenticatorEx(changeMode, oldRole, oldPin, newRole, newPin, maxTries);
                }
                catch (Exception e)
                {
                    if (e.toString().startsWith("java.io.IOException"))
                    {
                        UIActivity.resultStatus = 1;
                    }
                    else
                    {
                        UIActivity.resultStatus = CardException2.errorNumberOf(e);
                    }

                    if (UIActivity.resultStatus == 11)
                    {
                        try
                        {
                            // The count is read for the authorizing role, whose try counter a
                            // wrong secret uses up.
                            tries = cardSession.getTriesRemaining(oldRole);
                        }
                        catch (Exception remainingErr)
                        {
                            // Nothing
                        }

                        String errMsg = appContext.getString(R.string.idgo800_ui_remaining_tries) + ": " + (tries != -1 ? String.valueOf(tries) : appContext.getString(R.string.idgo800_unknown));

                        UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_unblock_ko), errMsg, -16777216, true, true, null);
                    }
                    else if (UIActivity.resultStatus == 2)
                    {
                        String ppErrMsg = appContext.getString(R.string.idgo800_unknown);
                        try {
                            // The same rule check as in changeAuthenticator, reporting through the
                            // unblock-failed title.
                            cardSession.setCardProperty((byte) 0x81, newPin, newRole);
                        }
                        catch (CardException2 ce) {
                            // The card names the broken rule by its error code (20-29).
                            ppErrMsg = ppErrorMessageForCode(ce.errorCode.code);
                        }
                        catch (Exception err) {
                            ppErrMsg = appContext.getString(R.string.idgo800_unknown);
                        }
                        UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_unblock_ko), ppErrMsg, -16777216, true, true, null);
                    }
                }

            }
            else
            {
                UIActivity.resultStatus = 101;
                UI.showInfo(activity, appContext.getString(R.string.idgo800_ui_unblock_ko), appContext.getString(R.string.idgo800_ui_wrong_conf), -16777216, true, true, null);
            }

            finished = true;
            UIActivity.resultCode = UIActivity.resultStatus;
        }
        catch (Exception e)
        {
            // Nothing
        }

        // As in changeAuthenticator, only 11, 101 and 2 leave the activity open.
        if ((UIActivity.resultStatus != 11) && (UIActivity.resultStatus != 101) && (UIActivity.resultStatus != 2))
        {
            activity.finish();
        }
    }

    /**
     * Receives the secure keypad's result, with one array per entered field or null when the
     * keypad was left. It routes the result by the launch command: login calls authenticate, the
     * change flows step from the first secret to the confirmation keypad and then to the change
     * call, and PIN_VERIFY_UI stores the PIN. Exceptions, including a null commandName, are logged
     * and return without finishing.
     */
    protected static void onCardResponse(byte[][] response)
    {
        // Becomes false for the flows whose helpers decide when to finish, or that open another
        // keypad.
        boolean exit = true;

        try
        {
            // A null result means the keypad was left, which is reported as the cancel status 100.
            if (response != null)
            {
                if (commandName.equals("AUTHENTICATE_UI"))
                {
                    exit = false;

                    if (role == 2)
                    {
                        // Admin role
                        byte[] challenge = CardUtils.hexToBytes(HexUtil.readString(response[0]));
                        // The keypad returns the admin response as hex text; readString and
                        // hexToBytes turn 16 characters into 8 bytes before the response is sent.
                        authenticate(role, challenge);
                    }
                    else
                    {
                        authenticate(role, response[0]);
                    }
                }
                else if (commandName.equals("CHANGE_AUTHENTICATOR_UI") && (changeMode == 0x2))
                {
                    exit = false;

                    // Stage 1 stores the first secret and opens the keypad that asks for the new
                    // PIN and its confirmation.
                    if (changeStep == 1)
                    {
                        firstNewPin = response[0];
                        changeStep++;

                        showSecureKeypadWithConfirm(appContext.getString(R.string.idgo800_ui_change_pin) + " " + getKeyRoleName(newRole), appContext.getString(R.string.idgo800_ui_enter_new_pin), appContext.getString(R.string.idgo800_ui_enter_conf_pin));
                    }
                    else
                    {
                        // Stage 2 supplies the stored first entry as the old PIN, and response[0]
                        // and response[1] as the new PIN and its confirmation.
                        changeAuthenticator(newRole, firstNewPin, response[0], response[1], maxTries);
                    }
                }
                else if (commandName.equals("CHANGE_AUTHENTICATOR_UI") && (changeMode != 0x2))
                {
                    exit = false;

                    if (changeStep == 1)
                    {
                        // For an admin old role the first entry is hex text and is decoded to
                        // bytes before it is stored.
                        if (oldRole == 2)
                        {
                            // Admin role
                            firstNewPin = CardUtils.hexToBytes(HexUtil.readString(response[0]));
                        }
                        else
                        {
                            firstNewPin = response[0];
                        }

                        changeStep++;

                        showSecureKeypadWithConfirm(appContext.getString(R.string.idgo800_ui_unblock_pin) + " " + getKeyRoleName(newRole), appContext.getString(R.string.idgo800_ui_enter_new_pin), appContext.getString(R.string.idgo800_ui_enter_conf_pin));
                    }
                    else
                    {
                        // The decoded PUK or admin response authorizes the change, with the two
                        // new entries compared inside the helper.
                        changeAuthenticatorWithMode(newRole, oldRole, firstNewPin, response[0], response[1], maxTries);
                    }
                }
                else if (commandName.equals("PIN_VERIFY_UI"))
                {
                    // Only the first field is kept, as the PIN that the caller reads back.
                    pinValue = response[0];

                    resultStatus = 0;
                    finished = true;

                    resultCode = resultStatus;
                }
                else
                {
                    // Any other command that used the keypad ends with status 0 once a result
                    // arrives.
                    resultStatus = 0;
                    finished = true;

                    resultCode = resultStatus;
                }
            }
            else
            {
                resultStatus = 100;
                finished = true;

                resultCode = resultStatus;
            }
        }
        catch (Exception e)
        {
            UIActivity.logger.e("IDGo800_UIActivity", e.toString());
            // Returns without finishing, so the activity stays open after the error is logged.
            return;
        }

        if (exit)
        {
            try { activity.finish(); }
            catch (Exception e) { }
        }
    }

    /**
     * Configures the shared Settings2 instance for a ten-digit numeric keypad with one prompt
     * line, then starts SecureKeypadFragment through appContext. The result comes back later
     * through onCardResponse. Failures are only logged, which leaves the activity open with no
     * input shown.
     */
    private static void showSecureKeypad(String title, String summary)
    {
        // One shared instance carries the options to the keypad, so every keypad launch must set
        // all of them before startActivity.
        Settings2 settings = Settings2.getInstance();

        try
        {
            //  Handle title and summary
            SecureKeypadFragment.title = title;
            // The summary is stored as the settings title while the heading goes into the static
            // SecureKeypadFragment.title.
            settings.setTitle(summary);

            // false marks a single-entry keypad; the confirm variant sets true together with a
            // label.
            settings.dirty = false;
            settings.setTextColorWhite();
            settings.setCursorBlack();
            settings.setHighlightBlue();
            settings.setHighlightTextGray();
            settings.setPressedWhite();
            settings.setPressedTextWhite();
            settings.borderColor = 3;
            settings.setShadowBlack();
            settings.minWidth = 40;
            settings.setBackgroundWhite();
            settings.setBorderWhite();
            settings.setHintGray();
            settings.setButtonColorDark();
            settings.setDisabledGray();
            settings.setErrorColorBlue();
            settings.setWarnColorBlue();
            settings.setHintTextGray();
            settings.setDisabledTextGray();

            // Default value
            settings.setRows(4);
            settings.columns = 4;
            settings.enabled = false;
            settings.visible = true;
            // Stores the current time modulo 9999, a value from 0 to 9998, on each launch.
            settings.setDuration( System.currentTimeMillis() % 9999 );
            settings.selected = true;
            // Entries from 1 to 16 digits are accepted.
            settings.setMinDigits(1);

            settings.maxDigits = 16;
            settings.hovered = false;

            //  Prepare the set of digits to print on the onscreen keypad
            ArrayList<Character> characters = new ArrayList<Character>();
            // Digits 0 to 9 are added in order at indexes 0 to 9.
            String chars = "0123456789";
            for(int i=0; i<chars.toCharArray().length; i++) {
                char c = chars.toCharArray()[i];
                characters.add(i, c);
            }
            try
            {
                settings.setCharacters(characters);

                //  Call the onscreen keypad activity
                Intent intent = new Intent( appContext, SecureKeypadFragment.class);
                // Starting it from appContext works because appContext is this activity, so no
                // new-task flag is needed.
                appContext.startActivity(intent);
            }
            catch (Exception e)
            {
                UIActivity.logger.e("IDGo800_UIActivity", "SP: " + e.toString());
            }
        }
        catch (Exception e)
        {
            UIActivity.logger.e("IDGo800_UIActivity", "SP: " + e.toString());
        }
    }

    /**
     * Same keypad set-up as showSecureKeypad, but with a second labelled field for the
     * confirmation, so onCardResponse receives two entries. A null label throws before the keypad
     * is configured or started, and the outer catch only logs it.
     */
    private static void showSecureKeypadWithConfirm(String title, String text, String label)
    {
        Settings2 settings = Settings2.getInstance();

        try
        {
            //  Handle title and summary
            SecureKeypadFragment.title = title;
            settings.setTitle(text);

            // Handle labels
            if (label == null)
            {
                throw new IllegalArgumentException(Messages.labelTextNullError);
            }
            // The label is trimmed so surrounding whitespace does not reach the keypad.
            settings.label = label.trim();
            settings.dirty = true;

            // Handle visual options
            settings.setTextColorWhite();
            settings.setCursorBlack();
            settings.setHighlightBlue();
            settings.setHighlightTextGray();
            settings.setPressedWhite();
            settings.setPressedTextWhite();
            settings.borderColor = 3;
            settings.setShadowBlack();
            settings.minWidth = 40;
            settings.setBackgroundWhite();
            settings.setBorderWhite();
            settings.setHintGray();
            settings.setButtonColorDark();
            settings.setDisabledGray();
            settings.setErrorColorBlue();
            settings.setWarnColorBlue();
            settings.setHintTextGray();
            settings.setDisabledTextGray();


            // Default value
            settings.setRows(4);
            settings.columns = 4;
            settings.enabled = false;
            settings.visible = true;
            settings.setDuration( System.currentTimeMillis() % 9999 );
            settings.selected = true;
            settings.setMinDigits(1);

            settings.maxDigits = 16;
            settings.hovered = false;

            //  Prepare the set of digits to print on the onscreen keypad
            ArrayList<Character> characters = new ArrayList<Character>();
            String chars = "0123456789";
            for(int i=0; i<chars.toCharArray().length; i++) {
                char c = chars.toCharArray()[i];
                characters.add(i, c);
            }
            try
            {
                settings.setCharacters(characters);

                //  Call the onscreen keypad activity
                Intent intent = new Intent( appContext, SecureKeypadFragment.class);
                appContext.startActivity(intent);
            }
            catch (Exception e)
            {
                UIActivity.logger.e("IDGo800_UIActivity", "SP: " + e.toString());
            }
        }
        catch (Exception e)
        {
            UIActivity.logger.e("IDGo800_UIActivity", "SP: " + e.toString());
        }
    }

    /**
     * Opens the keypad in hex mode for admin responses, with 16 characters 0 to 9 and A to F on
     * five rows. It requires exactly 16 characters, since the minimum and maximum are both 16.
     */
    private static void showHexSecureKeypad(String title, String summary)
    {
        Settings2 settings = Settings2.getInstance();

        try
        {
            //  Handle title and summary
            SecureKeypadFragment.title = title;
            settings.setTitle(summary);

            settings.dirty = false;
            settings.setTextColorWhite();
            settings.setCursorBlack();
            settings.setHighlightBlue();
            settings.setHighlightTextGray();
            settings.setPressedWhite();
            settings.setPressedTextWhite();
            settings.borderColor = 3;
            settings.setShadowBlack();
            settings.minWidth = 40;
            settings.setBackgroundWhite();
            settings.setBorderWhite();
            settings.setHintGray();
            settings.setButtonColorDark();
            settings.setDisabledGray();
            settings.setErrorColorBlue();
            settings.setWarnColorBlue();
            settings.setHintTextGray();
            settings.setDisabledTextGray();

            // Default value
            settings.setRows(5);
            settings.columns = 4;
            settings.enabled = false;
            settings.visible = true;
            // Unlike the digit keypads, this one sets selected to false.
            settings.selected = false;
            // 0x10 is 16, the same as the maximum set below.
            settings.setMinDigits(0x10);

            settings.maxDigits = 16;
            settings.hovered = false;

            //  Prepare the set of digits to print on the onscreen keypad
            ArrayList<Character> characters = new ArrayList<Character>();
            String chars = "0123456789ABCDEF";
            for(int i=0; i<chars.toCharArray().length; i++) {
                char c = chars.toCharArray()[i];
                characters.add(i, c);
            }
            try
            {
                settings.setCharacters(characters);

                //  Call the onscreen keypad activity
                Intent intent = new Intent( appContext, SecureKeypadFragment.class);
                appContext.startActivity(intent);
            }
            catch (Exception e)
            {
                UIActivity.logger.e("IDGo800_UIActivity", "SP: " + e.toString());
            }
        }
        catch (Exception e)
        {
            UIActivity.logger.e("IDGo800_UIActivity", "SP: " + e.toString());
        }
    }

    /**
     * Stores a clone, so later changes to the caller's logger object do not reach this class. A
     * null argument keeps the current logger.
     */
    public static void setLogger(ConditionalLog logger)
    {
        if (logger != null)
            UIActivity.logger = (ConditionalLog) logger.clone();
    }

    /**
     * Automatic pairing. Step 0 offers to turn Bluetooth on, step 1 starts a scan, step 2 takes
     * the preferred reader found, and step 3 sends the passcode and records the reader. Each step
     * runs in its own task. onPreExecute shows the step's dialog, doInBackground waits for the
     * answer and does the work, and onPostExecute either starts the next step or ends the chain,
     * saving the reader when the status allows.
     */
    private final class BleReaderTask extends AsyncTask
    {
        /**
         * Shared scan manager; step 1 starts the scan that step 2 reads devices from.
         */
        private BleScanManager scanManager = BleScanManager.getsInstance();

        /**
         * Records that the step-0 dialog asked to turn Bluetooth on, so the background step
         * enables the adapter only then.
         */
        boolean enableBt = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Each step begins unanswered; the dialog listeners, or the direct assignments below
            // for steps without a dialog, set finished.
            UIActivity.finished = false;
            UIActivity.resultStatus = 0;
            UIActivity.scanning = true;

            enableBt = false;

            // Step #0
            if (pairingStep == 0)
            {
                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #0");

                // The dialog appears only when the adapter is off; otherwise step 0 counts as
                // answered at once.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    try
                    {
                        enableBt = true;
                        UI.showChoice(activity, (dialogTitle != null ? dialogTitle : appContext.getString(R.string.idgo800_ble_enable_bt_title)), appContext.getString(R.string.idgo800_ble_enable_bt), UIActivity.this.getString(R.string.idgo800_dialog_cancel), UIActivity.this.getString(R.string.idgo800_dialog_ok), null, okListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "Show dialog Step #0: " + e.toString());
                    }
                }
                else
                {
                    resultStatus = 0;
                    finished = true;
                    resultCode = resultStatus;
                }
            }
            // Step #1
            if (pairingStep == 1)
            {
                // Step 1 shows no dialog and is marked answered so that the scan starts at once.
                finished = true;
                resultCode = resultStatus;
                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #1");
            }
            // Step #2
            if (pairingStep == 2)
            {
                finished = true;
                resultCode = resultStatus;

                // Step 2 is marked answered before its dialog opens, so the background search
                // starts at once. The dialog's only button aborts through okListener with status
                // 2.
                UI.showInfo(activity, (dialogTitle != null ? dialogTitle : UIActivity.this.getString(R.string.idgo800_ble_config_pairing)), UIActivity.this.getString(R.string.idgo800_ble_pairing_mode), UIActivity.this.getString(R.string.idgo800_dialog_cancel), -16777216, true, false, false, true, okListener, cancelListener);

                UIActivity.logger.i("IDGo800_UIActivity", "Show dialog Step #2");
            }
            // Step #3
            if (pairingStep == 3)
            {
                // Dismiss progress dialog before
                // to show passcode dialog
                UI.killDialog(false);

                // Step 3 starts unanswered because a passcode dialog may follow.
                UIActivity.finished = false;
                UIActivity.resultStatus = 0;
                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #3");

                try
                {
                    // Only readers matching the device-name check get a passcode dialog; others
                    // are marked answered and use the default passcode.
                    if (isEzioReader(reader))
                    {
                        UI.showEditTextDialog(activity, (dialogTitle != null ? dialogTitle : appContext.getString(R.string.idgo800_ble_config_pairing)), appContext.getString(R.string.idgo800_ble_pairing_code), null, InputType.TYPE_CLASS_NUMBER, okListener, cancelListener);
                    }
                    else
                    {
                        finished = true;
                        resultCode = resultStatus;
                    }
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "Show dialog Step #3: " + e.toString());
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return runPairingSteps();
        }

        /**
         * Polls finished once a second until the step's dialog is answered, then returns any
         * nonzero status. Otherwise it does the work for the current step and returns the
         * resulting status to onPostExecute.
         */
        private Integer runPairingSteps()
        {
            // Wait until the current dialog has been answered
            while (!finished) {
                try { Thread.sleep(1000); }
                catch (InterruptedException e) {  }
            }

            // A nonzero status from the dialog, such as 2 for cancel, ends the chain before any
            // work is done.
            if (resultStatus != 0)
                return resultStatus;

            // Step #0
            if (pairingStep == 0 && enableBt)
            {
                try
                {
                    long timeout = CardUtils.currentMillis();
                    // Waits at most 3000 ms, polling every 200 ms. If the adapter is still off
                    // after that, the step reports 0 anyway.
                    long delay = 3000;
                    UIActivity.logger.d("IDGo800_UIActivity", "Enable BT Adapter...");
                    BluetoothAdapter.getDefaultAdapter().enable();
                    do
                    {
                        Thread.sleep(200);
                    }
                    while ((!BluetoothAdapter.getDefaultAdapter().isEnabled()) && (CardUtils.currentMillis() < timeout + delay));
                    UIActivity.logger.d("IDGo800_UIActivity", "BT Adapter enabled!");
                    // Next step
                    resultStatus = 0;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "Enable BT Adapter: " + e.toString());
                    resultStatus = 4;
                }
            }

            // Step #1
            if (pairingStep == 1)
            {
                resultStatus = 0;
                UIActivity.logger.d("IDGo800_UIActivity", "Step  #1");

                publishProgress(new String[] {appContext.getString(R.string.idgo800_ble_connecting)});

                // Reset to a fixed all-zero literal before scanning; step 2 overwrites it when a
                // reader is taken.
                readerId = "00:00:00:00:00:00";

                try
                {
                    UIActivity.logger.d("IDGo800_UIActivity", "BLE start scan...");
                    // The scan runs for 120 × 1000 = 120000 ms and keeps going while steps 2 and 3
                    // run; onPostExecute stops it when the chain ends.
                    scanManager.startReaderScan(scanListener, 120 * 1000);
                }
                catch (GMMException e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE start scan: " + e.toString());
                    // Just stop to wait for reader
                    resultStatus = 4;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE start scan: " + e.toString());
                    // Just stop to wait for reader
                    resultStatus = 4;
                }
            }
            else if (pairingStep == 2)
            {
                // Starts at 1, so the status is nonzero until a reader is taken.
                resultStatus = 1;
                UIActivity.logger.d("IDGo800_UIActivity", "Step  #2");

                boolean found = false;

                // Cleared so that pressing the step-2 dialog's button, which sets finished, ends
                // the search loop.
                UIActivity.finished = false;
                do
                {
                    try
                    {
                        UIActivity.logger.d("IDGo800_UIActivity", "BLE start pairing...");

                        Thread.sleep(500);

                        reader = BleDeviceUtils.getPreferredDevice(scanManager.getProvider(), null, true);

                        if (reader == null)
                        {
                            UIActivity.logger.w("IDGo800_UIActivity", "No reader found.");
                            resultStatus = 1;
                            // A continue in a do-while jumps to the loop condition, so the search
                            // repeats every 500 ms until a reader appears or the dialog is
                            // answered.
                            continue;
                        }

                        found = true;

                        try
                        {
                            readerId = HexUtil.readString(reader.readFile("READER_IDENTIFIER"));

                            // The first byte of the RSSI file, read as a signed byte, so values
                            // above 127 in the byte come out negative.
                            int rssi = reader.readFile("BLE_RSSI_IDENTIFIER")[0];
                            UIActivity.logger.d("IDGo800_UIActivity", "One reader found: " + readerId + " (RSSI: " + rssi + "db)");
                            UIActivity.logger.d("IDGo800_UIActivity", "Min accepted level is: " + AppPreferences.getBleRssiPairing(appContext) + "db");

                            UIActivity.logger.d("IDGo800_UIActivity", "Pairing init...");
                            UIActivity.logger.d("IDGo800_UIActivity", "Reader Id = " + readerId);

                            // Resets the reader to start pairing; a failure is logged and rethrown
                            // to the outer catch, which sets status 4.
                            reader.reset();

                            UIActivity.logger.d("IDGo800_UIActivity", "BLE pairing initialized");
                        }
                        catch (GMMException e)
                        {
                            UIActivity.logger.e("IDGo800_UIActivity", "BLE start pairing: " + e.toString());
                            throw e;
                        }

                        // Success leaves the loop with status 0 while the step-2 dialog is still
                        // on screen; step 3's onPreExecute closes it.
                        resultStatus = 0;
                        break;
                    }
                    catch (GMMException e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "BLE start pairing: " + e.toString());
                        resultStatus = 4;
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "BLE start pairing: " + e.toString());
                        resultStatus = 4;
                    }
                }
                while ((found == false) && (!UIActivity.finished));

                // Error
                if (resultStatus != 0)
                {
                    return resultStatus;
                }
            }
            else if (pairingStep == 3)
            {
                UIActivity.logger.d("IDGo800_UIActivity", "Step  #3");
                resultStatus = 0;

                publishProgress(new String[] {appContext.getString(R.string.idgo800_ble_pairing)});

                try
                {
                    UIActivity.logger.d("IDGo800_UIActivity", "BLE finalize pairing...");

                    // The fixed passcode is used unless the reader matches the device-name check,
                    // in which case the typed code replaces it.
                    String passcode = "123456";
                    if (isEzioReader(reader))
                    {
                        passcode = UI.getEditText();
                    }

                    // The passcode is sent as bytes in the platform's default charset.
                    reader.sendHostData(passcode.getBytes());

                    UIActivity.logger.d("IDGo800_UIActivity", "BLE pairing finalized");

                    // Records the reader's identifier and name so that onPostExecute can store it
                    // as a paired device.
                    BleDeviceUtils.setLastConnectedDevice(HexUtil.readString(reader.readFile("READER_IDENTIFIER")), HexUtil.readString(reader.readFile("READER_DEVICE_NAME")));
                    reader.deactivate();

                    // Next step
                    resultStatus = 0;
                }
                catch (GMMException e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE setup: " + e.toString());
                    resultStatus = 4;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE setup: " + e.toString());
                    resultStatus = 4;
                }
            }

            return resultStatus;
        }

        /**
         * Runs on the UI thread after each step. Status 0 before step 3 advances the chain. Any
         * other case ends it: it shows the message at index status, stops the scan, saves the
         * reader for statuses 0, 3 and 5, clears scanning and finishes.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Integer status = (Integer) result;

            super.onPostExecute(result);
            dismissProgress();

            // A status of 0 at step 3 falls to the ending branch, so a completed pairing shows
            // errors[0] and is saved as a type-1 entry.
            if (status == 0 && pairingStep < 3)
            {
                UIActivity.logger.d("IDGo800_UIActivity", "Step #" + pairingStep + ": OK");
                // Next step
                pairingStep++;
                // Next step
                new BleReaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                Resources res = UIActivity.this.getResources();
                String[] errors = res.getStringArray(R.array.idgo800_ble_pairing_error);

                UIActivity.logger.v("IDGo800_UIActivity", "Step #" + pairingStep + ": " + status);
                // The status indexes the pairing error array directly, with 0 for success, 2 for a
                // user abort and 4 for an error.
                Toast.makeText(appContext, errors[status], Toast.LENGTH_LONG).show();

                try
                {
                    scanManager.stopScan(scanListener);
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE stop scan: " + e.toString());
                }

                // Save the paired reader
                if ((status == 0) || (status == 3))
                {
                    // Without a recorded last connection, the entry is built from readerId as "1_"
                    // + readerId + "_Unknown".
                    String address = readerId;
                    String readerName = readerId;
                    String readerIdentifier = "1_" + address + "_Unknown";

                    if (BleDeviceUtils.getLastConnectedDeviceAddress() != null)
                    {
                        address = BleDeviceUtils.getLastConnectedDeviceAddress();
                        readerName = BleDeviceUtils.getLastConnectedDeviceName();
                        readerIdentifier = "1_" + address + "_" + readerName;
                    }

                    // Just saved reader that connected successfully before error
                    if (!BleDeviceUtils.isExistBlePairedDevice(address))
                    {
                        // An address already in the paired list is not added a second time.
                        BleDeviceUtils.addBlePairedDevicesList(readerIdentifier);
                    }
                }
                else if (status == 5)
                {
                    // Status 5 stores the last connected reader with the "2_" prefix instead of
                    // "1_".
                    String readerId = BleDeviceUtils.getLastConnectedDeviceAddress();
                    String readerName = BleDeviceUtils.getLastConnectedDeviceName();
                    String readerIdentifier = "2_" + readerId + "_" + readerName;

                    // Just saved reader that connected successfully before error
                    if (!BleDeviceUtils.isExistBlePairedDevice(readerId))
                    {
                        BleDeviceUtils.addBlePairedDevicesList(readerIdentifier);
                    }
                }

                scanning = false;

                UIActivity.this.finish();
            }
        }

        /**
         * This task's cancel handler sets status 2 but does not finish the activity; the waiting
         * doInBackground returns 2 and onPostExecute ends the chain.
         */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                resultStatus = 2;
                finished = true;
                resultCode = resultStatus;
            }
        };
        /**
         * The positive button continues with status 0, except at step 2, where the dialog's only
         * button means abort and gives 2. Other buttons give 2 and an exception gives 4.
         */
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                try
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        resultStatus = 0;
                        if (pairingStep == 2)
                            resultStatus = 2;

                        finished = true;
                        resultCode = resultStatus;
                    }
                    else
                    {
                        resultStatus = 2;
                        finished = true;
                        resultCode = resultStatus;
                    }
                }
                catch (Exception e)
                {
                    resultStatus = 4;
                    finished = true;
                    resultCode = resultStatus;
                }
            }
        };

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            String[] messages = (String[]) values;

            super.onProgressUpdate(messages);

            // Each published message replaces the progress text, and updateProgress creates the
            // progress dialog when none is open.
            updateProgress(messages[0]);
        }
    }

    /**
     * Pairing with the user's choice of reader. It has the same four steps as BleReaderTask, but
     * step 2 repeats, each run adding at most one newly found reader to readerIds and redisplaying
     * the list. The chain moves to step 3 only after the item click sets finished. Step 3
     * reactivates the reader before recording it.
     */
    private final class BlePairingTask extends AsyncTask
    {
        private BleScanManager scanManager = BleScanManager.getsInstance();

        /**
         * Plays the same role as enableBt in BleReaderTask: the step-0 dialog asked to turn
         * Bluetooth on.
         */
        boolean runningBt = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            UIActivity.finished = false;
            UIActivity.resultStatus = 0;
            UIActivity.scanning = true;

            runningBt = false;

            // Step #0
            if (pairingStep == 0)
            {
                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #0");

                // A new chain starts with an empty reader list and with firstScan set.
                readerIds.clear();
                readerNames.clear();
                readerCount = 0;
                firstScan = true;

                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    try
                    {
                        runningBt = true;
                        UI.showChoice(activity, (dialogTitle != null ? dialogTitle : appContext.getString(R.string.idgo800_ble_enable_bt_title)), appContext.getString(R.string.idgo800_ble_enable_bt), UIActivity.this.getString(R.string.idgo800_dialog_cancel), UIActivity.this.getString(R.string.idgo800_dialog_ok), null, okListener, cancelListener);
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "Show dialog Step #0: " + e.toString());
                    }
                }
                else
                {
                    resultStatus = 0;
                    finished = true;
                    resultCode = resultStatus;
                }
            }
            // Step #1
            if (pairingStep == 1)
            {
                finished = true;
                resultCode = resultStatus;
                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #1");
            }
            // Step #2
            if (pairingStep == 2)
            {
                finished = true;
                resultCode = resultStatus;

                // Rows are built from keys 0 upward, so row i shows the reader stored under key i.
                CharSequence[] readerNames = new CharSequence[readerIds.size()];
                for (int i = 0; i < readerNames.length; ++i)
                {
                    readerNames[i] = UIActivity.readerNames.get(i) + "\n(" + readerIds.get(i) + ")";
                }

                // Dismiss progress dialog before
                // to show reader list dialog
                UI.killDialog(false);

                // With no reader found yet, an information dialog with an abort button is shown in
                // place of the list.
                if (readerNames.length > 0)
                {
                    UI.showList(activity, (dialogTitle != null ? dialogTitle : UIActivity.this.getString(R.string.idgo800_ble_config_pairing)), UIActivity.this.getString(R.string.idgo800_ble_pairing_list), readerNames, itemClickListener, cancelListener);
                }
                else
                {
                    // In this task's okListener the positive button gives 0, not 2.
                    UI.showInfo(activity, (dialogTitle != null ? dialogTitle : UIActivity.this.getString(R.string.idgo800_ble_config_pairing)), UIActivity.this.getString(R.string.idgo800_ble_pairing_mode), UIActivity.this.getString(R.string.idgo800_dialog_cancel), -16777216, true, false, false, true, okListener, cancelListener);
                }

                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #2");
            }
            // Step #3
            if (pairingStep == 3)
            {
                // Dismiss progress dialog before
                // to show passcode dialog
                UI.killDialog(false);

                UIActivity.finished = false;
                UIActivity.resultStatus = 0;
                UIActivity.logger.d("IDGo800_UIActivity", "Show dialog Step #3");

                try
                {
                    if (isEzioReader(reader))
                    {
                        UI.showEditTextDialog(activity, (dialogTitle != null ? dialogTitle : appContext.getString(R.string.idgo800_ble_config_pairing)), appContext.getString(R.string.idgo800_ble_pairing_code), null, InputType.TYPE_CLASS_NUMBER, okListener, cancelListener);
                    }
                    else
                    {
                        finished = true;
                        resultCode = resultStatus;
                    }
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "Show dialog Step #3: " + e.toString());
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The answer to the current step's dialog is awaited before any work, as in
            // BleReaderTask.
            return runPairingSteps();
        }

        private Integer runPairingSteps()
        {
            // Wait until the current dialog has been answered
            while (!finished) {
                try { Thread.sleep(1000); }
                catch (InterruptedException e) {  }
            }

            if (resultStatus != 0)
                return resultStatus;

            // Step #0
            if (pairingStep == 0 && runningBt)
            {
                try
                {
                    long timeout = CardUtils.currentMillis();
                    long delay = 3000;
                    UIActivity.logger.d("IDGo800_UIActivity", "Enable BT Adapter...");
                    BluetoothAdapter.getDefaultAdapter().enable();
                    do
                    {
                        Thread.sleep(200);
                    }
                    while ((!BluetoothAdapter.getDefaultAdapter().isEnabled()) && (CardUtils.currentMillis() < timeout + delay));
                    UIActivity.logger.d("IDGo800_UIActivity", "BT Adapter enabled!");
                    // Next step
                    resultStatus = 0;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "Enable BT Adapter: " + e.toString());
                    resultStatus = 4;
                }
            }

            // Step #1
            if (pairingStep == 1)
            {
                resultStatus = 0;
                UIActivity.logger.d("IDGo800_UIActivity", "Step  #1");

                publishProgress(new String[] {appContext.getString(R.string.idgo800_ble_connecting)});

                readerId = "00:00:00:00:00:00";

                try
                {
                    UIActivity.logger.d("IDGo800_UIActivity", "BLE start scan...");
                    scanManager.startReaderScan(scanListener, 120 * 1000);
                }
                catch (GMMException e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE start scan: " + e.toString());
                    // Just stop to wait for reader
                    resultStatus = 4;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE start scan: " + e.toString());
                    // Just stop to wait for reader
                    resultStatus = 4;
                }
            }
            else if (pairingStep == 2)
            {
                // Starts at 0, unlike BleReaderTask's 1, so an answered dialog with nothing found
                // still reports success.
                resultStatus = 0;
                UIActivity.logger.d("IDGo800_UIActivity", "Step  #2");

                boolean found = false;

                // Cleared so that the item click or a cancel, which sets finished, ends the search
                // loop.
                UIActivity.finished = false;
                do
                {
                    try
                    {
                        UIActivity.logger.d("IDGo800_UIActivity", "BLE start pairing...");

                        Thread.sleep(500);

                        BleReader device = BleDeviceUtils.getPreferredNextDevice(scanManager.getProvider(), true, firstScan);

                        // Only the very first call of the chain is told it is the first scan.
                        firstScan = false;

                        if (device == null)
                        {
                            // A continue in a do-while jumps to the loop condition, so the loop
                            // polls until a device appears or finished is set.
                            continue;
                        }

                        found = true;

                        try
                        {
                            String id = HexUtil.readString(device.readFile("READER_IDENTIFIER"));
                            // A reader already in the list is not added again, but the loop still
                            // ends with success and the list is shown once more.
                            if (!readerIds.containsValue(id))
                            {
                                readerIds.put(readerCount, id);
                                readerNames.put(readerCount, HexUtil.readString(device.readFile("READER_DEVICE_NAME")));
                                readerCount++;
                            }

                            int rssi = device.readFile("BLE_RSSI_IDENTIFIER")[0];
                            UIActivity.logger.d("IDGo800_UIActivity", "One reader found: " + id + " (RSSI: " + rssi + "db)");
                            UIActivity.logger.d("IDGo800_UIActivity", "Min accepted level is: " + AppPreferences.getBleRssiPairing(appContext) + "db");
                        }
                        catch (GMMException e)
                        {
                            UIActivity.logger.e("IDGo800_UIActivity", "BLE scan readers: " + e.toString());
                            throw e;
                        }

                        // One device per run. onPostExecute repeats step 2 unless the user has
                        // already chosen from the list.
                        resultStatus = 0;
                        break;
                    }
                    catch (GMMException e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "BLE scan readers: " + e.toString());
                        resultStatus = 4;
                    }
                    catch (Exception e)
                    {
                        UIActivity.logger.e("IDGo800_UIActivity", "BLE scan readers: " + e.toString());
                        resultStatus = 4;
                    }
                }
                while ((found == false) && (!UIActivity.finished));

                // Error
                if (resultStatus != 0)
                {
                    return resultStatus;
                }
            }
            else if (pairingStep == 3)
            {
                UIActivity.logger.d("IDGo800_UIActivity", "Step  #3");
                resultStatus = 0;

                publishProgress(new String[] {appContext.getString(R.string.idgo800_ble_pairing)});

                try
                {
                    UIActivity.logger.d("IDGo800_UIActivity", "BLE finalize pairing...");

                    String passcode = "123456";
                    if (isEzioReader(reader))
                    {
                        passcode = UI.getEditText();
                    }

                    // The passcode bytes complete pairing; the reader is then activated to read
                    // its identifier and name.
                    reader.sendHostData(passcode.getBytes());

                    UIActivity.logger.d("IDGo800_UIActivity", "BLE pairing finalized");

                    reader.activate();
                    BleDeviceUtils.setLastConnectedDevice(HexUtil.readString(reader.readFile("READER_IDENTIFIER")), HexUtil.readString(reader.readFile("READER_DEVICE_NAME")));
                    reader.deactivate();

                    // Next step
                    resultStatus = 0;
                }
                catch (GMMException e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE setup: " + e.toString());
                    resultStatus = 4;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE setup: " + e.toString());
                    resultStatus = 4;
                }
            }

            return resultStatus;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Integer status = (Integer) result;

            super.onPostExecute(result);
            dismissProgress();

            if (status == 0 && pairingStep < 3)
            {
                UIActivity.logger.d("IDGo800_UIActivity", "Step #" + pairingStep + ": OK");

                // Step #2 only advances once a reader has been chosen
                if (pairingStep != 2 || (pairingStep == 2 && finished))
                {
                    // Step 2 advances only once finished shows a selection. Otherwise step 2 runs
                    // again, refreshing the list with any newly found reader.
                    pairingStep++;
                }
                // Next step
                new BlePairingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                Resources res = UIActivity.this.getResources();
                String[] errors = res.getStringArray(R.array.idgo800_ble_pairing_error);

                UIActivity.logger.v("IDGo800_UIActivity", "Step #" + pairingStep + ": " + status);
                Toast.makeText(appContext, errors[status], Toast.LENGTH_LONG).show();

                try
                {
                    scanManager.stopScan(scanListener);
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE stop scan: " + e.toString());
                }

                try
                {
                    // Deactivates the chosen reader at the end of the chain; a null or already
                    // inactive reader only logs the failure.
                    reader.deactivate();
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE teardown: " + e.getMessage());
                }

                // Save the paired reader
                if ((status == 0) || (status == 3))
                {
                    String address = readerId;
                    String readerName = readerId;
                    String readerIdentifier = "1_" + address + "_Unknown";

                    if (BleDeviceUtils.getLastConnectedDeviceAddress() != null)
                    {
                        address = BleDeviceUtils.getLastConnectedDeviceAddress();
                        readerName = BleDeviceUtils.getLastConnectedDeviceName();
                        readerIdentifier = "1_" + address + "_" + readerName;
                    }

                    // Just saved reader that connected successfully before error
                    if (!BleDeviceUtils.isExistBlePairedDevice(address))
                    {
                        BleDeviceUtils.addBlePairedDevicesList(readerIdentifier);
                    }
                }
                else if (status == 5)
                {
                    String readerId = BleDeviceUtils.getLastConnectedDeviceAddress();
                    String readerName = BleDeviceUtils.getLastConnectedDeviceName();
                    String readerIdentifier = "2_" + readerId + "_" + readerName;

                    // Just saved reader that connected successfully before error
                    if (!BleDeviceUtils.isExistBlePairedDevice(readerId))
                    {
                        BleDeviceUtils.addBlePairedDevicesList(readerIdentifier);
                    }
                }

                scanning = false;

                UIActivity.this.finish();
            }
        }

        /**
         * Sets status 2 without finishing; the waiting step returns it and onPostExecute ends the
         * chain.
         */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                resultStatus = 2;
                finished = true;
                resultCode = resultStatus;
            }
        };
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                try
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        resultStatus = 0;
                        finished = true;
                        resultCode = resultStatus;
                    }
                    else
                    {
                        resultStatus = 2;
                        finished = true;
                        resultCode = resultStatus;
                    }
                }
                catch (Exception e)
                {
                    resultStatus = 4;
                    finished = true;
                    resultCode = resultStatus;
                }
            }
        };
        /**
         * Handles a tap on a reader row: it looks up the identifier stored under the row id, gets
         * that reader from the scan manager, resets it to start pairing and marks step 2 answered
         * with status 0. Failures mark it answered with 4, so the chain ends.
         */
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view,
                                    int position, long id)
            {
                // Dismiss reader list dialog before
                // to show next step progress dialog
                UI.killDialog(false);

                try
                {
                    UIActivity.logger.d("IDGo800_UIActivity", "Start Pairing init... " + position + " " + id);
                    // The row id is used as the key, and the rows were built from keys 0 upward.
                    readerId = readerIds.get((int) id);
                    // The reader is looked up by its identifier's bytes in the platform default
                    // charset.
                    reader = scanManager.getReaderWithID(readerId.getBytes());

                    UIActivity.logger.d("IDGo800_UIActivity", "Pairing init...");
                    UIActivity.logger.d("IDGo800_UIActivity", "Reader Id = " + readerId);

                    // Resetting starts pairing on the chosen reader before step 3 sends the
                    // passcode.
                    reader.reset();

                    UIActivity.logger.d("IDGo800_UIActivity", "BLE pairing initialized");

                    // Next step
                    resultStatus = 0;
                    finished = true;
                    resultCode = resultStatus;
                }
                catch (GMMException e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE pairing init: " + e.toString());
                    resultStatus = 4;
                    finished = true;
                    resultCode = resultStatus;
                }
                catch (Exception e)
                {
                    UIActivity.logger.e("IDGo800_UIActivity", "BLE pairing init: " + e.toString());
                    resultStatus = 4;
                    finished = true;
                    resultCode = resultStatus;
                }
            }
        };

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            String[] messages = (String[]) values;

            super.onProgressUpdate(messages);

            updateProgress(messages[0]);
        }
    }

    /**
     * Asks for confirmation before removing the application's license. Any button press ends the
     * command with status 0, and backing out goes to the activity's cancelListener.
     */
    private static void clearLicense(final UIActivity uiActivity, final String appName)
    {
        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // -1 is DialogInterface.BUTTON_POSITIVE; only that button removes the license, and
                // a removal failure is ignored.
                if (which == -1) {
                    try {
                        LicensePrefs.removeLicense(appName);
                    } catch (Exception e) { }
                }
                UIActivity.resultStatus = 0;
                UIActivity.finished = true;
                UIActivity.resultCode = UIActivity.resultStatus;
                uiActivity.finish();
            }
        };

        UI.showChoice(activity, appName, uiActivity.getString(R.string.idgo800_license_clear_conf), null, null, null, finishListener, uiActivity.cancelListener);
    }

    /**
     * Confirms removal of a paired reader. For type-1 entries it first connects, using the same
     * reuse-or-scan logic as showBleReaderInfo, and deletes this client's entries from the
     * reader's whitelist. It then removes the entry from the paired list. Type-2 entries are only
     * removed from the list.
     */
    private static void forgetBleReader(final UIActivity uiActivity, final String bleMac)
    {
        // Second-chance dialog: the positive button removes the list entry without contacting the
        // reader (status 0), and any other button ends with status 10.
        final DialogInterface.OnClickListener forgetAnywayListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // -1 is DialogInterface.BUTTON_POSITIVE.
                if (which == -1) {
                    BleDeviceUtils.removeBlePairedDevicesList(bleMac);
                    UIActivity.resultStatus = 0;
                    UIActivity.finished = true;
                    UIActivity.resultCode = UIActivity.resultStatus;
                } else {
                    UIActivity.resultStatus = 10;
                    UIActivity.finished = true;
                    UIActivity.resultCode = UIActivity.resultStatus;
                }
                uiActivity.finish();
            }
        };

        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Only the positive button removes anything, and it resets resultStatus to 0
                // first.
                if (which == -1) {
                    UIActivity.resultStatus = 0;
                    int type = 0;
                    try {
                        // type stays 0 when the lookup throws, and then neither removal branch
                        // runs.
                        type = BleDeviceUtils.getBlePairedDeviceType(bleMac);
                    } catch (Exception e) { }
                    try {
                        if (type == 1) {
                            ReaderProvider bleProvider = null;
                            try {
                                bleProvider = GmmUtils.getProvider(ReaderType.BLE);
                                UIActivity.reader = null;
                                // Reuses the shared reader when its identifier matches the MAC;
                                // otherwise it scans and records that this call opened the link.
                                if ((GmmUtils.bleReader != null) && // try to use already connected reader
                                        (HexUtil.readString(GmmUtils.bleReader.readFile(
                                                "READER_IDENTIFIER"))).equals(bleMac)) {
                                    UIActivity.logger.d("IDGo800_UIActivity", "Reuse already connected reader");
                                    UIActivity.reader = GmmUtils.bleReader;
                                } else {
                                    UIActivity.reader = BleDeviceUtils.smartScanBle(bleProvider, bleMac,
                                            false, AppPreferences.getBleScanTimeout(IDGoMain.getContext()));
                                    UIActivity.keepConnection = true;
                                }
                                if (UIActivity.reader != null) {
                                    UIActivity.reader.activate();
                                    // A non-empty battery read marks the link as working, as in
                                    // showBleReaderInfo.
                                    byte[] battery = UIActivity.reader.readFile("READER_BATTERY_LEVEL");
                                    if (battery.length > 0) {
                                        UIActivity.readerConnected = true;
                                    }
                                } else {
                                    UIActivity.logger.w("IDGo800_UIActivity", "Connect BLE reader to get info: Reader '"
                                            + bleMac + "' not found by provider");
                                }
                            } catch (Exception e) { // case of connection failure
                                try {
                                    if (UIActivity.reader != null) {
                                        UIActivity.reader.deactivate();
                                        UIActivity.reader = null;
                                    }
                                    if (bleProvider != null) {
                                        bleProvider.release();
                                    }
                                } catch (Exception ex) {
                                    UIActivity.logger.e("IDGo800_UIActivity", "BLE teardown: " + ex.getMessage());
                                } finally {
                                    // The shared reference is dropped only when the failed reader
                                    // was the reused shared one.
                                    if (!UIActivity.keepConnection) {
                                        GmmUtils.bleReader = null;
                                    }
                                    UIActivity.logger.e("IDGo800_UIActivity", "Connect BLE reader to get info: " + e.toString());
                                }
                            }
                            if (UIActivity.readerConnected) {
                                try {
                                    // The whitelist is a series of 7-byte entries, each one index
                                    // byte followed by a 6-byte client id. A 14-byte list
                                    // therefore holds two entries, the second with its index at
                                    // byte 7 and its id at bytes 8 to 13; a trailing partial entry
                                    // is ignored.
                                    final byte[] whiteList = UIActivity.reader.readFile("BLE_WHITE_LIST");
                                    UIActivity.logger.d("IDGo800_UIActivity", "White list:" + HexUtil.toHex(whiteList));
                                    final byte[] buf = new byte[1];
                                    // each whitelist entry: 1 byte index followed by a 6 bytes client id
                                    for (int i = 0; i < (whiteList.length / 7); i++) {
                                        final byte[] clientId = BleReader.getClientId();
                                        // Compares this device's client id with bytes i*7+1 to
                                        // i*7+6 of the list.
                                        if (ByteUtils.regionMatches(clientId, 0, whiteList, i * 7 + 1, 6)) {
                                            buf[0] = whiteList[i * 7];
                                            // Deletes the entry by sending its one-byte index, not
                                            // the client id.
                                            UIActivity.reader.writeFile("BLE_WHITE_LIST_DELETE_ITEM", buf);
                                            UIActivity.logger.d("IDGo800_UIActivity", "Remove device #" + buf[0] + " from reader's whitelist");
                                        }
                                    }
                                    // The reader and provider are released after the whitelist
                                    // pass, including when the shared reader was reused.
                                    UIActivity.reader.deactivate();
                                    bleProvider.release();
                                } catch (Exception e) {
                                    UIActivity.logger.e("IDGo800_UIActivity", "Forget BLE BCCID: " + e.toString());
                                }
                            }
                            // The paired-list entry is removed whether or not the reader could be
                            // reached.
                            BleDeviceUtils.removeBlePairedDevicesList(bleMac);
                        } else if (type == 2) {
                            BleDeviceUtils.removeBlePairedDevicesList(bleMac);
                        }
                    } catch (Exception e) {
                        UIActivity.logger.e("IDGo800_UIActivity", "Forget BLE Reader: " + e.toString());
                    }
                }
                // A nonzero resultStatus here opens the forget-anyway dialog; otherwise the
                // command ends with 0.
                if (UIActivity.resultStatus != 0) {
                    UI.showChoice(UIActivity.activity, uiActivity.getString(R.string.idgo800_ble_no_reader), uiActivity.getString(R.string.idgo800_ble_need_reader), null, null, null, forgetAnywayListener, uiActivity.cancelListener);
                } else {
                    UIActivity.finished = true;
                    UIActivity.resultCode = UIActivity.resultStatus;
                    uiActivity.finish();
                }
            }
        };

        // The confirmation title is the reader's stored name.
        UI.showChoice(activity, BleDeviceUtils.getBlePairedDeviceName(bleMac), uiActivity.getString(R.string.idgo800_ble_reader_forget_conf), null, null, null, finishListener, uiActivity.cancelListener);
    }

    /**
     * Lets the user rename a paired reader. The text field starts with the current name,
     * confirming stores the new one in the paired list, and backing out ends with 100. Both paths
     * clear scanning and finish.
     */
    private static void editBleReader(final UIActivity uiActivity, final String bleMac)
    {
        DialogInterface.OnCancelListener finishListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
                UIActivity.scanning = false;
                UIActivity.resultStatus = 100;
                UIActivity.finished = true;
                UIActivity.resultCode = UIActivity.resultStatus;
                uiActivity.finish();
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // -1 is DialogInterface.BUTTON_POSITIVE. Other buttons skip the rename but still
                // end with 0.
                if (which == -1) {
                    try {
                        // The typed name is stored as entered; a failure is logged and the command
                        // still ends with 0.
                        final String newName = UI.getEditText();
                        BleDeviceUtils.changeBlePairedDevicesList(bleMac, newName);
                    } catch (Exception e) {
                        UIActivity.logger.e("IDGo800_UIActivity", "Edit BLE Reader: " + e.toString());
                    }
                }
                UIActivity.scanning = false;
                UIActivity.resultStatus = 0;
                UIActivity.finished = true;
                UIActivity.resultCode = UIActivity.resultStatus;
                uiActivity.finish();
            }
        };

        UI.showEditTextDialog(activity, BleDeviceUtils.getBlePairedDeviceName(bleMac), uiActivity.getString(R.string.idgo800_ble_reader_edit_summary), BleDeviceUtils.getBlePairedDeviceName(bleMac), InputType.TYPE_CLASS_TEXT, okListener, finishListener);
    }

    /**
     * Maps card rule codes 20 to 29 to the ten pp_error messages, so a message's number is the
     * code minus 19; for example, 20 gives pp_error_1 and 29 gives pp_error_10. Any other code
     * gets the unknown text.
     */
    private static String ppErrorMessageForCode(int errcode)
    {
        if (errcode == 20) return appContext.getString(R.string.idgo800_pp_error_1);
        else if (errcode == 21) return appContext.getString(R.string.idgo800_pp_error_2);
        else if (errcode == 22) return appContext.getString(R.string.idgo800_pp_error_3);
        else if (errcode == 23) return appContext.getString(R.string.idgo800_pp_error_4);
        else if (errcode == 24) return appContext.getString(R.string.idgo800_pp_error_5);
        else if (errcode == 25) return appContext.getString(R.string.idgo800_pp_error_6);
        else if (errcode == 26) return appContext.getString(R.string.idgo800_pp_error_7);
        else if (errcode == 27) return appContext.getString(R.string.idgo800_pp_error_8);
        else if (errcode == 28) return appContext.getString(R.string.idgo800_pp_error_9);
        else if (errcode == 29) return appContext.getString(R.string.idgo800_pp_error_10);
        else return appContext.getString(R.string.idgo800_unknown);
    }

    /**
     * Creates a new non-cancellable progress dialog on appContext on each call. Any dialog still
     * referenced is not dismissed first, only replaced in the field.
     */
    public static void showProgress(String message) {
        progressDialog = new ProgressDialog(appContext);
        progressDialog.setCancelable(false);
        if (message != null)
            progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Changes the open dialog's text, or opens a dialog with this text when none is referenced. A
     * null message leaves the existing text.
     */
    public static void updateProgress(String message) {
        if (progressDialog == null) {
            showProgress(message);
            return;
        }

        if (message != null)
            progressDialog.setMessage(message);
    }

    /**
     * Dismisses the progress dialog and clears the reference, so a later updateProgress opens a
     * new one.
     */
    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
