/*
 * Broadcast receiver that forwards every intent to the provider given at construction;
 * NfcReaderProvider registers it for adapter state changes, which its handleIntent records.
 */
package com.welrotec.idgo800.internal.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

public final class NfcStateReceiver extends BroadcastReceiver {

    private final AbstractReaderProvider reader;

    NfcStateReceiver(final AbstractReaderProvider reader) {
        this.reader = reader;
    }

    @Override
    public final void onReceive(Context context, final Intent intent) {
        reader.handleIntent(intent);
    }
}
