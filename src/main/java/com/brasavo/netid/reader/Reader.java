/*
 * Adds slot registration and connector access to the SDK reader base class. create registers the
 * reader through addInterface and keeps the returned slot ID, where 0 means unregistered.
 * Connector's static card calls find a reader by that ID, and remove unregisters it.
 */
package com.brasavo.netid.reader;

public class Reader extends com.brasavo.netid.sdk.Reader {

	private Connector mConnector = null;
	private int mSlotID = 0;
	

	Reader() {
		super();
	}
	

	/**
	 * Must be set before getParameter is called; without it, logging simply stays silent.
	 */
	public void setConnector(Connector connector) {
		mConnector = connector;
	}


	public boolean hasSlotID(int slotID) {
		return slotID == mSlotID;
	}

	
	int create() {
		try {
			mSlotID = addInterface();
		} catch( Exception e ) {
			logError("Add reader interface exception: " + e);
			mSlotID = 0;
		}
		// A slot of 0 from addInterface or an exception both mean the reader is not registered,
		// and 0 is returned.
		if( mSlotID != 0 ) {
			logDebug("Reader added");
		}
		return mSlotID;
	}


	/**
	 * The slot is cleared even when removeInterface throws, so a second remove does nothing.
	 */
	public void remove() {
		if( mSlotID != 0 ) {
			try {
				removeInterface(mSlotID);
			} catch( Exception e ) {
				logError("Remove reader interface exception: " + e);
			}
			mSlotID = 0;
			logDebug("Reader removed");
		}
	}

	
	void logError(String msg) {
		if( mConnector != null ) {
			mConnector.logError(msg);
		}
	}


	void logDebug(String msg) {
		if( mConnector != null ) {
			mConnector.logDebug(msg);
		}
	}
	
	
	/**
	 * Prefixes the key with the runtime subclass name, for example ReaderNFC.
	 */
	int getParameter(String key,int def) {
		return mConnector.getParameter(getClass().getSimpleName(),key,def);
	}

}
