/*
 * Watches for ISO-DEP NFC tags delivered to the activity and reports the current one to Connector
 * as a single reader. While the activity is resumed, foreground dispatch routes tag intents to it.
 * onNewIntent keeps the last ISO-DEP tag and calls deviceUpdate, which calls back into
 * deviceCreate to wrap that tag in a ReaderNFC.
 */
package com.brasavo.netid.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

public class MonitorNFC extends Monitor {
	
	private				  Tag				 mTag               = null;
	
	private				  PendingIntent      mPendingIntent;
	private				  NfcAdapter         mAdapter;
	
	
	public MonitorNFC(Activity activity, Connector connector) {
		super(activity,connector,Connector.READER_NFC);
	}


	@Override
	public boolean start() {
		mAdapter = NfcAdapter.getDefaultAdapter(mActivity.getApplicationContext());
		// A disabled adapter counts as absent, so start returns false and Connector drops this
		// monitor.
		if( (mAdapter != null) && !mAdapter.isEnabled() ) {
			mAdapter = null;
		}
		return mAdapter != null;
	}
	

	@Override
	public void stop() {
		mTag          = null;
		mPendingIntent = null;
		mAdapter	   = null;
	}


	@Override
	public Reader deviceCreate(String name) {
		ReaderNFC reader = null;
		if( mTag != null ) {
			reader = new ReaderNFC(mTag);
			if( reader.create(name) == 0 ) {
				reader = null;
				mTag   = null;
			}
		}
		return reader;
	}

	
	@Override
	public void deviceRemove(Reader reader) {
		mTag = null;
		reader.remove();
	}

	
	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		Tag tag = null;
		if( NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ) {
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		} else if( NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ) {
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		}
		if( tag != null ) {
			String techList[] = tag.getTechList();
			if( techList != null ) {
				String tech = IsoDep.class.getName();
				for( int ii = 0; ii < techList.length; ii++ ) {
					if( techList[ii].equals(tech) ) {
						// Every tag is reported under the same name, so the existing reader must
						// be removed first. Otherwise deviceUpdate would see the name as present
						// and keep the old tag's reader.
						if( mTag != null ) {
							mConnector.deviceUpdate(Connector.READER_NFC,null);
						}
						// Set before deviceUpdate, because that call reaches deviceCreate, which
						// reads mTag.
						mTag = tag;
						String list[] = { tech };
						mConnector.deviceUpdate(Connector.READER_NFC,list);
						break;
					}
				}
			}
		}
	}
	
	
	@Override
	public void onResume() {
		try {
			if( mAdapter != null ) {
				// Created once and reused; SINGLE_TOP delivers tag intents to the running
				// activity's onNewIntent instead of starting a new instance.
				if( mPendingIntent == null ) {
					Intent intent = new Intent(mActivity,mActivity.getClass())
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mPendingIntent = PendingIntent.getActivity(mActivity,0,intent,0);
				}
				mAdapter.enableForegroundDispatch(mActivity,mPendingIntent,null,null);
			}
		} catch( Exception e ) {
			// Any failure turns off NFC dispatch for this monitor.
			mAdapter       = null;
			mPendingIntent = null;
		}
		
	}

	
	@Override
	public void onPause() {
		// Pairs with onResume; foreground dispatch must be disabled before the activity pauses.
		if( mAdapter != null ) {
			mAdapter.disableForegroundDispatch(mActivity);
		}
	}

}
