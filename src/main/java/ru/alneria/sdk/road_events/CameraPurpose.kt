/*
 * Purposes of a road camera, with value codes 0 to 3 in declaration order.
 */
package ru.alneria.sdk.road_events

/**
 * Назначение дорожной камеры.
 */
enum class CameraPurpose(val value: Int) {
    SPEED_CONTROL(0),
    AVERAGE_SPEED_CONTROL(1),
    LANE_CONTROL(2),
    RED_LIGHT_CONTROL(3);

    companion object
}
