package ru.alneria.sdk.map

/**
 * Точка на экране
 */
data class ScreenPoint(
    /**
     * x-координата точки
     */
    val x: Float = 0.0f,
    /**
     * y-координата точки
     */
    val y: Float = 0.0f

) {
    
    /**
     * Empty companion for extensions; both coordinates default to zero.
     */
    companion object

    
}
