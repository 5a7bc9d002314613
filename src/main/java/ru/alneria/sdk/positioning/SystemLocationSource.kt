package ru.alneria.sdk.positioning

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Requests updates from the system LocationManager on construction, without Google Play Services,
 * and delivers them on the given looper until closed.
 */
@SuppressLint("MissingPermission")
class SystemLocationSource(
    accuracy: DesiredAccuracy,
    context: Context,
    listener: LocationChangeListener,
    looper: Looper
) : AutoCloseable {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val locationListener = LocationListener { location: Location ->
        listener.onLocationChanged(arrayOf(location))
    }

    init {
        // GPS is preferred for HIGH and MEDIUM and the network for LOW, each falling back to the
        // other provider when disabled; intervals match GMSLocationSource.
        val gpsFirst = accuracy != DesiredAccuracy.LOW
        val preferred = if (gpsFirst) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val fallback = if (gpsFirst) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
        val provider = if (locationManager.isProviderEnabled(preferred)) preferred else fallback
        val interval = when (accuracy) {
            DesiredAccuracy.LOW -> 5000L
            DesiredAccuracy.MEDIUM -> 1000L
            DesiredAccuracy.HIGH -> 100L
        }
        locationManager.requestLocationUpdates(provider, interval, 0f, locationListener, looper)
    }

    override fun close() {
        locationManager.removeUpdates(locationListener)
    }
}
