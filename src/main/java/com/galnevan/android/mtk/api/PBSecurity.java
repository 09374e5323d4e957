/*
 * Verifies that a bound service is the one the platform resolves for the smart card service
 * action, using PackageManager lookups only.
 */
package com.galnevan.android.mtk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Checks a bound smart card service before it is used.
 */
public class PBSecurity {

	/**
	 * Genuine when the bound component is the one the service action resolves to, belongs to
	 * the vendor's package namespace that names the action, and its package is installed.
	 */
	public static boolean isServiceGenuine(Context context, ComponentName name) {
		try {
			PackageManager pm = context.getPackageManager();
			// If nothing resolves for the action, info is null and the dereference below throws,
			// which the catch turns into false.
			ResolveInfo info = pm.resolveService(new Intent("com.galnevan.android.intent.SmartCardService"), 0);
			// The result is discarded: this lookup only has to succeed, and it throws
			// NameNotFoundException for a package that is not installed.
			pm.getPackageInfo(name.getPackageName(), 0);
			return name.getPackageName().startsWith("com.galnevan.android.") && name.equals(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		} catch (Exception e) {
			return false;
		}
	}
}
