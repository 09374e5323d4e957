/*
 * Polls a smart-card terminal library for attached terminals and reports their names to Connector.
 * start launches an EventThread that calls update about every second. update first initializes the
 * library through load; once the callback marks it initialized, update lists the terminals and
 * passes their names to deviceUpdate. Connector then calls deviceCreate, which finds the terminal
 * by name and wraps it in a ReaderTactivo. stop cancels the thread before closing the library, so
 * no poll runs against a closed library.
 */
package com.brasavo.netid.reader;

import android.app.Activity;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;
import com.galnevan.android.mtk.api.smartcardio.CardTerminal;
import com.galnevan.android.mtk.api.smartcardio.CardTerminals;
import com.galnevan.android.mtk.api.smartcardio.TerminalFactory;

public class MonitorTactivo extends Monitor {

	private final static String DEFAULT_READER_NAME  = "Tactivo Mini";
	
	private final static int    STATE_UNINITIALIZED  = 0;
	private final static int    STATE_FAILED         = 1;
	private final static int    STATE_INITIALIZED    = 2;
	private final static int	STATE_RELEASED       = 3;
	
	private final String	mVendor;
	private int       		mVersion;
	/**
	 * Written by the library callbacks and read by the polling thread, hence volatile. It moves
	 * from UNINITIALIZED to INITIALIZED or FAILED through InitializeCallback, and to RELEASED on
	 * stop.
	 */
	private volatile int	mStatus;
	private volatile EventThread mEvent;

	
	public MonitorTactivo(Activity activity, Connector connector) {
		super(activity,connector,Connector.READER_TACTIVO);
		mVendor = "Precise Biometrics";
		String info = "Library Tactivo version " + "R1H00";
		logDebug(info);
		// Computed once from the fixed library version string; see convertVersion.
		mVersion = convertVersion("R1H00");
	}

	
	@Override
	public boolean start() {
		// Resets the state so that the first poll initializes the library again.
		mStatus = STATE_UNINITIALIZED; 
		mEvent = new EventThread();
		mEvent.start();
		return true;
	}
	

	@Override
	public void stop() {
		if( mEvent != null ) {
			mEvent.cancel();
			mEvent = null;
		}
		release();
	}
	
	
	@Override
	public void update() {
		try {
			if( load() == STATE_INITIALIZED ) {
				CardTerminals ct = TerminalFactory.getDefault().terminals();
				if( ct != null ) {
					String readers[] = null;
					// With no terminals, readers stays null, so deviceUpdate removes every reader
					// of this type.
					if( ct.list().size() > 0 ) {
						readers = new String[ct.list().size()];
						for( int ii = 0; ii < readers.length; ii++ ) {
							readers[ii] = ct.list().get(ii).getName();
						}
					}
					mConnector.deviceUpdate(mType,readers);
				}
			}
		} catch( Exception e ) {
			logError("Update terminals exception: " + e);
		}
	}

	
	@Override
	public Reader deviceCreate(String name) {
		ReaderTactivo reader = null;
		CardTerminal term = getTerminal(name);
		if( term != null ) {
			reader = new ReaderTactivo();
			// Names containing a slash are shown under DEFAULT_READER_NAME. A slot of 0 from
			// create means the reader was not registered, so null is returned.
			if( reader.create(term,mVendor,convertName(name),mVersion) == 0 ) {
				reader = null;
			}
		}
		return reader;
	}
	
	
	@Override
	public void deviceRemove(Reader reader) {
		reader.remove();
	}

	
	private int load() {
		try {
			// Initializes only from UNINITIALIZED. The returned state stays UNINITIALIZED until
			// the callback fires, so update and getTerminal do nothing until then. FAILED and
			// RELEASED are not retried here.
			if( (mStatus == STATE_UNINITIALIZED) && (mContext != null) ) {
				MTKTerminals.initialize(mContext,new InitializeCallback());
			}
		} catch( Exception e ) {
			logError("Initialize terminals exception: " + e);
			mStatus = STATE_FAILED;
		}
		return mStatus;
	}


	private void release() {
		// Only an initialized library is closed, and RELEASED then keeps load from initializing it
		// again.
		if( mStatus == STATE_INITIALIZED ) {
			mStatus = STATE_RELEASED;
			MTKTerminals.close();
		}
	}

	
	private CardTerminal getTerminal(String name) {
		try {
			if( load() == STATE_INITIALIZED ) {
				CardTerminals ct = TerminalFactory.getDefault().terminals();
				if( ct != null ) {
					for( int ii = 0; ii < ct.list().size(); ii++ ) {
						if( ct.list().get(ii).getName().equals(name) ) {
							return ct.list().get(ii);
						}
					}
				}
			}
		} catch( Exception e ) {
			logError("Get terminal exception: " + e);
		}
		return null;
	}

	
	/**
	 * Turns an R-prefixed version code into ver * 256 + rev: the digit gives ver, and one or two
	 * letters give rev. Example: R1H gives 1 * 256 + 7 = 263; R2AB gives rev (0 + 1) * 26 + 1 =
	 * 27, so 512 + 27 = 539. Input not matching this shape leaves both parts 0.
	 */
	private int convertVersion(String src) {
		int ver = 0;
		int rev = 0;
		if( (src.length() >= 3) && (src.charAt(0) == 'R') ) {
			if( (src.charAt(1) >= '0') && (src.charAt(1) <= '9') ) {
				ver = src.charAt(1) - '0';
			}
			if( (src.charAt(2) >= 'A') && (src.charAt(2) <= 'Z') ) {
				rev = src.charAt(2) - 'A';
				if( (src.length() > 3) && (src.charAt(3) >= 'A') && (src.charAt(3) <= 'Z') ) {
					rev += 1;
					rev = (rev * 26) + (src.charAt(3) - 'A');
				}
			}
		}
		return (ver * 256)
		     + (rev % 256);
	}
	

	private String convertName(String src) {
		int ii = src.indexOf('/');
		return (ii != -1) ? DEFAULT_READER_NAME : src;
	}
	

	/**
	 * Library callbacks that drive mStatus, which load and release read.
	 */
	private class InitializeCallback implements PBInitializedCallback {

		@Override
		public void initializationFailed() {
			mStatus = STATE_FAILED;
			logError("Terminal listen initialize failed");
		}

		
		@Override
		public void initialized() {
			mStatus = STATE_INITIALIZED;
			logDebug("Terminal listen initialized");
		}
		

		@Override
		public void uninitialized() {
			mStatus = STATE_UNINITIALIZED;
			logDebug("Terminal listen uninitialized");
		}

	}

}
