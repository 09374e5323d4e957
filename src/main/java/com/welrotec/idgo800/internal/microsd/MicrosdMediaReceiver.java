/*
 * Broadcast receiver that hands every intent it gets to the reader provider given at construction,
 * and the provider decides from the intent's action what to do. The microSD provider registers it
 * for media mounted and unmounted events.
 */
package com.welrotec.idgo800.internal.microsd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

public final class MicrosdMediaReceiver extends BroadcastReceiver {

    /**
     * The instance of the service provider this receiver is to pass messages to.
     */
    private final AbstractReaderProvider reader;

    /**
     * Constructor.
     */
    public MicrosdMediaReceiver(final AbstractReaderProvider reader) {
        this.reader = reader;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final AbstractReaderProvider reader = this.reader;
        // A null provider makes the receiver ignore every intent.
        if (reader != null)
            reader.handleIntent(intent);
    }

}
