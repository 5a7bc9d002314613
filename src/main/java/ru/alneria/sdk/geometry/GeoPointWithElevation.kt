package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Latitude
import ru.alneria.sdk.coordinates.Longitude

/**
 * A globally defined point with elevation
 *
 * @property latitude
 * @property longitude
 * @property elevation
 */
data class GeoPointWithElevation(
    /**
     * Latitude
     *
     * @return Latitude
     */
    val latitude: Latitude,
    /**
     * Longitude
     *
     * @return Longitude
     */
    val longitude: Longitude,
    /**
     * Elevation
     *
     * @return Elevation
     */
    val elevation: Elevation = Elevation(0.0f)
) {
    /**
     * Empty companion lets extensions be declared on the type.
     */
    internal companion object
}
