package ru.alneria.sdk.map

/**
 * Причина начала анимированного перелёта камеры.
 */
enum class CameraAnimatedMoveReason(val value: Int) {
    API(0),
    GESTURE(1);

    companion object
}
