package ru.alneria.sdk.coordinates

/**
 * Coordinates of a point on the surface of the Earth.
 *
 * @property latitude Latitude of the point.
 * @property longitude Longitude of the point.
 */
public data class GeoPoint(val latitude: Latitude, val longitude: Longitude) {

    /**
     * Returns a flag indicating whether the coordinates are valid.
     *
     * @returns `true` if coordinates are correct, `false` otherwise.
     */
    public val isValid: Boolean get() = CoordinatesGlobal.`$isValid`(this)

    /**
     * The empty companion object lets other files attach static-style extensions; validity itself
     * is decided by CoordinatesGlobal, not here.
     */
    public companion object
}
