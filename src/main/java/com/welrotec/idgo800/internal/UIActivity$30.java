package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$30 implements DialogInterface.OnClickListener {
	
	final UIActivity activity;
	
	final String packageName;
	
	UIActivity$30(UIActivity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == -1) {
			try {
				final String newName = UI.getEditText();
				BleDeviceUtils.changeBlePairedDevicesList(packageName, newName);
			} catch (Exception e) {
				UIActivity.logger.e("IDGo800_UIActivity", "Edit BLE Reader: " + e.toString());
			}
		}
		UIActivity.scanning = false;
		UIActivity.resultStatus = 0;
		UIActivity.finished = true;
		UIActivity.resultCode = UIActivity.resultStatus;
		activity.finish();
	}
}
