package ru.alneria.sdk.coordinates

/**
 * Geographic latitude, north-south position on the globe. In degrees.
 *
 * @property value value in degrees
 */
public data class Latitude(val value: Double = 0.0) {
    /**
     * The empty companion object lets other files attach static-style extensions; the default
     * value is zero degrees.
     */
    public companion object
}
