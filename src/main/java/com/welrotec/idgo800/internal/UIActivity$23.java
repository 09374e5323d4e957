package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$23 implements DialogInterface.OnClickListener {
	
	final UIActivity activity;
	
	final String packageName;
	
	UIActivity$23(UIActivity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == -1) {
			try {
				LicensePrefs.removeLicense(packageName);
			} catch (Exception e) { }
		}
		UIActivity.resultStatus = 0;
		UIActivity.finished = true;
		UIActivity.resultCode = UIActivity.resultStatus;
		activity.finish();
	}
}
