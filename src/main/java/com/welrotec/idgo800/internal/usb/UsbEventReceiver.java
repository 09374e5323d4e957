/*
 * Passes each broadcast intent it receives straight to the reader provider supplied at
 * construction, which alone interprets the intent.
 */
package com.welrotec.idgo800.internal.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

public final class UsbEventReceiver extends BroadcastReceiver {
    public UsbEventReceiver(AbstractReaderProvider handler) {
        this.handler = handler;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null provider makes every broadcast a no-op instead of a NullPointerException.
        if (this.handler != null) {
            this.handler.handleIntent(intent);
        }
    }

    private final AbstractReaderProvider handler;
}
