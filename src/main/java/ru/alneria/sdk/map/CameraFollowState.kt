package ru.alneria.sdk.map

/**
 * Состояние слежения камеры за положением пользователя.
 */
enum class CameraFollowState(val value: Int) {
    OFF(0),
    FOLLOW_POSITION(1),
    FOLLOW_DIRECTION(2);

    companion object
}
