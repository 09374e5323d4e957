/*
 * Keeps one process-wide manager that initialize must create before getInstance is used; until
 * then getInstance throws IllegalStateException. Loading the class runs Bootstrap.init once. The
 * first initialize stores the application context, points java.io.tmpdir at the app's private
 * "files" directory and creates the instance; later calls change nothing.
 */
package com.welrotec.securestorage.sdk;

import android.content.Context;

import util.obsulate.bootstrap.Bootstrap;

public class SecureStorageManager {

    private static SecureStorageManager instance = null;

    private static Context androidContext;

    static {
        Bootstrap.init();
    }

    public synchronized static SecureStorageManager getInstance() {
        return requireInstance();
    }

    private synchronized static SecureStorageManager requireInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not yet configured!");
        }
        return instance;
    }

    public synchronized static void initialize(Context context) throws SecureStorageException {
        configure(context);
    }

    private synchronized static void configure(Context context) throws SecureStorageException {
        if (instance == null) {
            // A null context is rejected only before the first successful setup.
            if (context == null) {
                throw new SecureStorageException("Context must not be null");
            }
            else {
                androidContext = context.getApplicationContext();
                try {
                	final String path = androidContext.getDir("files", Context.MODE_PRIVATE).getPath();
                	// Failures while setting the temporary directory are ignored, so setup still
                	// completes.
                	System.setProperty("java.io.tmpdir", path);
                } catch (Exception e) {}
            }

            instance = new SecureStorageManager();
        }
    }

    public Context getAndroidContext() {
        return androidContext;
    }
}
