/*
 * Connects activity events and reader monitors to one shared table of card readers, which the
 * static slot-based calls use for card I/O. start creates a monitor for each bit set in the mode
 * mask and keeps only those whose start succeeds. Monitors report the names of present readers
 * through deviceUpdate. deviceUpdate reconciles the table by asking the monitor of the same type
 * to create or remove a Reader. The table is static, so cardPresent, cardOpen, cardClose and
 * cardSend need no instance and look a reader up by slot ID. Activity lifecycle, intent and
 * permission callbacks must be forwarded to the matching methods here.
 */
package com.brasavo.netid.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class Connector {
	
	/**
	 * Bit flags combined into the mode mask given to the constructor; for example 0x05 enables
	 * both READER_TACTIVO and READER_NFC.
	 */
	public  final static int READER_TACTIVO  = 0x01; // Tactivo reader
	public  final static int READER_IDGo800  = 0x02; // IDGo 800 reader
	public  final static int READER_NFC      = 0x04; // ISO-DEP NFC reader
	
	private static final String TAG = "Connector";
	
	/**
	 * Static so the static card methods can reach it, and guarded by the Connector.class lock. It
	 * is null until start, so lookups made before then find no reader, and each new Connector
	 * resets it.
	 */
	private static ArrayList<DeviceInfo> mDeviceList = null;
	private final ArrayList<Monitor>     mMonitorList;

	private final Activity       mActivity;
	private final int            mMode;
	private final boolean        mTrace;
	
	
	public Connector(Activity activity, int mode, boolean trace) {
		mActivity    = activity;
		mMode        = mode;
		mTrace       = trace;
		mDeviceList  = null;
		mMonitorList = new ArrayList<>();
	}
	
	
	public void start() {
		logDebug("Starting monitor service");
		
		// A fresh list drops any readers left from an earlier start.
		mDeviceList = new ArrayList<>();

		if( (mMode & READER_TACTIVO) != 0 ) {
			Monitor mTact = new MonitorTactivo(mActivity,this);
			// A monitor whose start returns false is not kept and gets no further callbacks.
			if( mTact.start() ) {
				mMonitorList.add(mTact);
			}
		}
		
		if( (mMode & READER_NFC) != 0 ) {
			Monitor mNfc = new MonitorNFC(mActivity,this);
			if( mNfc.start() ) {
				mMonitorList.add(mNfc);
			}
		}

		// Polls each kept monitor once so readers already attached are listed at once.
		update();
	}

	
	public void stop() {
		logDebug("Stopping monitor services");
		// Remove all monitors
		Iterator<Monitor> iterator = mMonitorList.iterator();
		// The monitor's devices are cleared even when its stop throws, and before it leaves the
		// list, because deviceRemove only acts through a monitor still in mMonitorList.
		while( iterator.hasNext() ) {
			Monitor monitor = iterator.next();
			try {
				monitor.stop();
			} catch( Exception e ) {
				logError("Stop exception: " + e);
			}
			// Remove device
			deviceUpdate(monitor.getType(),null);
			// Remove monitor
			iterator.remove();
		}
		logDebug("Stopped monitor services");
	}
	

	private void update() {
		for( Monitor monitor : mMonitorList ) {
			monitor.update();
		}
	}
	
	
	/**
	 * Returns the first monitor reporting Bluetooth, or null; the base Monitor always reports
	 * false.
	 */
	public Monitor getBluetoothMonitor() {
		for( Monitor monitor : mMonitorList ) {
			if( monitor.bluetoothPresent() ) {
				return monitor;
			}
		}
		return null;
	}

	
	public void onResume() {
		for( Monitor monitor : mMonitorList ) {
			monitor.onResume();
		}
	}
	
	
	public void onPause() {
		for( Monitor monitor : mMonitorList ) {
			monitor.onPause();
		}
	}

	
	public void onNewIntent(Intent intent) {
		final String action = intent.getAction();
		logDebug("Action " + action);
		
		// An exception from one monitor is swallowed so the remaining monitors still see the
		// intent.
		for( Monitor monitor : mMonitorList ) {
			try {
				monitor.onNewIntent(intent);
			} catch( Exception e ) {
			}
		}
	}
	
	
	/**
	 * Request codes 1 and 4 equal the READER_TACTIVO and READER_NFC values. Once every requested
	 * permission is granted, that monitor is created and started as in start.
	 */
	public void onRequestPermissionsResult(int requestCode, int []grantResults) {
		boolean sufficient = false;
		if( requestCode == 1 ) {
			sufficient = MonitorTactivo.sufficientPermissions(grantResults);
		}
		else if( requestCode == 4 ) {
			sufficient = MonitorNFC.sufficientPermissions(grantResults);
		}
		if( sufficient ) {
			Monitor monitor = null;
			if( requestCode == 1 ) {
				monitor = new MonitorTactivo(mActivity,this);
			}
			else if( requestCode == 4 ) {
				monitor = new MonitorNFC(mActivity,this);
			}
			if( monitor.start() ) {
				mMonitorList.add(monitor);
			}
		}
	}
	
	
	/**
	 * Reconciles the devices of one monitor type with the names it now sees. Example: with A and B
	 * listed, the list {B, C} removes A and inserts C, and null removes both. Locks both the
	 * instance and Connector.class; the class lock is the one the static getReader holds, so slot
	 * lookups never see the list mid-change.
	 */
	public synchronized void deviceUpdate(int type,String []list) {
		synchronized( Connector.class ) {
		// Remove devices no longer present from the device list
		for( DeviceInfo device : new ArrayList<>(mDeviceList) ) {
			if( device.equal(type) ) {
				// Check to see if we find this specific device in the present list
				boolean find = false;
				if( list != null ) {
					for( String name : list ) {
						if( device.equal(type,name) ) {
							find = true;
						}
					}
				}
				// If not, remove this device from the device list
				if( !find ) {
					deviceRemove(type,device.getName());
				}
			}
		}
		// Add new devices not found in the device list
		if( list != null ) { 
			for( String name : list ) {
				boolean find = false;
				for( DeviceInfo device : mDeviceList ) {
					if( device.equal(type,name) ) {
						find = true;
					}
				}
				if( !find ) {
					deviceInsert(type,name);
				}
			}
		}
		}
	}
	
	
	/**
	 * The first monitor of the matching type builds the reader. A null result leaves the list
	 * unchanged, so the same name is tried again on the next deviceUpdate. The reader gets its
	 * connector before joining the list, for logging and getParameter.
	 */
	private synchronized void deviceInsert(int type,String name) {
		Reader device = null;
		try {
			for( Monitor monitor : mMonitorList ) {
				if( monitor.hasType(type) ) {
					device = monitor.deviceCreate(name);
					if( device != null ) {
						logDebug("Device insert: " + deviceDescription(device));
					}
					break;
				}
			}
			if( device != null ) {
				device.setConnector(this);
				mDeviceList.add(new DeviceInfo(type,name,device));
			}
		} catch( Exception e ) {
			logError("Device insert exception: " + e);
		}
	}

	
	/**
	 * Drops the entry before the monitor frees the reader's slot. It then returns at once, because
	 * iterating mDeviceList after remove would throw ConcurrentModificationException. With no
	 * monitor of this type, the entry stays in the list.
	 */
	private synchronized void deviceRemove(int type,String name) {
		try {
			for( DeviceInfo info : mDeviceList ) {
				if( info.equal(type,name) ) {
					for( Monitor monitor : mMonitorList ) {
						if( monitor.hasType(type) ) {
							logDebug("Device remove: " + deviceDescription(info.getReader()));
							mDeviceList.remove(info);
							
							monitor.deviceRemove(info.getReader());
							return;
						}
					}
					return;
				}
			}
		} catch( Exception e ) {
			logError("Device remove exception: " + e);
		}
	}
	
	
	private String deviceDescription(Reader device) {
		final int  rev  = device.getVersion();
		String	   desc = "";
		desc += device.getManufacturer();
		desc += " ";
		desc += device.getName();
		desc += " ";
		// The last decimal digit of the version holds tenths, so 23 prints as 2.3, followed by the
		// maximum transmit length in brackets.
		desc += String.format(Locale.ENGLISH, "%d.%d (%d)", (rev / 10), (rev % 10), device.getMaxTransmit());
		return desc;
	}
	
	
	/**
	 * Synchronized on Connector.class, the same lock deviceUpdate takes; returns the first reader
	 * registered under slot, or null.
	 */
	private static synchronized Reader getReader(int slot) {
		if( mDeviceList != null ) {
			for( DeviceInfo device : mDeviceList ) {
				if( device.hasSlotID(slot) ) {
					return device.getReader();
				}
			}
		}
		return null;
	}
	
	
	public static boolean cardPresent(int slot) {
		Reader dev = getReader(slot);
		return (dev != null) ? dev.cardPresent() : false;
	}

	
	/**
	 * Returns the open result, or null when no reader holds slot. proto[0] receives the reader's
	 * protocol only when a reader exists and the array has room.
	 */
	public static byte[] cardOpen(int slot,int [] proto) {
		byte [] out = null;
		Reader  dev = getReader(slot);
		if( dev != null ) {
			out = dev.cardOpen();
			if( (proto != null) && (proto.length >= 1) ) {
				proto[0] = dev.getProtocol();
			}
		}
		return out;
	}
	
	
	public static void cardClose(int slot) {
		Reader dev = getReader(slot);
		if( dev != null ) {
			dev.cardClose();
		}
	}

	
	public static byte[] cardSend(int slot,byte []in) {
		Reader dev = getReader(slot);
		return (dev != null) ? dev.cardSend(in) : null;
	}
	

	/**
	 * Reads the integer meta-data entry named sub_name from the app manifest; for example, sub
	 * ReaderNFC and name X give the key ReaderNFC_X. A missing entry or a non-integer value throws
	 * on the cast or unboxing, and def is returned.
	 */
	public int getParameter(String sub,String name,int def) {
		int value = def;
		try {
			Bundle bundle = mActivity.getPackageManager()
				.getApplicationInfo(mActivity.getPackageName(),PackageManager.GET_META_DATA)
				.metaData;
			value = (Integer)bundle.get(sub + "_" + name);
		} catch( Exception e ) {
			value = def;
		}
		return value;
	}
	
	
	/**
	 * Both log methods print only when tracing was enabled in the constructor.
	 */
	public void logDebug(String msg) {
		if( mTrace ) {
			Log.d(TAG,msg);
		}
	}
	
	
	public void logError(String msg) {
		if( mTrace ) {
			Log.e(TAG,msg);
		}
	}

	
	/**
	 * One table entry: a reader keyed by its monitor type and the name that monitor reported.
	 */
	public class DeviceInfo {

		private final String mName;
		private final int    mType;
		private final Reader mReader;
		

		public DeviceInfo(int type,String name,Reader reader) {
			mName   = name;
			mType   = type;
			mReader = reader;
		}
		

		public boolean equal(int type) {
			return mType == type;
		}
		

		public boolean equal(int type,String name) {
			return (mType == type) && mName.equals(name);
		}

		
		public boolean hasSlotID(int slotID) {
			// A null reader never matches any slot.
			return (mReader != null) && mReader.hasSlotID(slotID);
		}

		
		public String getName() {
			return mName;
		}

		
		public Reader getReader() {
			return mReader;
		}

	}
	
}
