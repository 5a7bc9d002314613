package ru.alneria.sdk.map

/**
 * Depth in 3d-space
 */
data class ZIndex(
    val value: Int = 0
) {
    companion object {

    }
}
