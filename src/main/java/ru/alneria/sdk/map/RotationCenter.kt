package ru.alneria.sdk.map

/** Центр поворота */
enum class RotationCenter(val value: Int) {

    /** Центр поворота это координаты события */
    EVENT_CENTER(0),
    /** Центр поворота находится в центре экрана */
    MAP_POSITION(1);


    /**
     * Empty companion, a hook for extensions; value is the integer form of each constant.
     */
    companion object
}
