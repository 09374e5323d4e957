package com.welrotec.idgo800.internal.microsd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader.ReaderProvider;

public final class MicrosdMediaReceiver extends BroadcastReceiver {

    /**
     * The instance of the service provider this receiver is to pass messages to.
     */
    private final ReaderProvider reader;

    /**
     * Constructor.
     */
    public MicrosdMediaReceiver(final ReaderProvider reader) {
        this.reader = reader;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final ReaderProvider reader = this.reader;
        if (reader != null)
            reader.handleIntent(intent);
    }

}
