package ru.alneria.sdk.map

/**
 * Map scaling (zoom) level
 */
data class Zoom(
    val value: Float = 0f
) {
    companion object {

    }
}
