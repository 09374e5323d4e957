/*
 * Reacts to Android device-admin events for the app. Losing admin rights turns soft PKI mode and
 * hardware secure mode off in AppPreferences, and so does a password change that leaves the device
 * password below policy. The other callbacks only log. The system delivers each event through
 * onReceive, which logs the action and lets the base class call the matching method.
 */
package com.welrotec.idgo800.internal;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.QuietLog;
import com.welrotec.idgo800.R;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
  /**
   * Quiet by default; setLogger installs a clone of another log.
   */
  protected static ConditionalLog log = new QuietLog();
  
  @Override
  public void onDisabled(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "Device Admin Disabled");
    AppPreferences.isPrefsAvailable(context);
    AppPreferences.setSoftPkiMode(context, AppPreferences.SoftPkiMode.DISABLED);
    AppPreferences.setHardwareSecureMode(context, false);
  }

  @Override
  public void onEnabled(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "Device Admin is now enabled");
  }

  @Override
  public CharSequence onDisableRequested(Context context, Intent intent) {
    // The returned text is shown to the user when they ask to remove this admin.
    return context.getString(R.string.idgo800_msg_device_admin_remove);
  }

  @Override
  public void onPasswordChanged(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "Device password is now changed");
    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Checks the current password against the policy of the active admins; a sufficient password
    // leaves both modes as they were.
    if (!dpm.isActivePasswordSufficient()) {
      AppPreferences.isPrefsAvailable(context);
      AppPreferences.setSoftPkiMode(context, AppPreferences.SoftPkiMode.DISABLED);
      AppPreferences.setHardwareSecureMode(context, false);
    }
  }

  @Override
  public void onPasswordExpiring(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "Device password is going to expire, please change to a new password");
  }

  @Override
  public void onPasswordFailed(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "Password failed");
  }

  @Override
  public void onPasswordSucceeded(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "Access Granted");
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    log.i("IDGo800_DeviceAdminReceiver", "MyDevicePolicyReciever Received: "+intent.getAction());
    // The base class dispatches the intent to the callbacks above, so without this call none of
    // them would run.
    super.onReceive(context, intent);
  }
  
  // logging
  public static void setLogger(ConditionalLog log) {
    // A null log keeps the current one.
    if (log != null) {
      DeviceAdminReceiver.log = (ConditionalLog) log.clone();
    }
  }
};
