package ru.alneria.sdk.map

/** Настройки зума/жестов масштабирования карты */
data class ScalingSettings(
    /** Пороговое значение, при котором будет 
запущен зум 
карты */
    val scaleRatioThreshold: Float,
    /** Пороговое значение, при котором будет 
запущено изменение масштаба при одновременном вращении карты */
    val scaleRatioThresholdInRotation: Float

) {
    
    /**
     * Empty companion for extensions; both thresholds are ratios, with no unit.
     */
    companion object

    
}
