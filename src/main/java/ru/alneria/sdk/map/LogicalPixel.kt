package ru.alneria.sdk.map

/**
 * Пиксель зависящий от плотности пикселей экрана
 */
data class LogicalPixel(
    /**
     * Значение в пикселях.
     */
    val value: Float = 0f
) {
    companion object
}
