package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

import com.welrotec.gmm.core.ReaderProvider;
import com.welrotec.gmm.core.ReaderType;
import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.R;
import com.welrotec.idgo800.internal.codec.ByteUtils;
import com.welrotec.idgo800.internal.codec.HexUtil;
import com.welrotec.idgo800.internal.reader.BleReader;

final class UIActivity$28 implements DialogInterface.OnClickListener {
	
	final UIActivity activity;
	
	final String packageName;

	final DialogInterface.OnClickListener listener;
	
	UIActivity$28(UIActivity activity, String packageName, DialogInterface.OnClickListener listener) {
		this.activity = activity;
		this.packageName = packageName;
		this.listener = listener;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == -1) {
			UIActivity.resultStatus = 0;
			int type = 0;
			try {
				type = BleDeviceUtils.getBlePairedDeviceType(packageName);
			} catch (Exception e) { }
			try {
				if (type == 1) {
					ReaderProvider bleProvider = null;
					try {
						bleProvider = GmmUtils.getProvider(ReaderType.BLE);
						UIActivity.reader = null;
						if ((GmmUtils.bleReader != null) && // try to use already connected reader
								(HexUtil.readString(GmmUtils.bleReader.readFile(
										"READER_IDENTIFIER"))).equals(packageName)) {
							UIActivity.logger.d("IDGo800_UIActivity", "Reuse already connected reader");
							UIActivity.reader = GmmUtils.bleReader;
						} else {
							UIActivity.reader = BleDeviceUtils.smartScanBle(bleProvider, packageName,
									false, AppPreferences.getBleScanTimeout(IDGoMain.getContext()));
							UIActivity.reloadReaderDetails();
						}
						if (UIActivity.reader != null) {
							UIActivity.reader.activate();
							byte[] battery = UIActivity.reader.readFile("READER_BATTERY_LEVEL");
							if (battery.length > 0) {
								UIActivity.readerConnected = true;
							}
						} else {
							UIActivity.logger.w("IDGo800_UIActivity", "Connect BLE reader to get info: Reader '"
									+ packageName + "' not found by provider");
						}
					} catch (Exception e) { // case of connection failure
						try {
							if (UIActivity.reader != null) {
								UIActivity.reader.deactivate();
								UIActivity.reader = null;
							}
							if (bleProvider != null) {
								bleProvider.release();
							}
						} catch (Exception ex) {
							UIActivity.logger.e("IDGo800_UIActivity", "BLE teardown: " + ex.getMessage());
						} finally {
							if (!UIActivity.keepConnection) {
								GmmUtils.bleReader = null;
							}
							UIActivity.logger.e("IDGo800_UIActivity", "Connect BLE reader to get info: " + e.toString());
						}
					}
					if (UIActivity.readerConnected) {
						try {
							final byte[] whiteList = UIActivity.reader.readFile("BLE_WHITE_LIST");
							UIActivity.logger.d("IDGo800_UIActivity", "White list:" + HexUtil.toHex(whiteList));
							final byte[] buf = new byte[1];
							// each whitelist entry: 1 byte index followed by a 6 bytes client id
							for (int i = 0; i < (whiteList.length / 7); i++) {
								final byte[] clientId = BleReader.getClientId();
								if (ByteUtils.regionMatches(clientId, 0, whiteList, i * 7 + 1, 6)) {
									buf[0] = whiteList[i * 7];
									UIActivity.reader.writeFile("BLE_WHITE_LIST_DELETE_ITEM", buf);
									UIActivity.logger.d("IDGo800_UIActivity", "Remove device #" + buf[0] + " from reader's whitelist");
								}
							}
							UIActivity.reader.deactivate();
							bleProvider.release();
						} catch (Exception e) {
							UIActivity.logger.e("IDGo800_UIActivity", "Forget BLE BCCID: " + e.toString());
						}
					}
					BleDeviceUtils.removeBlePairedDevicesList(packageName);
				} else if (type == 2) {
					BleDeviceUtils.removeBlePairedDevicesList(packageName);
				}
			} catch (Exception e) {
				UIActivity.logger.e("IDGo800_UIActivity", "Forget BLE Reader: " + e.toString());
			}
		}
		if (UIActivity.resultStatus != 0) {
			UI.showChoice(UIActivity.activity, activity.getString(R.string.idgo800_ble_no_reader), activity.getString(R.string.idgo800_ble_need_reader), null, null, null, listener, activity.cancelListener);
		} else {
			UIActivity.finished = true;
			UIActivity.resultCode = UIActivity.resultStatus;
			activity.finish();
		}
	}
}
