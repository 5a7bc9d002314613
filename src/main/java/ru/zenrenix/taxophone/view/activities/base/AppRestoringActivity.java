/*
 * Restarts the whole app by relaunching the package's launcher activity in a cleared task and then
 * ending the process, with an optional departure string passed along. It also sends the user back
 * to InitialActivity when group info is missing. The wrong-auth dialog in DialogsActivity calls
 * onPhotoTaken, so its button runs this restart.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.events.VirtualServiceManager;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * Базовое Activity, которое умеет перезапускать приложение.
 */
public class AppRestoringActivity extends DialogsActivity {

    @Override
    protected void onPhotoTaken() {
        PackageManager manager = getPackageManager();
        if (manager != null) {
            // If there is no package manager or no launcher entry, the method does nothing and the
            // app keeps running.
            Intent intent = manager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                startActivity(mainIntent);
                // Ends the process right after queuing the relaunch, so the launcher activity
                // starts in a fresh process.
                Runtime.getRuntime().exit(0);
            }
        }
    }

    protected void restartWithDeparture(String departure) {
        PackageManager manager = getPackageManager();
        if (manager != null) {
            Intent intent = manager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                Intent intentForRestart = Intent.makeRestartActivityTask(componentName);
                // The extra is added only for a non-null, non-empty departure. Otherwise the
                // restart is the same as onPhotoTaken.
                if (!TextUtils.isEmpty(departure))
                    intentForRestart.putExtra("DEPARTURE_STRING", departure);
                startActivity(intentForRestart);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    protected void returnToInitialActivity() {
        if (VirtualServiceManager.getInstance().isGroupInfoMissing()) {
            InitialActivity.startInitial(this);
            finish();
        }
    }
}
