/*
 * Holds a map tilt as one float, which is zero when omitted.
 */
package ru.alneria.sdk.map

/**
 * Map tilt
 */
data class Tilt(
    val value: Float = 0f
) {
    companion object {

    }
}
