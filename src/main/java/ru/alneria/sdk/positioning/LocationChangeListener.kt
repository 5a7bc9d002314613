package ru.alneria.sdk.positioning

import android.location.Location

/**
 * Receives what a [LocationSource] finds.
 */
interface LocationChangeListener {
    /**
     * New fixes, oldest first.
     */
    fun onLocationChanged(locations: Array<Location>)

    fun onAvailabilityChanged(available: Boolean)
}
