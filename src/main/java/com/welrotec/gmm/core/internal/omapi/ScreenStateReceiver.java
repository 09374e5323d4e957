/*
 * Forwards every broadcast it receives to the provider's handleIntent, so screen on and off events
 * reach the provider's handling; with a null provider, broadcasts are ignored.
 */
package com.welrotec.gmm.core.internal.omapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

public final class ScreenStateReceiver extends BroadcastReceiver {

    private final AbstractReaderProvider provider;

    public ScreenStateReceiver(AbstractReaderProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (provider != null) {
            provider.handleIntent(intent);
        }
    }
}
