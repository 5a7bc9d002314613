package ru.alneria.sdk.map

/**
 * Смещение точки на экране
 */
data class ScreenShift(
    /**
     * Смещение по x
     */
    val dx: Float = 0.0f,
    /**
     * Смещение по y
     */
    val dy: Float = 0.0f

) {
    
    /**
     * Empty companion for extensions; a shift of zero on both axes is the default.
     */
    companion object

    
}
