package ru.alneria.sdk.coordinates

/**
 * Bearing in degrees.
 *
 * @property value value in degrees
 */
public data class Bearing(val value: Double = 0.0) {
    /**
     * The empty companion object lets other files add static-style extensions such as factory
     * functions to Bearing.
     */
    public companion object
}
