/*
 * On each connectivity broadcast, checks the active network and reports to the shared
 * RxRepository: notifySuccess when a connected network exists, otherwise reportError with an
 * IOException.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import rxrepository.RxRepository;

/**
 * Passes the system's connectivity changes on to RxRepository's connectivity stream, which
 * ConnectivityActivity observes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, so an error is
        // reported.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        if (network != null && network.isConnected()) {
            RxRepository.getInstance().notifySuccess();
        } else {
            RxRepository.getInstance().reportError(new IOException("No network connection"));
        }
    }
}
