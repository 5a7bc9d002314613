package ru.alneria.sdk.map

/**
 * Map scaling (zoom) level
 */
data class StyleZoom(
    val value: Float = 0f
) {
    companion object {

    }
}
