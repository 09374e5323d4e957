package com.dravozo.sfclibrary;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dravozo.sfclibrary.exceptions.TerminalException;
import com.dravozo.sfclibrary.exceptions.TerminalInUseException;
import com.dravozo.sfclibrary.exceptions.TerminalNotConnectedException;

import java.io.File;

/**
 * Provides usage of the DravoZo plugin terminal with the OpenMobileApi.
 *
 */
public class SfcTerminal {
    /**
     * Whether the session with the plugin terminal should block.
     */
    private final boolean blocking;
    /**
     * The {@link Context} for this application.
     */
    private Context context;
    /**
     * The hidden plugin terminal implementation that is not publicly exposed.
     */
    private com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal plugin = null;
    /**
     * The lock file used as a semaphore.
     */
    private File lockFile;
    /**
     * The handle of this session.
     */
    private int sessionHandle = -1;
    /**
     * The amount of times that connect has been called.
     */
    private int connectCount = 0;
    /**
     * The singleton instance of this class.
     */
    private static SfcTerminal instance;

    // The tag to use if logging in the Android way
    private static final String TAG = SfcTerminal.class.getSimpleName();

    static {
        // Load the library containing the native methods.
        Runtime.getRuntime().loadLibrary("secureflashcardplugin");
    }

    /**
     * Creates a new instance of this class used for communicating with a Dravozo
     * plugin terminal though a semaphore lock. If <code>blocking</code> is <code>true</code> the
     * lock is used in blocking mode which means that this instance will block existing and new
     * sessions or instances until this instance releases the lock. In non-blocking mode the session
     * will fail if there already is a blocking lock on this terminal.
     *
     * @param context  The {@link Context} for this application.
     * @param blocking Whether the session for the plugin terminal should block.
     * @throws TerminalException Thrown if a terminal cannot be created
     */
    @Deprecated
    public SfcTerminal(Context context, boolean blocking) throws TerminalException {
        // Only the application context is kept, which avoids holding an Activity. It is cleared
        // once the plugin is built.
        this.context = context.getApplicationContext();
        this.blocking = blocking;

        // Create the lock file
        File storageDirectory = Environment.getExternalStorageDirectory();
        // Fails only when the storage path is not a directory and cannot be created.
        if (!storageDirectory.isDirectory() && !storageDirectory.mkdirs()) {
            throw new TerminalException("Could not create lock file directory");
        }
        // One fixed lock file in shared storage, so every instance and process uses the same lock.
        lockFile = new File(storageDirectory, "dravozo.lock");
    }

    /**
     * Get an instance of this class
     *
     * @param context The {@link Context} for this application.
     * @return an instance of this class.
     * @throws TerminalException Thrown if a terminal cannot be created
     */
    public static SfcTerminal getInstance(Context context) throws TerminalException {
        // The default instance is non-blocking.
        return getInstance(context, false);
    }

    /**
     * Get an instance of this class
     *
     * @param context  The {@link Context} for this application.
     * @param blocking whether the instance is to be blocking.
     * @return an instance of this class.
     * @throws TerminalException Thrown if a terminal cannot be created
     */
    public static SfcTerminal getInstance(Context context, boolean blocking) throws TerminalException {
        // Not synchronized, so two threads calling at once could each build an instance.
        if (instance == null) {
            instance = new SfcTerminal(context, blocking);
        }

        // The first call fixes the blocking mode. A later request with a different mode throws
        // rather than returning the existing instance.
        if (instance.blocking != blocking) {
            throw new TerminalException("Blocking specification does not match existing instance. " +
                    "Requested: " + blocking + ", Existing: " + instance.blocking);

        }

        return instance;
    }

    /**
     * Creates a new instance of this class used for communicating with a Dravozo
     * plugin terminal though a semaphore lock in non-blocking mode.
     *
     * @param context The {@link Context} for this application.
     * @throws TerminalException Thrown if a terminal cannot be created
     */
    @Deprecated
    public SfcTerminal(Context context) throws TerminalException {
        // Both constructors are deprecated in favour of getInstance.
        this(context, false);
    }

    /**
     * Checks whether a session is open
     *
     * @return <code>true</code> if a session has been acquired.
     */
    public synchronized boolean hasOpenSession() {
        // A handle of 0 counts as no session, even though obtainLock accepts any handle of 0 or
        // more.
        return this.sessionHandle > 0;
    }

    /**
     * Opens a session for the DravoZo plugin terminal. A session must be acquired, and the
     * approriate hidden plugins must be instantiated before any communication is made.
     *
     * @throws TerminalInUseException Thrown if the terminal could not be acquired
     */
    private void openSession() throws TerminalInUseException {

        // Use existing session if it exists
        if (hasOpenSession()) {
            // Reuses an open session, so nested connect calls take the lock only once.
            return;
        }

        // The lock must be held before the plugin is first created.
        obtainLock();

        if (plugin == null) {
            // Built once. Since context is cleared next, the plugin can never be rebuilt with it.
            this.plugin = new com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal(context);
            this.context = null;
        }
    }

    /**
     * Begin a lock session and obtain a session handle
     *
     * @throws TerminalInUseException Thrown if a session could not be started.
     */
    private void obtainLock() throws TerminalInUseException {
        // Request a session with the given blocking parameter
        this.sessionHandle = SfcTerminal.acquireLock(lockFile.getAbsolutePath(), blocking);
        // Logged before the result is checked, so it also appears when acquisition fails.
        Log.d(TAG, "begin session");

        // Check if session was acquired successfully
        if (sessionHandle < 0) {
            // The negative handle stays stored, so hasOpenSession() remains false.
            throw new TerminalInUseException("Could not start a new session");
        }
    }

    /**
     * Closes the open session
     */
    private void closeSession() {

        if (!hasOpenSession()) {
            // There is no open session to close
            return;
        }

        // Release lock
        if (!releaseLock(sessionHandle)) {
            // A release failure is only logged; the handle is still cleared below.
            Log.e(TAG, "Could not release lock");
        }

        // Clear the session handle
        sessionHandle = -1;
        Log.d(TAG, "session ended");
    }

    /**
     * Gets the DravoZo's terminal version
     *
     * @return the version of the DravoZo's terminal.
     */
    public static int getTerminalVersion() {
        // These two static calls go to the plugin class directly and need no session.
        return com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal.getVersionCode();
    }

    /**
     * Returns the version code of this library
     */
    public static int getLibVersion() {
        return com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal.getVersion();
    }

    /**
     * Connects the terminal to the DravoZo.
     * The DravoZo must be present for this to succeed.
     *
     * @throws TerminalInUseException        Thrown if the terminal is already in use
     * @throws TerminalNotConnectedException Thrown if plugin terminal could not be connected.
     */
    public synchronized void connect() throws TerminalInUseException, TerminalNotConnectedException {
        // Open session
        openSession();

        // If connect fails while no other connect is held, the session opened above is closed.
        try {
            plugin.connect();
            // Counted only after success, so each successful connect needs one matching
            // disconnect.
            connectCount++;
        } catch (Exception e) {
            // Could not connect to the DravoZo
            if (connectCount == 0) {
                closeSession();
            }
            throw new TerminalNotConnectedException("Could not connect to the DravoZo", e);
        }
    }

    /**
     * Disconnects the terminal from the DravoZo.
     */
    public synchronized void disconnect() {
        // Check that session has been acquired
        if (!hasOpenSession()) {
            // No session exists so there is no reason to close
            return;
        }

        // Every call decrements the count, so an extra disconnect would drive it below zero and
        // the release below would then never happen.
        connectCount--;

        if (connectCount == 0) {
            // The plugin is released and the lock dropped only when the last connect has been
            // matched.
            plugin.release();

            // Close session
            closeSession();
        }
    }

    /**
     * Checks whether the DravoZo is present.
     *
     * @return <code>true</code> if the DravoZo is inserted into the device.
     * @throws TerminalInUseException Thrown if the terminal is already in use
     */
    @Deprecated
    public synchronized boolean isCardPresent() throws TerminalInUseException {
        // Request session if one does not already exist
        boolean existingSession = hasOpenSession();
        // Takes the lock just for this check when no session was open, and releases it again
        // below.
        openSession();

        // If this throws, a session opened only for the check is not closed.
        boolean present = plugin.ensureRequested();

        if (!existingSession) {
            // Close the session opened for this check
            closeSession();
        }

        return present;
    }

    /**
     * Returns the card response that the DravoZo returned after reception.
     *
     * @return The card response.
     * @throws TerminalNotConnectedException Thrown if the terminal is not connected
     */
    public synchronized byte[] getAtr() throws TerminalNotConnectedException {
        // Requires a successful connect. The plugin must exist, or this throws a
        // NullPointerException.
        checkConnected();

        return plugin.getSeResponse();
    }

    /**
     * Sends an APDU command to the Dravozo and returns its response.
     *
     * @param command the APDU command to transmit.
     * @return The APDU response received.
     * @throws TerminalNotConnectedException Thrown if the DravoZo isn't connected.
     * @throws TerminalException             Thrown if the command cannot be transmitted.
     */
    public synchronized byte[] transmit(byte[] command) throws TerminalNotConnectedException, TerminalException {
        checkConnected();

        try {
            // Any plugin failure is wrapped, so callers only see TerminalException.
            return plugin.transmit(command);
        } catch (Exception e) {
            throw new TerminalException("Transmission failed.", e);
        }
    }

    /**
     * The result depends on the plugin's own state, not on connectCount or the session handle.
     */
    private void checkConnected() throws TerminalNotConnectedException {
        // plugin is null until the first session is opened.
        if (!plugin.isRequested()) {
            throw new TerminalNotConnectedException("SfcTerminal is not connected");
        }
    }

    /**
     * Acquires a semaphore lock for the session.
     *
     * @param path     The path to the lock file.
     * @param blocking Whether the acquire should block or not.
     * @return An integer representing a handle to the session. Is negative if the acquiring failed.
     */
    private static native int acquireLock(String path, boolean blocking);

    /**
     * Releases a semaphore lock session.
     *
     * @param handle The handle to the session.
     * @return <code>true</code> on success.
     */
    private static native boolean releaseLock(int handle);
}
