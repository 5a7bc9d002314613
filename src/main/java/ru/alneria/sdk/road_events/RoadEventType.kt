/*
 * Road event types, with the same names and codes as RoadEventDisplayCategory.
 */
package ru.alneria.sdk.road_events

/**
 * Тип дорожного события.
 */
enum class RoadEventType(val value: Int) {
    ACCIDENT(0),
    CAMERA(1),
    COMMENT(2),
    OTHER(3),
    ROAD_RESTRICTION(4),
    ROAD_WORKS(5);

    companion object
}
