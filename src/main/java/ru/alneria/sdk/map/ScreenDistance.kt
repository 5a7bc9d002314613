package ru.alneria.sdk.map

/**
 * Расстояние на экране карты
 */
data class ScreenDistance(
    /**
     * Расстояние на экране карты
     */
    val value: Float = 0.0f

) {
    
    /**
     * Empty companion for extensions; the default value is zero distance.
     */
    companion object

    
}
