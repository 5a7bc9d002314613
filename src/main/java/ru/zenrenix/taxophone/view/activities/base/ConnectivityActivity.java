/*
 * Tracks network availability in two ways: a direct scan of Wi-Fi and mobile networks, and a
 * connectivity stream from RxRepository whose latest value sets connectionEnabled. isOnline
 * returns true only when both say the device is connected. registerConnectivityListener registers
 * a ConnectivityReceiver and subscribes to the stream, and unregisterConnectivityListener undoes
 * both. Subclasses react through the onConnectionLost and onConnectionRestored hooks, which run on
 * the main thread.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.rx.schedulers.DebugLogger;

import rxrepository.RxRepository;

import schedulers.IoScheduler;

import receivers.ConnectivityReceiver;

import schedulers.MainThreadScheduler;

import io.reactivex.disposables.Disposable;

public class ConnectivityActivity extends AppRestoringActivity {

    private ConnectivityReceiver connectivityReceiver;
    /**
     * Starts true, so until the stream first emits, isOnline depends only on the network scan.
     */
    private boolean connectionEnabled = true;
    private boolean hasNetworkConnection() {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            // Only the type names "WIFI" and "MOBILE" count, compared without regard to case. A
            // device whose only network is another type, such as Ethernet, gets false.
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) {
                    wifiConnected = true;
                }
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) {
                    mobileConnected = true;
                }
            }
        }

        return wifiConnected || mobileConnected;
    }

    public boolean isOnline() {
        return connectionEnabled && hasNetworkConnection();
    }

    protected void registerConnectivityListener() {
        // The null check means repeated calls register the receiver and subscribe only once, until
        // unregisterConnectivityListener clears the receiver.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, intentFilter);
            subscribeToConnectivity();
        }
    }

    private Disposable connectionDisposable;

    private void subscribeToConnectivity() {
        connectionDisposable = RxRepository.getInstance().getConnectivityFlowable()
                .subscribeOn(IoScheduler.ioScheduler())
                .observeOn(MainThreadScheduler.mainThreadScheduler())
                .distinctUntilChanged()
                .subscribe(connected -> onConnectivityChanged(connected), e -> logConnectivityError(e));
    }

    private void onConnectivityChanged(Boolean connected) throws Exception {
        connectionEnabled = connected;
        if(connected) {
            onConnectionRestored();
        } else {
            onConnectionLost();
        }
    }

    private static void logConnectivityError(Throwable error) throws Exception {
        DebugLogger.getInstance().logException(error);
    }

    protected void onConnectionLost() {
        // Empty method for overriding.
    }

    protected void onConnectionRestored() {
        // Empty method for overriding.
    }

    protected void unregisterConnectivityListener() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (connectionDisposable != null) {
            // The disposable is disposed but not set to null; a later register replaces it with a
            // new subscription.
            connectionDisposable.dispose();
        }
    }
}
