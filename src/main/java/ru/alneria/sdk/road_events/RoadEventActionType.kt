package ru.alneria.sdk.road_events

/**
 * Тип действия над дорожным событием.
 */
enum class RoadEventActionType(val value: Int) {
    CONFIRMATION(0),
    DISLIKE(1),
    DISPROOF(2),
    LIKE(3);

    companion object
}
