/*
 * Drives a Secure Element on a secure flash card through a native library that exchanges commands
 * via a communication file in a writable directory. The constructor tests a wake lock and then
 * searches for that directory in this order: the saved preference, tokens of /proc/mounts, output
 * of the mount command, the app's external files directories, and the fixed search roots with
 * their direct subdirectories. A candidate is kept only if tryPath can request and release the
 * element through it. connect or requestSecureElement then opens the file and sends an empty
 * REQUEST SE command, transmit sends APDUs, and release ends the session. While requested, a
 * daemon thread sends keep-alives and shares a static lock with transmit, so a keep-alive never
 * overlaps a transmission.
 */
package com.galrovio.openmobileapi.service.terminals.pluginterminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SfcTerminal {

    // Directories searched for cards that are not mounted to the system
    private static final File[] searchDirs = { new File("/storage"),
            new File(Environment.getExternalStorageDirectory(), "usbStorage") };

    static {
        try {
            // A load failure is stored in loadError instead of being thrown, so the class still
            // initialises and the failure only shows when a native method is called.
            Runtime.getRuntime().loadLibrary("secureflashcardplugin");
        } catch (Throwable t) {
            loadError = t;
        }
    }

    private final String emptyTag = "";
    private final String emptyPath = "";
    /**
     * transmit rejects any command longer than this, before restricted-mode filtering and before
     * any native call.
     */
    private final int maxCommandLength = 476;  // Maximum command length
    /**
     * Empty while no usable directory is known: connect then reruns the search and
     * requestSecureElement refuses. tryPath swaps it temporarily during a probe and restores it
     * afterwards.
     */
    private String communicationFilePath = this.emptyPath;
    /**
     * Filled only by a successful request; release does not clear it, so getSeResponse keeps
     * returning the last response.
     */
    private byte[] seResponse = null;   // Response received when requesting Secure Element
    protected boolean ready;
    private static Throwable loadError;
    private Context context;
    /**
     * Set only at the end of a successful requestSecureElement and cleared by release; volatile so
     * a read on another thread sees the current value.
     */
    private volatile boolean requested;

    private final String driverName = "SfcDriver";
    private final String preferenceKey = "SfcDriver";

    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Restricted mode is on if the Secure Element answers the REQUEST SE command with
     * 0x6445. Then only commands of class 0xFF are passed on.
     */
    private boolean restricted = false;

    public SfcTerminal(Context context) {
        // Save context
        this.context = context;

        this.ready = true;

        try
        {
            this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

            // PARTIAL_WAKE_LOCK : Ensure that the CPU is running. The screen and keyboard backlight will be allowed to go off
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartCardService");

            // Acquiring and releasing at once tests that the wake lock works; if either call
            // throws, for example without the wake-lock permission, wakeLock becomes null and
            // every later wake-lock step is skipped.
            this.wakeLock.acquire();
            this.wakeLock.release();
        }
        catch (Exception e)
        {
            this.wakeLock = null;
        }

        // The result is ignored: if nothing is found the path stays empty and connect searches
        // again.
        findCommunicationFile();
    }
    
    public static int getVersionCode() {
        return 358;
    }
    
    public static int getVersion() {
        return Version();
    }

    private File[] getExternalDirs()
    {
        // API 19 and up returns every external files directory, API 8 to 18 only the primary one,
        // and older releases an empty array, which makes the loop in findCommunicationFile do
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= 19)
        {
            return this.context.getExternalFilesDirs(null);
        }
        else if (android.os.Build.VERSION.SDK_INT >= 8)
        {
            return new File[] {this.context.getExternalFilesDir(null)};
        }
        return new File[] {};
    }

    private void savePath( File path ) {
        // Stored under the same preference file and key that findCommunicationFile reads first, so
        // the next search starts with this path; commit writes synchronously.
        final SharedPreferences.Editor e = this.context.getSharedPreferences(this.driverName, Context.MODE_PRIVATE).edit();
        e.putString(this.preferenceKey, path.getAbsolutePath());
        e.commit();
    }

    private boolean findCommunicationFile() {
        getExternalDirs();

        final SharedPreferences s = this.context.getSharedPreferences(this.driverName, Context.MODE_PRIVATE);
        final String configured = s.getString(this.preferenceKey, this.emptyTag);

        // A saved path is reused only if it still passes tryPath; otherwise the full search runs
        // and may save a new path.
        if (configured != this.emptyTag && tryPath(new File(configured)))
        {
            this.communicationFilePath = configured + this.emptyTag;
            return true;
        }

        // First try old procfs version
        try {
            final File f = new File("/proc/mounts");

            final BufferedReader r = new BufferedReader(new FileReader(f));
            // On success scanMounts has already closed the reader, set communicationFilePath and
            // saved it; on failure it closes the reader itself.
            if (scanMounts(r)) {
                r.close();
                return true;
            }
        } catch (final IOException e) {
        }

        // Try again with mount command
        final BufferedReader r = runMountCommand();
        // runMountCommand returns null only when the process cannot be started; its output is
        // scanned the same way as /proc/mounts.
        if (r != null && scanMounts(r))
        {
            return true;
        }

        // Try the app's external files directories
        final File externals[] = getExternalDirs();
        for( int k = 0 ; k < externals.length ; k++ )
        {
            File dir;
            try
            {
                // getExternalFilesDirs may return null entries for unavailable storage;
                // getAbsolutePath on such an entry throws, and the catch skips it.
                dir = new File(externals[k].getAbsolutePath() + this.emptyTag);
                dir.mkdirs();
            }
            catch (Exception e)
            {
                continue;
            }

            if ( tryPath(dir) )
            {
                this.communicationFilePath = dir.getAbsolutePath() + this.emptyTag;
                savePath( dir );
                return true;
            }
        }

        // Next, look for secure flash cards not mounted to the system

        // Create a queue
        final List<File> objectList = new LinkedList<File>();

        // Build a file listing of all directories on sd cards
        for (final File search : searchDirs) {
            // Only each root and its direct subdirectories are queued, not deeper levels;
            // listFiles returns null for an unreadable directory, which the null check handles.
            if (search.isDirectory()) {
                objectList.add(search);
                final File[] subDirs = search
                    .listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            return f.isDirectory();
                        }
                    });
                if (subDirs != null) {
                    objectList.addAll(Arrays.asList(subDirs));
                }
            }
        }

        // Try all of them
        for( final File not_mounted_dir : objectList )
        {
            // Directories are tried in queue order, each root before its subdirectories, and the
            // first one that passes is used and saved.
            if ( tryPath(not_mounted_dir) )
            {
                this.communicationFilePath = not_mounted_dir.getAbsolutePath() + this.emptyTag;
                savePath( not_mounted_dir );
                return true;
            }
        }

        // Returning false leaves communicationFilePath as it was.
        return false;
    }  // Find communication file

    // Scan mount table lines for a path that reaches a card
    private boolean scanMounts(BufferedReader means) {
        try {
            String l =null;
            // The first line with any token that passes tryPath ends the scan; an IOException
            // stops it and yields false.
            while ((l = means.readLine()) != null)
            {
                final File f = parseMountLine(l);
                if (null != f)
                {
                    try {
                        means.close();
                    } catch (final IOException e) {
                    }

                    this.communicationFilePath = f.getAbsolutePath() + this.emptyTag;
                    savePath(f);
                    return true;
                }
            }
            means.close();
        } catch (final IOException e) {
        }
        return false;
    }

    private BufferedReader runMountCommand() {
        final Runtime runtime = Runtime.getRuntime();
        Process mountProcess = null;
        BufferedReader mountOutput = null;
        try {
            mountProcess = runtime.exec("mount");
            // The output is read only after the process exits; if the wait is interrupted the
            // output reader is still returned.
            mountProcess.waitFor();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
        }

        mountOutput = new BufferedReader(new InputStreamReader(mountProcess.getInputStream()));

        return mountOutput;
    }

    // Test a line in mount file
    private File parseMountLine(String l) {
        // Splitting on single spaces or tabs yields empty tokens for runs of separators, which are
        // skipped. Every token is probed, not just the mount point: the line "/dev/block/x
        // /mnt/card vfat rw 0 0" tries "/dev/block/x", "/mnt/card", "vfat", "rw", "0" and "0" in
        // turn.
        final String[] v = l.split("[ \t]");
        for (String opt : v) {
            opt.trim();
            if (opt.length() == 0) {
                continue;
            }

            // Line has a path -- Test path
            final File f = new File(opt + this.emptyTag);

            if (tryPath(f))
                return f;
        }
        return null;
    }

    // Checks whether the Secure Element can be requested through the given directory
	private boolean tryPath(File f) {
        try {
            // Creating missing directories lets a path from the mount table or the preferences be
            // tested even if it does not exist yet; any exception is ignored and isDirectory
            // decides.
            f.mkdirs();
        } catch (Exception e) {
        }

        if (!f.isDirectory()) {
            return false;
        }

        if (!f.canWrite()) {
            return false;
        }

        // The path is swapped so requestSecureElement and release act on the candidate, and it is
        // restored on both outcomes; callers that get true set and save the path themselves.
        final String temp = this.communicationFilePath;
        this.communicationFilePath = f.getAbsolutePath() + this.emptyTag;

        try {
            requestSecureElement();
            release();
            this.communicationFilePath = temp;
        } catch (Exception e) {
            this.communicationFilePath = temp;
            if (f.exists()) {
                // For a directory, File.delete succeeds only if it is empty, so only an empty
                // directory, such as one just created by mkdirs, is removed.
                f.delete();
            }
            return false;
        }
        return true;
    }

    // Connect to Secure Element if not
	public void connect() throws Exception
    {
        // Check requested
        if ( requested ) return;

        // Retry connect
        if ( this.communicationFilePath.equals(this.emptyPath) )
        {
            // If the search still finds nothing, requestSecureElement below throws "No Secure
            // Flash Card detected".
            findCommunicationFile();
        }

        requestSecureElement();
    }
	
	/**
	 * Request Secure Element
	 * 
	 * @throws Exception  Throws Exception with explanation text
	 * */
	private void requestSecureElement() throws Exception
	{
        byte[]  recv  = null;

        if ( requested )
        {
            return;
        }

        // Check terminal ready
        if ( this.communicationFilePath.equals(this.emptyPath) )
        {
            throw new Exception("No Secure Flash Card detected");
        }

        // Open the channel
        try
        {
            // Open returning false and Open throwing both end in one Exception whose message
            // starts with "Opening communication file failed".
            if (!Open(this.communicationFilePath)) { throw new Exception("Opening communication file failed"); }
        }
        catch ( final Exception e ) { throw new Exception("Opening communication file failed: " + e.getMessage()); }

        // Transmit empty command to request the Secure Element
        try
        {
            recv = TransmitFC(new byte[] {});
        }
        catch ( final Exception e )
        {
            // The channel is closed before each failure below, so a failed request does not leave
            // the file open.
            try { Close(); } catch ( final Exception ignored ) {}
            throw new Exception("Requesting the Secure Element failed: REQUEST SE command could not be transmitted.");
        }

        // Check invalid response
        if ( recv == null || recv.length < 2 )
        {
            try { Close(); } catch ( final Exception ignored ) {}
            throw new Exception("Requesting the Secure Element failed: Invalid response to REQUEST SE command.");
        }

        // A trailing 64 45 turns on restricted mode and is replaced by 90 00, so the status check
        // below accepts it and seResponse becomes empty.
        if( (recv[recv.length - 2] == 0x64) && (recv[recv.length - 1] == 0x45))
        {
            this.restricted = true;
            recv = new byte[] {(byte) 0x90, 0x00};
        }

        // Check response code
        if( (recv[recv.length -2] != -112) || (recv[recv.length - 1] != 0) )
        {
            try { Close(); } catch ( final Exception ignored ) {}
            final String hex1 = String.format("", recv[recv.length - 2]);
            final String hex2 = String.format("", recv[recv.length - 1]);
            throw new Exception("Requesting the Secure Element failed: Response to REQUEST SE command is " + hex1 + " " + hex2);
        }

        // Save response data (without the status word)
        this.seResponse = new byte[recv.length - 2];
        System.arraycopy(recv, 0, seResponse, 0, recv.length - 2);

        // The flags are set only after every check has passed; starting the keep-alive does
        // nothing if a thread is already running.
        this.ready = true;
        this.requested = true;
        KeepAliveThread.startKeepAlive();
        
        // Keep the CPU awake while the Secure Element is requested
        if (this.wakeLock != null)
        {
            try
            {
                // Wake locks are reference counted by default, so checking isHeld keeps one
                // acquire per session to match the single release in release.
                if (!this.wakeLock.isHeld())
                    this.wakeLock.acquire();
            }
            catch (Exception e) {}
        }
	}

	public void release()
    {
        // Releasing an unrequested terminal does nothing, so a second call returns at once.
        if (!this.requested) { return; }

        // The keep-alive thread and the wake lock are dropped before the release command is sent.
        KeepAliveThread.stopKeepAlive();
        
        if (this.wakeLock != null)
        {
            try
            {
                if (this.wakeLock.isHeld())
                    this.wakeLock.release();
            }
            catch (Exception e) {}
        }

        // Release
        try
        {
            if (new File(this.communicationFilePath).exists())
            {
                // An empty command is sent again to release the element, but only if the
                // communication path still exists; errors here and in Close are ignored, so
                // requested is always reset.
                TransmitFC(new byte[]{});
            }
        }
        catch (Exception e) {}
        
        try { Close(); } catch (Exception e) {}

        // Reset
        this.requested = false;
	}

	// Does it look like this card is connected
	public boolean isRequested()
    {
		return this.requested;
	}

    // Get Secure Element response to request
	public byte[] getSeResponse()
    {
		return this.seResponse;
	}

    // Checks whether the Secure Element can be requested
	public boolean ensureRequested()
    {
        // Without a known path this fails at once, and when already requested it succeeds without
        // contacting the card; otherwise a request and a release probe the card, leaving it
        // unrequested either way.
        if (this.communicationFilePath.equals(this.emptyTag)) return false;

        if (this.requested)
        {
            return true;
        }

        try
        {
            requestSecureElement();
            release();
            return true;
        }
        catch ( final Exception e )
        {
            release();
            return false;
        }
	}

    // Send APDU to Secure Element
	public byte[] transmit(byte[] command) throws Exception
    {
		byte[] ret = null;

		// Check requested
		if (!this.requested) {
			throw new Exception("Secure Element was not requested.");
		}

        if (command.length > this.maxCommandLength) {
            throw new Exception("Command too long.");
        }

		// In restricted mode only commands of class 0xFF are passed on
		if ( this.restricted )
		{
			// SELECT: Return 0x6A82
			if ( command[0] == (byte) 0x00 && command[1] == (byte) 0xA4 )
			{
				ret = new byte[] {0x6A, (byte) 0x82};
				return ret;
			}
			// MANAGE CHANNEL: Return 0x6881
			else if ( command[0] == (byte) 0x00 && command[1] == (byte) 0x70 )
			{
				ret = new byte[] {0x68, (byte) 0x81};
				return ret;
			}
			// Any other class: Return 0x6F00
			else if ( command[0] != (byte) 0xFF )
			{
				ret = new byte[] {0x6F, 0x00};
				return ret;
			}
		}

        // Holding the lock while TransmitSE runs makes the keep-alive thread wait until the
        // response is back; the finally block restores enabled and unlocks even when transmission
        // fails.
        KeepAliveThread.lock.lock();
        KeepAliveThread.enabled = false;

        try
        {
            // Transmit APDU to Secure Element
            try
            {
                ret = TransmitSE(command);
            }
            catch ( final Exception e )
            {
                // The native exception is kept as the cause of the new Exception.
                throw new Exception(e);
            }

            // Check APDU response
            if ( ret == null || ret.length < 2 )
            {
                // A response shorter than two bytes is treated as a failure, and the finally block
                // still releases the lock.
                throw new Exception("No response received");
            }
        }
        finally
        {
            KeepAliveThread.enabled = true;
            KeepAliveThread.lock.unlock();
        }

		// Return APDU response
		return ret;
	}
    
    // Native driver interface
	private static native int Version();
	private static native boolean Open( String filepath ) throws Exception;
	private static native void Close() throws Exception;
	private static native byte[] TransmitFC( byte[] cApdu ) throws Exception;

	// Send APDU to Secure Element
	private static native byte[]  TransmitSE( byte[] cApdu ) throws Exception;

	// Send KeepAlive periodic message to file
	private static native void KeepAlive() throws Exception;

    // Keep alive thread
	private static class KeepAliveThread extends Thread {
		/**
		 * Both are public and mutable; intervalMs is read again on every loop, so a change applies
		 * from the next sleep.
		 */
		public static boolean enabled = true;
		public static int intervalMs = 5000;

        /**
         * At most one thread is tracked; startKeepAlive creates it only while instance is null and
         * allowed is true.
         */
        private static KeepAliveThread instance = null;

        private static boolean allowed = true;

        private static final Lock lock = new ReentrantLock();

		public static void startKeepAlive() {
            if ( instance == null && allowed) {
                instance = new KeepAliveThread();
                instance.start();
            }
		}

		public static void stopKeepAlive() {
			if ( instance != null ) {
				// Interrupting wakes the thread from its sleep so run returns; instance is cleared
				// at once, so a later start creates a fresh thread even if the old one is still
				// inside KeepAlive.
				instance.interrupt();
				instance = null;
			}
		}

		KeepAliveThread(){
			// A daemon thread does not keep the JVM from exiting.
			this.setDaemon(true);
		}

		@Override
		public void run() {
			while( !this.isInterrupted() ) {
				try {
					Thread.sleep(KeepAliveThread.intervalMs);
				} catch (final InterruptedException ie) {
					// Catching InterruptedException clears the interrupt flag, so it is set again
					// before returning.
					interrupt();
					return;
				}

                KeepAliveThread.lock.lock();
                if ( KeepAliveThread.enabled ) {
                    try {
                        // KeepAlive failures are ignored, so the loop keeps running until the
                        // thread is interrupted.
                        KeepAlive();
                    } catch (final Exception e) {
                    }
                }
                // enabled is reset to true before unlocking, whatever its value was.
                KeepAliveThread.enabled = true;
                KeepAliveThread.lock.unlock();
			}
		}
	}
}
