/*
 * Turns discovered NFC tags into NfcReader instances, announces them to listeners, and records NFC
 * adapter state changes. getInstance returns a lazily created shared provider. open registers an
 * NfcStateReceiver for adapter state broadcasts, and handleIntent handles both those and
 * tag-discovered intents passed to it. A tag is accepted only when its tech list names IsoDep; the
 * readers map then holds just that tag's reader, keyed by the hex form of the tag id.
 */
package com.welrotec.idgo800.internal.nfc;

import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.text.TextUtils;

import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.gmm.core.utils.HexUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;

import java.util.HashMap;
import java.util.Map;

public final class NfcReaderProvider extends AbstractReaderProvider {


    /**
     * Variable, private, instance of this class implemented as singleton
     */
    private static NfcReaderProvider instance = null;

    // Variable, private, last returned adapter state
    private int adapterState = 0;

    /**
     * Created and registered in open only under the same device check that close uses to
     * unregister it.
     */
    private NfcStateReceiver stateReceiver;

    /**
     * Returns an instance of this class.
     * @return an instance.
     */
    public static synchronized NfcReaderProvider getInstance(final ReaderService parent) {
        // The parent from the first call is used; later arguments are ignored.
        if (instance == null)
            instance = new NfcReaderProvider(parent);
        return instance;
    }

    /**
     * Class constructor.
     *
     * @param service
     */
    private NfcReaderProvider(final ReaderService service){
        super(service, ReaderType.NFC);
    }

    /**
     * Provide important information about the reader in a descriptor list
     * containing useful information such as reader name, vendor, version and
     * complementary information.
     *
     * @return important information about the reader
     */
    @Override
	public final ReaderInfo2 getDescriptor() {
        final Map<String, Object> capabilities = new HashMap<String, Object>();
        // This capability matches the READER_EXCHANGE_DATA_TIMEOUT property that NfcReader lets
        // callers read and write.
        capabilities.put("READER_EXCHANGE_DATA_TIMEOUT", true);
        capabilities.put("PROVIDER_CALLBACKS", true);
        capabilities.put("READER_ATR", true);
        capabilities.put("READER_EXCLUSIVE_LOCK", true);
        capabilities.put("READER_IDENTIFIER", true);
        // The reported version is the platform release string.
        return new ReaderInfo2("com.welrotec.gmm.core.internal.nfc.NfcReaderProviderImp", Build.VERSION.RELEASE, "Android",
                ReaderType.NFC.key, capabilities);
    }

	/**
	 * Handles adapter state changes and discovered tags.
	 */
	@Override
	public final void handleIntent(Intent intent) {

		if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
			// A missing extra yields -1; the value is only stored, under lock.
			final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, -1);
			synchronized (this.lock) {
				this.adapterState = state;
			}
		} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			
			final Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				final String[] techList = tag.getTechList();
				int length = techList.length;
				
				if (length > 0) {
					
		    		for (int i = 0; i < length; i++) {
				
						final String tech = techList[i];
						
						if (tech != null) {
							
							// Only IsoDep tags are accepted here, although the NfcReader
							// constructor also accepts a tag listing NfcA.
							if (tech.equals(android.nfc.tech.IsoDep.class.getName()) ) {
								
								String identifier = HexUtils.toHex(tag.getId());
								
								// We do not have a unique identifier for this tag...
								if (TextUtils.isEmpty(identifier)) {
									// A tag without an id is ignored, because the id is the key
									// into readers.
									return;
								}
								
								NfcReader reader = new NfcReader(this, tag);
								
								try {
									// NfcReader answers this property with the hex id bytes, so
									// the key matches the value above; the fallback recomputes the
									// same string.
									identifier = new String(reader.readFile("READER_IDENTIFIER"));
								} catch (GMMException e) {
									identifier = HexUtils.toHex(tag.getId());
								}
								
								synchronized (this.lock) {
									
									// Clearing first keeps at most one NFC reader, the one for the
									// most recently discovered tag.
									this.readers.clear();
									
									this.readers.put(identifier, reader);
									
									// notify all listeners
									for (ReaderListener listener : this.listeners) {
										if (listener != null) {
											listener.onCardDetected(identifier.getBytes(), reader);
										}
									}
									// Returning here ends the tech-list scan, so a tag is
									// registered once even if IsoDep appears twice.
									return;
								}
							}
						}
					}
				}
			}
		}		
	}

	@Override
	public final void open() {

		// Adapter state broadcasts are only listened for when isJellyBeanMr2 holds.
		if (DeviceUtils.isJellyBeanMr2()) {
			this.stateReceiver = new NfcStateReceiver(this);
			final IntentFilter filter = new IntentFilter();
			filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
			this.context.registerReceiver(this.stateReceiver, filter);
		}		
	}
	
	@Override
	public final void close() {
		if (DeviceUtils.isJellyBeanMr2()) {
			this.context.unregisterReceiver(this.stateReceiver);
		}
	}
}
