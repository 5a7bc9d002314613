package ru.alneria.sdk.geometry

/**
 * Elevation of the point
 *
 * @param value
 */
data class Elevation(
    val value: Float = 0.0f
) {
    /**
     * Empty companion lets extensions be declared on the type.
     */
    internal companion object
}
