/*
 * Receives a tag intent and forwards it to `IDGoMain.setNfcCard` through a bound reader service.
 * It binds to the service class named in the app's manifest metadata. When the binding completes,
 * it passes along its own intent, then brings the app forward if it is not on top. The activity
 * finishes after that connection callback, and the service is unbound in `onDestroy`.
 */
package com.welrotec.idgo800.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.welrotec.card.core.ConditionalLog;
import com.welrotec.card.core.QuietLog;
import com.welrotec.gmm.core.ReaderService;
import com.welrotec.idgo800.IDGoMain;

import java.util.List;

public class TagActivity extends Activity {

    /**
     * Default logger, used until `setLog` replaces it.
     */
    private static ConditionalLog log = new QuietLog((byte) 0);
    private Context context;
    /**
     * Set when the binding connects and cleared on disconnect and in `onDestroy`.
     */
    private ReaderService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            try {
                // Assumes a `ReaderService.LocalBinder` from a local binding. Any exception here
                // is logged and the relaunch step still runs.
                service = ((ReaderService.LocalBinder) binder).getService();
                // Pass the tag intent on once the service is bound
                if (service != null) {
                    IDGoMain.setNfcCard(getIntent());
                }

            } catch (Exception ex) {
                log.e("IDGo800_TagActivity", ex.toString());
            }

            //Re-Launch App if it is not running in foreground
            try {
                // Runs whether or not the tag was forwarded above.
                if(! isOwnAppOnTop() )
                {
                    log.d("IDGo800_TagActivity","Launch NFC activity...");

                    try {

                        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = appInfo.metaData;

                        // A non-empty value for the key is loaded as an activity class and
                        // started. A key with a null or empty value launches nothing. With no key
                        // at all, the package's own launch intent is started.
                        if((bundle != null) && (bundle.containsKey("com.welrotec.idgo800.actions.NFC_ACTIVITY"))) {

                            if((bundle.getString("com.welrotec.idgo800.actions.NFC_ACTIVITY") != null) &&
                                    !(bundle.getString("com.welrotec.idgo800.actions.NFC_ACTIVITY").equals("") ))
                            {
                                Intent newActivityIntent = new Intent(context,Class.forName(bundle.getString("com.welrotec.idgo800.actions.NFC_ACTIVITY")));
                                newActivityIntent.setAction(Intent.ACTION_MAIN);
                                newActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(newActivityIntent);
                            }
                        }
                        else{
                            Intent LaunchIntent = getPackageManager()
                                    .getLaunchIntentForPackage(getPackageName());
                            startActivity(LaunchIntent);
                        }

                    } catch (Exception e) {
                        log.e("IDGo800_TagActivity",e.toString());
                    }
                }
            }
            catch (Exception ex) {
                log.e("IDGo800_TagActivity",ex.toString());
            }


            // Reached on every path through this callback, so the activity lasts only until the
            // first connection.
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared; nothing here binds again.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-------------------------
        // Notify the UI listener
        //-------------------------

        if(UIActivity.listener != null) {
            UIActivity.listener.onUiActivityStarted(this);
        }

        context = this;
        // The service class name from the manifest metadata; it may be null when the metadata or
        // key is absent.
        String cls = getDiscoveryService(this);

        try {

            Intent intent = new Intent(this, Class
                    .forName(cls));
            // `BIND_AUTO_CREATE` starts the service if needed; all further work happens in
            // `onServiceConnected`.
            bindService(intent, connection, BIND_AUTO_CREATE);

        } catch (ClassNotFoundException e) {
            log.e("IDGo800_TagActivity", e.toString());
        }

    }

    @Override
    protected void onDestroy() {
        service = null;
        // Pairs with the `bindService` call in `onCreate`.
        unbindService(connection);
        super.onDestroy();
    }

    private boolean isOwnAppOnTop() {

        ActivityManager manager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        // Returns up to 10 tasks, most recent first, so index 0 is the foreground task.
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(10);

        // On Lollipop and later, the top task must belong to this package and must have been
        // started by an activity other than this one. Earlier versions instead check that the
        // two topmost tasks come from the same package.
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (runningTaskInfoList.size() > 0) {
                if (runningTaskInfoList.get(0).topActivity.getPackageName().equals(this.getPackageName())
                        && !runningTaskInfoList.get(0).baseActivity.getClassName().equals(TagActivity.class.getName())) {
                    return true;
                }
            }
        }
        else {
            if (runningTaskInfoList.size() >= 2) {

                if (runningTaskInfoList.get(0).topActivity.getPackageName().equals(runningTaskInfoList.get(1).topActivity.getPackageName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the metadata value or null. A missing package entry is turned into an
     * `IllegalArgumentException`.
     */
    private static String getDiscoveryService(Context ctx) {

        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle != null && (bundle.containsKey("com.welrotec.gmm.core.actions.DISCOVERY_SERVICE"))) {
                return (bundle.getString("com.welrotec.gmm.core.actions.DISCOVERY_SERVICE"));
            }

            return null;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("com.welrotec.gmm.android.actions.DISCOVERY_SERVICE meta-data not declared in AndroidManifest.xml application tag");
        }
    }

    public static void setLog(ConditionalLog log)
    {
        if(log != null)
        {
            // Stores the result of `clone()` rather than the caller's instance; a null argument
            // leaves the current logger in place.
            TagActivity.log = (ConditionalLog)log.clone();
        }
    }

}
