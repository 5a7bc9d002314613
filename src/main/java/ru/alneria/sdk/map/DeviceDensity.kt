package ru.alneria.sdk.map

/**
 * Logical density of the display: physical pixels per logical pixel.
 *
 * @property value Density
 */
data class DeviceDensity(
    val value: Float = 0f,
) {
    internal companion object
}
