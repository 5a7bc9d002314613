/*
 * Finds the device location for screens built on it, either the last known fix or one fresh
 * high-accuracy fix. Both request paths go through withPermission, which runs the action at once
 * when fine or coarse access is held, or after the first granted answer when asking is allowed. At
 * most one fresh request is pending: pendingCallback holds it, and cancelLocationRequest removes
 * it before a new request, on the first result and in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import location.DelegatingLocationCallback;

/**
 * Activity that finds the device location for its screens. Pending requests are dropped when the
 * activity is destroyed.
 */
public class LocationActivity extends ConnectivityActivity {
    /** Subscriptions of the screen; disposed in onDestroy. */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The callback of the fresh request in flight, or null when none is pending.
     */
    private DelegatingLocationCallback pendingCallback;

    public interface LocationListener {
        void onLocation(Location location);
    }

    /**
     * Asks for fine and coarse location and emits one answer for both: a granted one when either is
     * granted, so a caller that loads on the answer (PushActivity) runs once.
     */
    public Observable<Permission> observeLocationPermissionChanges() {
        // reduce folds the two answers into one, e.g. fine denied and coarse granted yields the
        // coarse answer; when neither is granted the last answer is kept.
        return requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .reduce((first, second) -> first.granted ? first : second).toObservable();
    }

    protected boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Delivers the last known location when there is one, else a fresh fix.
     */
    @SuppressLint("MissingPermission")
    protected void requestLocation(LocationListener listener, boolean askPermission) {
        // The success listener is bound to this activity, so it is removed when the activity
        // stops; a null last location starts a fresh request instead.
        withPermission(askPermission, () -> locationClient().getLastLocation().addOnSuccessListener(this, location -> {
            if (location != null) listener.onLocation(location);
            else requestFreshLocation(listener);
        }));
    }

    /**
     * Always waits for a fresh fix.
     */
    protected void requestLocationNow(LocationListener listener, boolean askPermission) {
        withPermission(askPermission, () -> requestFreshLocation(listener));
    }

    /**
     * Without permission and with askPermission false nothing runs, so the listener is never
     * called.
     */
    private void withPermission(boolean askPermission, Runnable action) {
        if (hasLocationPermission()) {
            action.run();
        } else if (askPermission) {
            // Kept in disposables so that onDestroy drops a wait for the user's answer.
            disposables.add(observeLocationPermissionChanges()
                    .filter(permission -> permission.granted)
                    .take(1)
                    .subscribe(permission -> action.run(), Throwable::printStackTrace));
        }
    }

    @SuppressLint("MissingPermission")
    private void requestFreshLocation(LocationListener listener) {
        // Drops any earlier request first, so two callbacks are never registered at once.
        cancelLocationRequest();
        FusedLocationProviderClient client = locationClient();
        pendingCallback = new DelegatingLocationCallback(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // The first result unregisters the request and clears pendingCallback before the
                // listener runs.
                cancelLocationRequest();
                Location location = result.getLastLocation();
                if (location != null) listener.onLocation(location);
            }
        });
        // A 1000 ms interval, but setMaxUpdates(1) ends the request after a single fix.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
                .setMaxUpdates(1)
                .build();
        client.requestLocationUpdates(request, pendingCallback, Looper.getMainLooper());
    }

    private void cancelLocationRequest() {
        if (pendingCallback != null) {
            pendingCallback.clearDelegate();
            locationClient().removeLocationUpdates(pendingCallback);
            pendingCallback = null;
        }
    }

    private FusedLocationProviderClient locationClient() {
        return LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onDestroy() {
        cancelLocationRequest();
        disposables.clear();
        super.onDestroy();
    }
}
