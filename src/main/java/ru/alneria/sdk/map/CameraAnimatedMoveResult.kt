package ru.alneria.sdk.map

/**
 * Чем закончился анимированный перелёт камеры.
 */
enum class CameraAnimatedMoveResult(val value: Int) {
    FINISHED(0),
    INTERRUPTED(1);

    companion object
}
