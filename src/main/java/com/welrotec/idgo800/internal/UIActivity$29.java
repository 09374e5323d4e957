package com.welrotec.idgo800.internal;

import android.content.DialogInterface;

final class UIActivity$29 implements DialogInterface.OnCancelListener {
	
	final UIActivity activity;
	
	UIActivity$29(UIActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		UIActivity.scanning = false;
		UIActivity.resultStatus = 100;
		UIActivity.finished = true;
		UIActivity.resultCode = UIActivity.resultStatus;
		activity.finish();
	}
}
