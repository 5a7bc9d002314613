/*
 * Wraps a fused location client from Google Play services. Construction immediately starts updates
 * on the given looper and close stops them, so each instance is one live subscription. Every batch
 * of fixes is forwarded to the listener as an array.
 */
package ru.alneria.sdk.positioning

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class GMSLocationSource(
    accuracy: DesiredAccuracy,
    context: Context,
    listener: LocationChangeListener,
    looper: Looper
) : AutoCloseable {

    private val client: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            listener.onLocationChanged(result.locations.toTypedArray())
        }
    }

    init {
        val request = LocationRequest.create().apply {
            priority = when (accuracy) {
                DesiredAccuracy.HIGH, DesiredAccuracy.MEDIUM ->
                    LocationRequest.PRIORITY_HIGH_ACCURACY
                DesiredAccuracy.LOW ->
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            }

            // The interval is in milliseconds: HIGH asks for updates every 100 ms, MEDIUM every
            // second and LOW every five seconds, while MEDIUM shares HIGH's priority.
            interval = when (accuracy) {
                DesiredAccuracy.LOW -> 5000
                DesiredAccuracy.MEDIUM -> 1000
                DesiredAccuracy.HIGH -> 100
            }
        }

        client.requestLocationUpdates(request, callback, looper)
    }

    override fun close() {
        client.removeLocationUpdates(callback)
    }
}
