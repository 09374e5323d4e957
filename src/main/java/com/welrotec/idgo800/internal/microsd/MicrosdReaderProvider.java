/*
 * Registers a single microSD reader with the reader service and reports media mount and unmount
 * broadcasts to listeners. getInstance lazily creates one shared provider, and its constructor
 * adds the reader to the readers map under lock. open registers a MicrosdMediaReceiver for mounted
 * and unmounted media on file URIs, the receiver calls handleIntent, and close unregisters it. On
 * unmount each listener gets onAtr with the reader's friendly name and the reader is then
 * disconnected; on mount each listener gets onCardDetected.
 */
package com.welrotec.idgo800.internal.microsd;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.welrotec.gmm.core.Card2;
import com.welrotec.gmm.core.GMMException;
import com.welrotec.gmm.core.ReaderInfo2;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.gmm.core.utils.DeviceUtils;
import com.welrotec.idgo800.internal.reader2.AbstractReaderProvider;
import com.dravozo.sfclibrary.SfcTerminal;

import java.util.HashMap;
import java.util.Map;

public final class MicrosdReaderProvider extends AbstractReaderProvider {

    private static final String LOG_TAG = MicrosdReaderProvider.class.getSimpleName();

    /**
     * The single instance of this service provider.
     */
    private static MicrosdReaderProvider instance;

    private MicrosdMediaReceiver receiver;

    /**
     * Synchronized so concurrent first calls create one instance; later calls return it and ignore
     * their parent argument.
     */
    public static synchronized MicrosdReaderProvider getInstance(final ReaderService parent) {
        if (instance == null)
            instance = new MicrosdReaderProvider(parent);
        return instance;
    }

    private MicrosdReaderProvider(final ReaderService parent) {
        super(parent, ReaderType.MICRO_SD);

        try {
            synchronized (this.lock) {
                final MicrosdReader reader = new MicrosdReader(this);
                // The reader is keyed by the string form of what its readFile returns for the
                // identifier property; if that read throws, the reader is left out and the
                // provider is still built, with no readers.
                readers.put(new String(reader.readFile("READER_IDENTIFIER")), reader);
            }
        } catch (final GMMException e) {
            // We cannot use the Micro SD Reader at the moment, but we can continue with the rest...

        }
    }

    @Override
    public final ReaderInfo2 getDescriptor() {
        final Map<String, Object> capabilities = new HashMap<String, Object>();
        capabilities.put("READER_ATR", true);
        capabilities.put("PROVIDER_CALLBACKS", true);
        capabilities.put("READER_EXCLUSIVE_LOCK", true);
        capabilities.put("READER_IDENTIFIER", true);
        // The version comes from the terminal library each time a descriptor is built.
        return new ReaderInfo2("com.welrotec.gmm.core.internal.microsd.MicrosdReaderProviderImp",
                String.valueOf(SfcTerminal.getTerminalVersion()), "Swissbit",
                ReaderType.MICRO_SD.key, capabilities);
    }

    @Override
    public final void handleIntent(final Intent intent) {
    	
    	if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
    		final Uri uri = intent.getData();
    		
    		if (uri != null) {
				final String path = uri.getPath();
	
				new StringBuilder("The path to the mount point for the media to be ejected:\n").append(path);
    		}
    		
    		synchronized (this.lock) {
    			
    			// Nothing is reported when no reader was registered; the first element returned by
    			// getCards is taken as the microSD reader.
    			if (readers != null && readers.size() > 0) {
		    		final Card2[] cards = this.getCards();
		    		final Card2 cardReader = cards[0];
    			
	    			for (ReaderListener listener : this.listeners) {
					
					if (listener != null) {
			    		try {
							// A GMMException while reading the name only skips this listener's
							// call, and the loop goes on to the rest.
							listener.onAtr(cardReader.readFile("READER_FRIENDLY_NAME"));
						} catch (GMMException e) {
							new StringBuilder("Exception:").append(e.getMessage());
						}
					}
				}
				// Disconnect runs only after every listener has been told, and its failure is also
				// swallowed.
				try {
					if (cardReader.isConnected()) {
						cardReader.disconnect();
					}
				} catch (GMMException e) {
					new StringBuilder("Exception:").append(e.getMessage());
				}
	    	}
    		} 
    	}
    	else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))  {
    		final Uri uri = intent.getData();
    		
    		if (uri != null) {
    			final String path = uri.getPath();
    			
    			new StringBuilder("The path to the mount point for the mounted media:\n").append(path);
    		}
    		
    		synchronized (this.lock) {
				
			for (ReaderListener listener : this.listeners) {
				
				if (listener != null) {
					
					// Mount events with no registered reader notify nobody; the reader is looked
					// up again for each listener.
					if (readers != null && readers.size() > 0) {
       
				    		final Card2[] cards = this.getCards();
				    		final Card2 cardReader = cards[0];
				    		
				    		try {
				    			listener.onCardDetected(cardReader.readFile("READER_FRIENDLY_NAME"), cardReader);
				    		} catch (GMMException e) {
				    			new StringBuilder("Exception:").append(e.getMessage());
				    		}
					}
				}
			}			
    		} 
    	}
    }

    @Override
    public final void open() {
        // The receiver is only created and registered when external storage is readable at the
        // time open runs.
        if (DeviceUtils.isExternalStorageReadable()) {
        	this.receiver = new MicrosdMediaReceiver(this);
        	
        	final IntentFilter filter = new IntentFilter();
        	
        	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        	// Media broadcasts carry the mount point as a file URI, and a filter without this
        	// scheme would not match intents that carry data.
        	filter.addDataScheme("file");
        	
            this.context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public final void close() {
        // Uses the same storage check as open, so it only unregisters when open would have
        // registered.
        if (DeviceUtils.isExternalStorageReadable())
            this.context.unregisterReceiver(this.receiver);
    }
}
