package com.welrotec.idgo800.internal.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader.ReaderProvider;

public final class NfcStateReceiver extends BroadcastReceiver {

    private final ReaderProvider reader;

    NfcStateReceiver(final ReaderProvider reader) {
        this.reader = reader;
    }

    @Override
    public final void onReceive(Context context, final Intent intent) {
        reader.handleIntent(intent);
    }
}
