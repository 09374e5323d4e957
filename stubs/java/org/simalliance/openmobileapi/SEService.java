/*
 * Stand-in for the SIMalliance Open Mobile API (org.simalliance.openmobileapi), the SIM secure-element
 * service that devices provide as a platform library. Compile and host-test use only: it must not be
 * packaged, because the SDK decides OMAPI support by this class being present.
 * Connects on the main looper, like the real service's bind callback, and offers one reader, "SIM1".
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService {
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    public static final Reader SIM = new Reader("SIM1");
    private static final Reader[] READERS = { SIM };
    private volatile boolean connected;

    /**
     * This stub ignores the context and connects by posting to the main looper, while the real
     * service binds to a system secure-element service.
     */
    public SEService(Context context, final CallBack listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.serviceConnected(SEService.this);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected to system");
        }
        return READERS.clone();
    }

    public void shutdown() {
        for (Reader reader : READERS) {
            reader.closeSessions();
        }
        connected = false;
    }
}
