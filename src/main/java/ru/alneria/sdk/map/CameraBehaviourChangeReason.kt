package ru.alneria.sdk.map

/**
 * Причина смены режима слежения камеры.
 */
enum class CameraBehaviourChangeReason(val value: Int) {
    API(0),
    GESTURES(1);

    companion object
}
