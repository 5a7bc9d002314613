/*
 * Treats location as available only when the app holds fine or coarse location permission and the
 * network or GPS provider is enabled. Either permission and either provider is enough, and without
 * permission the providers are not queried.
 */
@file:JvmName("DefaultLocationSourceKt")

package ru.alneria.sdk.positioning

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

internal fun isLocationAvailable(context: Context): Boolean {
    val checkSelfPermission = { permission: String ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    val hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    if (!hasPermission) {
        return false
    }

    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}
