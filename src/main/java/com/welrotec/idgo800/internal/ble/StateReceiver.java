/*
 * Forwards each received broadcast intent to the provider given at construction; BleReaderProvider
 * registers it for Bluetooth adapter state changes.
 */
package com.welrotec.idgo800.internal.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

public final class StateReceiver extends BroadcastReceiver {
	private final AbstractReaderProvider reader;

	public StateReceiver(final AbstractReaderProvider reader) {
		this.reader = reader;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final AbstractReaderProvider reader = this.reader;
		// A null provider makes this receiver ignore broadcasts.
		if (null != reader) {
			reader.handleIntent(intent);
		}
	}
}
