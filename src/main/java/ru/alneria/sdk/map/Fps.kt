package ru.alneria.sdk.map

/**
 * Maximum FPS value.
 *
 * @property value Value
 */
data class Fps internal constructor(
    val value: Int = 0
) {
    /**
     * Empty companion object, kept so callers can hang extension members on Fps.Companion.
     */
    companion object
}
