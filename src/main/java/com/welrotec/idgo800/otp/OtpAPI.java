/*
 * Exposes a one-time-password card interface over up to 16 numbered sessions, each bound to a card
 * reader and to an OtpCommands object that talks to the card application. A caller opens a session
 * with OTP_Init, selects the application on a reader through OTP_SelectApp or OTP_SelectAID, runs
 * PIN, data and OTP/OCRA operations, and releases the slot with OTP_Finalize. Session state lives
 * in static parallel arrays indexed by session id minus one, and each operation first copies its
 * session's commands into the shared currentCommands field through restoreSession. Failures come
 * back as a null, false or zero result plus a numeric code read with OTP_GetLastError, with card
 * status words translated by statusToErrorCode. When no PIN or PUK is passed, SDK screens started
 * by UiServiceLauncher collect it, and their outcome is read from UIActivity's static fields.
 */
package com.welrotec.idgo800.otp;

import com.welrotec.card.core.CardType;
import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.SilentLog;
import com.welrotec.card.core.cardmodule.CardException2;
import com.welrotec.idgo800.GMMDiscoveryService;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.ReaderInfo;
import com.welrotec.idgo800.internal.AppIntegrityChecker;
import com.welrotec.idgo800.internal.CardUtils;
import com.welrotec.idgo800.internal.GmmUtils;
import com.welrotec.idgo800.internal.LicensePrefs;
import com.welrotec.idgo800.internal.ReaderManager;
import com.welrotec.idgo800.internal.UIActivity;
import com.welrotec.idgo800.internal.UiServiceLauncher;
import com.welrotec.idgo800.internal.apdu.CardSession;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.otp.DataObject;
import com.welrotec.idgo800.internal.otp.OtpCommands;
import com.welrotec.idgo800.internal.otp.OutputFormat;
import com.welrotec.idgo800.internal.otp.StatusException;
import com.welrotec.idgo800.internal.otp.StatusWord;
import com.welrotec.idgo800.internal.otp.UnblockMode;
import com.welrotec.idgo800.internal.reader.ExtendedReader;

import java.util.ArrayList;
import java.util.List;

public class OtpAPI {
    /**
     * Default logger until setLogger replaces it; every public method logs its call and result
     * through it, so a swap affects all instances at once.
     */
    protected static ConditionalLog mLog = new SilentLog((byte) 0);

    /**
     * Commands of the session most recently restored, shared by all sessions and instances; each
     * operation must run restoreSession before using it, and the class holds no lock around that
     * restore-then-use sequence, so it assumes one call at a time.
     */
    private static OtpCommands currentCommands = null;
    /**
     * Java zero-fills the slot table, which would read as every slot taken, so this flag makes the
     * first OTP_Init mark all slots free before searching.
     */
    private static boolean _OTP_Ready = false;
    /**
     * True for a slot only after its last select finished selectApplication without an exception;
     * a rejected or failed select and OTP_Finalize clear it, and OTP_GenericCommand checks it.
     */
    private static boolean[] _OTP_SelectReady = new boolean[16];
    /**
     * Per slot: -1 means free, any other value is the reader type chosen at selection. A slot
     * given out by OTP_Init holds 0 until a select stores a reader type in it, so a later
     * OTP_Init does not hand out the same slot again.
     */
    private static int[] _OTP_OpenSessions = new int[16];
    /**
     * Card command object per slot, built anew by each select that gets past the reader-type check
     * and dropped by OTP_Finalize; restoreSession copies the entry into currentCommands.
     */
    private static OtpCommands[] _OTP_CurrentCommands = new OtpCommands[16];
    /**
     * Id of the session holding the card reservation, 0 when none; while non-zero, every other
     * session is refused with code 200, and most exception paths reset it to 0.
     */
    private static int serviceSession = 0;
    /**
     * Package name recorded by OTP_Init; OTP_ListReaders passes it to LicensePrefs to decide which
     * reader types this session may see.
     */
    private static String[] _OTP_Packages = new String[16];
    /**
     * Code of the last failure, shared by all sessions; nearly every public method resets it to 0
     * on entry, so it must be read with OTP_GetLastError right after the failing call, before
     * another call overwrites it.
     */
    private static int lastError = 0;

    /**
     * Passed to every OTP and OCRA computation and sent as P1 of the OCRA challenge request.
     */
    private static OutputFormat mOutputFormat = OutputFormat.OUTPUT_DECIMAL;
    /**
     * Starts at 4 and is overwritten by loadOtpProfile with half of the profile byte's low three
     * bits.
     */
    private static byte mOtpDigits = 4;
    /**
     * Set from profile bit 0x10; lets the compute methods verify the PIN and retry once after a
     * security-status error.
     */
    private static boolean mRetryOnAuthFailure = false;
    /**
     * Set from profile bit 0x08; makes OTP_ComputeOtp verify the PIN before it computes.
     */
    private static boolean mVerifyBeforeOtp = false;

    /**
     * Kept per instance, unlike the other tables, so only the OtpAPI object that made a BLE select
     * clears the shared BLE reader when it finalizes that session.
     */
    private boolean[] _OTP_Ble = new boolean[16];

    /**
     * Reads the profile byte from the card through currentCommands and spreads it over the three
     * static settings; restoreSession must have run first. If the read throws, the method returns
     * quietly and the settings keep whatever an earlier call, possibly on another card, left in
     * them.
     */
    private static void loadOtpProfile() {
        byte otpProfile;
        try {
            // Only the first byte of the profile object is used.
            otpProfile = currentCommands.getData(DataObject.OTP_PROFILE_BYTE, DataObject.OTP_PROFILE_BYTE.length)[0];
        } catch (Exception e) {
            return;
        }
        // Low three bits halved with integer division: profile 0x1D gives 0x1D & 7 = 5, and 5 / 2
        // = 2; low bits 0 or 1 give 0.
        mOtpDigits  = (byte) ((otpProfile & 7) / 2);
        // Bit 0x10 is set in 0x1D, so that profile allows the retry.
        mRetryOnAuthFailure = ((otpProfile & 0x10) == 0x10);
        // Bit 0x08 is also set in 0x1D, so that profile verifies first; a profile of 0x05 sets
        // neither flag.
        mVerifyBeforeOtp = ((otpProfile & 0x8) == 0x8);
    }

    /**
     * Checks only that the id lies in 1..16 and points currentCommands at that slot's commands,
     * returning false with code 301 otherwise. A slot that is free or not yet selected still
     * passes and leaves currentCommands null, and the caller's catch block then deals with the
     * failing card call.
     */
    private static boolean restoreSession(final int sessionID) {
        mLog.v("IDGo800_OtpAPI", "OTP Service, restore session: " + sessionID);
        if (sessionID <= 0 || sessionID > 16) {
            lastError = 301;
            return false;
        }

        // The reader type is read here only for the log line.
        final int type = _OTP_OpenSessions[sessionID - 1];
        mLog.v("IDGo800_OtpAPI", "OTP Service, restore reader type: " + type);

        currentCommands = _OTP_CurrentCommands[sessionID - 1];
        return true;

    }

    /**
     * Does no setup; sessions come from OTP_Init, and every table except the BLE flags is static,
     * so all instances share the same 16 sessions.
     */
    public OtpAPI() {
    }

    /**
     * Opens a session for the running app, using its own package name and the signature IDGoMain
     * reports for it.
     */
    public int OTP_Init() {
        return OTP_Init(IDGoMain.getContext().getPackageName(), IDGoMain.getAppSignature());
    }

    /**
     * Open an OTP session for the API and return its sessionID.
     * Up to 16 sessions can be created.
    */
    @Deprecated
    public int OTP_Init(final String packageName, final byte[] verifyKey) {
        // A null argument falls back to the running app's own value, so the null check below fails
        // only when that fallback is null too.
        String mPackageName = (packageName == null) ? IDGoMain.getContext().getPackageName() : packageName;
        byte[] mVerifyKey = (verifyKey == null) ? IDGoMain.getAppSignature() : verifyKey;

        lastError = 0;
        mLog.d("IDGo800_OtpAPI", "OTP_Init(" + mPackageName + ", " + HexUtil.toHex(mVerifyKey) + ")");

        if (mPackageName == null || mVerifyKey == null) {
            lastError = 2;
            mLog.d("IDGo800_OtpAPI", "-> -1");
            return -1;
        }

        // Only the running app's own package is accepted; any other name fails with code 400
        // before any slot is examined.
        if (!mPackageName.equals(IDGoMain.getContext().getPackageName())) {
            lastError = 400;
            mLog.d("IDGo800_OtpAPI", "-> -1");
            return -1;
        }

        // First call only: marks all 16 slots free (-1) and clears the reservation.
        if (!_OTP_Ready) {
            for (int i = 0; i < 16; i++) {
                _OTP_OpenSessions[i] = -1;
            }
            _OTP_Ready = true;
            serviceSession = 0;
        }

        // First-fit search: the lowest free slot wins and the session id is its index plus one, so
        // with slots 0 and 1 taken and slot 2 free the call returns 3.
        for (int i = 0; i < 16; i++) {
            if (_OTP_OpenSessions[i] == -1) {
                // The integrity and license checks run only once a free slot is found, so a full
                // table reports 302 without running them; a failed check, or an exception inside
                // one, leaves the slot free and sets 300.
                try {
                    new AppIntegrityChecker();
                    if (!AppIntegrityChecker.verifyKey(mPackageName.getBytes(), mVerifyKey)) {
                        lastError = 300;
                        mLog.d("IDGo800_OtpAPI", "-> -1");
                        return -1;
                    }
                } catch (Exception e) {
                    lastError = 300;
                    mLog.d("IDGo800_OtpAPI", "-> -1");
                    return -1;
                }

                // The package must have license feature 0 enabled, otherwise code 400 and the slot
                // stays free.
                if (!LicensePrefs.isFeatureEnabled(mPackageName, 0)) {
                    lastError = 400;
                    mLog.d("IDGo800_OtpAPI", "-> -1");
                    return -1;
                }

                mLog.d("IDGo800_OtpAPI", "-> " + (i + 1));
                // The slot is marked taken (0) until a select stores a reader type in it.
                _OTP_OpenSessions[i] = 0;
                // Clears what a previous session left in this slot so the new id starts
                // unselected, without commands and without a BLE reader; currentCommands is
                // cleared as well, so the next operation on any session must restore its own
                // commands.
                _OTP_SelectReady[i] = false;
                currentCommands = null;
                _OTP_CurrentCommands[i] = null;
                _OTP_Packages[i] = mPackageName;
                _OTP_Ble[i] = false;

                return (i + 1);
            }
        }

        // Every one of the 16 slots is in use.
        lastError = 302;
        mLog.d("IDGo800_OtpAPI", "-> -1");
        return -1;
    }

    /**
     * Releases a session: drops the BLE reader if this instance selected one, disconnects the card
     * connection and returns the slot to the free pool so OTP_Init can hand the id out again. Ids
     * outside 1..16 only set code 301.
     */
    public void OTP_Finalize(final int sessionID) {
        lastError = 0;
        mLog.d("IDGo800_OtpAPI", "OTP_Finalize(" + sessionID + ")");

        if (sessionID > 0 && sessionID <= 16) {
            try {
                // Clears the shared GmmUtils.bleReader only when this same instance made the BLE
                // select for the session.
                if (_OTP_Ble[sessionID - 1]) {
                    mLog.i("IDGo800_OtpAPI", "Release current BLE");
                    GmmUtils.bleReader = null;
                }
                // For a session that was never selected the commands entry is null; the exception
                // that follows is logged, and the slot is still cleaned up below.
                final CardSession cs = _OTP_CurrentCommands[sessionID - 1].session;
                cs.connection.disconnect();
                // Connections matching the default reader identifier are only disconnected; every
                // other connection is also deactivated.
                if (!GmmUtils.matchesReaderIdentifier(cs.connection)) {
                    cs.connection.deactivate();
                }
            } catch (Exception e7) {
                mLog.e("IDGo800_OtpAPI", "OTP Finalize: " + e7.toString());
            }
            // Cleanup runs whether or not the disconnect succeeded, so the slot returns to the
            // free pool in both cases.
            _OTP_OpenSessions[sessionID - 1] = -1;
            _OTP_SelectReady[sessionID - 1] = false;
            currentCommands = null;
            _OTP_CurrentCommands[sessionID - 1] = null;
            _OTP_Packages[sessionID - 1] = null;
            _OTP_Ble[sessionID - 1] = false;
            // A reservation held by this session ends with it, so other sessions pass the
            // serviceSession check again.
            if (serviceSession == sessionID) {
                serviceSession = 0;
            }
        } else {
            lastError = 301;
        }
    }

    /**
     * Reads the shared code without clearing it, so repeated calls return the same value until
     * another operation resets it.
     */
    public int OTP_GetLastError() {
        mLog.d("IDGo800_OtpAPI", "OTP_GetLastError()");
        mLog.d("IDGo800_OtpAPI", "-> " + lastError);
        return lastError;
    }

    /**
     * Return the the list of available card reader types.
    */
    public int[] OTP_ListReaders(int sessionID) {
        mLog.d("IDGo800_OtpAPI", "OTP_ListReaders(" + sessionID + ")");
        lastError = 0;

        if (!restoreSession(sessionID)) {
            return null;
        }

        // Collects reader types in the fixed order 1, 2, 4, 5, 8, each kept only if
        // GMMDiscoveryService lists it and the session's package has the needed license feature:
        // feature 4 for types 1 and 2, feature 0 for types 4, 5 and 8. Ten entries leave room for
        // the at most five types added.
        final int[] tmp = new int[10];
        int i = 0;
        int[] ret = null;

        // Example: with supported types {2, 8} and both features enabled the result is [2, 8];
        // with feature 4 disabled it is [8].
        if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(1)
                && LicensePrefs.isFeatureEnabled(_OTP_Packages[sessionID - 1], 4)) {

            tmp[i] = 1;
            i++;
        }
        if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(2)
                && LicensePrefs.isFeatureEnabled(_OTP_Packages[sessionID - 1], 4)) {

            tmp[i] = 2;
            i++;
        }
        if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(4)
                && LicensePrefs.isFeatureEnabled(_OTP_Packages[sessionID - 1], 0)) {

            tmp[i] = 4;
            i++;
        }
        if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(5)
                && LicensePrefs.isFeatureEnabled(_OTP_Packages[sessionID -1], 0)) {

            tmp[i] = 5;
            i++;
        }
        if (GMMDiscoveryService.m_supportedReaderTypes.containsValue(8)
                && LicensePrefs.isFeatureEnabled(_OTP_Packages[sessionID-1], 0)) {
            tmp[i] = 8;
            i++;
        }

        // An empty result comes back as null rather than a zero-length array, with the code left
        // at 0.
        if (i > 0) {
            ret = new int[i];
            for (int j = 0; j < i; j++) {
                ret[j] = tmp[j];
            }
        }

        mLog.d("IDGo800_OtpAPI", "-> " + CardUtils.intArrayToString(ret));
        return ret;
    }

    /**
     * Unlike OTP_ListReaders, lists ReaderManager's readers without license checks, dropping those
     * of type 0; when none remain it returns an empty array, not null.
     */
    public ReaderInfo[] OTP_ListReadersExt(final int sessionID) {
        mLog.d("IDGo800_OtpAPI", "APDU_ListReadersExt(" + sessionID + ")");
        lastError = 0;

        if (!restoreSession(sessionID)) {
            return null;
        }

        final List<ReaderInfo> readerList = new ArrayList<ReaderInfo>();

        final ReaderInfo[] readers = ReaderManager.getInstance()
                .getReaders();
        for (ReaderInfo reader : readers) {
            if (reader.getType() != 0) {
                readerList.add(reader);
            }
        }

        return readerList.toArray(new ReaderInfo[readerList.size()]);
    }

    /**
     * Select the default application on the reader of the given type.
     * A reader type of -1 uses the default reader identifier.
     *
     * @return true if the application was selected, false otherwise
    */
    public boolean OTP_SelectApp(final int sessionID, final int readerType) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectApp(" + sessionID + ", " + readerType + ")");
        // Delegates with the default application id and a zero detection timeout.
        return OTP_SelectAID(sessionID, readerType, OtpCommands.DEFAULT_AID, 0L);
    }

    public boolean OTP_SelectApp(final int sessionID, final int readerType, final long timeout) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectApp(" + sessionID + ", " + readerType + ")");
        // Delegates with the default application id, passing the timeout on to reader detection.
        return OTP_SelectAID(sessionID, readerType, OtpCommands.DEFAULT_AID, timeout);
    }

    public boolean OTP_SelectApp(final int sessionID, final byte[] readerId) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectApp(" + sessionID + ", " + HexUtil.readString(readerId) + ")");
        // Names the reader by identifier and delegates with the default application id and a zero
        // timeout.
        return OTP_SelectAID(sessionID, readerId, OtpCommands.DEFAULT_AID, 0L);
    }

    public boolean OTP_SelectApp(final int sessionID, final byte[] readerId, final long timeout) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectApp(" + sessionID + ", " + HexUtil.readString(readerId) + ")");
        return OTP_SelectAID(sessionID, readerId, OtpCommands.DEFAULT_AID, timeout);
    }

    /**
     * Select the given application on the reader of the given type.
     * A reader type of -1 uses the default reader identifier.
     *
     * @return true if the application was selected, false otherwise
    */
    public boolean OTP_SelectAID(final int sessionID, final int readerType,
                                 final byte[] appAID) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectAID(" + sessionID + ", " + readerType + ", " + HexUtil.toHex(appAID) + ")");
        // Delegates with a zero detection timeout.
        return OTP_SelectAID(sessionID, readerType, appAID, 0L);
    }

    // The timeout applies to the reader detection phase
    public boolean OTP_SelectAID(final int sessionID, final int readerType,
                                 final byte[] appAID, final long timeout) {
        // Binds the session to a reader and selects the application: the reader type is stored in
        // the slot, checked, the reader obtained, an OtpCommands object built around it and
        // selectApplication sent. The slot is marked ready only when that last step succeeds.
        mLog.d("IDGo800_OtpAPI", "OTP_SelectAID(" + sessionID + ", " + readerType + ", " + HexUtil.toHex(appAID) + ", " + timeout + ")");
        lastError = 0;
        ReaderInfo readerInfo;
        ExtendedReader device;

        // The range is checked here, before any array is touched, since the result of
        // restoreSession below is not consulted.
        if (sessionID <= 0 || sessionID > 16) {
            lastError = 301;
            mLog.d("IDGo800_OtpAPI", "Error in invalid sessionId="
                    + sessionID + " Last error=" + lastError);
            return false;
        }
        // If both the default device Id and the reader type are missing,
        // there is no input to determine the selection.
        if (readerType == -1
                && GmmUtils.getReaderIdentifier() == null) {
            lastError = 2;
            mLog.d("IDGo800_OtpAPI", "Error in auto selection without default device id. Last error=" + lastError);
            return false;
        }
        try {
            // reader type can be explicitly passed or taken from the
            // default reader identifier
            int detReaderType = readerType;
            // Example: with readerType -1 and a default reader whose ReaderManager entry has type
            // 8, detReaderType becomes 8 and the slot stores 8.
            if (readerType == -1) {
                readerInfo = ReaderManager.getInstance().getReaderInfo(
                    GmmUtils.getReaderIdentifier());
                detReaderType = readerInfo.getType();
            }
            // Stored before restoreSession so the slot records this select's reader type.
            _OTP_OpenSessions[sessionID - 1] = detReaderType;

            // Loads the slot's previous commands into currentCommands; they are replaced a few
            // steps below.
            restoreSession(sessionID);
            _OTP_SelectReady[sessionID - 1] = false;

            // Types above 8 are rejected: the slot is freed (-1), so OTP_Init may hand this id out
            // again, and the code is 2.
            if (_OTP_OpenSessions[sessionID - 1] > 8) {
                _OTP_SelectReady[sessionID - 1] = false;
                _OTP_OpenSessions[sessionID - 1] = -1;
                lastError = 2;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            // The default-reader path takes the already known device and does not use the timeout;
            // an explicit type is discovered with the timeout.
            if (readerType == -1) {
                device = GmmUtils.getDevice();
            } else {
                device = GmmUtils.discoverReader(
                        _OTP_OpenSessions[sessionID - 1], timeout);
            }
            // Type 8 marks the slot as BLE so that OTP_Finalize clears GmmUtils.bleReader.
            if (_OTP_OpenSessions[sessionID - 1] == 8) {
                _OTP_Ble[sessionID - 1] = true;
            }
            // A fresh command object is built on every select; the slot and currentCommands both
            // point to it, so later operations on this session go through its card session.
            _OTP_CurrentCommands[sessionID - 1] = new OtpCommands(
                CardType.MD, device);
            currentCommands = _OTP_CurrentCommands[sessionID - 1];

            currentCommands.selectApplication(appAID);
            _OTP_SelectReady[sessionID - 1] = true;
        } catch (Exception e) {
            _OTP_SelectReady[sessionID - 1] = false;
            _OTP_OpenSessions[sessionID - 1] = -1;
            mLog.d("IDGo800_OtpAPI", "-> false");
            lastError = 1;
        }

        mLog.d("IDGo800_OtpAPI", "-> " + _OTP_SelectReady[sessionID - 1]);
        // True only when selectApplication completed for this select.
        return _OTP_SelectReady[sessionID - 1];
    }

    public boolean OTP_SelectAID(final int sessionId, final byte[] deviceId, final byte[] appAID) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectAID(" + sessionId + ", " + HexUtil.readString(deviceId) + ", " + HexUtil.toHex(appAID) + ")");
        // Delegates with a zero timeout.
        return OTP_SelectAID(sessionId, deviceId, appAID, 0L);
    }

    /**
     * Same flow as the reader-type variant, but the reader is named by identifier: a null deviceId
     * falls back to the default identifier, and the type stored in the slot comes from
     * ReaderManager's entry for that identifier rather than from the caller.
     */
    public boolean OTP_SelectAID(final int sessionId, final byte[] deviceId, final byte[] appAID, final long timeout) {
        mLog.d("IDGo800_OtpAPI", "OTP_SelectAID(" + sessionId + ", " + HexUtil.readString(deviceId) + ", " + HexUtil.toHex(appAID) + ", " + timeout + ")");
        lastError = 0;

        ReaderInfo readerInfo;

        if (sessionId <= 0 || sessionId > 16) {
            lastError = 301;
            mLog.d("IDGo800_OtpAPI", "-> false");
            return false;
        }

        // Neither the caller nor the default setting supplies a reader identifier, so the call
        // fails with code 2.
        if (deviceId == null && GmmUtils.getReaderIdentifier() == null) {
            lastError = 2;
            mLog.d("IDGo800_OtpAPI", "-> false");
            return false;
        }

        try {
            ExtendedReader device;
            if (deviceId == null) {
                readerInfo = ReaderManager.getInstance().getReaderInfo(GmmUtils.getReaderIdentifier());
                _OTP_OpenSessions[sessionId - 1] = readerInfo.getType();
            } else {
                readerInfo = ReaderManager.getInstance().getReaderInfo(deviceId);
                _OTP_OpenSessions[sessionId - 1] = readerInfo.getType();
            }

            restoreSession(sessionId);
            _OTP_SelectReady[sessionId - 1] = false;

            // Same type limit as the other variant: above 8 frees the slot with code 2.
            if (_OTP_OpenSessions[sessionId - 1] > 8) {
                _OTP_SelectReady[sessionId - 1] = false;
                _OTP_OpenSessions[sessionId - 1] = -1;
                lastError = 2;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            if (deviceId == null) {
                device = GmmUtils.getDevice();
            } else {
                // A named reader is found through discoverReaderByIdentifier; the default one is
                // taken from GmmUtils.getDevice.
                device = GmmUtils.discoverReaderByIdentifier(deviceId);
            }
            if (_OTP_OpenSessions[sessionId - 1] == 8) {
                _OTP_Ble[sessionId - 1] = true;
            }
            _OTP_CurrentCommands[sessionId - 1] = new OtpCommands(CardType.MD, device);
            currentCommands = _OTP_CurrentCommands[sessionId - 1];

            currentCommands.selectApplication(appAID);
            _OTP_SelectReady[sessionId - 1] = true;
        } catch (Exception e) {
            // Failure frees the slot and sets code 1, as in the reader-type variant.
            _OTP_SelectReady[sessionId - 1] = false;
            _OTP_OpenSessions[sessionId - 1] = -1;
            mLog.d("IDGo800_OtpAPI", "-> false");
            lastError = 1;
        }

        mLog.d("IDGo800_OtpAPI", "-> " + _OTP_SelectReady[sessionId - 1]);
        return _OTP_SelectReady[sessionId - 1];
    }

    /**
     * Transactions are not handled; always returns true.
    */
    public boolean OTP_BeginTransaction(final int sessionId) {
        mLog.d("IDGo800_OtpAPI", "OTP_BeginTransaction(" + sessionId + ")");
        lastError = 0;
        mLog.d("IDGo800_OtpAPI", "-> true");
        return true;
    }

    /**
     * Transactions are not handled; always returns true.
    */
    public boolean OTP_EndTransaction(final int sessionId) {
        mLog.d("IDGo800_OtpAPI", "OTP_EndTransaction(" + sessionId + ")");
        lastError = 0;
        mLog.d("IDGo800_OtpAPI", "-> true");
        return true;
    }

    /**
     * Set the following commands class bits to serviceId value.
     * This value will be set until another call of OTP_SetServiceId() is made
    */
    public boolean OTP_SetServiceId(final int sessionId, final byte serviceId) {
        mLog.d("IDGo800_OtpAPI", "OTP_SetServiceId(" + sessionId + ", " + serviceId + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionId)) {
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            // A non-zero serviceSession reserves the card for one session, and any other session
            // is refused with code 200; the same check guards every card operation below.
            if (serviceSession != 0 && serviceSession != sessionId) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            // Stored on the CardSession of the selected commands; for a session that was never
            // selected currentCommands is null and the call ends in the catch block.
            currentCommands.session.classBits = serviceId;
            mLog.d("IDGo800_OtpAPI", "-> true");
            return true;
        } catch (final Exception e) {
            // Any exception drops the reservation; failures whose text starts with
            // java.io.IOException map to code 1, others to the number CardException2.errorNumberOf
            // derives from the exception. The methods below repeat this mapping.
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> false");
        return false;
    }

    /**
     *  @return the number of authorized PIN trial in try counter
    */
    public byte OTP_GetPinTryCounter(final int sessionID) {
        // Reads the PIN try counter object and returns its first byte. Every failure also returns
        // 0, so a caller must check OTP_GetLastError to tell a zero counter from an error.
        mLog.d("IDGo800_OtpAPI", "OTP_GetPinTryCounter(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> 0");
                return 0;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> 0");
                return 0;
            }
            final byte[] raw = currentCommands.getData(
                                   DataObject.PIN_TRY_COUNTER,
                                   DataObject.PIN_TRY_COUNTER.length);
            mLog.d("IDGo800_OtpAPI", "-> " + raw[0]);
            return (byte) raw[0];
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> 0");
        return 0;

    }

    /**
     *Verify the pin in 1 APDU commands, using the UI provided by
     * the SDK when no pin is given.
     *
     * @sessionID : the sessionId test be tested
     * @pin : the pin to be tested (can be null)
     *
     * @return true if pin is correctly verified, false otherwise
    */
    public boolean OTP_VerifyPin(final int sessionID, byte[] pin) {
        // Takes one of three paths: with a pin pad and no PIN, the SDK pin-pad screen lets the
        // reader verify; with no pad and no PIN, the PIN entry screen collects the PIN; with a PIN
        // given, it is sent directly even when a pad exists. In the last two paths reselect sends
        // the PIN to the card.
        mLog.d("IDGo800_OtpAPI", "OTP_VerifyPin(" + sessionID + ", pin)");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            if (currentCommands.session.isPinPadSupported() && pin == null) {
                UiServiceLauncher.showOtpPinpadVerifyUi(
                    currentCommands, IDGoMain.getContext().getPackageName());
                // The pin-pad screen reports through UIActivity.resultCode, read right after the
                // launch; a non-zero value becomes the error code and the call returns false.
                lastError = UIActivity.resultCode;
                if (lastError != 0) {
                    mLog.d("IDGo800_OtpAPI", "-> null");
                    return false;
                }
            } else {
                if (pin == null) {
                    UiServiceLauncher.verifyPinUi(
                        IDGoMain.getContext().getPackageName());
                    // The PIN entry screen reports through UIActivity.resultStatus and leaves the
                    // entered PIN in UIActivity.pinValue.
                    lastError = UIActivity.resultStatus;
                    if (lastError != 0) {
                        mLog.d("IDGo800_OtpAPI", "-> false");
                        return false;
                    }
                    pin = UIActivity.pinValue;
                }
                // A rejected PIN surfaces as a StatusException; for example status 0x63C2 is
                // mapped to code 11.
                currentCommands.reselect(pin);
            }
            mLog.d("IDGo800_OtpAPI", "-> true");
            return true;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> false");
        return false;
    }

    /**
     * Verify the pin in 1 APDU command
     * If there is a pinPad support, pin value is not taken into account.
     *
     * @sessionID
     *             : the sessionId test be tested
     * @pin
     *            : the pin to be tested (can be null)
     *
     * @return the response Status Word, or null on error
    */
    public byte[] OTP_VerifyPinEx(final int sessionID, byte[] pin) {
        // Like OTP_VerifyPin but returns the two status bytes; here a reader with a pin pad always
        // goes through the pin-pad screen, so a PIN passed in is ignored whenever a pad exists.
        mLog.d("IDGo800_OtpAPI", "OTP_VerifyPinEx(" + sessionID + ", pin)");
        lastError = 0;
        byte[] sw = new byte[2];
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (currentCommands.session.isPinPadSupported()) {
                UiServiceLauncher.showOtpPinpadVerifyUi(
                    currentCommands, IDGoMain.getContext().getPackageName());
                lastError = UIActivity.resultCode;
                if (lastError != 0) {
                    mLog.d("IDGo800_OtpAPI", "-> null");
                    return null;
                }
                // Success is reported as 0x90 0x00; an error status from the card arrives as a
                // StatusException instead.
                sw[0] = (byte) 0x90;
                sw[1] = (byte) 0x00;
            } else {
                if (pin == null) {
                    UiServiceLauncher.verifyPinUi(
                        IDGoMain.getContext().getPackageName());
                    lastError = UIActivity.resultStatus;
                    if (lastError != 0) {
                        mLog.d("IDGo800_OtpAPI", "-> null");
                        return null;
                    }
                    pin = UIActivity.pinValue;
                }
                // Preset before reselect; if reselect throws a StatusException, the catch below
                // overwrites both bytes.
                sw[0] = (byte) 0x90;
                sw[1] = (byte) 0x00;
                currentCommands.reselect(pin);
            }
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(sw));
            return sw;
        }
        catch (final StatusException se) {
            // Splits the 16-bit status into two bytes: 0x63C2 gives {0x63, 0xC2} and code 11. A
            // card error therefore returns a non-null array, while null means the session check, a
            // screen or the transport failed.
            sw[0] = (byte) (se.status.code >> 8);
            sw[1] = (byte) se.status.code;
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
            return sw;
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * @sessionID
     *             : the sessionId test be tested
     * @oldPin
     *            : the old pin to be tested (can be null)
     * @newPin
     *            : the new pin to be set (can be null)
     *
     * @return true if pin is correctly changed, false otherwise
    */
    public boolean OTP_ChangePin(final int sessionID, final byte[] oldPin,
                                 final byte[] newPin) {
        // If either PIN is missing, the change screen collects both, replacing any PIN the caller
        // did pass; the pair then goes to changePin in one call.
        mLog.d("IDGo800_OtpAPI", "OTP_ChangePin(" + sessionID + ", oldPin, newPin)");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            byte[] tOldPin = oldPin;
            byte[] tNewPin = newPin;

            if (tOldPin == null || tNewPin == null) {
                UiServiceLauncher.showPinChangeUi(IDGoMain
                                                  .getContext().getPackageName());
                lastError = UIActivity.resultStatus;
                if (lastError != 0) {
                    mLog.d("IDGo800_OtpAPI", "-> false");
                    return false;
                }
                tOldPin = UIActivity.oldPinValue;
                tNewPin = UIActivity.newPinValue;
            }

            currentCommands.changePin(tOldPin, tNewPin);
            mLog.d("IDGo800_OtpAPI", "-> true");
            return true;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> false");
        return false;
    }

    /**
     * @sessionID
     *             : the sessionId test be tested
     * @oldPin
     *            : the old pin to be tested (can be null)
     * @newPin
     *            : the new pin to be set (can be null)
     *
     * @return the response Status Word, or null on error
    */
    public byte[] OTP_ChangePinEx(final int sessionID, final byte[] oldPin,
                                  final byte[] newPin) {
        // Same as OTP_ChangePin but returns the status bytes: 0x90 0x00 is preset and replaced
        // from a StatusException, and null marks a non-card failure.
        mLog.d("IDGo800_OtpAPI", "OTP_ChangePinEx(" + sessionID + ", oldPin, newPin)");
        lastError = 0;
        byte[] sw = new byte[2];
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            byte[] tOldPin = oldPin;
            byte[] tNewPin = newPin;
            if (tOldPin == null || tNewPin == null) {
                UiServiceLauncher.showPinChangeUi(IDGoMain
                                                  .getContext().getPackageName());
                lastError = UIActivity.resultStatus;
                // A failed change screen returns null with the screen's status as the code.
                if (lastError != 0) {
                    return null;
                }
                tOldPin = UIActivity.oldPinValue;
                tNewPin = UIActivity.newPinValue;
            }

            sw[0] = (byte) 0x90;
            sw[1] = (byte) 0x00;
            currentCommands.changePin(tOldPin, tNewPin);
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(sw));
            return sw;
        }
        catch (final StatusException se) {
            sw[0] = (byte) (se.status.code >> 8);
            sw[1] = (byte) se.status.code;
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
            return sw;
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * @sessionID : the sessionId test be tested
     * @puk
     *            : the puk to be tested (can be null)
     *
     * @return true if pin is correctly unblocked, false otherwise
    */
    public boolean OTP_UnblockPin(final int sessionID, final byte[] puk) {
        // Unblocks with the PUK only, using UnblockMode.WITHOUT_NEW_PIN and no new PIN; a missing
        // PUK is collected by the unblock screen and read from UIActivity.pukValue.
        mLog.d("IDGo800_OtpAPI", "OTP_UnblockPin(" + sessionID + ", puk)");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            byte[] tPuk = puk;

            if (tPuk == null) {
                UiServiceLauncher.showPinUnblockUi(IDGoMain.getContext()
                                                   .getPackageName());
                lastError = UIActivity.resultStatus;
                if (lastError != 0) {
                    mLog.d("IDGo800_OtpAPI", "-> false");
                    return false;
                }
                tPuk = UIActivity.pukValue;
            }

            currentCommands.unblockPin(UnblockMode.WITHOUT_NEW_PIN,
                                       tPuk, null);
            mLog.d("IDGo800_OtpAPI", "-> true");
            return true;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
            // Code 2 from the status mapping is reported as 1 here: status 0x6700 maps to 2 and
            // ends as 1. OTP_ResetPin does the same.
            if (lastError == 2) {
                lastError = 1;
            }
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> false");
        return false;
    }

    /**
     * @sessionID : the sessionId test be tested
     * @puk
     *            : the puk  (can be null)
     * @newPin
     *            : the new pin to be set (can be null)
     *
     * @return true if pin is correctly set, false otherwise
    */
    public boolean OTP_ResetPin(final int sessionID, final byte[] puk,
                                final byte[] newPin) {
        // Unblocks and sets a new PIN in one command with UnblockMode.WITH_NEW_PIN; if the PUK or
        // the new PIN is missing, the reset screen supplies both.
        mLog.d("IDGo800_OtpAPI", "OTP_ResetPin(" + sessionID + ", puk, newPin)");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> false");
                return false;
            }

            byte[] tPuk = puk;
            byte[] tNewPin = newPin;
            if (tPuk == null || tNewPin == null) {
                UiServiceLauncher.showPinResetUi(IDGoMain.getContext()
                                                 .getPackageName());
                lastError = UIActivity.resultStatus;
                if (lastError != 0) {
                    mLog.d("IDGo800_OtpAPI", "-> false");
                    return false;
                }
                tPuk = UIActivity.pukValue;
                tNewPin = UIActivity.newPinValue;
            }
            currentCommands.unblockPin(UnblockMode.WITH_NEW_PIN,
                                       tPuk, tNewPin);
            mLog.d("IDGo800_OtpAPI", "-> true");
            return true;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
            if (lastError == 2) {
                lastError = 1;
            }
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> false");
        return false;
    }

    /**
     * @return the unique ID (8 bytes) of OTP service on the card
    */
    public byte[] OTP_GetTokenId(final int sessionID) {
        // Asks the card for the token id object with a fixed length of 8 and returns the bytes as
        // received, or null on failure.
        mLog.d("IDGo800_OtpAPI", "OTP_GetTokenId(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            final byte[] raw = currentCommands.getData(
                                   DataObject.TOKEN_ID, (byte) 8);
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
            return raw;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * @return otp profile byte configured.
    */
    public byte OTP_GetOtpProfile(final int sessionID) {
        // Returns the raw profile byte that loadOtpProfile decodes; failures also return 0, so a
        // zero byte needs OTP_GetLastError to tell it from an error.
        mLog.d("IDGo800_OtpAPI", "OTP_GetOtpProfile(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> 0x00");
                return 0;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> 0x00");
                return 0;
            }

            final byte[] raw = currentCommands.getData(
                                   DataObject.OTP_PROFILE_BYTE,
                                   DataObject.OTP_PROFILE_BYTE.length);
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw[0]));
            return raw[0];
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> 0x00");
        return 0;
    }

    /**
     * Reads the OTP counter object with its declared length and returns the raw bytes, or null on
     * failure.
     */
    public byte[] OTP_GetOtpCounter(final int sessionID) {
        mLog.d("IDGo800_OtpAPI", "OTP_GetOtpCounter(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }
            final byte[] raw = currentCommands.getData(
                                   DataObject.OTP_COUNTER,
                                   DataObject.OTP_COUNTER.length);
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
            return raw;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Compute an OTP. If the OTP profile requires it, the PIN is verified
     * first, through the reader's pin pad or the PIN entry UI on the mobile.
     * If the card reports that the security status is not satisfied and
     * the profile allows it, the PIN is verified and the OTP computed again.
     *
     * @return OTP value as computed by the card.
     * @return null otherwise.
     * @param sessionID
     *            : the session ID on which the operation is needed
     */
    public byte[] OTP_ComputeOtp(final int sessionID) {
        // Reloads the profile from this session's card on every call, because the decoded flags
        // are static and may still hold another card's settings.
        mLog.d("IDGo800_OtpAPI", "OTP_ComputeOtp(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            loadOtpProfile();
            try {
                // Up-front verification when profile bit 0x08 is set: the pin pad is used if the
                // reader has one, otherwise the PIN screen and reselect; a failed or cancelled
                // screen returns null with the screen's code.
                if (mVerifyBeforeOtp) {
                    if (currentCommands.session.isPinPadSupported()) {
                        UiServiceLauncher.showOtpPinpadVerifyUi(
                            currentCommands, IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultCode;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                    } else {
                        UiServiceLauncher.verifyPinUi(
                            IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultStatus;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                        byte[] pin = UIActivity.pinValue;
                        currentCommands.reselect(pin);
                        lastError = 0;
                    }
                }
                final byte[] raw = currentCommands.computeOtp2(mOutputFormat);
                mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                return raw;
            }
            catch (final StatusException se) {
                // Retry path, taken only when profile bit 0x10 is set and the card reports
                // SW_SECURITY_STATUS_NOT_SATISFIED: the PIN is verified as above and the OTP
                // computed once more. A failure of that second computation goes to the outer
                // handlers, so there is at most one retry.
                if (mRetryOnAuthFailure && se.status.code == StatusWord.SW_SECURITY_STATUS_NOT_SATISFIED.code) {
                    if (currentCommands.session.isPinPadSupported()) {
                        UiServiceLauncher.showOtpPinpadVerifyUi(
                            currentCommands, IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultCode;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                    } else {
                        UiServiceLauncher.verifyPinUi(
                            IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultStatus;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                        byte[] pin = UIActivity.pinValue;
                        currentCommands.reselect(pin);
                        lastError = 0;
                    }
                    final byte[] raw = currentCommands.computeOtp2(mOutputFormat);
                    mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                    return raw;
                }
                // Any other status, or a profile without the retry bit, is handed to the outer
                // catch for mapping.
                throw se;
            }
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Compute an OTP without any PIN verification.
     *
     * @return OTP value as computed by the card.
     * @return null otherwise.
     * @param sessionID
     *            : the session ID on which the operation is needed
     *
    */
    public byte[] OTP_GetOtp(final int sessionID) {
        // Computes directly with no PIN step and no retry, whatever the profile says; the profile
        // is still loaded, which updates the shared flags.
        mLog.d("IDGo800_OtpAPI", "OTP_ComputeOtp(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            loadOtpProfile();
            try {
                final byte[] raw = currentCommands.computeOtp2(mOutputFormat);
                mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                return raw;
            } catch (Exception e) {
                throw e;
            }
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: " + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else
                if (e.getMessage() != null && e.getMessage().contains("PIN")) {
                lastError = 11;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    public byte[] OTP_GetData(final int sessionID, final byte[] data_object,
                              final int size) {
        // Resolves the two-byte tag to a known DataObject, then reads that object with its own
        // declared length. An array shorter than two bytes fails with an index exception handled
        // by the generic catch.
        mLog.d("IDGo800_OtpAPI", "OTP_GetData(" + sessionID + ", " + HexUtil.toHex(data_object) + ", " + size + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            // Unknown tags fall back to the OTP profile byte
            DataObject dobj = DataObject.OTP_PROFILE_BYTE;
            // The first entry in declaration order whose group equals data_object[0] and index
            // equals data_object[1] wins; for example a tag matching OTP_COUNTER's group and index
            // reads the OTP counter.
            for (int i = 0; i < DataObject.values().length; i++) {
                if (DataObject.values()[i].group == data_object[0]
                        && DataObject.values()[i].index == data_object[1]) {
                    dobj = DataObject.values()[i];
                    break;
                }
            }
            final byte[] raw = currentCommands.getData(dobj, dobj.length);
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
            return raw;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Sends one command straight through the CardSession instead of OtpCommands and returns the
     * status bytes: 0x90 0x00 on success, the card's status on a StatusException, null on other
     * failures.
     */
    public byte[] OTP_DeleteService(final int sessionID, byte class_bits) {
        byte[] sw = new byte[2];
        mLog.d("IDGo800_OtpAPI", "OTP_DeleteService(" + sessionID + ", " +  HexUtil.toHex(class_bits) + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            sw[0] = (byte) 0x90;
            sw[1] = (byte) 0x00;

            CardSession cs = currentCommands.session;

            if (cs.logger != null){
                new StringBuilder("deleteService(final byte serviceId ")
                        .append(HexUtil.toHex(class_bits)).append(")");
            }

            // CLA 0x80, INS 0xE4, P1 holding the class bits with its two top bits forced on, P2 0,
            // no data; for class_bits 0x05, P1 is 0x05 | 0xC0 = 0xC5.
            cs.apduTransceive2((byte)0x80, (byte)0xe4, (byte)(class_bits | (byte)0xc0), (byte)0x00, null,(byte) 0x00);
            // Throw an Exception if status code is not NO ERROR
            if (cs.statusWord != StatusWord.SW_NO_ERROR.code) {
                // statusToException turns any non-success word into an exception; a
                // StatusException then puts that word into sw and maps it through
                // statusToErrorCode.
                throw CardSession.statusToException(cs.statusWord);
            }
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(sw));
            return sw;
        }
        catch (final StatusException se) {
            sw[0] = (byte) (se.status.code >> 8);
            sw[1] = (byte) se.status.code;
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
            return sw;
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Compute OCRA challenge response in one way, mobile sends data
     * to WebServer and
     * sends back chalRespRequest value over the communication band.
     *
     * @param sessionID
     * @param chalRespReq
     * @return OCRA response or null
     */
    public byte[] OTP_ComputeOcraOneWay(final int sessionID,
                                        final byte[] chalRespReq) {
        // Passes the caller's request to computeOcraResponse with the shared output format and
        // applies the same single PIN retry after SW_SECURITY_STATUS_NOT_SATISFIED as
        // OTP_ComputeOtp, when profile bit 0x10 allows it; there is no up-front verification.
        mLog.d("IDGo800_OtpAPI", "OTP_ComputeOcraOneWay(" + sessionID + ", challenge)");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            loadOtpProfile();
            try {
                final byte[] raw = currentCommands.computeOcraResponse(mOutputFormat, chalRespReq);
                mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                return raw;
            }
            catch (final StatusException se) {
                if (mRetryOnAuthFailure && se.status.code == StatusWord.SW_SECURITY_STATUS_NOT_SATISFIED.code) {
                    if (currentCommands.session.isPinPadSupported()) {
                        UiServiceLauncher.showOtpPinpadVerifyUi(
                            currentCommands, IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultCode;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                    } else {
                        UiServiceLauncher.verifyPinUi(
                            IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultStatus;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                        byte[] pin = UIActivity.pinValue;
                        currentCommands.reselect(pin);
                        lastError = 0;
                    }
                    final byte[] raw = currentCommands.computeOcraResponse(mOutputFormat, chalRespReq);
                    mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                    return raw;
                }
                throw se;
            }
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Compute OCRA response only, send response over
     * communication band (The OCRA challenge have been set by
     * OTP_GetOcraChallenge())
     *
     * @param sessionID
     * @return OCRA response or null
     */
    public byte[] OTP_ComputeOcraResponseOnly(final int sessionID) {
        // Calls computeOcraResponse with a null challenge and otherwise follows
        // OTP_ComputeOcraOneWay, including the single retry.
        mLog.d("IDGo800_OtpAPI", "OTP_ComputeOcraResponseOnly(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            loadOtpProfile();
            try {
                final byte[] raw = currentCommands
                          .computeOcraResponse(mOutputFormat, null);
                mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                return raw;
            }
            catch (final StatusException se) {
                if (mRetryOnAuthFailure && se.status.code == StatusWord.SW_SECURITY_STATUS_NOT_SATISFIED.code) {
                    if (currentCommands.session.isPinPadSupported()) {
                        UiServiceLauncher.showOtpPinpadVerifyUi(
                            currentCommands, IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultCode;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                    } else {
                        UiServiceLauncher.verifyPinUi(
                            IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultStatus;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                        byte[] pin = UIActivity.pinValue;
                        currentCommands.reselect(pin);
                        lastError = 0;
                    }
                    final byte[] raw = currentCommands.computeOcraResponse(mOutputFormat, null);
                    mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                    return raw;
                }
                throw se;
            }
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Get challenge set by JCP (And requested by OCRA profile of
     * the card)
     *
     * @param sessionID
     * @return Challenge set by JCP or null
    */
    public byte[] OTP_GetOcraChallenge(final int sessionID) {
        // Sends the challenge request straight through the CardSession: CLA 0x80, INS 0x84, P1 the
        // output format's code, P2 0, no data, expecting 8 bytes back.
        mLog.d("IDGo800_OtpAPI", "OTP_GetOcraChallenge(" + sessionID + ")");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }
            final OutputFormat format = mOutputFormat;
            final CardSession cs = currentCommands.session;
            if (cs.logger != null) {
                new StringBuilder("getChallengeOcra(final Format format ")
                        .append(format.name()).append(")");
            }
            final byte[] raw = cs.apduTransceive2((byte) 0x80, (byte) 0x84, format.code, (byte) 0x00, null, (byte) 0x08);
            // Throw an Exception if status code is not NO ERROR
            if (cs.statusWord != StatusWord.SW_NO_ERROR.code) {
                throw CardSession.statusToException(cs.statusWord);
            }
            mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
            return raw;
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Compute Mutual challenge response - Mobile send Challenge
     * to JCP and received challenge from JCP, perform crypto and
     * send chalRespReq
     * over communication band.
     *
     * @param sessionID
     * @param cardDataReq
     * @return the card response or null
     */
    public byte[] OTP_ComputeOcraMutualChallenge(final int sessionID,
            final byte[] cardDataReq) {
        // Passes the card data request to computeOcraMutualChallengeResponse2 and applies the same
        // single retry after SW_SECURITY_STATUS_NOT_SATISFIED when profile bit 0x10 allows it.
        mLog.d("IDGo800_OtpAPI", "OTP_ComputeOcraMutualChallenge(" + sessionID + ", serverData)");
        lastError = 0;
        try {
            if (!restoreSession(sessionID)) {
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            if (serviceSession != 0 && serviceSession != sessionID) {
                lastError = 200;
                mLog.d("IDGo800_OtpAPI", "-> null");
                return null;
            }

            loadOtpProfile();

            try {
                final byte[] raw = currentCommands.computeOcraMutualChallengeResponse2(mOutputFormat, cardDataReq);
                mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                return raw;
            }
            catch (final StatusException se) {
                if (mRetryOnAuthFailure && se.status.code == StatusWord.SW_SECURITY_STATUS_NOT_SATISFIED.code) {
                    if (currentCommands.session.isPinPadSupported()) {
                        UiServiceLauncher.showOtpPinpadVerifyUi(
                            currentCommands, IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultCode;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                    } else {
                        UiServiceLauncher.verifyPinUi(
                            IDGoMain.getContext().getPackageName());
                        lastError = UIActivity.resultStatus;
                        if (lastError != 0) {
                            mLog.d("IDGo800_OtpAPI", "-> null");
                            return null;
                        }
                        byte[] pin = UIActivity.pinValue;
                        currentCommands.reselect(pin);
                        lastError = 0;
                    }
                    final byte[] raw = currentCommands.computeOcraMutualChallengeResponse2(mOutputFormat, cardDataReq);
                    mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex(raw));
                    return raw;
                }
                throw se;
            }
        }
        catch (final StatusException se) {
            mLog.w("IDGo800_OtpAPI", "SW1SW2: "
                   + se.status.description);
            lastError = statusToErrorCode(se.status.code);
        } catch (final Exception e) {
            serviceSession = 0;
            if (e.toString().startsWith("java.io.IOException")) {
                lastError = 1;
            } else {
                lastError = CardException2.errorNumberOf(e);
            }
        }
        mLog.d("IDGo800_OtpAPI", "-> null");
        return null;
    }

    /**
     * Runs the session, selection and reservation checks but sends no command: past them it
     * returns null with code 2. A session that is not selected gets code 1 instead, before the
     * reservation check is reached.
     */
    public byte[] OTP_GenericCommand(final int sessionID, final int cla,
                                     final byte[] cmd) {
        lastError = 0;
        if (!restoreSession(sessionID)) {
            mLog.d("IDGo800_OtpAPI", "-> null");
            return null;
        }

        if (!_OTP_SelectReady[sessionID - 1]) {
            lastError = 1;
            mLog.d("IDGo800_OtpAPI", "-> null");
            return null;
        }

        if (serviceSession != 0 && serviceSession != sessionID) {
            lastError = 200;
            mLog.d("IDGo800_OtpAPI", "-> null");
            return null;
        }

        lastError = 2;
        mLog.d("IDGo800_OtpAPI", "-> " + HexUtil.toHex((byte[])null));
        return null;
    }

    /**
     * Replaces the static logger for every instance with a clone of the one given; null keeps the
     * current logger.
     */
    public static void setLogger(final ConditionalLog l) {
        if (l != null) {
            mLog = (ConditionalLog) l.clone();

        }
    }
    /**
     * Maps a card status word to an API error code: 0x9000 to 0, the listed words to 2, 10 or 11,
     * any other word whose high byte is 0x63 to 11, and everything else to 1000. Example: 0x63C1
     * misses the switch, its high byte matches 0x63, result 11; 0x6A82 matches nothing and gives
     * 1000.
     */
    private static int statusToErrorCode(short status) {

        switch (status) {
        case (short)0x9000:
            return 0;
        case (short)0x6A80:
        case (short)0x6A86:
        case (short)0x6700:
        case (short)0x6986:
        case (short)0x6984:
            return 2;
        case (short)0x6A88:
        case (short)0x6985:
        case (short)0x6D00:
        case (short)0x6E00:
        case (short)0x6F00:
            return 10;
        case (short)0x6982:
        case (short)0x6300:
            return 11;
        default:
            break;
        }

        // Casting the shifted value to a byte compares only the high byte, even for words stored
        // as negative shorts: 0x9001 shifts to 0xFF90, which casts to 0x90 and does not match.
        if ((byte) (status >> 8) == (byte) 0x63) {
            return 11;
        }

        return 1000;
    }
}
