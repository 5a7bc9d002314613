package ru.alneria.sdk.map

/** Центр масштабирования */
enum class ScalingCenter(val value: Int) {

    /** Центр масштабирования это координаты жеста */
    EVENT_CENTER(0),
    /** Центр масштабирования находится в центре экрана */
    MAP_POSITION(1);


    /**
     * Empty companion for extensions; value is the integer form of each constant.
     */
    companion object
}
