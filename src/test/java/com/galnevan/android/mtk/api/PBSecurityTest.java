/*
 * Tests PBSecurity.isServiceGenuine against Robolectric's package manager. A component passes only
 * while its package is installed and the expected service is registered. A foreign package that
 * declares the same service action is refused.
 */
package com.galnevan.android.mtk.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.brasavo.netid.AppHost;
import com.galnevan.android.smartcardservice.SmartCard;
import com.galnevan.android.smartcardservice.SmartCardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.TagShadow.class)
public class PBSecurityTest {

	@Test
	public void genuineOnlyForResolvedServiceOfInstalledPackage() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = new ComponentName("com.galnevan.android.smartcardservice", SmartCardService.class.getName());
		// Before attachTactivo runs, nothing is installed, so the check fails.
		assertFalse(PBSecurity.isServiceGenuine(app, cn));
		AppHost.attachTactivo(new SmartCard(new byte[0]));
		assertTrue(PBSecurity.isServiceGenuine(app, cn));
		// The same package with another class name is refused.
		assertFalse(PBSecurity.isServiceGenuine(app, new ComponentName(cn.getPackageName(), "Other")));
		// Uninstalling the package turns the answer back to false.
		shadowOf(app.getPackageManager()).removePackage(cn.getPackageName());
		assertFalse(PBSecurity.isServiceGenuine(app, cn));
	}

	@Test
	public void foreignPackageDeclaringTheActionRefused() {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = "org.example.foreign";
		ri.serviceInfo.name = "org.example.foreign.CardService";
		// The foreign service resolves for the action and its package is installed, yet it is
		// still refused, so those two facts alone are not enough.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.galnevan.android.intent.SmartCardService"), ri);
		PackageInfo pi = new PackageInfo();
		pi.packageName = ri.serviceInfo.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		assertFalse(PBSecurity.isServiceGenuine(app, new ComponentName(pi.packageName, ri.serviceInfo.name)));
	}
}
