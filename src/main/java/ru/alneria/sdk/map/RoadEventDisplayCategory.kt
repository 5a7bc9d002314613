package ru.alneria.sdk.map

/**
 * Категории дорожных событий, показываемых на карте.
 */
enum class RoadEventDisplayCategory(val value: Int) {
    ACCIDENT(0),
    CAMERA(1),
    COMMENT(2),
    OTHER(3),
    ROAD_RESTRICTION(4),
    ROAD_WORKS(5);

    companion object
}
