package ru.alneria.sdk.map

/**
 * Processing settings for map gestures.
 * @param rotationCenter How to handle rotation center.
 * @param scalingCenter How to handle scaling center.
 */
public data class EventsProcessingSettings(
    val rotationCenter: RotationCenter,
    val scalingCenter: ScalingCenter,
) {
    /**
     * Extension anchor with no members.
     */
    internal companion object
}
