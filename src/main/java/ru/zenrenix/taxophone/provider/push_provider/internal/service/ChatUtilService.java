/*
 * Dismisses a notification: a start with extras reads the id under "NOTIFY ID", cancels that
 * notification and stops the service.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class ChatUtilService extends Service {

    private int notifyId;

    private void cancelAndStop() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing key makes getInt return 0.
                notifyId = bundle.getInt("NOTIFY ID");
                // With a null intent or bundle nothing is cancelled and stopSelf is not called.
                cancelAndStop();
            }
        }
        return START_NOT_STICKY;
    }

}
