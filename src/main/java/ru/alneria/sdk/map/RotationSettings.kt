package ru.alneria.sdk.map

/** Настройки жестов поворота карты */
data class RotationSettings(
    /** Пороговое значение в градусах, после которого включится поворот двумя пальцами */
    val angleDiffDeg: Float,
    /** Пороговое значение поворота в мм двумя пальцами по дуге одного из радиусов */
    val distanceDiffMm: Float,
    /** Угловое значение в градусах, после которого наступит поворот двумя пальцами при 
условии масштабирования */
    val angleDiffInScalingDeg: Float,
    /** Пороговое значение поворота в мм двумя пальцами при условии масштабирования */
    val distanceDiffInScalingMm: Float

) {
    
    /**
     * Empty companion for extensions. The angles are in degrees and the distances in millimetres,
     * so the two kinds of threshold are not interchangeable.
     */
    companion object

    
}
