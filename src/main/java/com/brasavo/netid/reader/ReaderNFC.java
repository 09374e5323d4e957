/*
 * Exposes an NFC ISO-DEP tag as a card reader: cardOpen connects and returns the tag's historical
 * bytes, and cardSend uses transceive. The methods are synchronized so that calls from different
 * threads do not overlap on the tag.
 */
package com.brasavo.netid.reader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

public class ReaderNFC extends Reader {

	private IsoDep mDevice = null;
	
	public ReaderNFC(Tag tag) {
		super();
		mDevice = IsoDep.get(tag);
		if( mDevice != null ) {
			// The ISO-DEP transceive limit sets the reader's maximum transmit length.
			mMaxTransmit = mDevice.getMaxTransceiveLength();
		}
	}

	
	/**
	 * Sets the name and manufacturer shown in log descriptions before registering. Returns the
	 * slot ID, or 0 on failure.
	 */
	public synchronized int create(String name) {
		int slot = 0;
		try {
			mManufacturer = "Google";
			mName = name;
			slot = super.create();
		} catch( Exception e ) {
			mDevice =  null;
			logError("Create reader exception: " + e);
		}
		return slot;
	}
	
	
	@Override
	public synchronized boolean cardPresent() {
		boolean atr = false;
		if( mDevice != null ) {
			try {
				if( mDevice.getHistoricalBytes() != null ) {
					atr = true;
				}
			} catch( Exception e ) {
				// Any failure on the tag drops it, here and in the methods below. After that,
				// every call answers as if no card were present.
				mDevice = null;
			}
		}
		return atr;
	}
	
	
	@Override
	public synchronized byte[] cardOpen() {
		byte [] atr = null;
		if( mDevice != null ) {
			try {
				// Connects before reading the historical bytes, which become the open result; null
				// means there is no tag or the call failed.
				mDevice.connect();
				atr = mDevice.getHistoricalBytes();
			} catch( Exception e ) {
				atr = null;
				logError("Open card exception: " + e);
				mDevice = null;
			}
		}
		return atr;
	}

	
	@Override
	public synchronized void cardClose() {
		if( mDevice != null ) {
			try {
				mDevice.close();
			} catch( Exception e ) {
				logError("Close card exception: " + e);
				mDevice = null;
			}
		}
	}

	
	@Override
	public synchronized byte[] cardSend(byte [] in) {
		byte [] out = null;
		if( mDevice != null ) {
			try {
				out = mDevice.transceive(in);
			} catch( Exception e ) {
				out = null;
				logError("Card transmit exception: " + e);
				mDevice = null;
			}
		}
		return out;
	}
	

}
