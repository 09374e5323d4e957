/*
 * Base class for reader monitors, whose default methods do nothing; start returns false, so
 * Connector never keeps a bare Monitor. Each monitor is bound to one reader type flag, which
 * Connector uses to route device creation and removal to it. EventThread gives subclasses a
 * background loop that calls update about once a second until cancelled.
 */
package com.brasavo.netid.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Monitor {
	
	final Activity  mActivity;
	final Context   mContext;
	final Connector mConnector;
	final int       mType;

	
	Monitor(Activity activity, Connector connector, int type) {
		mActivity  = activity;
		mContext   = activity.getApplicationContext();
		mConnector = connector;
		mType      = type;
	}

	public int getType() {
		return mType;
	}

	public boolean hasType(int type) {
		return type == mType;
	}
	
	/**
	 * True only when at least one result exists and every result is PERMISSION_GRANTED; null or
	 * empty gives false.
	 */
	public static boolean sufficientPermissions(int[] grantResults) {
		if( (grantResults == null) || (grantResults.length <= 0) ) {
			return false;
		}
		for( int grantResult : grantResults ) {
			if( grantResult != PackageManager.PERMISSION_GRANTED ) {
				return false;
			}
		}
		return true;
	}



	public boolean start() { /* empty */
		return false;
	}


	public void stop() {

	}


	public void update() { /* empty */
	}

	
	public void onNewIntent(Intent intent) { /* empty */
	}
	
	
	public void onResume() { /* empty */
	}

	
	public void onPause() { /* empty */
	}


	public boolean bluetoothPresent() { /* empty */
		return false;
	}


	public String bluetoothActionGet(String action) { /* empty */
		return null;
	}


	public void bluetoothActionSet(String action, String data) { /* empty */
	}

	
	public Reader deviceCreate(String name) { /* empty */
		return null;
	}

	
	public void deviceRemove(Reader device) { /* empty */
	}

	
	/**
	 * Both log helpers stay silent when no connector was supplied.
	 */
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
	 * An inner class, so the update it calls is the enclosing monitor's override.
	 */
	class EventThread extends Thread {

		/**
		 * Volatile because cancel runs on another thread and must see the loop's progress.
		 */
		private volatile boolean mStopping = false;
		private volatile boolean mRunning = false;

		
		public EventThread() {
			mStopping = false;
			mRunning  = false;
		}

		
		@Override
		public void run() {
			mRunning = true;
			this.setName("EventThread");
			try {
				while( !mStopping ) {
					update();
					// Sleep before next update if not stopping
					if( !mStopping ) {
						// About one second between polls; an interrupt throws out of sleep and
						// ends the loop.
						sleep(999);
					}
				}
			} catch( Exception e ) {
				mConnector.logDebug("Monitor run exception");
			}
			mRunning = false;
		}


		/**
		 * Blocks the calling thread, checking every 111 ms, until run has returned. If run has not
		 * begun yet, it returns at once, and run, when it starts, sees mStopping and skips the
		 * loop.
		 */
		public void cancel() {
			mStopping = true;
			try {
				while( mRunning ) {
					sleep(111);
				}
			} catch( Exception e ) {
				mConnector.logDebug("Monitor cancel exception");
			}
		}

	}
	
}
