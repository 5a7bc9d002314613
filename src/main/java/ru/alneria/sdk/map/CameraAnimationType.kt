package ru.alneria.sdk.map

/**
 * Тип анимации перелёта камеры.
 */
enum class CameraAnimationType(val value: Int) {
    DEFAULT(0),
    LINEAR(1);

    companion object
}
